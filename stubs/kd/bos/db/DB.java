// Stand-in for the platform's database access: each account gets an in-memory H2 database of its own.
package kd.bos.db;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

public class DB {
	private static final Set<String> SCHEMA_CREATED_ACCOUNTS = new HashSet<>();

	/**
	 * 执行一条语句，改动了至少一行时返回 true
	 * 
	 * @param route 路由
	 * @param sql 语句
	 * @param params 参数，可为 SqlParameter
	 * @return
	 */
	public static boolean execute(DBRoute route, String sql, Object[] params) {
		// The route argument is not used in this stub: execute, executeBatch and query all run on
		// the current account's in-memory H2 database, whereas the platform's DB picks the
		// database by the route it is given.
		return run(sql, statement -> {
			bind(statement, params);
			return statement.executeUpdate() > 0;
		});
	}

	/**
	 * 批量执行一条语句
	 * 
	 * @param route 路由
	 * @param sql 语句
	 * @param paramsList 每行的参数
	 * @return 每行改动的行数
	 */
	public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
		return run(sql, statement -> {
			for (Object[] params : paramsList) {
				bind(statement, params);
				statement.addBatch();
			}
			return statement.executeBatch();
		});
	}

	/**
	 * 执行查询，把结果集交给 handler
	 * 
	 * @param route 路由
	 * @param sql 语句
	 * @param params 参数
	 * @param handler 结果集处理
	 * @return handler 的结果
	 */
	public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
		return run(sql, statement -> {
			bind(statement, params);
			try (ResultSet resultSet = statement.executeQuery()) {
				return handler.handle(resultSet);
			}
		});
	}

	/**
	 * 打开当前请求上下文账套的数据库连接，首次使用时建表
	 * 
	 * @return
	 */
	public static synchronized Connection open() {
		String accountId = RequestContextCreator.getAccountId();
		try {
			Connection connection = DriverManager.getConnection("jdbc:h2:mem:" + accountId + ";DB_CLOSE_DELAY=-1");
			if (SCHEMA_CREATED_ACCOUNTS.add(accountId)) {
				try (InputStream ddl = DB.class.getResourceAsStream("/t_sch_tasktrace.sql"); Statement statement = connection.createStatement()) {
					statement.execute(new Scanner(ddl, "UTF-8").useDelimiter("\\A").next());
				}
			}
			return connection;
		} catch (Exception e) {
			throw new IllegalStateException("Schedule***DB open error, accountId:" + accountId, e);
		}
	}

	private static <T> T run(String sql, StatementWork<T> work) {
		// 有打开的事务时在事务的连接上执行，否则用一个自动提交的连接
		TXHandle txHandle = TX.current();
		try {
			Connection connection = txHandle != null ? txHandle.getConnection() : open();
			try (PreparedStatement statement = connection.prepareStatement(sql)) {
				return work.apply(statement);
			} finally {
				if (txHandle == null) {
					connection.close();
				}
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void bind(PreparedStatement statement, Object[] params) throws SQLException {
		for (int i = 0; i < params.length; i++) {
			if (params[i] instanceof SqlParameter) {
				SqlParameter param = (SqlParameter) params[i];
				statement.setObject(i + 1, param.getValue(), param.getSqlType());
			} else {
				statement.setObject(i + 1, params[i]);
			}
		}
	}

	private interface StatementWork<T> {
		T apply(PreparedStatement statement) throws SQLException;
	}

	public interface ResultSetHandler<T> {
		T handle(ResultSet resultSet) throws SQLException;
	}
}
