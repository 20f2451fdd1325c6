/*
 * Part of the stand-in database (see SQLServerDriver). Runs the statement forms that H2 lacks, as
 * the program writes them: BEGIN ... END around several statements, T-SQL variables (DECLARE,
 * SELECT @v = ..., @v in later statements), EXECUTE of a stored procedure with @name=value
 * arguments, the PL/SQL call "? := Package.Function(name => value, ...)", and "INSERT ...;
 * select scope_identity()" read through executeQuery. The ?-parameters are numbered in the
 * order of the text, as the callers bind them. It also rewrites, in every statement, the
 * "database.." table prefixes, the select list "alias = column" and DATEPART(year, x).
 */
package com.microsoft.jdbc.sqlserver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class TSqlBatch implements InvocationHandler {

	private static final Pattern BLOCK = Pattern.compile("(?is)^\\s*begin\\b(.*)\\bend\\s*;?\\s*$");
	private static final Pattern DATABASE_PREFIX = Pattern.compile("\\b\\w+\\.\\.");
	private static final Pattern DATEPART_YEAR = Pattern.compile("(?i)\\bDATEPART\\s*\\(\\s*year\\s*,");
	private static final Pattern SELECT_LIST = Pattern.compile("(?is)^(\\s*select\\s+)(.*?)(\\s+from\\s.*)$");
	private static final Pattern ALIAS_ITEM = Pattern.compile("(?s)\\s*(\\w+)\\s*=\\s*(.*?)\\s*");
	private static final Pattern DECLARE = Pattern.compile("(?is)^declare\\s+(.*)$");
	private static final Pattern ASSIGN = Pattern.compile("(?is)^select\\s+@(\\w+)\\s*=\\s*(.*)$");
	private static final Pattern EXECUTE = Pattern.compile("(?is)^exec(?:ute)?\\s+([\\w.]+)\\s+(.*)$");
	private static final Pattern EXECUTE_ARGUMENT = Pattern.compile("(?is)^@(\\w+)\\s*=\\s*(.*?)(\\s+output)?$");
	private static final Pattern FUNCTION_CALL = Pattern.compile("(?is)^\\?\\s*:=\\s*([\\w.]+)\\s*\\((.*)\\)$");
	private static final Pattern NAMED_ARGUMENT = Pattern.compile("(?is)^(\\w+)\\s*=>\\s*(.*)$");
	private static final Pattern TO_DATE = Pattern.compile("(?is)^TO_DATE\\s*\\(\\s*\\?\\s*\\)$");

	/** True for the forms this class runs: a BEGIN ... END block or several statements. */
	static boolean isBatch(String sql) {
		return BLOCK.matcher(sql).matches() || split(sql, ';').size() > 1;
	}

	/** The SQL as H2 takes it. */
	static String rewrite(String sql) {
		sql = DATABASE_PREFIX.matcher(sql).replaceAll("");
		sql = DATEPART_YEAR.matcher(sql).replaceAll("YEAR(");
		Matcher select = SELECT_LIST.matcher(sql);
		if (select.matches()) {
			List<String> items = split(select.group(2), ',');
			StringBuilder list = new StringBuilder();
			for (String item : items) {
				Matcher alias = ALIAS_ITEM.matcher(item);
				if (!alias.matches()) return sql;
				list.append(list.length() == 0 ? "" : ", ").append(alias.group(2)).append(" AS ").append(alias.group(1));
			}
			sql = select.group(1) + list + select.group(3);
		}
		return sql;
	}

	static CallableStatement statement(Connection db, String sql) {
		return (CallableStatement) Proxy.newProxyInstance(TSqlBatch.class.getClassLoader(),
				new Class<?>[] { CallableStatement.class }, new TSqlBatch(db, sql));
	}

	private final Connection db;
	private final String sql;
	/** Setter call (method and arguments) by parameter index. */
	private final Map<Integer, Object[]> parameters = new HashMap<>();
	private final Map<Integer, Object> outValues = new HashMap<>();
	private final Map<String, PreparedStatement> prepared = new HashMap<>();
	private ResultSet result;
	private int updateCount = -1;
	private boolean closed;

	private TSqlBatch(Connection db, String sql) {
		this.db = db;
		this.sql = sql;
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		String name = method.getName();
		if (name.startsWith("set") && args != null && args.length >= 2 && args[0] instanceof Integer) {
			parameters.put((Integer) args[0], new Object[] { method, args });
			return null;
		}
		switch (name) {
		// registerOutParameter is accepted and ignored here, where a JDBC CallableStatement
		// records the output type; output values come only from a "? := Package.Function(...)"
		// call and are read back through getLong.
		case "registerOutParameter":
		case "getWarnings":
		case "clearWarnings":
			return null;
		case "clearParameters":
			parameters.clear();
			return null;
		case "execute":
			run();
			return result != null;
		case "executeQuery":
			run();
			if (result == null) throw new SQLException("The statement gave no result set: " + sql);
			return result;
		// executeUpdate answers -1 here when the last statement gave a result set, whereas JDBC's
		// executeUpdate throws for a statement that produces one.
		case "executeUpdate":
			run();
			return updateCount;
		case "executeBatch":
			return new int[0];
		case "getResultSet":
			return result;
		case "getUpdateCount":
			return result == null ? updateCount : -1;
		// getMoreResults always answers false here, because only the last result set or update
		// count of the statements run is kept; in JDBC it moves on to the next result of a
		// multi-statement batch.
		case "getMoreResults":
			return false;
		// getLong answers 0 for any index that no function call filled, including EXECUTE
		// arguments marked OUTPUT, whose values go only into T-SQL variables; a JDBC
		// CallableStatement returns the registered output value.
		case "getLong":
			Object value = outValues.get(args[0]);
			return value == null ? 0L : ((Number) value).longValue();
		case "close":
			for (PreparedStatement statement : prepared.values()) statement.close();
			closed = true;
			return null;
		case "isClosed":
			return closed;
		case "hashCode":
			return System.identityHashCode(proxy);
		case "equals":
			return proxy == args[0];
		case "toString":
			return sql;
		// Every other method, such as getString, addBatch or setQueryTimeout, throws here, where a
		// JDBC CallableStatement supports them.
		default:
			throw new SQLFeatureNotSupportedException(name + " is not supported by the stand-in database");
		}
	}

	/** Runs the statements in order; the last result set, or update count, is the answer. */
	private void run() throws SQLException {
		Matcher block = BLOCK.matcher(sql);
		Map<String, Object> variables = new HashMap<>();
		int[] next = { 1 };
		result = null;
		updateCount = -1;
		for (String statement : split(block.matches() ? block.group(1) : sql, ';')) {
			Matcher m;
			if ((m = DECLARE.matcher(statement)).matches()) {
				for (String declaration : split(m.group(1), ',')) variables.put(declaration.split("\\s+")[0].substring(1).toLowerCase(), null);
			} else if ((m = ASSIGN.matcher(statement)).matches()) {
				variables.put(m.group(1).toLowerCase(), value(m.group(2), variables, next));
			} else if ((m = EXECUTE.matcher(statement)).matches()) {
				Map<String, Object> in = new LinkedHashMap<>();
				Map<String, String> outputs = new HashMap<>();
				for (String argument : split(m.group(2), ',')) {
					Matcher a = EXECUTE_ARGUMENT.matcher(argument);
					if (!a.matches()) throw new SQLException("Unreadable procedure argument: " + argument);
					String parameter = a.group(1).toLowerCase();
					if (a.group(3) != null) outputs.put(parameter, a.group(2).substring(1).toLowerCase());
					in.put(parameter, value(a.group(2), variables, next));
				}
				Map<String, Object> out = Procedures.execute(db, procedureName(m.group(1)), in);
				for (Map.Entry<String, String> output : outputs.entrySet()) variables.put(output.getValue(), out.get(output.getKey()));
			} else if ((m = FUNCTION_CALL.matcher(statement)).matches()) {
				int outIndex = next[0]++;
				Map<String, Object> in = new LinkedHashMap<>();
				for (String argument : split(m.group(2), ',')) {
					Matcher a = NAMED_ARGUMENT.matcher(argument);
					if (!a.matches()) throw new SQLException("Unreadable function argument: " + argument);
					in.put(a.group(1).toLowerCase(), value(a.group(2), variables, next));
				}
				outValues.put(outIndex, Procedures.function(db, procedureName(m.group(1)), in));
			} else {
				PreparedStatement prepared = prepare(statement, variables, next);
				if (prepared.execute()) {
					result = prepared.getResultSet();
				} else {
					result = null;
					updateCount = prepared.getUpdateCount();
				}
			}
		}
	}

	private static String procedureName(String name) {
		int prefix = name.lastIndexOf("..");
		return prefix < 0 ? name : name.substring(prefix + 2);
	}

	/** The value of an argument or assignment: ?, TO_DATE(?), @variable, or an expression H2 computes. */
	private Object value(String expression, Map<String, Object> variables, int[] next) throws SQLException {
		String text = expression.trim();
		if (text.equals("?")) return parameterValue(next[0]++);
		if (TO_DATE.matcher(text).matches()) {
			try {
				return new Timestamp(new SimpleDateFormat("yyyyMMddHHmmss").parse((String) parameterValue(next[0]++)).getTime());
			} catch (ParseException e) {
				throw new SQLException("TO_DATE takes yyyyMMddHHmmss: " + e.getMessage());
			}
		}
		if (text.startsWith("@")) return variables.get(text.substring(1).toLowerCase());
		try (ResultSet rs = prepare("SELECT " + text, variables, next).executeQuery()) {
			rs.next();
			return rs.getObject(1);
		}
	}

	/** The caller's setter call for a parameter: its method and arguments. */
	private Object[] setter(int index) throws SQLException {
		Object[] setter = parameters.get(index);
		if (setter == null) throw new SQLException("Parameter " + index + " is not set.");
		return setter;
	}

	private Object parameterValue(int index) throws SQLException {
		Object[] setter = setter(index);
		return ((Method) setter[0]).getName().equals("setNull") ? null : ((Object[]) setter[1])[1];
	}

	/** Prepares one statement on H2: each ? takes the caller's next parameter, each @variable its value. */
	private PreparedStatement prepare(String statement, Map<String, Object> variables, int[] next) throws SQLException {
		StringBuilder text = new StringBuilder();
		List<Object> binds = new ArrayList<>();
		boolean quoted = false;
		for (int i = 0; i < statement.length(); i++) {
			char c = statement.charAt(i);
			if (c == '\'') quoted = !quoted;
			if (!quoted && c == '?') {
				binds.add(next[0]++);
			} else if (!quoted && c == '@') {
				int end = i + 1;
				while (end < statement.length() && (Character.isLetterOrDigit(statement.charAt(end)) || statement.charAt(end) == '_')) end++;
				binds.add(new Object[] { variables.get(statement.substring(i + 1, end).toLowerCase()) });
				c = '?';
				i = end - 1;
			}
			text.append(c);
		}
		String h2Sql = rewrite(text.toString());
		PreparedStatement prepared = this.prepared.get(h2Sql);
		if (prepared == null) {
			prepared = db.prepareStatement(h2Sql);
			this.prepared.put(h2Sql, prepared);
		}
		for (int i = 0; i < binds.size(); i++) {
			Object bind = binds.get(i);
			if (bind instanceof Integer) {
				Object[] setter = setter((Integer) bind);
				Object[] args = ((Object[]) setter[1]).clone();
				args[0] = i + 1;
				try {
					((Method) setter[0]).invoke(prepared, args);
				} catch (ReflectiveOperationException e) {
					throw new SQLException(e.getCause());
				}
			} else {
				prepared.setObject(i + 1, ((Object[]) bind)[0]);
			}
		}
		return prepared;
	}

	/** Splits at the separator outside quotes and parentheses; blank pieces are left out. */
	private static List<String> split(String text, char separator) {
		List<String> pieces = new ArrayList<>();
		int depth = 0, start = 0;
		boolean quoted = false;
		for (int i = 0; i <= text.length(); i++) {
			char c = i < text.length() ? text.charAt(i) : separator;
			if (c == '\'') quoted = !quoted;
			else if (!quoted && c == '(') depth++;
			else if (!quoted && c == ')') depth--;
			else if (!quoted && depth == 0 && c == separator) {
				String piece = text.substring(start, i).trim();
				if (!piece.isEmpty()) pieces.add(piece);
				start = i + 1;
			}
		}
		return pieces;
	}
}
