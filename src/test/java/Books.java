/*
 * Sets up the tests' shared database once per JVM and reads and writes it with plain SQL.
 * exampleClub copies import.cfg into the working directory, deletes the old database file and runs
 * the example-club script; the synchronized method and the ready flag make later calls return at
 * once. connect, update and rows each open their own connection and close it before returning.
 */
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * The club database of the tests: the stand-in database in the tests' working directory, new for
 * each test run, holding the example club (club 42, web id "exampleclub").
 */
final class Books {

	static final long CLUB = 42;

	/**
	 * Set only after every statement has run, so a setup that throws is run again in full on the
	 * next call.
	 */
	private static boolean ready;

	static synchronized void exampleClub() throws Exception {
		if (ready) return;
		Path basedir = Path.of(System.getProperty("basedir", "../.."));
		Files.copy(basedir.resolve("import.cfg"), Path.of("import.cfg"), StandardCopyOption.REPLACE_EXISTING);
		Files.deleteIfExists(Path.of("iclub.mv.db"));
		// Comment lines are removed first, so a semicolon inside a comment cannot split a
		// statement.
		String script = Files.readString(basedir.resolve("example-club.sql")).replaceAll("(?m)^--.*$", "");
		try (Connection db = connect(); Statement statement = db.createStatement()) {
			// The script is split at every semicolon, so none may appear inside a literal; the
			// blank piece after the last semicolon is skipped.
			for (String sql : script.split(";")) if (!sql.isBlank()) statement.execute(sql);
		}
		ready = true;
	}

	static Connection connect() throws Exception {
		Class.forName("com.microsoft.jdbc.sqlserver.SQLServerDriver");
		return DriverManager.getConnection(CConfig.get_db_conn());
	}

	static void update(String sql, Object... params) throws Exception {
		try (Connection db = connect(); PreparedStatement update = db.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) update.setObject(i + 1, params[i]);
			update.executeUpdate();
		}
	}

	/** The rows of a query, each as its columns' text joined by "|". */
	static List<String> rows(String sql, Object... params) throws Exception {
		List<String> rows = new ArrayList<>();
		try (Connection db = connect(); PreparedStatement query = db.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) query.setObject(i + 1, params[i]);
			try (ResultSet rs = query.executeQuery()) {
				while (rs.next()) {
					StringBuilder row = new StringBuilder();
					// A null column comes out as the text "null", because that is how
					// StringBuilder appends a null String.
					for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) row.append(c > 1 ? "|" : "").append(rs.getString(c));
					rows.add(row.toString());
				}
			}
		}
		return rows;
	}
}
