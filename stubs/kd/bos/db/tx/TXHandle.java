// Stand-in for the platform's transaction handle: close() commits, or rolls back after markRollback().
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

public class TXHandle implements AutoCloseable {
	private final Connection connection;
	private int depth;
	private boolean rollback;

	TXHandle(Connection connection) {
		this.connection = connection;
		try {
			connection.setAutoCommit(false);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	void join() {
		depth++;
	}

	public Connection getConnection() {
		return connection;
	}

	/**
	 * 标记回滚，最外层 close() 时回滚
	 */
	public void markRollback() {
		rollback = true;
	}

	@Override
	public void close() {
		if (--depth > 0) {
			return;
		}
		TX.end();
		try {
			if (rollback) {
				connection.rollback();
			} else {
				connection.commit();
			}
			connection.close();
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}
}
