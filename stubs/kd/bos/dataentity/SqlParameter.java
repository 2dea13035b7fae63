// Stand-in for the platform's SQL parameter: a name, a java.sql.Types code and a value.
package kd.bos.dataentity;

public class SqlParameter {
	private final int sqlType;
	private final Object value;

	public SqlParameter(String name, int sqlType, Object value) {
		this.sqlType = sqlType;
		this.value = value;
	}

	public int getSqlType() {
		return sqlType;
	}

	public Object getValue() {
		return value;
	}
}
