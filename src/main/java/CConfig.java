/*
 * Supplies fixed configuration values and a database connection string. get_db_conn loads that
 * string from import.cfg on first use and caches it in a static field for later calls.
 */
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public final class CConfig {

	public static boolean isStandalone() {
		return false;
	}	

	public static byte[] getDESKey() {
		// placeholder key bytes
		byte[] keyDES = {
			(byte) 0,
			(byte) 0,
			(byte) 0,
			(byte) 0,
			(byte) 0,
			(byte) 0,
			(byte) 0,
			(byte) 0
		};
		return keyDES;
	}
	
	public static byte[] getNewDESKey() {
		// placeholder key bytes
		byte[] keyDES = {
			(byte) 0,
			(byte) 0,
			(byte) 0,
			(byte) 0,
			(byte) 0,
			(byte) 0,
			(byte) 0,
			(byte) 0
		};
		return keyDES;
	}
	
	public static String getLogDir() {
		return "";
	}

	/**
	 * Because getLogDir returns an empty string, the name CCrypto yields CCrypto.log, a path
	 * relative to the working directory.
	 */
	public static String getLogFile(String name) { 
		return getLogDir() + name + ".log";
	}

	public static String getTmpPath() {
		return "";
	}
	
	private static String db_conn = "";

	/**
	 * import.cfg is resolved against the working directory. A missing file throws from
	 * FileInputStream, and a missing db_conn key throws Exception. An empty value leaves the cache
	 * empty, so the file is read again on the next call.
	 */
	public static String get_db_conn() throws Exception {
		if (db_conn.length() > 0) {
			return db_conn;
		} else { // read once from import.cfg
			File f1 = new File("import.cfg");
			Properties props = new Properties();		
			InputStream ff1 = new BufferedInputStream(new FileInputStream(f1));
			try {
				props.load(ff1);
			} finally {
				ff1.close();
			}

			if (props.getProperty("db_conn") != null) {
				db_conn = props.getProperty("db_conn");
			} else {
				throw new Exception("Config file does not contain string for db_conn");
			}
			
			
			return db_conn;
		}
		
	}
	
	private static final String logFile = "CConfig";
	
	public static final String backupDelimiter = "~|~";
}
