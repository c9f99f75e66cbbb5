// Stand-in for the library server's system item type tool: connects to the database and closes.
import java.sql.Connection;
import java.sql.DriverManager;

public class ICMDefineSystemItemTypes
{
	private String dbName, dbUserId, dbPasswd;

	public ICMDefineSystemItemTypes(String dbName, String dbUserId, String dbPasswd, String dbSchema)
	{
		this.dbName = dbName;
		this.dbUserId = dbUserId;
		this.dbPasswd = dbPasswd;
	}

	public void createDocRoutingItemType() throws Exception
	{
		Connection conn = DriverManager.getConnection("jdbc:db2:" + dbName, dbUserId, dbPasswd);
		conn.close();
	}
}
