// Stand-in for the DB2 JDBC driver: hands "jdbc:db2:NAME" on to the H2 file database db2data/NAME
// under the working directory, with the catalog objects the upgrade reads and a DB2 version 8 product version.
package COM.ibm.db2.jdbc.app;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

public class DB2Driver implements Driver
{
	private static final String PREFIX = "jdbc:db2:";
	private static final String VERSION = "08.02.0000";

	static {
		try {
			DriverManager.registerDriver(new DB2Driver());
		} catch (SQLException ex) {
			throw new ExceptionInInitializerError(ex);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException
	{
		if (!acceptsURL(url))
			return null;
		// AUTO_SERVER lets the db2 command line stand-in connect while the program holds its connection
		String dbFile = new File("db2data", url.substring(PREFIX.length())).getAbsolutePath();
		Connection conn = DriverManager.getConnection("jdbc:h2:" + dbFile + ";AUTO_SERVER=TRUE", info);
		try (Statement stmt = conn.createStatement()) {
			stmt.execute("CREATE SCHEMA IF NOT EXISTS SYSIBM");
			stmt.execute("CREATE VIEW IF NOT EXISTS SYSIBM.SYSCOLUMNS AS SELECT COLUMN_NAME NAME, TABLE_NAME TBNAME FROM INFORMATION_SCHEMA.COLUMNS");
			stmt.execute("CREATE SCHEMA IF NOT EXISTS SYSCAT");
			stmt.execute("CREATE TABLE IF NOT EXISTS SYSCAT.USEROPTIONS (AUTHID VARCHAR(128), SERVERNAME VARCHAR(128), OPTION VARCHAR(128), SETTING VARCHAR(255))");
		}
		return (Connection) wrap(Connection.class, conn);
	}

	// answers the DB2 version from the metadata, and hands every other call on
	private static Object wrap(Class<?> type, Object target)
	{
		return Proxy.newProxyInstance(DB2Driver.class.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			if (method.getName().equals("getDatabaseProductVersion"))
				return VERSION;
			try {
				Object result = method.invoke(target, args);
				if (result instanceof DatabaseMetaData)
					return wrap(DatabaseMetaData.class, result);
				return result;
			} catch (InvocationTargetException ex) {
				throw ex.getCause();
			}
		});
	}

	public boolean acceptsURL(String url)
	{
		return url != null && url.startsWith(PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
	{
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion()
	{
		return 8;
	}

	public int getMinorVersion()
	{
		return 2;
	}

	public boolean jdbcCompliant()
	{
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException
	{
		throw new SQLFeatureNotSupportedException();
	}
}
