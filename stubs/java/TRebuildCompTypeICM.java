// Stand-in for the library server's component type rebuild tool: connects to the database and closes.
import java.sql.Connection;
import java.sql.DriverManager;

public class TRebuildCompTypeICM
{
	private String dbName, dbUserId, dbPasswd;

	public TRebuildCompTypeICM(String dbName, String dbUserId, String dbPasswd, String dbSchema)
	{
		this.dbName = dbName;
		this.dbUserId = dbUserId;
		this.dbPasswd = dbPasswd;
	}

	public void build() throws Exception
	{
		Connection conn = DriverManager.getConnection("jdbc:db2:" + dbName, dbUserId, dbPasswd);
		conn.close();
	}
}
