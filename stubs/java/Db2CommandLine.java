// Stand-in for the DB2 command line processor, run by stubs/bin/db2 as "db2 [-t] [-s] [-l LOG] -f FILE":
// connect, bind, set current sqlid, grant and connect reset, each statement ended by ';'.
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Db2CommandLine
{
	private static final Pattern CONNECT = Pattern.compile("(?is)connect\\s+to\\s+(\\S+)\\s+user\\s+(\\S+)\\s+using\\s+(\\S+)");
	private static final Pattern BIND = Pattern.compile("(?is)bind\\s+(\"([^\"]*)\"|(\\S+)).*");
	private static final Pattern TAKEN = Pattern.compile("(?is)(set\\s+current\\s+sqlid|grant)\\s.*");

	private static Connection conn = null;

	public static void main(String[] args) throws Exception
	{
		boolean stopOnError = false;
		String logName = null;
		String fileName = null;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-s"))
				stopOnError = true;
			else if (args[i].equals("-l") && i + 1 < args.length)
				logName = args[++i];
			else if (args[i].equals("-f") && i + 1 < args.length)
				fileName = args[++i];
		}
		if (fileName == null) {
			System.out.println("usage: db2 [-t] [-s] [-l LOG] -f FILE");
			System.exit(4);
		}
		Class.forName("COM.ibm.db2.jdbc.app.DB2Driver");
		PrintWriter log = (logName == null) ? null : new PrintWriter(new FileWriter(logName, true), true);
		int exitCode = 0;
		// Splits on ';' whether or not -t was given; the real DB2 command line ends statements at
		// line ends unless -t is given.
		for (String stmt : new String(Files.readAllBytes(Paths.get(fileName))).split(";")) {
			stmt = stmt.trim();
			if (stmt.length() == 0)
				continue;
			String result = "completed successfully";
			try {
				run(stmt);
			} catch (Exception ex) {
				result = "failed: " + ex.getMessage();
				exitCode = 4;
			}
			// a connect is shown without its password
			stmt = CONNECT.matcher(stmt).replaceFirst("connect to $1 user $2");
			System.out.println(stmt + "\n" + result);
			if (log != null)
				log.println(stmt + "\n" + result);
			if (exitCode != 0 && stopOnError)
				break;
		}
		if (conn != null)
			conn.close();
		System.exit(exitCode);
	}

	private static void run(String stmt) throws Exception
	{
		Matcher m = CONNECT.matcher(stmt);
		if (stmt.matches("(?i)connect\\s+reset")) {
			if (conn != null)
				conn.close();
			conn = null;
		}
		else if (m.matches()) {
			if (conn != null)
				conn.close();
			conn = DriverManager.getConnection("jdbc:db2:" + m.group(1), m.group(2), m.group(3));
		}
		else if (conn == null) {
			throw new Exception("no database connection");
		}
		else if ((m = BIND.matcher(stmt)).matches()) {
			String path = (m.group(2) != null) ? m.group(2) : m.group(3);
			// Only checks that the bind file exists; the real DB2 command line also binds the
			// package into the database.
			if (!new File(path).exists())
				throw new Exception("bind file " + path + " not found");
		}
		else if (!TAKEN.matcher(stmt).matches()) {
			throw new Exception("unknown command");
		}
	}
}
