/*
 * Stand-in for the SQL Server JDBC driver of the club database, whose server can't be had here.
 * It contacts no host: the DatabaseName of the URL names an H2 database file (MODE=MSSQLServer)
 * in the working directory, which the daemon and the command-line tools share (AUTO_SERVER, on
 * the loopback address). A new database gets the program's schema (iclub-schema.sql). Plain SQL
 * goes to H2 unchanged; TSqlBatch runs the T-SQL and PL/SQL forms H2 lacks, and Procedures the
 * database's stored procedures and functions.
 */
package com.microsoft.jdbc.sqlserver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLServerDriver implements Driver {

	private static final String PREFIX = "jdbc:microsoft:sqlserver:";
	private static final Pattern DATABASE_NAME = Pattern.compile("(?i);DatabaseName=([^;]+)");

	static {
		if (System.getProperty("h2.bindAddress") == null) System.setProperty("h2.bindAddress", "127.0.0.1");
		try {
			DriverManager.registerDriver(new SQLServerDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) return null;
		Matcher name = DATABASE_NAME.matcher(url);
		if (!name.find()) throw new SQLException("The URL names no DatabaseName: " + url);
		Connection db = DriverManager.getConnection(
				"jdbc:h2:./" + name.group(1) + ";MODE=MSSQLServer;AUTO_SERVER=TRUE", "sa", "");
		if (!db.getMetaData().getTables(null, null, "DBA_SCHEMA", null).next()) {
			try (Statement setUp = db.createStatement()) {
				setUp.execute("RUNSCRIPT FROM 'classpath:/iclub-schema.sql'");
				setUp.execute("CREATE SCHEMA IF NOT EXISTS DBO");
				setUp.execute("CREATE ALIAS IF NOT EXISTS DBO.GET_GAIN_TYPE FOR '" + Procedures.class.getName() + ".getGainType'");
			}
		}
		return (Connection) Proxy.newProxyInstance(SQLServerDriver.class.getClassLoader(),
				new Class<?>[] { Connection.class }, (proxy, method, args) -> {
					String call = method.getName();
					if ((call.equals("prepareCall") || call.equals("prepareStatement")) && args.length == 1) {
						String sql = (String) args[0];
						if (TSqlBatch.isBatch(sql)) return TSqlBatch.statement(db, sql);
						sql = TSqlBatch.rewrite(sql);
						return call.equals("prepareCall") ? db.prepareCall(sql) : db.prepareStatement(sql);
					}
					try {
						return method.invoke(db, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				});
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
