/*
 * Part of the stand-in database (see SQLServerDriver): the stored procedures and functions of the
 * club database that the program calls, doing their work on the tables of iclub-schema.sql.
 */
package com.microsoft.jdbc.sqlserver;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Procedures {

	/** The CRM_PERSON columns that crm_modify_person takes, each as the argument of its name. */
	private static final List<String> PERSON_COLUMNS = List.of("prs_first_name", "prs_last_name", "prs_ssn",
			"prs_email", "prs_street1", "prs_street2", "prs_city", "prs_state", "prs_zip", "prs_country",
			"prs_home_ph", "prs_work_ph");
	/** The optional crm_find_person arguments that confirm a person found by name. */
	private static final List<String> CONFIRMING = List.of("prs_email", "prs_ssn", "prs_city", "prs_state",
			"prs_zip", "prs_street1", "prs_street2");

	/** Runs a T-SQL procedure; answers its output arguments by name. */
	static Map<String, Object> execute(Connection db, String name, Map<String, Object> in) throws SQLException {
		Map<String, Object> out = new HashMap<>();
		switch (name.toLowerCase()) {
		case "crm_find_person":
			out.put("person_id", findPerson(db, in));
			break;
		case "crm_modify_person":
			out.put("prs_id", modifyPerson(db, in));
			break;
		case "crm_member_add":
			out.put("mbr_id", insert(db, "INSERT INTO CRM_MEMBER (mbr_person, mbr_group, mbr_removed) VALUES (?, ?, ?)",
					in.get("mbr_person"), in.get("mbr_group"), in.get("mbr_removed")));
			break;
		default:
			throw new SQLException("Could not find stored procedure '" + name + "'.");
		}
		return out;
	}

	/** Runs a PL/SQL package function; answers its value. */
	static Object function(Connection db, String name, Map<String, Object> in) throws SQLException {
		if (!name.equalsIgnoreCase("ClubTransaction.Add_Member")) throw new SQLException("Unknown function " + name);
		long userInfo = insert(db, "INSERT INTO UserInfo (FirstName, LastName) VALUES (?, ?)",
				in.get("first_name"), in.get("last_name"));
		return insert(db, "INSERT INTO Member (ClubID, UserInfoID, IsAdministrator, MembershipDate, IsActive) VALUES (?, ?, ?, ?, ?)",
				in.get("club_id"), userInfo, in.get("is_administrator"), in.get("membership_date"), in.get("is_active"));
	}

	/**
	 * The person of that first and last name in the group whom at least one of the optional
	 * arguments given confirms (compared without case, SSNs by their digits); null if none.
	 */
	private static Long findPerson(Connection db, Map<String, Object> in) throws SQLException {
		try (PreparedStatement find = db.prepareStatement("SELECT * FROM CRM_PERSON P"
				+ " WHERE prs_first_name = ? AND prs_last_name = ?"
				+ " AND (EXISTS (SELECT 1 FROM OCA_MEMBER WHERE omr_sos_group = ? AND omr_sos_person = P.prs_id)"
				+ " OR EXISTS (SELECT 1 FROM CRM_MEMBER WHERE mbr_group = ? AND mbr_person = P.prs_id)) ORDER BY prs_id")) {
			find.setObject(1, in.get("prs_first_name"));
			find.setObject(2, in.get("prs_last_name"));
			find.setObject(3, in.get("grp_id"));
			find.setObject(4, in.get("grp_id"));
			try (ResultSet people = find.executeQuery()) {
				while (people.next()) {
					for (String field : CONFIRMING) {
						if (in.get(field) != null && normal(field, in.get(field)).equals(normal(field, people.getString(field)))) {
							return people.getLong("prs_id");
						}
					}
				}
			}
		}
		return null;
	}

	private static String normal(String field, Object value) {
		String text = value == null ? "" : value.toString().trim().toLowerCase();
		return field.equals("prs_ssn") ? text.replaceAll("[^0-9]", "") : text;
	}

	/** Without prs_id, a new person (answers the new id); with it, changes only the columns passed. */
	private static Long modifyPerson(Connection db, Map<String, Object> in) throws SQLException {
		List<String> columns = new ArrayList<>();
		List<Object> values = new ArrayList<>();
		for (String column : PERSON_COLUMNS) {
			if (in.containsKey(column)) {
				columns.add(column);
				values.add(in.get(column));
			}
		}
		Object id = in.get("prs_id");
		if (id == null) {
			columns.add("prs_create_date");
			values.add(in.get("update_date") != null ? in.get("update_date") : new Timestamp(System.currentTimeMillis()));
			return insert(db, "INSERT INTO CRM_PERSON (" + String.join(", ", columns) + ") VALUES ("
					+ "?, ".repeat(columns.size() - 1) + "?)", values.toArray());
		}
		if (!columns.isEmpty()) {
			values.add(id);
			try (PreparedStatement update = db.prepareStatement("UPDATE CRM_PERSON SET "
					+ String.join(" = ?, ", columns) + " = ? WHERE prs_id = ?")) {
				for (int i = 0; i < values.size(); i++) update.setObject(i + 1, values.get(i));
				update.executeUpdate();
			}
		}
		return ((Number) id).longValue();
	}

	/** Runs an INSERT and answers the identity it generated. */
	private static long insert(Connection db, String sql, Object... values) throws SQLException {
		try (PreparedStatement insert = db.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
			for (int i = 0; i < values.length; i++) insert.setObject(i + 1, values[i]);
			insert.executeUpdate();
			try (ResultSet key = insert.getGeneratedKeys()) {
				key.next();
				return key.getLong(1);
			}
		}
	}

	/**
	 * dbo.Get_Gain_Type(sale date, tax date, gain): how a disposal's gain is classed by the lot's
	 * holding period: 7 short-term (a year or less), 8 mid-term (sold from 1997-07-29 to the end
	 * of 1997 within 18 months), 10 five-year (sold from 2001 on after more than five years),
	 * else 9 long-term. The gain itself does not change the class.
	 */
	public static Integer getGainType(LocalDate sale, LocalDate taxDate, Double gain) {
		if (sale == null || taxDate == null) return null;
		if (!sale.isAfter(taxDate.plusYears(1))) return 7;
		if (!sale.isBefore(LocalDate.of(1997, 7, 29)) && sale.getYear() == 1997 && !sale.isAfter(taxDate.plusMonths(18))) return 8;
		if (sale.getYear() >= 2001 && sale.isAfter(taxDate.plusYears(5))) return 10;
		return 9;
	}
}
