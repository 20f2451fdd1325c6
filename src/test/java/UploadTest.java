/*
 * Calls UploadDownloadComponent.executeCommand directly, with the command names the daemon takes,
 * and reads the resulting rows with Books.rows. ncafullupload answers true or false at once.
 * ncaupload answers a serial, and statusWhenDone polls ncauploadstatus with it until the phase is
 * 100 or -1. The tests check the books after a good upload, that failed uploads leave the
 * transactions as they were, and how new members and incomplete profiles are stored and reported.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J3 and J4: uploads of a club file into the club's books, run as the daemon runs them. */
class UploadTest {

	@BeforeAll
	static void database() throws Exception {
		Books.exampleClub();
	}

	/**
	 * The parameters are passed as a Vector, in the order the command expects them.
	 */
	static Object command(String name, Object... parameters) throws Exception {
		return new UploadDownloadComponent().executeCommand(name, new Vector<>(List.of(parameters)));
	}

	/**
	 * The file as Base64 text, the form in which a client sends it.
	 */
	static String base64(byte[] file) {
		return new String(Base64.encode(file));
	}

	/**
	 * Counts club 42's transaction rows, to see whether an upload changed them.
	 */
	static int transactions() throws Exception {
		return Books.rows("SELECT ctx_id FROM ICA_TRANSACTION WHERE ctx_club = ?", Books.CLUB).size();
	}

	@Test
	void fullUploadWritesTheBooksOnce() throws Exception {
		// Uploading twice gives the same rows, so a full upload replaces the club's books rather
		// than adding to them.
		for (int upload = 1; upload <= 2; upload++) {
			assertEquals(Boolean.TRUE, command("ncafullupload", Books.CLUB, base64(ClubFiles.smallClub())));

			assertEquals(List.of("John|Smith", "Jane|Doe"), Books.rows("SELECT prs_first_name, prs_last_name FROM CRM_PERSON"
					+ " JOIN OCA_MEMBER ON omr_sos_person = prs_id WHERE omr_club = ? ORDER BY omr_id", Books.CLUB));
			assertEquals(List.of("ACME|Acme Corp"), Books.rows("SELECT cse_symbol, cse_name FROM ICA_SECURITY WHERE cse_club = ?", Books.CLUB));
			assertEquals(List.of("Bank|0", "Broker|0"), Books.rows("SELECT cca_brief_name, cca_is_petty_cash FROM ICA_CASH_ACCOUNT"
					+ " WHERE cca_club = ? ORDER BY cca_id", Books.CLUB));
			// The valuation date reads back as a timestamp at midnight.
			assertEquals(List.of("2005-03-15 00:00:00|10.5"), Books.rows("SELECT csv_date, csv_value FROM ICA_SECURITY_VALUATION"
					+ " WHERE csv_club = ?", Books.CLUB));
			// the buy (TRN 1) and the deposit (TRN 3) with their ledger rows
			assertEquals(List.of("1|buy", "3|deposit"), Books.rows("SELECT ctx_type, ctx_user_remarks FROM ICA_TRANSACTION"
					+ " WHERE ctx_club = ? ORDER BY ctx_type", Books.CLUB));
			// Ordered by amount, so the -100.00 payment from the broker comes before the 100.00
			// deposit into the bank.
			assertEquals(List.of("Broker|-100.0", "Bank|100.0"), Books.rows("SELECT cca_brief_name, ccl_amount FROM ICA_CASH_LEDGER"
					+ " JOIN ICA_CASH_ACCOUNT ON cca_id = ccl_cash_account WHERE ccl_club = ? ORDER BY ccl_amount", Books.CLUB));
			assertEquals(List.of("ACME|10.0|100.0"), Books.rows("SELECT cse_symbol, csl_shares, csl_cost_basis FROM ICA_SECURITY_LEDGER"
					+ " JOIN ICA_SECURITY ON cse_id = csl_security WHERE csl_club = ?", Books.CLUB));
			assertEquals(List.of("John|10.0|100.0"), Books.rows("SELECT prs_first_name, cul_units, cul_cost_basis FROM ICA_UNIT_LEDGER"
					+ " JOIN OCA_MEMBER ON omr_club = cul_club AND omr_id = cul_member JOIN CRM_PERSON ON prs_id = omr_sos_person"
					+ " WHERE cul_club = ?", Books.CLUB));
			assertEquals(List.of("10.0"), Books.rows("SELECT ccb_initial_unit_value FROM ICA_CLUB WHERE ccb_id = ?", Books.CLUB));
		}
	}

	/**
	 * Polls at most 600 times, 100 ms apart, which is about a minute. It returns the status once
	 * the phase is 100 or -1, and fails the test otherwise.
	 */
	static Map<?, ?> statusWhenDone(long club, String serial) throws Exception {
		for (int wait = 0; wait < 600; wait++) {
			Map<?, ?> status = (Map<?, ?>) command("ncauploadstatus", club, serial);
			int phase = (Integer) status.get("phase");
			if (phase == 100 || phase == -1) return status;
			Thread.sleep(100);
		}
		fail("the upload did not end");
		return null;
	}

	@Test
	void backgroundUploadReportsItsProgress() throws Exception {
		String serial = (String) command("ncaupload", Books.CLUB, base64(ClubFiles.smallClub()), 1L, 5L);
		assertEquals(100, statusWhenDone(Books.CLUB, serial).get("phase"));
		assertEquals(2, transactions());
		// The status is looked up by club and serial, so the same serial under club 43 gives null.
		assertNull(command("ncauploadstatus", Books.CLUB + 1, serial), "another club's serial is unknown");

		String failed = (String) command("ncaupload", Books.CLUB, base64("no club file\n".getBytes()), 0L, 5L);
		assertEquals(-1, statusWhenDone(Books.CLUB, failed).get("phase"));
		// The failed upload leaves the earlier upload's two transactions in place.
		assertEquals(2, transactions(), "the books stay as they were");
	}

	@Test
	void newMembersGetTheirDetailsAndIncompleteProfilesAreReported() throws Exception {
		long club = 43;
		// Club 43 is created by hand in the group, club and book tables before its first upload.
		Books.update("INSERT INTO CRM_GROUP (grp_id, grp_name) VALUES (?, ?)", 4300, "Other Club");
		Books.update("INSERT INTO OCA_CLUB (ocl_id, ocl_sos_group) VALUES (?, ?)", club, 4300);
		Books.update("INSERT INTO ICA_CLUB (ccb_id) VALUES (?)", club);

		// An NCADATA file, rather than an .icd, sent through the same background upload.
		String serial = (String) command("ncaupload", club, base64(ClubFiles.ncadata(ClubFiles.SMALL_NCADATA, true)), 1L, 7L);
		Map<?, ?> status = statusWhenDone(club, serial);

		assertEquals(100, status.get("phase"));
		// The SSN is stored without dashes and the country is filled in as "us"; the member with
		// no SSN reads back as null.
		assertEquals(List.of("John|Smith|123456789|1 Main St|Town|ST|12345|us", "Jane|Doe|null|2 Main St|Town|ST|12345|us"),
				Books.rows("SELECT prs_first_name, prs_last_name, prs_ssn, prs_street1, prs_city, prs_state, prs_zip, prs_country"
						+ " FROM CRM_PERSON JOIN OCA_MEMBER ON omr_sos_person = prs_id WHERE omr_club = ? ORDER BY omr_id", club));
		String john = Books.rows("SELECT omr_sos_person FROM OCA_MEMBER WHERE omr_club = ? ORDER BY omr_id", club).get(0);
		// John's phones have 7 digits, not 10: they are reported, not stored
		assertEquals("555-1111", ((Map<?, ?>) status.get("incomplete_profiles")).get("HomePhone_" + john));
		// The deposit is booked with the member transaction's remark, "first payment", not the
		// cash record's remark.
		assertEquals(List.of("1|buy", "3|first payment"), Books.rows("SELECT ctx_type, ctx_user_remarks FROM ICA_TRANSACTION"
				+ " WHERE ctx_club = ? ORDER BY ctx_type", club));
	}

	@Test
	void backgroundUploadOfDataThatIsNotBase64FailsWithItsError() throws Exception {
		// "A" is not valid Base64, so decoding fails in the background and the exception is
		// reported in upload_error.
		String serial = (String) command("ncaupload", Books.CLUB, "A", 1L, 5L);
		Map<?, ?> status = statusWhenDone(Books.CLUB, serial);
		assertEquals(-1, status.get("phase"));
		assertTrue(String.valueOf(status.get("upload_error")).contains("IllegalArgumentException"), "upload_error: " + status.get("upload_error"));
	}

	@Test
	void uploadOfAnXmlFileFailsAndLeavesTheBooks() throws Exception {
		assertEquals(Boolean.TRUE, command("ncafullupload", Books.CLUB, base64(ClubFiles.smallClub())));

		byte[] xml = "<?xml version=\"1.0\"?>\n<club name=\"Test Club\"/>\n".getBytes();
		// An XML file is refused at once, with false.
		assertEquals(Boolean.FALSE, command("ncafullupload", Books.CLUB, base64(xml)));
		assertEquals(2, transactions(), "the books stay as they were");
	}

	@Test
	void uploadWithARecordOfAnUnlistedSecurityBooksTheRest() throws Exception {
		CCashTrans expense = new CCashTrans(136, ClubFiles.MARCH_15_2005, -10.0, "expense");
		expense.Id = 3; expense.FromAccountId = 1; expense.TransactionId = 3;
		// security 9 is not in the file's security list; the expense takes the unit price of that day
		CSecTrans unlisted = new CSecTrans(40, ClubFiles.MARCH_15_2005, 9, 5, 50.0, 1, "unlisted");
		unlisted.Id = 2; unlisted.TransactionId = 4;

		assertEquals(Boolean.TRUE, command("ncafullupload", Books.CLUB, base64(ClubFiles.smallClub(List.of(expense), List.of(unlisted)))));
		// The record of security 9 books no transaction, while the expense is booked with type 15
		// next to the buy and the deposit.
		assertEquals(List.of("1|buy", "3|deposit", "15|expense"), Books.rows("SELECT ctx_type, ctx_user_remarks FROM ICA_TRANSACTION"
				+ " WHERE ctx_club = ? ORDER BY ctx_type", Books.CLUB));
	}
}
