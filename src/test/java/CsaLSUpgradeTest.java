/*
 * Drives the library server upgrade end to end against DB2 databases that are H2 files under
 * db2data. Each test builds one or more databases with makeLS, writes a one-server configuration
 * with config, and runs CsaLSUpgrade in one of two ways: in the same JVM through upgrade, or as a
 * child JVM through runMain. It then checks the exit code, the level in ICMSTSYSCONTROL, the FP
 * columns and the text collected in log. The log field is shared and each run overwrites it, so
 * assertions read it before the next run. Each test uses its own database names, so tests don't
 * see each other's rows.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

import org.h2.tools.RunScript;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Runs in target/ with stubs/bin on PATH (pom.xml); the databases are target/db2data/NAME.
public class CsaLSUpgradeTest
{
	/**
	 * Made absolute because runMain hands it to a child process, and the assertions compare bind
	 * paths built from it character for character.
	 */
	static final String ROOT = new File("../stubs/icmroot").getAbsolutePath();

	/**
	 * JUnit gives each test a new directory and deletes it afterwards; configs, logs and the
	 * install roots built by planned() and rebindOnly live here.
	 */
	@TempDir
	Path tmp;
	/**
	 * Text of the most recent upgrade or runMain call; each call replaces it.
	 */
	String log;

	static Connection connect(String name) throws Exception
	{
		// Loading the driver class runs its static initializer, which registers it with
		// DriverManager; without this, getConnection finds no driver for jdbc:db2 URLs.
		Class.forName("COM.ibm.db2.jdbc.app.DB2Driver");
		return DriverManager.getConnection("jdbc:db2:" + name, "icmadmin", "password");
	}

	// a library server made with the README's script, at the given level
	static void makeLS(String name, String level) throws Exception
	{
		// Removing the H2 file means the script runs on a new, empty database, not on one left by
		// an earlier run of the same test.
		Files.deleteIfExists(Paths.get("db2data", name + ".mv.db"));
		try (Connection conn = connect(name)) {
			RunScript.execute(conn, new FileReader("../stubs/lsdb.sql"));
			// There is no WHERE clause, so every row of ICMSTSYSCONTROL gets the level.
			PreparedStatement stmt = conn.prepareStatement("UPDATE ICMADMIN.ICMSTSYSCONTROL SET LSCURRENTVERSION = ?");
			stmt.setString(1, level);
			stmt.executeUpdate();
		}
	}

	/**
	 * Opens a new connection for each call; with JDBC's default auto-commit the statement is
	 * committed before the connection closes.
	 */
	static void sql(String name, String sql) throws Exception
	{
		try (Connection conn = connect(name)) {
			conn.createStatement().execute(sql);
		}
	}

	static String level(String name) throws Exception
	{
		try (Connection conn = connect(name)) {
			ResultSet rs = conn.createStatement().executeQuery("SELECT LSCURRENTVERSION FROM ICMADMIN.ICMSTSYSCONTROL");
			// Only the first row is read; if the table is empty, getString throws because the
			// cursor is not on a row.
			rs.next();
			return rs.getString(1);
		}
	}

	// the fixpack columns that the stand-in DDL has added
	static List<String> columns(String name) throws Exception
	{
		List<String> cols = new ArrayList<>();
		try (Connection conn = connect(name)) {
			// LIKE 'FP%' also matches names such as FP300ORA; ORDER BY 1 sorts by name, so the
			// result compares in order with List.of.
			ResultSet rs = conn.createStatement().executeQuery("SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'ICMSTSYSCONTROL' AND COLUMN_NAME LIKE 'FP%' ORDER BY 1");
			while (rs.next())
				cols.add(rs.getString(1));
		}
		return cols;
	}

	// the sample configuration on one server, with the given key and value pairs
	String config(String name, String... pairs) throws Exception
	{
		Properties prop = new Properties();
		prop.load(new FileReader("../stubs/lsupgrade.cfg"));
		// These are set before the pairs, so a pair can override them; for example,
		// fixpackInstallOnTwoServers passes LSDB_COUNT 2 and LSDB_NAME_002.
		prop.setProperty("LSDB_COUNT", "1");
		prop.setProperty("LSDB_NAME_001", name);
		// Pairs alternate key and value; an odd count throws ArrayIndexOutOfBoundsException on the
		// last key.
		for (int i = 0; i < pairs.length; i += 2)
			prop.setProperty(pairs[i], pairs[i + 1]);
		// A unique name in tmp, so several configurations in one test don't overwrite each other.
		File file = Files.createTempFile(tmp, "ls", ".cfg").toFile();
		prop.store(new FileWriter(file), null);
		return file.getPath();
	}

	// the upgrade as main() joins it; the log is kept in log
	int upgrade(String cfg, boolean preview) throws Exception
	{
		return upgrade(ROOT, cfg, preview);
	}

	int upgrade(String root, String cfg, boolean preview) throws Exception
	{
		// A new log file for each run, so log holds only this run's text.
		Path logFile = Files.createTempFile(tmp, "ls", ".log");
		CsaLSUpgrade ls = new CsaLSUpgrade("", root, cfg, logFile.toString(), false);
		ls.setPreviewOption(preview);
		int exitCode = ls.startUpgrade();
		// If startUpgrade throws, this line is not reached and log keeps the previous run's text;
		// configurationRejected relies only on the exception.
		log = Files.readString(logFile);
		return exitCode;
	}

	// main() in its own process; its output and log are kept in log
	int runMain(String... args) throws Exception
	{
		Path logFile = tmp.resolve("main.log");
		// Reuses this JVM's java binary and class path so the child finds CsaLSUpgrade and the DB2
		// driver classes; -l and the log path come before the caller's arguments.
		List<String> cmd = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"), "CsaLSUpgrade", "-l", logFile.toString()));
		cmd.addAll(Arrays.asList(args));
		// Merging stderr into stdout and reading it all before waitFor puts usage and error
		// messages in log, and keeps the child from blocking on a full pipe.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		log = new String(p.getInputStream().readAllBytes());
		int exitCode = p.waitFor();
		// The log file is appended only if the child created it.
		if (Files.exists(logFile))
			log += Files.readString(logFile);
		return exitCode;
	}

	@Test
	void usageOnMissingOptions() throws Exception
	{
		assertEquals(200, runMain("-icmroot", ROOT));
		assertTrue(log.contains("updateLS -c cfgFile -l logFileName") && log.contains("ERROR: 200"), log);
		assertEquals(200, runMain("-c", config("NONE")));
		assertTrue(log.contains("ERROR: 200"), log);
	}

	@Test
	void configurationRejected() throws Exception
	{
		// An unsupported PRODUCT or ACTION is expected to throw, while a non-numeric LSDB_COUNT or
		// an empty schema is expected to return 206.
		assertThrows(Exception.class, () -> upgrade(config("NONE", "PRODUCT", "OTHER"), false));
		assertThrows(Exception.class, () -> upgrade(config("NONE", "ACTION", "REMOVE"), false));
		assertEquals(206, upgrade(config("NONE", "LSDB_COUNT", "x"), false));
		assertEquals(206, upgrade(config("NONE", "LSDB_SCHEMA_001", ""), false));
	}

	@Test
	void fixpackInstallOnTwoServers() throws Exception
	{
		makeLS("INST1", "8.4.0.100");
		makeLS("INST2", "8.4.0.100");
		assertEquals(0, upgrade(config("INST1", "LSDB_COUNT", "2", "LSDB_NAME_002", "INST2"), false));
		for (String name : new String[] { "INST1", "INST2" }) {
			assertEquals("8.4.0.301", level(name));
			assertEquals(List.of("FP200", "FP300", "FP301"), columns(name));
		}
		// Splitting on the marker gives one more piece than there are occurrences, so two updates
		// give 3 - 1 = 2; a marker at the very end of the log would drop the trailing empty piece
		// and count one fewer.
		assertEquals(2, log.split("icmllsu8: library server updated").length - 1, log);
		assertTrue(log.contains("bind \"" + ROOT + "/bind/icmwfa01.bnd\""), log);
		assertTrue(log.contains("Done recreating ACLs") && log.contains("- runTRebuildCompTypeICM()"), log);
		assertFalse(log.contains("Item type definition fail"), log);
	}

	@Test
	void fixpackUninstall() throws Exception
	{
		makeLS("UNINST", "8.4.0.100");
		assertEquals(0, upgrade(config("UNINST"), false));
		assertEquals(0, upgrade(config("UNINST", "ACTION", "UNINSTALL"), false));
		assertEquals("8.4.0.100", level("UNINST"));
		assertEquals(List.of(), columns("UNINST"));
		assertTrue(log.contains("icmllsu8: library server updated"), log);
		assertFalse(log.contains("bindLS"), log);
	}

	@Test
	void failingStatementIsRolledBack() throws Exception
	{
		makeLS("FAIL", "8.4.0.100");
		// Adding FP300 beforehand makes the fixpack's ADD COLUMN FP300 fail on FAIL. The test then
		// expects exit code 201, FP200 undone as well, and the second server FAILNEXT still
		// upgraded.
		sql("FAIL", "ALTER TABLE ICMADMIN.ICMSTSYSCONTROL ADD COLUMN FP300 INTEGER");
		makeLS("FAILNEXT", "8.4.0.100");
		assertEquals(201, upgrade(config("FAIL", "LSDB_COUNT", "2", "LSDB_NAME_002", "FAILNEXT"), false));
		assertEquals("8.4.0.100", level("FAIL"));
		assertEquals(List.of(), columns("FAIL"));
		assertEquals("8.4.0.301", level("FAILNEXT"));
		assertEquals(1, log.split("icmllsu8: library server updated").length - 1, log);
	}

	@Test
	void alreadyAtTarget() throws Exception
	{
		makeLS("ATTARGET", "8.4.0.301");
		assertEquals(0, upgrade(config("ATTARGET"), false));
		assertEquals("8.4.0.301", level("ATTARGET"));
		assertTrue(log.contains("already at target") && !log.contains("Executing") && !log.contains("icmllsu8") && !log.contains("bindLS"), log);
	}

	@Test
	void previewRunsNothing() throws Exception
	{
		makeLS("PREVIEW", "8.4.0.100");
		assertEquals(0, upgrade(config("PREVIEW"), true));
		assertTrue(log.contains("Executing: FIXPACK200") && log.contains("ADD COLUMN FP301"), log);
		assertFalse(log.contains("icmllsu8"), log);
		assertEquals("8.4.0.100", level("PREVIEW"));
		assertEquals(List.of(), columns("PREVIEW"));
	}

	@Test
	void rebindOnly() throws Exception
	{
		makeLS("REBIND", "8.4.0.100");
		// Note the -rebindonly flag: bind statements are expected, but no Executing lines, no ACL
		// step and no change in level.
		assertEquals(0, runMain("-c", config("REBIND"), "-icmroot", ROOT, "-rebindonly"));
		assertTrue(log.contains("bind \"" + ROOT + "/bind/icmlsa01.bnd\"") && !log.contains("Executing") && !log.contains("ACLs"), log);
		assertEquals("8.4.0.100", level("REBIND"));
		// an install without its bind files: the bind fails and its script, with the password, is gone
		Path root = Files.createDirectories(tmp.resolve("nobind/config"));
		for (String ddl : new String[] { "icmxlsbd.ddl", "icmxwfbd.ddl" })
			Files.copy(Paths.get(ROOT, "config", ddl), root.resolve(ddl));
		assertEquals(202, runMain("-c", config("REBIND"), "-icmroot", root.getParent().toString(), "-rebindonly"));
		// 18 is the length of "Temp SQL file --> "; the rest of that log line is the script path,
		// which must be deleted even after the failure.
		String script = log.substring(log.indexOf("Temp SQL file --> ") + 18).split("\n")[0];
		assertFalse(Files.exists(Paths.get(script)), script);
	}

	@Test
	void releaseUpdate() throws Exception
	{
		makeLS("RELEASE", "8.1.0.00");
		assertEquals(0, upgrade(config("RELEASE", "UPDATETYPE", "UPDATE", "CURREL", "1", "CURFIX", "00", "NEXTREL", "2", "NEXTFIX", "00"), false));
		assertEquals("8.2.0.00", level("RELEASE"));
		assertTrue(log.contains("bind \"" + ROOT + "/bind/icmlsa01.bnd\""), log);
	}

	@Test
	void oracleLibraryServer() throws Exception
	{
		makeLS("ORACLE", "8.4.0.100");
		sql("ORACLE", "INSERT INTO SYSCAT.USEROPTIONS VALUES ('ICMADMIN', 'ORALSDB', 'REMOTE_AUTHID', 'ORAADMIN')");
		// With ICM_RDBMS_TYPE ORACLE the test expects FP300ORA in place of FP300, no icmllsu8 step
		// and no icmwfa01 bind.
		assertEquals(0, upgrade(config("ORACLE", "ICM_RDBMS_TYPE", "ORACLE"), false));
		assertEquals(List.of("FP200", "FP300ORA", "FP301"), columns("ORACLE"));
		assertTrue(log.contains("Done recreating ACLs") && !log.contains("icmllsu8") && !log.contains("icmwfa01"), log);
	}

	@Test
	void eipFromCmbroot() throws Exception
	{
		makeLS("EIP", "8.4.0.100");
		// Passes -cmbroot in place of -icmroot, with PRODUCT EIP; the upgrade is expected without
		// the ACL step.
		assertEquals(0, runMain("-c", config("EIP", "PRODUCT", "EIP"), "-cmbroot", ROOT));
		assertEquals("8.4.0.301", level("EIP"));
		assertTrue(log.contains("icmllsu8: library server updated") && !log.contains("ACLs"), log);
	}

	@Test
	void convertDDLToSQL() throws Exception
	{
		// Only the constructor runs here; convertDDLToSQL is called directly, without
		// startUpgrade.
		CsaLSUpgrade ls = new CsaLSUpgrade("", ROOT, config("NONE"), tmp.resolve("ls.log").toString(), false);
		Properties prop = new Properties();
		// With these marker values the test expects two output lines, the second being
		// FIXPACK200's statement with %ICM_LS_DBSCHEMA% replaced by LS1.
		prop.setProperty("FIXPACK200", " ");
		prop.setProperty("FIXPACK300", "#");
		prop.setProperty("INSTALL", "");
		prop.setProperty("UNINSTALL", "#");
		prop.setProperty("ICM_LS_DBSCHEMA", "LS1");
		String sql = tmp.resolve("out.sql").toString();
		ls.convertDDLToSQL(prop, ROOT + "/config/icmplsat.ddl", sql);
		List<String> lines = Files.readAllLines(Paths.get(sql));
		assertEquals(2, lines.size(), lines.toString());
		assertEquals("ALTER TABLE LS1.ICMSTSYSCONTROL ADD COLUMN FP200 INTEGER;", lines.get(1).trim());
		prop.remove("ICM_LS_DBSCHEMA");
		// With no ICM_LS_DBSCHEMA property, conversion must throw.
		assertThrows(Exception.class, () -> ls.convertDDLToSQL(prop, ROOT + "/config/icmplsat.ddl", sql));
	}

	// fixpacks that a preview would run, from a DDL with a line for each of the given fixpacks
	TreeSet<Integer> planned(String name, String dbLevel, String curFix, String nextFix, int... fixpacks) throws Exception
	{
		Path root = Files.createDirectories(tmp.resolve(name + "/config"));
		StringBuilder ddl = new StringBuilder();
		for (int fp : fixpacks)
			ddl.append("%FIXPACK" + fp + "% %INSTALL% UPDATE %ICM_LS_DBSCHEMA%.ICMSTSYSCONTROL SET TRACELEVEL = " + fp + ";\n");
		Files.writeString(root.resolve("icmplsat.ddl"), ddl);
		makeLS(name, dbLevel);
		// CURREL and NEXTREL are both 2, so only the fixpack changes; preview is true, so nothing
		// runs against the database.
		assertEquals(0, upgrade(root.getParent().toString(), config(name, "CURREL", "2", "CURFIX", curFix, "NEXTREL", "2", "NEXTFIX", nextFix), true));
		TreeSet<Integer> run = new TreeSet<>();
		for (String line : log.split("\n"))
			if (line.contains("Executing: FIXPACK"))
				run.add(Integer.parseInt(line.substring(line.indexOf("FIXPACK") + 7).trim()));
		return run;
	}

	@Test
	void fixpackPlanning() throws Exception
	{
		// one-offs: 703 to 706 runs 704, 705 and 706 only
		assertEquals(new TreeSet<>(List.of(704, 705, 706)), planned("PLAN1", "8.2.0.703", "703", "706", 600, 700, 701, 702, 703, 704, 705, 706));
		// a level written under 100: 10 is fixpack 100, so 10 to 300 runs 200 and 300
		assertEquals(new TreeSet<>(List.of(200, 300)), planned("PLAN2", "8.2.0.10", "10", "300", 100, 200, 300));
		// one-offs of another hundred: 600 to 703 runs 700 to 703
		assertEquals(new TreeSet<>(List.of(700, 701, 702, 703)), planned("PLAN3", "8.2.0.600", "600", "703", 600, 700, 701, 702, 703));
	}
}
