/*
 * Upgrades or downgrades the fixpack level of one or more library server databases listed in a
 * properties configuration file, then rebinds their packages and runs follow-up utilities. main
 * parses the command line. The constructor loads the configuration and fixes the product, database
 * type, update type and action. startUpgrade then reads the server entries, opens a JDBC
 * connection to each and hands it to performUpgrade, or to bindLS alone when -rebindonly was
 * given. performUpgrade writes FIXPACKn and other switches into the shared Properties object, and
 * executeSQL fills the %KEY% tokens of a DDL script from them, so every switch must be set before
 * the script runs. Afterwards the version column is updated, packages are rebound through a
 * generated db2 script, and external programs run as child processes via execCommand, with numeric
 * exit codes passed back to System.exit.
 */
import com.ibm.mm.sdk.common.DKAlreadyExistException;
import com.ibm.mm.sdk.internal.PBase64;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * This class is use for Library Server database upgrade
 */
public class CsaLSUpgrade 
{
	/**
	 * Prefixes for per-server keys; setLibraryServerInfo appends a zero-padded three-digit index,
	 * so the first server's name is read from LSDB_NAME_001.
	 */
	private final String KEY_LSDB_NAME		= "LSDB_NAME_";
	private final String KEY_LSDB_ADMIN		= "LSDB_ADMIN_";
	private final String KEY_LSDB_PASSWD	= "LSDB_PASSWD_";
	private final String KEY_LSDB_SCHEMA	= "LSDB_SCHEMA_";
	/**
	 * PRODUCT selects the root directory: EIP uses the -cmbroot value, while CM or CMX use the
	 * -icmroot value.
	 */
	private final String KEY_PRODUCT	  	= "PRODUCT";
	private final String KEY_LSDBCOUNT		= "LSDB_COUNT";
	private final String KEY_CURVER			= "CURVER";
	private final String KEY_CURREL			= "CURREL";
	private final String KEY_CURCSD			= "CURCSD";
	private final String KEY_CURFIX			= "CURFIX";
	private final String KEY_NEXTVER		= "NEXTVER";
	private final String KEY_NEXTREL		= "NEXTREL";
	private final String KEY_NEXTCSD		= "NEXTCSD";
	private final String KEY_NEXTFIX		= "NEXTFIX";
	private final String KEY_UPDATETYPE 	= "UPDATETYPE";
	private final String KEY_ACTION    	    = "ACTION";
	/* database type */
	private final String ICM_DBTYPE			= "ICM_RDBMS_TYPE";
	
	/**
	 * UPDATETYPE equal to UPDATE, in any case, selects a release update; any other value, or none,
	 * keeps the fixpack default.
	 */
	private final String UPDATE_UPDATE 		= "UPDATE";
	private final String UPDATE_FIXPACK 	= "FIXPACK";
	
	/**
	 * ACTION must be one of these two values; anything else, or a missing ACTION, makes the
	 * constructor throw.
	 */
	private final String ACTION_INSTALL 	= "INSTALL";
	private final String ACTION_UNINSTALL	= "UNINSTALL";
    
	/* Version Type */
	private final short RELEASE_UPDATE			= 0;
	private final short FIXPACK_UPDATE 			= 1;
	
	/* Action type */
	private final short ACT_UNINSTALL			= 0;
	private final short ACT_INSTALL	  			= 1;
	
	/**
	 * Level assumed when ICMSTSYSCONTROL has no LSCURRENTVERSION column; it is also the only level
	 * that takes the release-update path.
	 */
	private final String CM_VERSION_81 			= "8.1.0.00";
	private final String CM_VERSION_82 			= "8.2.0.00";
	private final String CM_VERSION_82_FP1 		= "8.2.0.10";
	private final String CM_VERSION_82_FP2 		= "8.2.0.20";
	/**
	 * Returned by getPropString in place of a value when the lsVerInfo bundle or the requested key
	 * cannot be found.
	 */
	private final String MISSING_RESOURCE		= "***Missing Resource***";
	/**
	 * Base name of the resource bundle read by getPropString, and of the lsVerInfo.properties file
	 * that performUpgrade appends to on Windows.
	 */
	private final String LSVER_PROPFILE			= "lsVerInfo";

	/* local member data */
	private LibraryServerInfo[] servers = null;
	private String[]	schemas = null;
	private String prodRoot = "";
	private static int 	nthLSunix = 0;
	/**
	 * Read once at class load; the platform checks compare it exactly with "AIX", "SunOS" and
	 * "Linux", while main detects Windows by prefix.
	 */
	private static String osName = System.getProperty("os.name");
	
	private static boolean debug = false;
	
	/**
	 * Autoflushing writer over the log file, opened in append mode; while it is null, debugPrintln
	 * and logException write to the console instead.
	 */
	private PrintWriter logHandle = null;
	private final SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
 
	/**
	 * Stays FIXPACK_UPDATE unless the configuration has UPDATETYPE=UPDATE.
	 */
	private short updateType = FIXPACK_UPDATE;	// release or fixpack update
	private short iAction = ACT_INSTALL;	    // install or uninstall
	/**
	 * Set only by the -rebindonly switch in main; startUpgrade then only rebinds each server and
	 * also skips performUpgrade entirely.
	 */
	private static boolean bindOnly = false;	// if false it will run +icmplsu8 and db2 bind
	/**
	 * Shared by every step: performUpgrade writes per-server switches such as INSTALL, BINDLSU8
	 * and FIXPACKn into it, and executeSQL reads them. Values set while processing one server
	 * therefore remain in place for the next one unless they are overwritten.
	 */
	private Properties prop = null;				// keep properties from config file
	/**
	 * Built once from CURVER, CURREL, CURCSD and CURFIX and cached by getCurrentVersion.
	 */
	private String currentLevel = null;			// current version for old database
	private String nextLevel = null;			// next release for the new database
	/**
	 * Set only in main from os.name, so it stays false when the class is constructed without going
	 * through main.
	 */
	private static boolean isWindows = false;	// true if it's an Windows system
	
	private boolean bRebuildACL = false; 		// indicate whether to re-build the ACL
	private final short CM = 0;					// indicate the product is CM
	private final short EIP = 1;				// indicate the product is EIP
	private short productType = CM;				// which product to upgrade (CM or EIP)
	private boolean isOracle = false; 			// TRUE is the underlying database is Oracle
	/**
	 * Becomes true only once a server reports version 8 or later, so while servers report older
	 * versions the metadata is read again for every connection.
	 */
	private boolean isDB2VersionSet = false;	// TRUE - db2 version has already been set
	/**
	 * When true, bindLS keeps the lines of the bind DDL that start with %DB2V8%.
	 */
	private boolean DB2v8 =false;				// TRUE - database is v8
	/**
	 * Recomputed at the start of every performUpgrade; for EIP it decides whether the item-type
	 * steps run.
	 */
	private boolean isIKFinstalled = false;		// indicates whether Information Kit is installed
	private boolean isDebug = false;	
	/**
	 * When true, executeSQL and runLSU8 only log instead of executing, and performUpgrade skips
	 * the version update and the rebind.
	 */
	private boolean previewOnly = false;
	/**
	 * Passed to the LSU8 program with -c, so that program reads the same configuration file.
	 */
	private String	configFileName = null;
	/**
	 * Kept by setLogFileName; runLSU8 passes it with -l, or creates a temporary log name when it
	 * is still null.
	 */
	private String 	logFileName = null;

    /**
     * 
     * constructor to use for existing CMInstaller
     */
    public CsaLSUpgrade(String eipRoot, String cmRoot, String configFileName, String logFile, boolean isDebug) throws Exception
    {
       	String tmpStr = "";
       	// The log is opened first, so every message of the constructor, including the error paths
       	// below, reaches the log file.
       	setLogFileName(logFile);
		debugPrintln("+ CsaLSUpgrade()");
		this.isDebug = isDebug;
		
       	// A null or empty name, or an unreadable file, throws IOException; there is no fallback
       	// configuration.
       	prop = loadProperties(configFileName); 
 	   	this.configFileName = configFileName;
 	   	
       	// get product name from config file
       	String productName = prop.getProperty(KEY_PRODUCT);
       	// Without a PRODUCT key nothing else is read, and the final else branch throws.
       	if (productName != null) {
       		productName = productName.trim();
       		debugPrintln("ServerType=" + productName);
       		
       		/* 
       		 * check if the product type is EIP or CM and set the product root and type accordingly.
       		 * If the product type is not one of the above then throw an exception.
       		 */
       		if (productName.equalsIgnoreCase("EIP") ) {
       			prodRoot = eipRoot;
       			productType = EIP;
       		}
       		else if ( productName.equalsIgnoreCase("CM") || productName.equalsIgnoreCase("CMX") ) {
       			// CMX is accepted as an alias of CM and uses the same root and product type.
       			prodRoot = cmRoot;
       			productType = CM;
       		}
       		else {
       			debugPrintln("Invalid product name " + productName);
       			throw new Exception("Invalid product name " + productName);
       		}
       		
       		debugPrintln("Product Root=" + prodRoot);
       		
       		// get database type from config file		
       		tmpStr = prop.getProperty(ICM_DBTYPE);
       		// Any other value, or a missing ICM_RDBMS_TYPE, leaves the database treated as DB2.
       		if (tmpStr!=null && tmpStr.equalsIgnoreCase("ORACLE") ) {
				isOracle = true;
			}
       		
	       	// get update type
	       	tmpStr = prop.getProperty(KEY_UPDATETYPE);
	       	if ( (tmpStr!=null) && (tmpStr.equalsIgnoreCase(UPDATE_UPDATE)) )
	       		updateType = RELEASE_UPDATE;
	       	debugPrintln("Update Type=" + tmpStr);
       	
	       	// get update action
	       	tmpStr = prop.getProperty(KEY_ACTION);
	       	// Unlike the update type, the action has no default: a missing or unknown ACTION
	       	// throws.
	       	if ( (tmpStr!=null) && (tmpStr.equalsIgnoreCase(ACTION_UNINSTALL)) ) {
	       		iAction = ACT_UNINSTALL;
	       	}
	       	else if ( (tmpStr!=null) && (tmpStr.equalsIgnoreCase(ACTION_INSTALL)) ) {
	       		iAction = ACT_INSTALL;
	       	}
	       	else {
	       		debugPrintln("Invalid/Missing update ACTION");
	       		throw new Exception("Invalid/Missing update ACTION");
	       	}
	       	
	       	debugPrintln("Update action=" + tmpStr);
	       	debugPrintln("- CsaLSUpgrade()");
       	}
       	else {
       		debugPrintln("Invalid/Missing configuration information");
       		throw new Exception("Invalid/Missing configuration information");
       	}
    }
    
    /**
     * load properties from given property file
     * @param filename   property file name
     * @return           Properties
     */
    public Properties loadProperties(String filename) throws Exception
    {
    	InputStream inStream = null;
        Properties prop = null;
        IOException fExp = null;
        
        debugPrintln("+ loadProperties()");
        try { 
        	// A null or empty name is turned into an IOException, so callers see the same
        	// exception type as for a missing file.
        	if (filename!=null && !filename.equals("") ) {
                // Create a stream to read named file's properties
        		inStream = new FileInputStream(filename);
                if (inStream == null)
                	return null;              
                prop = new Properties();
                // Read the properties from the stream
                prop.load(inStream);
                debugPrintln("Properties loaded from="+filename);
                inStream.close();
        	}
        	else{
        		fExp = new IOException("Invalid Configuration File Name "+filename);
        		throw fExp;
        	} 
        } catch (IOException ioex)
    	{
    		// The exception is logged and rethrown unchanged; the finally block below closes the
    		// stream on every exit path.
    		debugPrintln( ioex.getMessage());
    		throw ioex;
    	}
    	finally {
    		if (inStream != null)
    			inStream.close();
    	}
    	
    	debugPrintln("- loadProperties()");
        return prop;
    }
   
    /**
     * set all library server info.
     */
    private short setLibraryServersInfo() throws Exception
    {
    	debugPrintln("+ setLibraryServersInfo");
    	short nbrLS = 0;
    	
    	// Retrieve number of server entries in the record
    	String val = prop.getProperty(KEY_LSDBCOUNT);
    	if (val == null) {
    		debugPrintln("Missing Library Server Count");
    		throw new Exception("Missing Library Server Count");
    	}
    	// LSDB_COUNT must be a decimal integer; a non-numeric value throws NumberFormatException,
    	// and the int result is narrowed to short.
    	nbrLS = (short) Integer.parseInt(val);
    	debugPrintln("Library Server Count=" + nbrLS);
    	
    	// Allocated entries accordingly
    	servers = new LibraryServerInfo[nbrLS]; 
    	// Configuration indices start at 1 while the array starts at 0, so entry i goes to
    	// servers[i-1]. A missing or empty field in any entry throws and stops the whole load
    	// before any database is opened.
    	for (short i = 1; i <= nbrLS; i++) {
    		servers[i-1] = new LibraryServerInfo();
    		servers[i-1].setLibraryServerInfo(prop, i);
    	}
    	
    	debugPrintln("- setLibraryServersInfo");
    	return nbrLS;
    }
    
    /**
     * get property value from resource bundle.
     */
    private String getPropString( String szKey) 
	{
		ResourceBundle wasResource = null;
		String szReturn = null;
		try{
			// The bundle is looked up on the classpath by base name on every call; a missing
			// bundle or key is logged and reported as MISSING_RESOURCE instead of being thrown.
			wasResource = ResourceBundle.getBundle(LSVER_PROPFILE);
			if( wasResource != null)
				szReturn = wasResource.getString(szKey).trim();
		}
		catch ( MissingResourceException ex )
		{
			logException(ex);
			return MISSING_RESOURCE; 
		}
		
		if ( szReturn == null ) 
			szReturn = MISSING_RESOURCE;
		
		return szReturn;
	}
    
    /**
     * get total Library Server number.
     */
    private int getLibraryServerCount() {
    	int count = 0;
    	try {
    		if (servers != null) {
    			// Counts entries up to the first null slot, so the result is 0 before
    			// setLibraryServersInfo has run.
    			for (; count<servers.length; count++) {
    				if (servers[count] == null)
    					break;
    			}
    		}
    	} catch (Exception ex) {
    		debugPrintln("Fail to obtain Library Server Count");
    		logException(ex);
    	}	
    	return count;
    }
    
    /**
     * print the library server entry. 
     */
    private void getLibraryServer(int idx) {
    	try {
    		// idx counts from 1, like the configuration keys. An index past the array, or an empty
    		// slot, prints ERROR: 202; otherwise the entry followed by " 0" goes to stdout. An idx
    		// of 0 or below raises an index exception that is only logged.
    		if ( (idx > servers.length) || (servers[idx-1] == null) ){
    			System.out.println("ERROR: 202");
    			debugPrintln("Invalid Library Server ID :" + idx);
    		}
    		else {
    			System.out.println(servers[idx-1] + " 0");
    		}
    	} catch (Exception ex) {
    		logException(ex);
    	}
    }
    
  /**
   * get product server version. 
   */
    private String getCurrentVersion() throws Exception
    {
    	if (currentLevel == null) {
	    	String	cver = prop.getProperty(KEY_CURVER);
	    	String	crel = prop.getProperty(KEY_CURREL);
	    	String	ccsd = prop.getProperty(KEY_CURCSD);
	    	String	cfix = prop.getProperty(KEY_CURFIX);
	    	if (cver==null || cver.equals("") || 
	    		crel==null || crel.equals("") ||
	    		ccsd==null || ccsd.equals("") ||
	    		cfix==null || cfix.equals("") ) {
	    			debugPrintln("Invalid Version information specified in configuration file.");
	    			throw new Exception("Invalid Version information specified in configuration file.");
	    	}
	    	
	    	currentLevel = cver.trim() + "." + crel.trim() + "." + ccsd.trim() + "." + cfix.trim();
    	}
    	return currentLevel;
    }
    
    /**
     * Parses CURFIX as a number, or returns 0 when it is absent; a non-numeric value throws
     * NumberFormatException. In uninstall mode this is the level the database returns to.
     */
    private short getCurrentFPLevel() 
    {
    	String	cfix = prop.getProperty(KEY_CURFIX);
    	if (cfix!=null) {
    		return (short)Integer.parseInt(cfix);
    	}
    	return 0;
    }
    
    /**
     * Same for NEXTFIX, the last fixpack applied on install, for example 300 when upgrading to
     * 8.2.0.300.
     */
    private short getTargetFPLevel() 
    {
    	String	cfix = prop.getProperty(KEY_NEXTFIX);
    	if (cfix!=null) {
    		return (short)Integer.parseInt(cfix);
    	}
    	return 0;
    }   
    
    /**
     * get product current server level. 
     */
    private String getCurrentVerRelCSD() throws Exception
    {
    	// Same as getCurrentVersion without the fixpack part and without caching; with the values
    	// above it returns "8.2.0".
    	String	cver = prop.getProperty(KEY_CURVER);
    	String	crel = prop.getProperty(KEY_CURREL);
    	String	ccsd = prop.getProperty(KEY_CURCSD);
    	if (cver==null || cver.equals("") || 
    		crel==null || crel.equals("") ||
    		ccsd==null || ccsd.equals("") ) {
    			debugPrintln("Invalid Version information specified in configuration file.");
    			throw new Exception("Invalid Version information specified in configuration file.");
    	}
    	
    	return cver.trim() + "." + crel.trim() + "." + ccsd.trim();
    }
    
    /**
     * get product target server level 
     */
    private String getNextVersion() throws Exception
    {
    	// Target level, built like getCurrentVersion from the NEXT* keys and cached; on install it
    	// is written to LSCURRENTVERSION.
    	if (nextLevel == null) {
	    	String	nver = prop.getProperty(KEY_NEXTVER);
	    	String	nrel = prop.getProperty(KEY_NEXTREL);
	    	String	ncsd = prop.getProperty(KEY_NEXTCSD);
	    	String	nfix = prop.getProperty(KEY_NEXTFIX);
	    	if (nver==null || nver.equals("") || 
	    		nrel==null || nrel.equals("") ||
	    		ncsd==null || ncsd.equals("") ||
	    		nfix==null || nfix.equals("") ) {
	    			debugPrintln("Invalid VERSION information specified in configuration file.");
	    			throw new Exception("Invalid VERSION information specified in configuration file.");
	    	}
	    	
	    	nextLevel = nver.trim() + "." + nrel.trim() + "." + ncsd.trim() + "." + nfix.trim();
    	}
    	return nextLevel;
    }
    
    /**
     * get release, level and csd. 
     */
    private String getNextVerRelCSD() throws Exception
    {
    	// Target level without the fixpack part; performUpgrade only selects fixpacks when it
    	// equals getCurrentVerRelCSD.
    	String	nver = prop.getProperty(KEY_NEXTVER);
    	String	nrel = prop.getProperty(KEY_NEXTREL);
    	String	ncsd = prop.getProperty(KEY_NEXTCSD);
    	if (nver==null || nver.equals("") || 
    		nrel==null || nrel.equals("") ||
    		ncsd==null || ncsd.equals("") ) {
    			debugPrintln("Invalid VERSION information specified in configuration file.");
    			throw new Exception("Invalid VERSION information specified in configuration file.");
    	}
    	
    	return nver.trim() + "." + nrel.trim() + "." + ncsd.trim();
    }
    
    /**
     * Upgrade Library Server database. this will make updates onto the database individually then
     * update ICMSTSYSCONTROL.LSCURRENTVERSION. It will also execute DRI scripts and LSU8.  
     * @return exitcode
     */
    public int startUpgrade() throws Exception
    {
    	// Stays 0 unless a server step reports a failure; the last nonzero code seen is returned.
    	int exitCode=0;
    	String dbUrl = "jdbc:db2:";
    	Connection sqlConn = null;
    	
    	try {
	    	debugPrintln("+ startUpgrade()");
	    	
			// All server entries are read before any connection is made, so one bad entry aborts
			// the run with 206 and touches no database.
			short nbrLS = setLibraryServersInfo();
	    	    	
	    	// Loads the driver class so that DriverManager can resolve the jdbc:db2: URLs below;
	    	// every server, Oracle ones included, is opened through such a URL.
	    	Class.forName("COM.ibm.db2.jdbc.app.DB2Driver");
			// The loop sits inside the try block, so an exception from any server, such as an
			// invalid schema, skips all remaining servers and returns 206.
			for (short i=0; i<nbrLS; i++) {
				// The ICM_LS_* properties set next let matching %KEY% tokens in the DDL scripts
				// resolve to the server currently being processed.
				LibraryServerInfo aServer = servers[i];
				
				// Update properties with specific information
				prop.setProperty("ICM_LS_DBNAME", aServer.dbName);
				prop.setProperty("ICM_LS_ADMINID",aServer.dbUserId);
				prop.setProperty("ICM_LS_DBSCHEMA",aServer.dbSchema);
				prop.setProperty("ICM_LS_PASSWD",aServer.dbPasswd);
				
				sqlConn = DriverManager.getConnection(dbUrl+aServer.dbName, aServer.dbUserId, aServer.dbPasswd);
				// With auto-commit off, each step commits explicitly and a failed server can be
				// rolled back below.
				sqlConn.setAutoCommit(false); 	// for transaction rollback
				if (!isDB2VersionSet) 
				{
				  DatabaseMetaData meta = sqlConn.getMetaData();
				  String version = null; 
				  if (meta != null) {
				    version = meta.getDatabaseProductVersion();
				    // The major version is taken from the first two characters of the product
				    // version, so a string starting with "08" gives 8 and turns on DB2v8 for
				    // bindLS. A string whose first two characters are not digits throws
				    // NumberFormatException.
				    if (Integer.parseInt(version.substring(0,2)) >= 8) {
				      DB2v8 = true;
				      isDB2VersionSet = true;
				    }
				    debugPrintln("DB2 Version=" + version); 
				    }
				  }
	
				if (!bindOnly) {
					// A failed server's exit code is kept, so a later server's success does not
					// hide it.
					int serverExitCode = performUpgrade(sqlConn, aServer);
					if (serverExitCode != 0)
						exitCode = serverExitCode;
				}
				else if (!bindLS( aServer)) {
					// In rebind-only mode a failed bind gives 202, and later successful servers do
					// not reset it.
					exitCode = 202;
				}
				// what the server run left uncommitted is discarded
				if (!sqlConn.isClosed()) {
					sqlConn.rollback();
					sqlConn.close();
				}
			}
									
    	} catch (Exception ex) {
    		debugPrintln( ex.getMessage());
    		logException(ex);
    		exitCode = 206;
    	} 
    	debugPrintln("- startUpgrade()");
    	debugPrintln("UpdateLS completed with exit code " + exitCode);
    	return exitCode;
    }
  
    /* 
     * This function is called for each server to upgrade. The major
     * steps are:
     * 1. Check that the schema belongs to a library server database.
     * 2. Find out the current level of the server and set some properties
     *    depending on this version.
     * 3. Find out which fixpacks have to be applied or removed.
     * 4. Execute the fixpack scripts and, if needed, LSU8.
     * 5. If there are errors, run the scripts again in the opposite mode.
     * 6. Update the server level and bind the database again in case of
     *    fixpack installation.
     */
    private int  performUpgrade(Connection sqlConn, LibraryServerInfo aServer) throws Exception 
    {

    	CallableStatement sqlstmt=null;
    	String sqlstr = null;
    	String		remoteAuthId = null;
    	// Default kept when the database has no LSCURRENTVERSION column.
    	String		dbLevel=CM_VERSION_81;
    	ResultSet rs = null;
    	boolean retBind = true;			/* true if rebind is completed without any error */
    	int retImage = 0;				/* status of the access module regeneration */
    	boolean retSQL = true;				/* true if there is no SQL error during execution */
    	int		dropFlag = 1;			/* 1 if upgrade and uninstall fixpack are successful */
    	boolean	retUpgrade = true;		/* true if no errors for all necessary fixpack */
    	int		applyFixpack = 0;		/* nonzero if the fixpack scripts have to be executed */
    	int		bindLSU8 = 0; 			/* nonzero if the LSU8 is run */
    	int		skipBind = 0;			/* >0 when the binding for the server must be skipped */
    	int		exitCode = 0;
    	String	separator = File.separator;
    			
    	debugPrintln("+ performUpgrade()");
    	// Evaluated for every server, although the result depends only on the product root.
    	isIKFinstalled = isIKFinstalled(prodRoot);
    	
		// Find out whether this is a real library server database
		try {
    		// A query on ICMSTSYSCONTROL under the configured schema must succeed. If it fails,
    		// the exception propagates to startUpgrade, which stops all remaining servers with
    		// 206.
    		String sqlTmpStr = "select TRACELEVEL from " + aServer.dbSchema + ".ICMSTSYSCONTROL";
			sqlstmt = sqlConn.prepareCall( sqlTmpStr);
			sqlstmt.execute();
			sqlstmt.close();
		} catch(Exception ex) {
			try {
				// sqlstmt may still be null if prepareCall itself failed; the resulting exception
				// is swallowed so that the original one is rethrown.
				sqlstmt.close();
			}
			catch(Exception exc) {
				// do nothing
			}
			debugPrintln("The schema name provided is invalid.");
			debugPrintln("Server upgrade was not performed.");
			throw ex;
		}
    	
    	try {
    		
    		// Find out current server level
			int checkFlag = 0;
			Statement tstmt = sqlConn.createStatement();
			// The catalog lookup decides whether the LSCURRENTVERSION column exists; without it,
			// dbLevel keeps 8.1.0.00. If several rows match, the last value read wins.
			String sqlTstStr = "select 1 from sysibm.syscolumns where name = 'LSCURRENTVERSION' and tbname = 'ICMSTSYSCONTROL'";
			rs = tstmt.executeQuery( sqlTstStr);
			while (rs.next()) {
				checkFlag = rs.getInt(1);
			}
			rs.close();
			if (checkFlag == 1) {
				sqlTstStr = "select LSCURRENTVERSION from " + aServer.dbSchema + ".ICMSTSYSCONTROL";
				rs = tstmt.executeQuery( sqlTstStr);
				while (rs.next()) {
					dbLevel = rs.getString(1);
				}
				rs.close();
			}
			tstmt.close();
			
			// For Oracle, get the remote authorization id of the administrator
			if (isOracle) {
				Statement rStmt = sqlConn.createStatement();
				// For Oracle, the administrator's REMOTE_AUTHID user option for server ORALSDB is
				// read and stored as ORAADMIN; if several rows come back, the last one is kept.
				String rsql = "SELECT setting FROM syscat.useroptions WHERE servername='ORALSDB' AND UPPER(authid)=UPPER('"+aServer.dbUserId+"') AND option='REMOTE_AUTHID'";
				rs = rStmt.executeQuery(rsql);			
				while (rs.next()) {
					remoteAuthId = rs.getString(1);
				}
				rs.close();
				rStmt.close();
				prop.setProperty("ORAADMIN", remoteAuthId);
				// RCONONLY and RCONOMIT act as line switches in the DDL: a "#" value drops every
				// line carrying the token and an empty value keeps it. As a result, Oracle-only
				// lines run only for Oracle and the others only for DB2.
				prop.setProperty("RCONONLY", "");
				prop.setProperty("RCONOMIT", "#");
			}
			else {
				prop.setProperty("RCONONLY", "#");
				prop.setProperty("RCONOMIT", "");
			}
			
			if( iAction == ACT_INSTALL ) 
			{
				// Same kind of switch for the install and uninstall sections of the fixpack
				// script; the recovery run further down swaps these two values.
				prop.setProperty( "INSTALL", " ");
				prop.setProperty( "UNINSTALL", "#");
			}	
			else 
			{
				prop.setProperty( "INSTALL", "#");
				prop.setProperty( "UNINSTALL", " ");
			}	
			// Lines marked with BINDLSU8 stay disabled unless the fixpack selection below clears
			// the switch.
			prop.setProperty("BINDLSU8", "#");
			prop.setProperty("ICM_LS_BINDDIR",prodRoot + separator +"bind"+ separator );
			
			// EIP on Windows keeps its bind files under config\CreateDB\bind instead of bind.
			if (isWindows && productType == EIP) {
				prop.setProperty("ICM_LS_BINDDIR",prodRoot + separator + "config" + separator + "CreateDB" + separator+ "bind"+ separator);
			}
			debugPrintln("LS CURRENT LEVEL=" + dbLevel);
			
			// A mismatch between the database level and CURVER..CURFIX is only logged; processing
			// continues from the database's own level.
			if ( (iAction == ACT_INSTALL) && (!dbLevel.equalsIgnoreCase(getCurrentVersion())) )
			{
				debugPrintln("Invalid configuration: server " + aServer.dbName + " is at a different fixpack level that the one indicated in the configuration parameters file -->" + getCurrentVersion());
			}
    		    			
	    	if (updateType == RELEASE_UPDATE) {
	    		// from 8.1 GA to 8.2
	    		if ( (iAction == ACT_INSTALL) && dbLevel.equalsIgnoreCase(CM_VERSION_81) ) {
	    			retUpgrade = upgrade81to82(sqlConn, aServer, iAction);
	    		}
	    	}
	    	else if (updateType==FIXPACK_UPDATE) {
	    		// Fixpack selection happens only when version, release and CSD match between
	    		// current and next; otherwise no script runs, yet the version update below still
	    		// takes place.
	    		String tmpStr = getCurrentVerRelCSD();
	    		if ( tmpStr.equalsIgnoreCase(getNextVerRelCSD()) ) 
	    		{
	    			// the fixpack level of the database is the part after version, release and csd
	    			int dbFPLevel = Integer.parseInt(dbLevel.substring(dbLevel.indexOf(tmpStr) + tmpStr.length() + 1));
	    			int iFP;
	    			int lsFPLevel;
	    			// On install the starting point is the level the database reports; on
	    			// uninstall it is CURFIX, the level to go back to.
	    			if (iAction == ACT_INSTALL) {
	    				lsFPLevel = dbFPLevel;	// fixpack level to upgrade from
	    			}
	    			else {
	    				lsFPLevel = getCurrentFPLevel();
	    			}
	    			
	    			short rebuildFPLevel = getTargetFPLevel();	// last fixpack on the path
	    			
	    			// reset all fixpack to skip
	    			for (int i=100; i<=900; i=i+100) {
	    				// Every main level from 100 to 900 is marked "#" so its lines are skipped,
	    				// while the one-off keys above the starting main level get "" so their
	    				// lines run. Keys left unset, such as 101..199 when starting from 203,
	    				// also cause executeSQL to skip their lines.
	    				prop.setProperty(UPDATE_FIXPACK+i, "#");
	    				if (i >= (lsFPLevel/100)*100) {
	    					for (int j=i+1; j<i+100; j++) {
	    						prop.setProperty(UPDATE_FIXPACK+j, "");
	    					}
	    				}
	    			}
	    			
	    			iFP = lsFPLevel;	// fixpack level to upgrade from
	    			
	    			//turn the existing fixpack to skip
	    			if ( iFP<100 ) {
	    				// Two-digit levels are scaled to the three-digit scheme, so a level of 10
	    				// is handled as 100 and 20 as 200.
	    				iFP = iFP*10;
	    			}

	    			// A target such as 203 counts as a one-off, because 203 % 100 = 3; a target of
	    			// 300 does not.
	    			boolean isTargetOneOff = (rebuildFPLevel%100 > 0);
	    			boolean isOneOff = (iFP%100 > 0);  // current FP is a one-off

	    			// For a current level of 203, index runs 2, 1, 0 and marks FIXPACK201,
	    			// FIXPACK202 and FIXPACK203 as "#", since they are already in the database.
	    			if (isOneOff) {
	    				debugPrintln("Found one-off(s)");
	    				for(int index = (iFP%100) - 1; index >= 0; index--) {
	    					prop.setProperty(UPDATE_FIXPACK+(iFP - index), "#");
	    					debugPrintln("skiping FIXPACK " + (iFP - index));
	    				}
	    			}

	    			if (isTargetOneOff) {
	    				int nextOneOff = (rebuildFPLevel % 100);
	    				int i = 0;
	    				int j = 1;

	    				debugPrintln("This upgrade is a one-off");
	    				// The base is the current level when it shares the target's main level,
	    				// otherwise the target's main level. From 200 to 203, for example, the
	    				// base is 200 and the loop enables FIXPACK201 and FIXPACK202; the target
	    				// 203 itself is switched on further down.
	    				int baseOneOff = ((iFP/100)*100 == (rebuildFPLevel/100)*100 ? iFP : rebuildFPLevel/100*100);

	    				for(i = (baseOneOff%100) + 1; i < nextOneOff; i++) {
	    					prop.setProperty(UPDATE_FIXPACK + (baseOneOff + j), "");
	    					debugPrintln("Will apply "+UPDATE_FIXPACK+(baseOneOff + j));

	    					// one-offs 701 and 705 need the bind and LSU8
	    					if (baseOneOff + j == 701 || baseOneOff + j == 705) {
	    						prop.setProperty("BINDLSU8", "");
	    						bindLSU8 = 1;
	    					} 					
	    					j++;
	    				}
	    			}
	    			
	    			// After the one-off handling iFP is brought back to a main level, so 203
	    			// becomes 200 and the main-level loop below starts at 300.
	    			if ( iFP%100>0 ) {
	    				if ( iFP<100 )	{
	    					iFP = iFP*10;
	    				}
	    				else{
	    					iFP = (iFP/100)*100;		// the last main level
	    				}
	    			}	    			
	    			int	fix =0;
	    			
	    			// Install example with dbFPLevel 100 and target 300: the loop enables
	    			// FIXPACK200, then FIXPACK300 is enabled after it. BINDLSU8 is cleared so LSU8
	    			// lines run and runLSU8 is called. FIXPACK100 stays "#" because it is already
	    			// applied.
	    			if ( (dbFPLevel < rebuildFPLevel) && (iAction==ACT_INSTALL) ) {
	    				debugPrintln("LS TARTGET LEVEL=" + getNextVersion());
	    			    // increment each fixpack up to the target level						
	    				for (fix=iFP+100; fix<rebuildFPLevel; fix=fix+100) { 
	    					debugPrintln("Will apply fixpack " + UPDATE_FIXPACK + fix);
	    					prop.setProperty(UPDATE_FIXPACK + fix, " ");
	    				}
	    				debugPrintln("LSU8 utility will be run");
	    				prop.setProperty("BINDLSU8", "");
	    				bindLSU8 = 1;
	    				// now insert the rebuild fixpack
	    				fix = rebuildFPLevel;		
	    				prop.setProperty(UPDATE_FIXPACK + fix, " ");
	    				debugPrintln("Will apply fixpack " + UPDATE_FIXPACK + fix);	   		
	    				applyFixpack = 1;
	    			} else if ( (dbFPLevel > iFP) && (iAction==ACT_UNINSTALL) ) {
	    				// Uninstall example with the database at 300 and CURFIX 100: FIXPACK300
	    				// and FIXPACK200 are enabled, and with UNINSTALL switched on their removal
	    				// lines run. LSU8 is only requested when the loop removes at least one
	    				// main level.
	    				debugPrintln("LS TARTGET LEVEL=" + getCurrentVersion());
	    				for (fix=dbFPLevel/100*100; fix>iFP; fix=fix-100) {
	    					debugPrintln("Will remove fixpack " + UPDATE_FIXPACK + fix);
	    					prop.setProperty(UPDATE_FIXPACK + fix, " ");
	    					prop.setProperty("BINDLSU8", "");
	    					debugPrintln("LSU8 utility will be run");
	    					bindLSU8 = 1;
	    				}
	    				
	    				fix = dbFPLevel;
	    				debugPrintln("Will remove fixpack " + UPDATE_FIXPACK + fix);
	    				prop.setProperty(UPDATE_FIXPACK + fix, " ");
	    				applyFixpack = 1;
	    			}
	    			else {
	    				// Reached, for example, on install when the database is already at or past
	    				// the target: the level is not updated and no rebind is done, but the exit
	    				// code stays 0.
	    				debugPrintln("Server Database indicates that " + aServer.dbName + " is already at target fixpack level");
	    				retUpgrade = false;
	    				dropFlag =  0;
	    				skipBind = 1;
	    			}

	    			if (applyFixpack != 0) {
	    				// One DDL file holds all levels; which of its lines run is decided only by
	    				// the property values set above.
	    				String tmpSrcFile = prodRoot + separator + "config" + separator + "icmplsat.ddl";
	    				if ((isWindows  && (productType == EIP)) )
	    					tmpSrcFile =  prodRoot + separator +"config\\CreateDB\\dbutil\\icmplsat.ddl";
	    				sqlConn.setAutoCommit(false);
	    				// Runs the script with a commit at the end, without ignoring errors, and
	    				// with statements logged; false means an SQL or bind-script failure and
	    				// leads to the reverse run below.
	    				retSQL = this.executeSQL( sqlConn, aServer, prop, tmpSrcFile, true, false, true);

	    				// LSU8 runs only after the script succeeded and never for Oracle; its
	    				// failure is handled like an SQL failure, so the script is then run in
	    				// reverse.
	    				if( retSQL && (bindLSU8 == 1) && (!isOracle)) {
    				    	int retLSU8 = runLSU8(aServer,sqlConn);
							if( retLSU8 != 0 )
							{
								exitCode = 207;
	    						debugPrintln("Library server update fail while running icmplsu8");
	    						/* set return flags */
	    						retUpgrade = false;
	    						dropFlag = 0;
	    						retSQL = false;
							}
	    				}
	    				// if SQL failed roll back
	    				if (!retSQL) {
	    					// Recovery runs the same script with INSTALL and UNINSTALL swapped,
	    					// ignoring errors and without the commit at the end, then commits what
	    					// it undid. It reports 201, which replaces a 207 from LSU8, and the
	    					// version column is left unchanged.
	    					debugPrintln("Library server update fail for " + aServer.dbName);
	    					debugPrintln ("rolling back changes");
	    					exitCode = 201;
	    					if (iAction == ACT_INSTALL) {
	    						prop.setProperty( "INSTALL", "#");
	    						prop.setProperty( "UNINSTALL", " ");
	    					}
	    					else {
	    						prop.setProperty( "UNINSTALL", "#");
	    						prop.setProperty( "INSTALL", " ");
	    					}
	    					this.executeSQL( sqlConn, aServer, prop, tmpSrcFile, false, true, false);
	    					sqlConn.commit();
	    				}
	    			}
	    		}
	    	}
	    		
	    	// update version information into database
			if ( retSQL && !previewOnly && skipBind != 1) {
				
				// The level update and rebind happen only after a successful script, outside
				// preview, and when the database was not already at the target. Install writes the
				// target level, and uninstall writes the configured current level the database
				// went back to.
				if (dropFlag == 1) {
					debugPrintln("Updating LSLEVEL");

					if (iAction == ACT_INSTALL ) {
						sqlstr = " UPDATE " + aServer.dbSchema + ".ICMSTSYSCONTROL SET LSCURRENTVERSION='" + getNextVersion() + "'";
						sqlstmt = sqlConn.prepareCall( sqlstr);
						sqlstmt.execute();
						sqlstmt.close();
					}
					else if (iAction == ACT_UNINSTALL ) {
						sqlstr = " UPDATE " + aServer.dbSchema + ".ICMSTSYSCONTROL SET LSCURRENTVERSION='" + getCurrentVersion() + "'";
						sqlstmt = sqlConn.prepareCall( sqlstr);
						sqlstmt.execute();
						sqlstmt.close();
					}
					sqlConn.commit();
				}
				// The connection is committed and closed here, which is why startUpgrade checks
				// isClosed before its rollback.
				if ( sqlConn != null) {
					sqlConn.commit();
					sqlConn.close();
				}		
				// Uninstall ends here, with no rebind, no ACL rebuild and no item-type work.
				if (iAction == ACT_UNINSTALL) {
					debugPrintln("- performUpgrade()");
					return exitCode;
				}
				
				// re-bind database
				if( !previewOnly) 
				{
					// bindLS writes and runs a db2 script; a false result skips the follow-up
					// steps and gives 202.
					retBind = bindLS(aServer);
				}
				
				// re-generate access modules if no error encountered
				if ( retBind && !previewOnly) {
					
					// Re-generate the CACLs
					if(productType == CM) 
					{						
						// runCACL throws on a nonzero exit; the catch below reports that as 203.
						runCACL(aServer);
					}
					
					// Component and item types are rebuilt only on fixpack updates: always for CM,
					// and for EIP only when the IKF jar was found.
					if (updateType == FIXPACK_UPDATE &&
							(productType == CM ||(productType == EIP && isIKFinstalled))) {
						
						// execute TRebuildCompTypeICM.java before re-define new item type
						runTRebuildCompTypeICM(aServer);
				
						// define new item type, DocumentRouting
						try
						{
							// An item type that already exists is not an error; any other failure,
							// including a missing class, gives 204 but does not stop the remaining
							// steps.
							ICMDefineSystemItemTypes icmdef = new ICMDefineSystemItemTypes(aServer.dbName, aServer.dbUserId, aServer.dbPasswd, aServer.dbSchema); 
							icmdef.createDocRoutingItemType();
						} catch (DKAlreadyExistException dke) {
							debugPrintln("Document routing item type already exist");
						} catch (NoClassDefFoundError ncdf) {
							logException(ncdf);
							debugPrintln("Document Routing Item type definition fail");
							exitCode = 204;
						}catch (Exception dke) {
							logException(dke);
							debugPrintln("Document Routing Item type definition fail");
							exitCode = 204;
						}
					}
					
					// Record the server level in the lsVerInfo properties file
					if ( isWindows )
					{
						try {	 
							String 	folder2Create = null;
							if( productType == EIP )
								folder2Create = prodRoot + "\\config\\CreateDB\\dbutil\\";
							else
								folder2Create = prodRoot + "\\config\\";

							String propFileName = folder2Create + LSVER_PROPFILE + ".properties";

							// Appends a line of the form NAME=level, with the database name
							// upper-cased and the target level; any write failure is ignored.
							BufferedWriter versionFile = new BufferedWriter(new FileWriter(propFileName, true ));
							versionFile.newLine();
							versionFile.write( aServer.dbName.trim().toUpperCase() + "=" + getNextVersion());

							if ( versionFile != null) 
								versionFile.close();						
						} catch( Exception fnf )
						{
							// ignore
						}
					}
				}
				else {
					exitCode = 202;
					debugPrintln("Upgrading Library Sever was successful.");
					debugPrintln("Re-Binding of Libray Server database failed.");
				}
			}
		} catch (Exception ex) {
			// retImage is never changed in this method. Any exception raised after the SQL has
			// succeeded and the bind has not failed is therefore reported as 203. This includes a
			// failing runCACL.
			logException(ex);
			// 200 is the fallback code; the checks below refine it from the flags the try block
			// left behind.
			exitCode = 200;
			
			// This exception occured before transaction was commited,
			// no changes should be made to database. Need to rollback here.
			if ( !(retSQL) && !(bindOnly) ) {
				if (sqlConn != null)
				sqlConn.rollback();
				debugPrintln("Upgrading Library Server failed.");
				exitCode = 201;
			}
			else if ( retBind == false ) {
				exitCode = 202;
				if(!bindOnly && retUpgrade)
					debugPrintln("Upgrading Library Sever was successful.");
				debugPrintln("Re-Binding of Libray Server database failed.");
			}
			else if ( retImage == 0 ) {
				debugPrintln("Upgrading Library Sever was successful.");
				debugPrintln("Re-Generating the access modules failed.");
				exitCode = 203;
			}
			else {
				debugPrintln("Error writing the file for keeping information of the server versions");
			}
		} 
		
		debugPrintln("- performUpgrade()");	
		return exitCode;
    }
    
    /*
     * check whether the Information Kit is installed under the product root
     */
    private boolean isIKFinstalled(String prodRoot)
    {
    	// Looks for ikf/lib/ikf.jar under the product root on Windows, AIX and SunOS; on Linux and
    	// any other system no file is checked and the result is false.
    	if (prodRoot != null) {
    		File ikfLib = null;
    		if (isWindows) {
    			debugPrintln("Checking if IKF is installed");
    			ikfLib = new File(prodRoot+"\\ikf\\lib\\ikf.jar");
    		} else if ((osName.equals("AIX")) || (osName.equals("SunOS"))) {
    			ikfLib = new File(prodRoot+"/ikf/lib/ikf.jar");
    		}
    		if (ikfLib!=null && ikfLib.exists()) {
    			debugPrintln("IKF is installed");
    			return true;
    		}
    	}
    	debugPrintln("IKF is not installed");
    	return false;
    }
    
    public void setPreviewOption(boolean previewOn)
    {
    	// Must be called before startUpgrade to take effect; main sets it from -preview.
    	this.previewOnly = previewOn;
    }
    
    /*
     * Run a DB2 command line processor command
     * 
     */ 
	private boolean db2Cmd( String Op, String logFilename, boolean logToStdOut) 
 	    throws Exception 
	{
		// On Windows the command is wrapped in db2cmd before it runs; elsewhere execCommand runs
		// it through ksh. Only exit code 0 counts as success.
		int	   ExitValue = 0;		// nonzero if there is error

		// add db2cmd on Windows if necessary
		if (isWindows)
			Op = "db2cmd -w -c -i " + Op;
		ExitValue = execCommand( Op, logToStdOut);
		
		if( ExitValue == 0 )
			return true;
		else
			return false;
	}
	
	 /*
     * Run the command line
     * 
     */ 
	private int execCommand( String Op, boolean logToStdOut) 
 	    throws Exception 
	{
		// -1 marks a running process; the polling loop below continues until exitValue returns a
		// status.
		int	   ExitValue = -1;
		byte[] bArray = null;
		int    bSize = 0;
		
		Process p = null;
		BufferedInputStream  	   pIn = null;
		BufferedInputStream  	   pErr = null;
		try {
			String cmd[] = new String [3];
			
			// Unix commands go through ksh -c, so shell syntax in Op is interpreted; on Windows
			// the whole string goes to exec, which splits it on whitespace.
			if (!isWindows) {
				if ((osName.equals("AIX")) || (osName.equals("SunOS"))) {
					cmd[0] ="/usr/bin/ksh";
					cmd[1] ="-c";
					cmd[2]=Op;
				} else if (osName.equals("Linux")) {
					cmd[0]="/bin/ksh";
					cmd[1]="-c";
					cmd[2]=Op;
				} else {
					debugPrintln("Unsupported platform"+osName);
					// An unrecognised non-Windows platform ends the whole JVM with status 201.
					System.exit(201);
				}
				p = Runtime.getRuntime().exec(cmd);
			} else {
				p = Runtime.getRuntime().exec(Op);
			}
			
			try {
				pIn = new BufferedInputStream(p.getInputStream());
				pErr = new BufferedInputStream(p.getErrorStream());
				while (ExitValue<0) {
					// Output is polled every 50 ms and both stdout and stderr are drained; one
					// buffer is shared between the two streams and only ever grows.
					Thread.sleep(50);
					int tSize = pIn.available();
					
					if (tSize>0) {
						if (bSize<tSize) {
							bArray = new byte[tSize];
							bSize = tSize;
						}
						// Only the bytes available at this moment are read; they are copied to the
						// log when logToStdOut is false and otherwise dropped.
						pIn.read( bArray, 0, (bArray.length<tSize)? bArray.length : tSize);
						if (logToStdOut == false)
						{
							debugPrintln(new String(bArray, 0, tSize));
						}
					}
					
					tSize = pErr.available();
					
					if (tSize>0) {
						if (bSize<tSize) {
							bArray = new byte[tSize];
							bSize = tSize;
						}
						pErr.read( bArray, 0, (bArray.length<tSize)? bArray.length : tSize);
						if (logToStdOut == false)
						{
							debugPrintln(new String(bArray, 0, tSize));
						}
						
					}
					
					try {
						ExitValue = p.exitValue();
						// A real exit status of -1 is mapped to 1, because -1 is the loop's marker
						// for a running process.
						if (ExitValue==-1)
							ExitValue = 1;
					}
					catch (IllegalThreadStateException e) {
						// the process is still running
						ExitValue = -1;
					}
				}
			}
			catch( IOException e) {
				logException(e);
			}	  	
			debugPrintln("ExitValue: " + ExitValue );
			// The process has already exited here; destroy releases its handles and streams.
			p.destroy();
		}
		catch ( Exception e) {
			logException(e);
			debugPrintln(" Fail to create process:");
			// 200 means the process could not be started or monitored.
			ExitValue= 200;
		}
		
		return ExitValue;		
	}
				
	/*
	 * Rebind the Library Server packages with the statements of the bind DDL files
	 */
	private boolean bindLS(LibraryServerInfo aServer)  throws Exception 
    {
		
		debugPrintln("+ bindLS()");
    	
    	String dbSchema = aServer.dbSchema;
    	String dbName = aServer.dbName;
    	String dbUserId = aServer.dbUserId;
    	String dbPasswd = aServer.dbPasswd;
    	String line = null;
    	String bindText = "bind";
    	String grantText = "grant";
    	String locPath = prodRoot; /* the current product path */
    	String v8Start = "%DB2V8%";
    	String bndOptions = "";
    	String nextLine = null;
		String ddlLS = "";
    	String ddlWF = "";
		String bnd = "";
		BufferedWriter bw=null;
		FileInputStream fStream = null;
		BufferedReader reader = null;
		boolean retBind = false;
		File tempFile = null;
    	
    	try {
    		
    		debugPrintln("Binding LS on: " + osName);
    		debugPrintln("Product Directory: " + prodRoot);
    		
    		// Each platform family has its own LS and workflow bind DDL files and its own
    		// relative-path marker in bnd, which is used below to locate .bnd names.
    		if (osName.equals("AIX") || (osName.equals("SunOS")) || (osName.equals("Linux"))) {
    			bnd = "../";	
    			ddlLS = prodRoot + "/config/icmxlsbd.ddl";
				ddlWF = prodRoot + "/config/icmxwfbd.ddl";
    		}
    		else if ( isWindows )
    		{
    			bnd = "..\\";
    			debugPrintln("Product Type: " + productType);
    			if (productType == EIP) {
    				locPath = prodRoot + "\\config\\CreateDB";
    				ddlLS = prodRoot + "\\config\\CreateDB\\dbutil\\icmnlsbd.ddl";
    				ddlWF = prodRoot + "\\config\\CreateDB\\dbutil\\icmnwfbd.ddl";
    			}
    			else {
    				ddlLS = prodRoot + "\\config\\icmnlsbd.ddl";
    				ddlWF = prodRoot + "\\config\\icmnwfbd.ddl";
				}
    		}
    		
    		// The generated script starts by connecting with the server's credentials and setting
    		// SQLID to the schema, so the binds that follow run under that schema.
    		tempFile = File.createTempFile("CMBind",".sql");
    		debugPrintln("Temp SQL file --> " + tempFile.getAbsolutePath());

    		bw = new BufferedWriter(new FileWriter(tempFile));
    		
    		bw.write("connect to " + dbName + " user " + dbUserId + 
    				" using " + dbPasswd + ";");
    		bw.newLine();
    		bw.write("set current SQLID = " + dbSchema + ";");
    		bw.newLine();
    		    		
    		fStream = new FileInputStream(ddlLS);
    		reader = new BufferedReader(new InputStreamReader(fStream));
    		
    		while( (line = reader.readLine()) != null)
    		{
    			boolean lineChg = false;
    			
    			// A bind statement may span several lines; following lines are appended until the
    			// text contains ';' or the file ends.
    			if( line.startsWith(bindText))
    			{
    				bndOptions = "";
    				boolean bndRead = false;    				 
    				
    				// join the lines up to the end of the bind statement
    				while ( !bndRead)  {
    					int bIndex = line.indexOf(';', 0);
    					if( bIndex == -1) {
    						if((nextLine = reader.readLine() ) != null) {
    							line = line + nextLine;
    						} 
    						else
    							bndRead = true;
    					}
    					else {
    						bndRead = true;
    					}
    				}
    				
    				// The .bnd path after the last relative marker is re-rooted under locPath and
    				// quoted. For example, "bind ../bind/a.bnd grant public;" with root R becomes
    				// bind "R/bind/a.bnd" grant public; because the "- 1" keeps the separator that
    				// follows "..".
    				int bIndex = line.lastIndexOf(bnd);
    				int bIndex1 = (line.lastIndexOf(".bnd")) + 4;
    				String bndFile = line.substring(bIndex+bnd.length()-1,bIndex1);
    				
    				String bndPath = " \"" + locPath + bndFile + "\" ";
    				bndOptions = line.substring(bIndex1, line.length());
                     
                    line = bindText + bndPath+bndOptions;
                   
    				
    				int start = -1,end = -1;
    				// Only the first %...% token found is replaced, at every place it occurs, by
    				// the schema name.
    				if ( (start = line.indexOf('%', 0)) != -1) {
    					// if there is at least one %, do replacement
    					if ( (end = line.indexOf('%',start+1)) != -1) {
    						line = replaceAll( line, line.substring(start,end+1), dbSchema);
    					}
    				}
    				lineChg = true;
    				
    			}   			
    			else if( line.startsWith(grantText))   			
    			{
    				// Grant lines are copied as they are, only trimmed.
    				lineChg = true;
    				line = line.trim();
    			}
    			else if( DB2v8 && line.startsWith(v8Start) )
    			{
    				// %DB2V8% lines are used only on DB2 v8, and only if they contain a further
    				// %...% token, which is replaced by the schema.
    				line = line.substring(v8Start.length(), line.length());
    					int start = -1,end = -1;
    					if ( (start = line.indexOf('%', 0)) != -1) {
    						// if there is at least one %, do replacement
    						if ( (end = line.indexOf('%',start+1)) != -1) {
    							line = replaceAll( line, line.substring(start,end+1), dbSchema);
    							lineChg = true; // do not ignore this line    			
    						}
    					}
    			}
    			
    			if( lineChg == true ) 
    			{
    				// Lines naming FUNCPATH are always written; any other line is dropped when it
    				// refers to one of the five listed .bnd files.
    				int x = line.indexOf("FUNCPATH");
    			    
    			    if(  x !=  -1 )
    			       {
    			    	   bw.write(line);
    			    	   bw.newLine();
    			       }
    			    else {
    			    	 
    			    	   if( ( line.indexOf("icmplscf.bnd") == -1 ) && 
    					    	   ( line.indexOf("icmplsgl.bnd") == -1) &&
    					    	   ( line.indexOf("icmplsap.bnd") == -1) &&  
    					    	   ( line.indexOf("icmplskm.bnd") == -1) && 
    					    	   ( line.indexOf("icmplspc.bnd") == -1) )
    					    
    			     		      {
    			     		             bw.write(line);
    			     		             bw.newLine();
    			     		      }
    			    }
    			       
    			}
    			
    		}//~while
    		
    		bw.newLine();
    		
    		// workflow packages are only bound for DB2
    		if (!isOracle) {
    			debugPrintln(" Workflow bind files need to be bind ");
    			fStream = new FileInputStream(ddlWF);
    			reader = new BufferedReader(new InputStreamReader(fStream));
    			
    			while( (line = reader.readLine()) != null)
    			{
    				boolean lineChg = false;
    				
    				if( line.startsWith(bindText))
    				{
    					// Workflow bind lines are not joined; they are re-rooted like the LS ones
    					// and kept only when they contain a %...% token.
    					int bIndex = line.lastIndexOf(bnd);
    					int bIndex1 = (line.lastIndexOf(".bnd")) + 4;
    					String bndPath = " \"" + locPath + line.substring(bIndex+bnd.length()-1,bIndex1) + "\" ";
    					bndOptions = line.substring(bIndex1, line.length());
    					line = bindText + bndPath+bndOptions;
    					
    					int start = -1,end = -1;
    					if ( (start = line.indexOf('%', 0)) != -1) {
    						if ( (end = line.indexOf('%',start+1)) != -1) {
    							line = replaceAll( line, line.substring(start,end+1), dbSchema);
    							lineChg = true;
    						}
    					}
    				}
    				else if( line.startsWith(grantText))
    				{
    					line = line.trim();
    					lineChg = true;
    				}
    				
    				if( lineChg == true )
    				{
    					bw.write(line);
    					bw.newLine();
    				}
    			}
    		}
    		
    		// connect reset ends the session opened at the top of the script.
    		bw.write("connect reset;");
    		bw.newLine();
    	  	
    		if (bw!=null)
    			bw.close();
    		
    		File logFile = File.createTempFile("CMBind",".log");
    		debugPrintln("db2 -s -t -l " + logFile.getAbsolutePath() + " -f " + tempFile.getAbsolutePath());
    		
    		// -t ends statements at ';', -s stops at the first error, and -l writes the log. The
    		// temporary script, which holds the password, is deleted below.
    		retBind = db2Cmd("db2 -t -s -l " + logFile.getAbsolutePath() + " -f " + tempFile.getAbsolutePath(),logFile.getAbsolutePath(),false);
    	} catch (Exception e) {
			logException(e);
			retBind = false;
			} 
		finally {
    		try {
    			if (bw != null)
    				bw.close();
    			if (reader != null)
    				reader.close();
    			if (fStream != null)
    				fStream.close();
    			// The script is deleted in every case, whether or not the bind succeeded; the db2
    			// log file is kept.
    			if (tempFile != null)
    				tempFile.delete();
    		}
    		catch (Exception ex) {
    			// do nothing
    		}
    	}
    	
    	debugPrintln("- bindLS()");
    	return retBind ;
    }
 
    private boolean upgrade81to82(Connection conn, LibraryServerInfo aServer, int level) throws Exception
    {
    	return true;
    }

    private boolean installfp1( Connection conn, String tmpSrcFile, int level) throws Exception
    {
    	return true;
    }
    
    private boolean installfp2( Connection conn, LibraryServerInfo aServer, int level)  throws Exception
    {
    	return true;
    }
    
    private int runCACL( LibraryServerInfo aServer )  throws Exception
    {
    	int ExitValue = 0;
    	String FullCmd = "";
    	String cmd_op = "";
		String dbName = aServer.dbName;
		String dbSchema = aServer.dbSchema;
		String dbUser = aServer.dbUserId;
		String dbPasswd = aServer.dbPasswd;
		
		debugPrintln("+ runCACL()");
				
		// Find the path to the program depending on platform
		if ( isWindows ) {
			// Windows runs ICMPCACL.exe from BIN; Unix runs a per-platform program under
			// bin/ORACLE or bin/DB2; on any other system cmd_op stays empty.
			cmd_op = "\"" + prodRoot + "\\BIN\\ICMPCACL.exe\"";
		}
		else {
			if (osName.equals("AIX")) {
				cmd_op = prodRoot + "/bin/" +(isOracle ? "ORACLE": "DB2")+"/icmxcacl";
			}
			else if (osName.equals("SunOS")) {
				cmd_op = prodRoot + "/bin/" +(isOracle ? "ORACLE": "DB2")+"/icmscacl";
			}
			else if (osName.equals("Linux")) {
				cmd_op = prodRoot + "/bin/" +(isOracle ? "ORACLE": "DB2")+"/icmlcacl";
			}
		}
		
		// Add arguments to line to execute
		FullCmd= cmd_op + " "
				+ dbName + " "
				+ dbUser+" "
				+ dbPasswd;
		
        // Execute the CACL program
    	debugPrintln ("Recreating ACLs ..... ");
    	// Database name, user and decoded password are passed as positional arguments; the
    	// program's output is not copied to the log.
    	ExitValue = execCommand(FullCmd, true);
    	// A nonzero exit becomes an exception, which performUpgrade reports as 203.
    	if( ExitValue != 0 )
    		throw new Exception("Fail to re-create ACLs");
       	
    	debugPrintln ("Done recreating ACLs ..... ");
    	debugPrintln("- runCACL()");
    	return ExitValue;
    }
    
    private int runLSU8( LibraryServerInfo aServer, Connection conn )  throws Exception
    {
    	int ExitValue = 0;
    	 
    	String FullCmd = "";
    	String cmd_op = "";
				
    	debugPrintln("+ runLSU8()");
    	
    	// The program path is chosen per platform as in runCACL, with bin/ORACLE or bin/DB2 picked
    	// by database type.
    	String dbType = (isOracle ?"ORACLE" : "DB2");
    	// Find the path to the program depending on platform
		if ( isWindows ) {
			cmd_op = "\"" + prodRoot + "\\BIN\\icmplsu8.exe\"";
		}
		else {
			if (osName.equals("AIX")) {
				cmd_op = prodRoot + "/bin/"+dbType + "/icmxlsu8"; 
			}
			else if (osName.equals("SunOS")) {
				cmd_op = prodRoot + "/bin/"+dbType + "/icmslsu8";
			}
			else if (osName.equals("Linux")) {
				cmd_op = prodRoot + "/bin/"+dbType + "/icmllsu8";
			}
		}
		
		// When no log file was given, a temporary file name is created and stored in logFileName;
		// otherwise LSU8 writes into the same file this class appends to.
		if (logFileName == null) {
			File log = File.createTempFile("icmplsu8",".log");
			if (log!=null) {
				logFileName = log.getAbsolutePath();
			}
		}
		
		// The paths are quoted on Windows only.
		if (isWindows) {
			FullCmd= cmd_op + " -c \"" + configFileName + "\" -l \"" + logFileName + "\"";
		}
		else {
			FullCmd= cmd_op + " -c " + configFileName + " -l " + logFileName;
		}
		// Execute LSU8 program
		if (!previewOnly)
			ExitValue = execCommand(FullCmd, true);
		// In preview mode ExitValue stays 0; any nonzero status becomes 207, the code
		// performUpgrade uses for LSU8 failures.
		if( ExitValue != 0 )
		{
			ExitValue = 207;
		}
       	    	
    	debugPrintln("- runLSU8()");
    	return ExitValue;
    }
    
    private int runTRebuildCompTypeICM(LibraryServerInfo aServer) throws Exception
    {
    	debugPrintln("+ runTRebuildCompTypeICM()");
    	// Rebuilds the component types with the server's credentials; exceptions from build
    	// propagate to performUpgrade, which reports them as 203.
    	TRebuildCompTypeICM rb = new TRebuildCompTypeICM(aServer.dbName, aServer.dbUserId, aServer.dbPasswd, aServer.dbSchema);
    	if (rb==null) return 1;
    	rb.build();
    	debugPrintln("- runTRebuildCompTypeICM()");
    	return 0;
    }
    
    public void setLogFileName(String logFileName) {
    	try {
    		if (logFileName != null) {
    			if (logHandle != null)
    				logHandle.close();
    			// The file is opened in append mode with autoflush after any earlier log has been
    			// closed; a file that cannot be opened is silently ignored and logFileName keeps
    			// its old value.
    			FileOutputStream fos = new FileOutputStream(logFileName, true);
    			if (fos != null) {
    				logHandle = new PrintWriter(fos,true);
    				this.logFileName = logFileName;
    			}
    		}
    	} catch (FileNotFoundException fex) {
    		// do nothing for now
    	}
    }
    
    /**
     * output exception stack trace to the log file.
     */
    private void logException(Exception ex)
    {
    	// Stack traces go to the log file when one is open, otherwise to stderr; failures while
    	// printing are swallowed.
    	try {
	    	if (ex!=null) {
	    		if (logHandle!=null) {
	    			ex.printStackTrace(logHandle);
	    		}
	    		else {
	    			ex.printStackTrace();
	    		}
	    	}
    	}
    	catch (Exception e) {
    		// do nothing
    	}
    }
    
    /**
     * Separate overload because NoClassDefFoundError is an Error and does not match the Exception
     * parameter; the handling is the same.
     */
    private void logException(NoClassDefFoundError ex)
    {
    	try {
	    	if (ex!=null) {
	    		if (logHandle!=null) {
	    			ex.printStackTrace(logHandle);
	    		}
	    		else {
	    			ex.printStackTrace();
	    		}
	    	}
    	}
    	catch (Exception e) {
    		// do nothing
    	}
    }
    
    /**
     * output debug information to log file.
     * @param msg   debug message
     */
    private void debugPrintln( String msg) 
    {
    	try {
	    	if (msg!=null && msg!="") {
	    		if( logHandle != null) {
	    			// Each message gets a yyyy-MM-dd HH:mm:ss timestamp and the "updateLS:" tag;
	    			// null messages are dropped.
	    			logHandle.println(sDateFormat.format(new Date(System.currentTimeMillis()))+" updateLS: " + msg);
	    		}
	    		else
	    			System.out.println(sDateFormat.format(new Date(System.currentTimeMillis()))+" updateLS: " + msg);
	    	}
    	}
    	catch(Exception e) {
    		// do nothing
    	}
    }
    
    /**
     * finalize the class.
     */
    protected void finalize() {
    	// Closes the log if the object is garbage collected; any error while closing is swallowed.
    	try {
	    	if (logHandle!=null)
	    		logHandle.close();
    	}
    	catch(Exception e) {
    		// do nothing
    	}
    }
    
    
    /**
     * command usage.
     */
    public static void usage() {
    	try {
	    	// Prints the syntax and ERROR: 200, then ends the JVM with status 200, so main never
	    	// continues after bad arguments.
	    	System.out.println( "updateLS -c cfgFile -l logFileName [-cmbroot CMBROOT | -icmroot ICMROOT] <-rebindonly> <-preview>");
	    	System.out.println( "Where:\n\tcfgFile - is a configuration parameters file name\n\tlogFileName - is a log file name\n\tCMBROOT - root directory for CBMROOT if upgrading EIP\n\tICMROOT - root directory for ICMROOT if upgrading CM");
	    	System.out.println("ERROR: 200");
	    	System.exit(200);
    	}
    	catch(Exception e) {
    		// do nothing
    	}
    }
    
  
    /* 
     * Convert a DDL file into a SQL file, replacing the %KEY% tokens with the
     * values of configInfo. Lines with an unset FIXPACK key or a "#" value are skipped.
     */
    public short convertDDLToSQL( Properties configInfo, String srcFile, String tgtFile) throws Exception
    {
    	BufferedReader	reader = null;
    	PrintWriter  output = null;
    	FileReader  inStream=null;
    	FileWriter outStream=null;
    	
    	int startPos = 0;
    	int 	lineNo = 0;
    	boolean skipLine = false;
    	String line = null;
    	String token = null;
    	String key = null;
    	String value = null;
    	int start = 0;
    	int end = 0; 
    	
    	debugPrintln("+ convertDDLToSQL()");
    	try
    	{
    		// open input file
    		
    		debugPrintln(" source --> " + srcFile);
    		debugPrintln(" target --> " + tgtFile);
    		
    		inStream = new FileReader(srcFile);
    		if (inStream==null) {
    			throw new Exception("Fail to create a FileReader for " + srcFile );
    		}
    		
    		reader = new BufferedReader(inStream);
    		if (reader==null) {
    			inStream.close();
    			throw new Exception("Fail to open a BufferedReader" + srcFile );
    		}

    		outStream = new FileWriter(tgtFile);
    		if( outStream==null ) {
    			reader.close();
    			throw new Exception("Fai to create a FileWriter for "+tgtFile);
    		}
			
    		output = new PrintWriter(outStream);
    		if( output==null ) {
    			reader.close();
    			outStream.close();
    			throw new Exception("Fail to create a PrintWriter for "+tgtFile);
    		}
	
    		while ( (line = reader.readLine()) != null) 
    		{    			
    			lineNo++;
    			skipLine=false;
    			startPos = 0;
    			// Token positions are searched in the untrimmed line, while replacements are
    			// applied to the trimmed copy that is written out.
    			token = line.trim();
    			// skip blank lines
    			if (token.length() == 0)
    				continue;
    			// if the % argument is not identified then the line is not processed
    			while ( ( (start = line.indexOf('%', startPos)) != -1) 
            	       )
    			{
    				startPos = start;
    				end = -1;
            		// A % without a closing partner ends the scan, and the rest of the line is
            		// written unchanged.
            		if ((end = line.indexOf('%',startPos+1)) == -1)
            			break;
    			    // get the token
    				key=line.substring(startPos+1,end);
    				// get the value by trying to match with the value in the config file
    				value = configInfo.getProperty(key);
    				// A missing FIXPACK key drops the line; any other missing key aborts the whole
    				// conversion with an exception.
    				if (value == null) {
    					if( key.startsWith(UPDATE_FIXPACK)	) {
    						skipLine = true;
    						break;
    					}
    					else {
    						debugPrintln(" Missing value for key at line " + lineNo );
    						throw new Exception("Missing value for key \"" + key + "\" in config fle");
    					}
    				}
    				 
    				else {
    					if ( value.equals("#") ) {
    						// Check if FIXPACK exclusion and if the line must be skipped
    						skipLine = true;
    						break;
    					} else {
    						// value obtained
    						token = replaceAll( token, "%"+key+"%", value);
    					}
    				}
    				// Scanning resumes after the closing %, so "%A%.%B%" resolves A and then B.
    				startPos=end+1;
    			}
    			
    			if (skipLine == false) {
    				output.println(token);
    			}	
    		}
    		
    		// Streams are closed here on success; on failure the catch closes the reader and
    		// writer before rethrowing.
    		inStream.close();
			outStream.close();
    		
    	} catch (Exception e)
    	{
    		logException(e);
    		if (reader != null)
    			reader.close();
    		if (output != null)
    			output.close();
    		throw e;
    	} 
    	debugPrintln("- convertDDLToSQL()");
    	// The result is always 0; failures are reported only by exception.
    	return 0;
    }

    /*
     * Execute SQL in file sqlFile
     * If commitAtEnd then the changes are committed after the file is processed.
     * If ignoreErrors then SQL errors are ignored. Bind statements are collected
     * into a temporary script that is run with db2.
     */
    public boolean executeSQL( Connection conn, LibraryServerInfo aServer, Properties configInfo, String sqlFile, boolean commitAtEnd, boolean ignoreErrors, boolean displaySQL) throws Exception
    {
    	int    start = 0, end = 0;
    	int		startPos = 0;
    	int	 lineNo = 0;
    	String  line = null;
    	String 	token = null;
    	String 	line1 = "";
    	String	cmdStr = "";
    	boolean	skipLine = false;
    	String	key = null;
    	String	value = null;
    	FileReader fReader = null;
    	BufferedReader reader = null;
    	FileWriter	fWriter=null;
    	File	tFile = null;
    	Statement queryCtrl = null;
    	boolean	succeeded = true;					// TRUE, then no execution error
    	// Name of the FIXPACK key found in the current statement, used only in the log line.
    	String 	fixpack="";
    	
    	try {
    		
	    	if (displaySQL) {
	    		debugPrintln(" source --> " + sqlFile );
	    	}
    		
    		fReader = new FileReader(sqlFile);
    		
    		if (fReader == null) {
    			if (displaySQL) {
    				debugPrintln("Fail to create a FileReader for "+sqlFile);
    			}
    			return false; 
    		}
    		
    		reader = new BufferedReader(fReader);
    		if (reader == null) {
    			if (displaySQL) { 				
    				debugPrintln("Fail to open a BufferedReader"+sqlFile);
    			}
    			return false;
    		}
    		
    		try{
    			queryCtrl = conn.createStatement();
    			// Unqualified names in the script then resolve to the server's schema; if setting
    			// it fails, execution continues under the connection's default schema.
    			queryCtrl.executeUpdate("SET CURRENT SCHEMA="+aServer.dbSchema );
    		} catch (SQLException sqlEx) {
    			// ignore
    		}
    		
    		debugPrintln("Processing starts");
    		
	    	while ( (line = reader.readLine()) != null) 
    		{
	    		lineNo++;
	    		// ignore blank lines
	    		if (line.length()==0) 
	    			continue;
    			skipLine=false;
    			startPos = 0;
    			// Whole-line comments starting with -- are skipped, and a trailing -- comment is
    			// cut off before substitution.
    			token = line.trim();
    			
    			if (token.startsWith("--")||token.length()==0) 
    				continue;
    			// strip a trailing comment
    			if ((start = token.indexOf("--"))>0)
    				token = token.substring(0,start).trim();
    			
    			// if the % argument is not identified then the line is not processed
    			while ( ((start = line.indexOf('%', startPos)) != -1) )
    			{
    				// Tokens resolve as in convertDDLToSQL, except that a missing non-FIXPACK key
    				// makes the method return false instead of throwing.
    				startPos = start;
    				end = -1;
            		if ((end = line.indexOf('%',startPos+1)) == -1)
            			break;
    			    // get the token
    				key=line.substring(startPos+1,end);
    				// get the value by trying to match with the value in the config file
    				value = configInfo.getProperty(key);
    				
    				if (value==null) {
    					if(key.startsWith(UPDATE_FIXPACK)) {
    						skipLine=true;
    						break;
    					}
  					    debugPrintln(" Missing value for key at line " + lineNo );
   					    return false;
      				}
    				else {
    					if ( value.equals("#") ) {
    						// Check if FIXPACK exclusion and if the line must be skipped
    						skipLine = true;
    						break;
    					} else {
    						// value obtained
    						token = replaceAll( token, "%"+key+"%", value);
    						// remember the fixpack of the statement
    						if (key.startsWith(UPDATE_FIXPACK)) {
    							fixpack = key;
    						}
    					}
    				}
    				
    				startPos=end+1;
    			}
  			
    			// Trimmed lines are collected in line1, separated by spaces, until a line ends
    			// with ";" or "$$". The text from the first ';' (or "$$") onward is dropped, and a
    			// line that is only ";" closes the statement without adding text.
    			if (!skipLine) {
    				cmdStr = token;
    				int idx = token.indexOf(';');
    				if (!token.endsWith(";") && !token.endsWith("$$") ) {
    					line1 = line1 + " " + token;
    					continue;
    				}
    				else if ( ( ((idx = token.indexOf(';'))>0) || ((idx=token.indexOf("$$"))>0) )) {
    					cmdStr = token.substring(0,idx);
    					line1 = line1 + " " + cmdStr;
    				}
    				try {
	    					// line1 starts with a space, so any occurrence of "bind " or "BIND"
	    					// sends the statement to the temporary db2 script instead of JDBC.
	    					if (!((line1.indexOf("bind ")>0) || (line1.indexOf("BIND")>0)) )
    	    				{
    	    					if (displaySQL) {
		    						debugPrintln("Executing: " + fixpack + "\n "  + line1 + "\n");
    	    					}
    							// In preview mode statements are only logged; on Oracle each
    							// executed statement is committed at once.
    							if (!previewOnly)
    								queryCtrl.execute(line1);
    							fixpack ="";
    							// start commiting at every update for oracle
    							if (isOracle) 
    								conn.commit();
    	    				} else {
    	    					// proceed to create bind chunk
    	    					if (fWriter==null) {
    	    						// The bind script is created on the first bind statement and
    	    						// opens with a connect using the server's credentials; it is
    	    						// removed at JVM exit unless isDebug is set.
    	    						tFile = File.createTempFile("icmatbind", ".sql");
    	    						if (!isDebug)
    	    							tFile.deleteOnExit();
    	    						fWriter = new FileWriter(tFile);
    	    						// write connect statement
    	    						fWriter.write("Connect to "+aServer.dbName+" user "+aServer.dbUserId+" using "+aServer.dbPasswd+";\n");	    						
    	    					}
    	    					fWriter.write(line1+";\n");
    	    				}
    	    		}
    				catch (SQLException exp) {
    					// Errors on DROP or CREATE statements that contain INDEX are tolerated;
    					// any other SQL error, unless ignoreErrors is set, ends processing through
    					// the outer catch and returns false without a commit.
    					if (ignoreErrors ||
    							((line1.indexOf("DROP ")>0) && (line1.indexOf(" INDEX ")>0)) ||
    			    				((line1.indexOf("CREATE ")>0) && (line1.indexOf(" INDEX ")>0))) 
    	    			{
    	    				// ignore exceptions for drop and create index.
    	    			}
	    				else {	    					
		    					if (displaySQL)	{
		    						debugPrintln("Fail to execute: \n" + line1 + "\n");
		    					}
	    						throw exp;					
	    				}
    				}
    				// Cleared after every completed statement, whether it was executed, scripted
    				// or tolerated.
    				line1="";
    			}
    		}
	    
    		// The commit comes before the bind script runs; the method's result then becomes the
    		// db2 exit status.
    		if (commitAtEnd) {
    			conn.commit();
    		}
    		
    		if (tFile != null) {
    			if (fWriter!=null)
    				fWriter.close();
    			// execute the bind script
    			succeeded = db2Cmd("db2 -t -f  "+tFile.getAbsolutePath(), null, false);
    		}
    		
    	} catch (SQLException sqlE) {
    		// Handle SQLExceptions
    		logException(sqlE);
    		// Every failure is logged and turns into false; nothing is rolled back here, so the
    		// caller decides what to undo.
    		succeeded = false;
    	} catch (FileNotFoundException fnfE) {
    		// Handle FileNotFoundException
    		logException(fnfE);
    		succeeded = false;
    	} catch (IOException ioE) {
    		// Handle IOException
    		logException(ioE);
    		succeeded = false;
    	} catch (Exception e) {
    		// Handle rest of exceptions
    		logException(e);
    		succeeded = false;
    	} finally {
    		try{
    			if (reader != null)
    				reader.close();
    			if (fWriter != null)
    				fWriter.close();
	 			if (queryCtrl != null)
    				queryCtrl.close();
    		}
    		catch(Exception ex) {
    			// do nothing.
    		}
    	}
    	
    	return succeeded;
    }
    
    public static void main( String[] args) 
    {	
    	boolean	argErrFound = false;
    	String	cmRoot = "", eipRoot = "",  configFileName = "";
    	boolean	fileFound = false;
    	boolean	proRoot = false;
    	String	logFileName = "";
    	boolean isDebug = false;
    	boolean preview = false;
    	int		exitCode=0;
    	
    	try{

	    	// Determine platform where we are running
	    	if (osName.startsWith("Windows")) {
	    		// isWindows is set only here, so code that builds the class without going through
	    		// main sees it as false.
	    		isWindows=true;
	    	}
        
	    	// Determine if any extra arguments
	    	for (int i=0; (i<args.length) && (!argErrFound); i++) {
            	// Options are matched without regard to case; -c, -l, -cmbroot and -icmroot need a
            	// following value that does not start with "-", and unknown arguments are ignored.
            	if (args[i].equalsIgnoreCase("-c")) {
            		if ((i+1<args.length) && (!args[i+1].startsWith("-"))) {
            			i++;
            			fileFound = true;
            			configFileName = args[i];		            			
            		}
            		else {
            			argErrFound=true;
            		}
	            }
            	else if (args[i].equalsIgnoreCase("-l")) {
            		if ((i+1<args.length) && (!args[i+1].startsWith("-"))) {
            			logFileName=args[i+1];
            			i++;
            		}
            		else
            			argErrFound=true;
            	}
            	else if (args[i].equalsIgnoreCase("-cmbroot")) {
            		if ((i+1<args.length) && (!args[i+1].startsWith("-"))) {
            			eipRoot=args[i+1];
            			i++;
            			proRoot = true;
            		}
            		else
            			argErrFound=true;
            	}
            	else if (args[i].equalsIgnoreCase("-icmroot")) {
            		if ((i+1<args.length) && (!args[i+1].startsWith("-"))) {
            			cmRoot=args[i+1];
            			i++;
            			proRoot = true;
            		}
            		else
            			argErrFound=true;
            	}
            	else if (args[i].equalsIgnoreCase("-rebindonly")) {
            		bindOnly = true;
            	}
            	else if (args[i].equalsIgnoreCase("-preview")) {
            		preview = true;
            	}
	      	}
	    	
	    	// A configuration file and at least one root option are required; usage ends the JVM.
	    	if (argErrFound || !fileFound || !proRoot ) {
	    		usage();
	    	}
    		
	    	CsaLSUpgrade ls = new CsaLSUpgrade( eipRoot, cmRoot, configFileName, logFileName, isDebug);
	    	ls.setPreviewOption(preview);
	    	exitCode = ls.startUpgrade();
    	}
    	catch (Exception e) {
    		// Any exception from setup or from the upgrade prints its trace and ends with status
    		// 200; otherwise the status is startUpgrade's exit code.
    		e.printStackTrace();
    		System.out.println("ERROR: 200");
    		System.exit(200);
    	}
    
    	System.exit(exitCode);
    }

    // replace every occurrence of pattern in line with value
    public String replaceAll( String line,String pattern, String value)
    {
    	// Replaces occurrences left to right without overlap; for example, replacing "%S%" in
    	// "a%S%b%S%" with "X" gives "aXbX".
    	int	offset = 0, offset1 = 0;
    	String retStr="";
    	 
    	while ( (offset1 = line.indexOf(pattern, offset)) != -1) 
    	{
    		retStr = retStr + line.substring(offset,offset1) + value;
    		offset = offset1+pattern.length();
    	}
    	
    	retStr = retStr + line.substring(offset);
    	return retStr;
    	
      }

    /**
     * Connection details of one library server; as an inner class it uses the outer key prefixes
     * and debugPrintln.
     */
    public class LibraryServerInfo
    {

    	public String dbName = null;
    	public String dbUserId = null;
    	public String dbSchema = null;
    	public String dbPasswd = null;
    
    	public LibraryServerInfo()
    	{
    		dbName     = null;
    		dbUserId   = null;
    		dbSchema   = null;
    		dbPasswd   = null;
    	}


    	public void setLibraryServerInfo(Properties prop, short serverIdx) throws Exception
    	{
    		String idxStr = null;
    		debugPrintln("+ LibraryServerInfo::setLibraryServerInfo()");
    		
    		idxStr = String.valueOf( serverIdx);
    		// Index 7 becomes "007" and 12 becomes "012"; indices from 100 up are used unchanged.
    		if (idxStr.length() == 1) {
    			idxStr = "00"+idxStr;
    		} else if ( idxStr.length() == 2) {
    			idxStr = "0"+idxStr;
    		}
    			
    		dbName = prop.getProperty(KEY_LSDB_NAME + idxStr);
    		dbUserId = prop.getProperty(KEY_LSDB_ADMIN + idxStr);
    		dbSchema = prop.getProperty(KEY_LSDB_SCHEMA + idxStr);
			dbPasswd = prop.getProperty(KEY_LSDB_PASSWD + idxStr);
			
			// All four values must be present and non-empty, otherwise this entry and the whole
			// load fail.
			if (!(dbName!=null && !dbName.equals("")) || !(dbSchema!=null && !dbSchema.equals("")) || !(dbUserId!=null && !dbUserId.equals("")) || !(dbPasswd!=null && !dbPasswd.equals("")) ) {
				debugPrintln ("Invalid entries for Libray Server Id: "+serverIdx);
				throw new Exception("Invalid entries for Libray Server Id: "+serverIdx);				
			}
			
			debugPrintln("Adding to LS list: Server="+dbName+" Schema="+dbSchema+" AdminId="+dbUserId);
			
			// The configured password is decoded with PBase64 here, and the decoded text is what
			// JDBC, bindLS and the external programs receive; new String uses the platform default
			// charset.
			byte[] pwdBuff = PBase64.decode(dbPasswd);
			dbPasswd = new String(pwdBuff); 			
			
			debugPrintln("- LibraryServerInfo::setLibraryServerInfo()");
    	}
    }
}
