/*
 * Stand-in for Microsoft SQL Server and its JDBC driver. HSQLDB, in its SQL Server syntax mode
 * (sql.syntax_mss=true;sql.ignore_case=true), does the work, each commit written at once
 * (hsqldb.write_delay=false) as SQL Server's are; TSql adapts the T-SQL the code sends.
 * URL: jdbc:sqlserver-standin:<HSQLDB database>, e.g. jdbc:sqlserver-standin:mem:dfe or
 * jdbc:sqlserver-standin:file:target/db/dfe. A database the URL creates gets init.sql (beside this
 * class): what SQL Server has built in and HSQLDB lacks, the project's schema and the ERP
 * database's functions.
 */
package stubs.sqlserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Logger;

public class StandInDriver implements Driver {

	static final String PREFIX = "jdbc:sqlserver-standin:";
	private static final Driver HSQLDB = new org.hsqldb.jdbc.JDBCDriver();

	static {
		// init.sql's object_id() is objectId; HSQLDB calls only the Java methods listed here.
		String allowed = System.getProperty("hsqldb.method_class_names");
		System.setProperty("hsqldb.method_class_names",
				(allowed == null ? "" : allowed + ";") + StandInDriver.class.getName() + ".objectId");
		try {
			DriverManager.registerDriver(new StandInDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		Connection hsqldb = HSQLDB.connect("jdbc:hsqldb:" + url.substring(PREFIX.length())
				+ ";sql.syntax_mss=true;sql.ignore_case=true;hsqldb.write_delay=false", info);
		Connection connection = TSql.wrap(hsqldb);
		synchronized (StandInDriver.class) {
			try (Statement st = hsqldb.createStatement();
					ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME='SYSOBJECTS'")) {
				rs.next();
				if (rs.getInt(1) == 0) {
					runScript("stubs/sqlserver/init.sql", hsqldb, connection);
				}
			}
		}
		return connection;
	}

	/** object_id(name) of init.sql: a number of the name, whatever its case. */
	public static Integer objectId(String name) {
		return name == null ? null : name.toUpperCase(Locale.ROOT).hashCode() & Integer.MAX_VALUE;
	}

	/**
	 * Runs a script of batches ended by GO lines, as sqlcmd does. ":r file" runs a classpath file the
	 * same way, as T-SQL through the stand-in; the script's own batches go to HSQLDB as written.
	 */
	private static void runScript(String resource, Connection target, Connection tsql) throws SQLException {
		InputStream in = StandInDriver.class.getClassLoader().getResourceAsStream(resource);
		if (in == null) {
			throw new SQLException("stand-in: " + resource + " not found on the classpath");
		}
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			StringBuilder batch = new StringBuilder();
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				String t = line.trim();
				if (t.equalsIgnoreCase("GO") || t.startsWith(":r ")) {
					execute(target, batch);
					if (t.startsWith(":r ")) {
						runScript(t.substring(3).trim(), tsql, tsql);
					}
				} else if (!t.startsWith("--")) {
					batch.append(line).append('\n');
				}
			}
			execute(target, batch);
		} catch (IOException e) {
			throw new SQLException("stand-in: reading " + resource, e);
		}
	}

	private static void execute(Connection target, StringBuilder batch) throws SQLException {
		if (!batch.toString().isBlank()) {
			try (Statement st = target.createStatement()) {
				st.execute(batch.toString());
			}
		}
		batch.setLength(0);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		// No connection properties are listed in this stub, unlike the Microsoft driver, which
		// describes its own.
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		// This stub has no parent logger and throws, unlike the Microsoft driver, which returns
		// its logger.
		throw new SQLFeatureNotSupportedException();
	}
}
