// Stand-in for the platform's ORM: maps an entity to its table through the entity's metadata file.
package kd.bos.orm;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;

public class ORM {

	public static ORM create() {
		return new ORM();
	}

	/**
	 * 判断实体中是否存在满足全部过滤条件的数据
	 * 
	 * @param entityName 实体名
	 * @param filters 过滤条件
	 * @return
	 */
	public boolean exists(String entityName, QFilter[] filters) {
		Properties entity = new Properties();
		try (InputStream metadata = ORM.class.getResourceAsStream("/" + entityName + ".properties")) {
			entity.load(metadata);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		StringBuilder sql = new StringBuilder("SELECT 1 FROM ").append(entity.getProperty("table"));
		Object[] params = new Object[filters.length];
		for (int i = 0; i < filters.length; i++) {
			sql.append(i == 0 ? " WHERE " : " AND ").append(entity.getProperty("field." + filters[i].getProperty())).append(' ').append(filters[i].getCp()).append(" ?");
			params[i] = filters[i].getValue();
		}
		return DB.query(DBRoute.basedata, sql.toString(), params, resultSet -> resultSet.next());
	}
}
