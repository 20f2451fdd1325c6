/*
 * Runs i11 on club files that the tests build, both .icd archives and NCADATA.DAT text, and reads
 * the quoted comma-separated files it writes to the temp directory as "<club id>_<name>". Each
 * test takes a random club id, so its outputs do not clash with other tests or earlier runs. A
 * missing transactions or club file shows that a file was refused. The cases cover refused inputs,
 * expense sharing across a daylight-saving change, spin-offs, and payments that must be booked
 * only once.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ThreadLocalRandom;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

/** J1: i11 club-file-to-flat-files conversion, run as a user runs it. */
class ImportToFilesTest {

	static final Path TMP = Path.of(System.getProperty("java.io.tmpdir"));

	/**
	 * Ids range from 100000 up to but not including 1000000000, so ids from different runs rarely
	 * meet in the shared temp directory.
	 */
	static long newClubId() {
		return ThreadLocalRandom.current().nextLong(100_000, 1_000_000_000);
	}

	/**
	 * Reads one output file; for example, club 42 and "cash_ledger" give the file 42_cash_ledger.
	 */
	static List<String> output(long clubId, String name) throws Exception {
		return Files.readAllLines(TMP.resolve(clubId + "_" + name));
	}

	@Test
	void icdFileBecomesFlatFiles() throws Exception {
		long clubId = newClubId();
		Path icd = ClubFiles.write(ClubFiles.smallClub(), "club.icd");

		i11.main(new String[] { icd.toString(), String.valueOf(clubId) });

		assertEquals(List.of("\"1\",\"10.0\",\"\",\"12-3456789\""), output(clubId, "club"));
		List<String> members = output(clubId, "members");
		assertTrue(members.get(0).startsWith("\"1\",\"John\",\"Smith\","), members.toString());
		assertTrue(members.get(1).startsWith("\"2\",\"Jane\",\"Doe\","), members.toString());
		assertEquals(List.of("\"1\",\"ACME\",\"Acme Corp\",\"ACME\",\"\",\"0\",\"0\",\"Stock\",\"\""), output(clubId, "securities"));
		// The file's accounts 1 and 2 come out as 2001 and 2002.
		assertEquals(List.of("\"2001\",\"Bank\",\"0\"", "\"2002\",\"Broker\",\"0\""), output(clubId, "accounts"));
		assertEquals(List.of("\"1\",\"03/15/05\",\"10.500000\""), output(clubId, "security_valuations"));
		// transaction 1 is the buy (TRN 1), 2 the deposit (TRN 3)
		assertEquals(List.of(
				"\"1\",\"1\",\"03/15/2005\",\"buy\",\"03/15/2005\",\"03/15/2005\"",
				"\"2\",\"3\",\"03/15/2005\",\"deposit\",\"03/15/2005\",\"03/15/2005\""), output(clubId, "transactions"));
		assertEquals(List.of("\"1\",\"0\",\"1\",\"1\",\"2002\",\"10.000000\",\"100.000000\",\"0.000000\",\"03/15/2005\""),
				output(clubId, "security_ledger"));
		assertEquals(List.of("\"1\",\"10.000000\",\"100.000000\",\"0.000000\",\"0.000000\",\"0\",\"0\",\"03/15/2005\""),
				output(clubId, "trade"));
		// The payment for the buy leaves broker account 2002, and the deposit enters bank account
		// 2001.
		assertEquals(List.of("\"1\",\"2002\",\"-100.000000\",\"03/15/2005\"", "\"2\",\"2001\",\"100.000000\",\"03/15/2005\""),
				output(clubId, "cash_ledger"));
		// The only unit row is the deposit, transaction 2, of 10 units for 100.00 into account
		// 2001.
		assertEquals(List.of("\"2\",\"0\",\"1\",\"2001\",\"10.000000\",\"100.000000\",\"1\",\"03/15/2005\""),
				output(clubId, "unit_ledger"));
	}

	@Test
	void fileOfNeitherKindWritesNoLedgers() throws Exception {
		long clubId = newClubId();
		Path junk = ClubFiles.write("just some text\nthat is no club file\n".getBytes(), "junk.txt");

		i11.main(new String[] { junk.toString(), String.valueOf(clubId) });

		// Nothing is written for such a file, not even the club file.
		assertFalse(Files.exists(TMP.resolve(clubId + "_transactions")));
		assertFalse(Files.exists(TMP.resolve(clubId + "_club")));
	}

	@Test
	void ncadataFileBecomesFlatFiles() throws Exception {
		long clubId = newClubId();
		// Passing true ends every line with a newline, the last one included.
		Path dat = ClubFiles.write(ClubFiles.ncadata(ClubFiles.SMALL_NCADATA, true), "NCADATA.DAT");

		i11.main(new String[] { dat.toString(), String.valueOf(clubId) });

		List<String> members = output(clubId, "members");
		assertTrue(members.get(0).startsWith("\"1\",\"John\",\"Smith\",\"\",\"123-45-6789\",\"\",\"1 Main St\""), members.toString());
		// The first-name field "Jane Ann" comes out as Jane, with Ann after the last name.
		assertTrue(members.get(1).startsWith("\"2\",\"Jane\",\"Doe\",\"Ann\","), members.toString());
		assertEquals(List.of("\"1\",\"ACME\",\"Acme Corp\",\"ACME\",\"\",\"0\",\"0\",\"Stock\",\"\""), output(clubId, "securities"));
		// Besides the file's two accounts the conversion writes 2003 and 2004, and only the last
		// has its flag set to 1.
		assertEquals(List.of("\"2001\",\"Bank\",\"0\"", "\"2002\",\"Broker\",\"0\"", "\"2003\",\"Suspense\",\"0\"",
				"\"2004\",\"Petty Cash\",\"1\""), output(clubId, "accounts"));
		// the buy is paid from account 1 of the file (broker, 2002), the deposit goes to account 0 (bank, 2001)
		assertEquals(List.of("\"1\",\"2002\",\"-100.000000\",\"03/15/2005\"", "\"2\",\"2001\",\"100.000000\",\"03/15/2005\""),
				output(clubId, "cash_ledger"));
		assertEquals(List.of("\"1\",\"0\",\"1\",\"1\",\"2002\",\"10.000000\",\"100.000000\",\"0.000000\",\"03/15/2005\""),
				output(clubId, "security_ledger"));
		assertEquals(List.of("\"2\",\"0\",\"1\",\"2001\",\"10.000000\",\"100.000000\",\"1\",\"03/15/2005\""),
				output(clubId, "unit_ledger"));
		// The second valuation record, dated 13022 in the file, comes out as 06/30/05.
		assertEquals(List.of("\"1\",\"03/15/05\",\"10.500000\"", "\"1\",\"06/30/05\",\"11.000000\""),
				output(clubId, "security_valuations"));
	}

	@Test
	void ncadataFileWhoseLastLineHasNoNewlineIsRejected() throws Exception {
		long clubId = newClubId();
		Path dat = ClubFiles.write(ClubFiles.ncadata(ClubFiles.SMALL_NCADATA, false), "NCADATA.DAT");

		i11.main(new String[] { dat.toString(), String.valueOf(clubId) });

		// The whole file is refused, so no transactions file is written.
		assertFalse(Files.exists(TMP.resolve(clubId + "_transactions")));
	}

	@Test
	void equalAllocationExpenseCountsMembersOfTheDayBeforeAcrossDaylightSaving() throws Exception {
		long clubId = newClubId();
		// member 2 joins on 10/29/2005; the expense on 10/30/2005, the day summer time ends in Berlin
		CCashTrans deposit = new CCashTrans(10, CDate.stringToDate("10/29/2005"), 50.0, "deposit");
		// The deposit on 10/29 gives member 2 units before the day of the expense.
		deposit.Id = 3; deposit.MemberId = 2; deposit.Units = 5; deposit.ToAccountId = 1; deposit.TransactionId = 3;
		CCashTrans expense = new CCashTrans(136, CDate.stringToDate("10/30/2005"), -10.0, "fee");
		expense.Id = 4; expense.FromAccountId = 1; expense.TransactionId = 4;
		Path icd = ClubFiles.write(ClubFiles.smallClub(List.of(deposit, expense), List.of()), "club.icd");
		TimeZone zone = TimeZone.getDefault();
		try {
			// The default zone is shared by the whole JVM, so it is restored in finally even if
			// i11 throws, which keeps the other tests unaffected.
			TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
			i11.main(new String[] { icd.toString(), String.valueOf(clubId) });
		} finally {
			TimeZone.setDefault(zone);
		}

		// both members hold units on 10/29, so the expense is shared by both
		List<String> shares = output(clubId, "unit_ledger").stream().filter(l -> l.endsWith("\"10/30/2005\"")).toList();
		// There is one unit-ledger row for each member sharing the 10/30 expense.
		assertEquals(2, shares.size(), shares.toString());
	}

	@Test
	void clubFileKeepsTheClubsShowWrongY5CGSetting() throws Exception {
		CClub club = new CClub();
		club.Name = "Test Club"; club.ShowWrongY5CG = true;
		// An .icd whose lists are all empty, so that only the club object is read back.
		byte[] icd = ClubFiles.icd(club, List.of(), List.of(), List.of(), List.of(), List.of(), List.of());

		// read as i11 reads a club file
		byte[] zip = new CCrypto(CConfig.getDESKey()).decode(i11.trimHeader(icd));
		CClub read = new CClub();
		assertTrue(i11.getObject(new ZipInputStream(new ByteArrayInputStream(zip)), read, "club.dat"));
		assertEquals("Test Club", read.Name);
		assertTrue(read.ShowWrongY5CG);
	}

	@Test
	void clubFileWhoseListHoldsAnotherClassIsRefused() throws Exception {
		long clubId = newClubId();
		CClub club = new CClub();
		club.Name = "Test Club";
		// A java.util.Date placed among the members, which is not a member object.
		byte[] icd = ClubFiles.icd(club, List.of(ClubFiles.member(1, "John", "Smith"), new java.util.Date(0)), List.of(),
				List.of(ClubFiles.account(1, "Bank", 1)), List.of(), List.of(), List.of());

		i11.main(new String[] { ClubFiles.write(icd, "club.icd").toString(), String.valueOf(clubId) });

		// the members entry is refused on reading, so nothing is converted
		assertFalse(Files.exists(TMP.resolve(clubId + "_club")));
		// Neither the converted club file nor an exception file is written.
		assertFalse(Files.exists(TMP.resolve(clubId + "_exception")));
	}

	@Test
	void ncadataPaymentsAndFeesAreEachBookedOnce() throws Exception {
		long clubId = newClubId();
		// on 03/16: two equal payments by member 2 and one reversal of them, then a group expense from the broker
		List<String> lines = ClubFiles.more(ClubFiles.SMALL_NCADATA, "Cash Transactions", "12912|10|2|0|50.00|second payment|",
				"12912|10|2|0|50.00|third payment|", "12912|10|2|0|-50.00|reversal|", "12912|0|0|1|-5.00|stamps|");
		// on 03/15: a fee of member 2 with no fee record among the cash records
		lines = ClubFiles.more(lines, "Member Transactions", "2|12911|11|5.00|0|fee|");

		i11.main(new String[] { ClubFiles.write(ClubFiles.ncadata(lines, true), "NCADATA.DAT").toString(), String.valueOf(clubId) });

		// The fee of 03/15 is booked once, as 5.00 into the bank. Member 2's two payments and the
		// reversal on 03/16 leave a single 50.00 row. The stamps are booked once, as 5.00 out of
		// the broker.
		assertEquals(List.of("\"1\",\"2002\",\"-100.000000\",\"03/15/2005\"", "\"2\",\"2001\",\"100.000000\",\"03/15/2005\"",
				"\"3\",\"2001\",\"5.000000\",\"03/15/2005\"", "\"4\",\"2001\",\"50.000000\",\"03/16/2005\"",
				"\"5\",\"2002\",\"-5.000000\",\"03/16/2005\""), output(clubId, "cash_ledger"));
	}

	@Test
	void ncadataSpinOffOfTwoLotsIsOneTransaction() throws Exception {
		long clubId = newClubId();
		List<String> lines = ClubFiles.more(ClubFiles.SMALL_NCADATA, "Securities", "2|Beta Inc|ACC2||0|1|0|0|0|BETA|");
		// Two lots of the same security on the same day, with type 67, of 5 and 3 shares.
		lines = ClubFiles.more(lines, "Security Transactions", "2|13022|67|5|20.00|03/15/05 Acme Corp|1|",
				"2|13022|67|3|12.00|03/15/05 Acme Corp|2|");

		i11.main(new String[] { ClubFiles.write(ClubFiles.ncadata(lines, true), "NCADATA.DAT").toString(), String.valueOf(clubId) });

		// TRN 11: spin-off
		assertEquals(1, output(clubId, "transactions").stream().filter(t -> t.contains(",\"11\",")).count());
		// A single spin-off row holds both lots' 8 shares together.
		assertEquals(List.of("\"2\",\"1\",\"2\",\"0.000000\",\"8.000000\",\"0.000000\",\"11.000000\",\"06/30/2005\""),
				output(clubId, "spinoff"));
	}

	@Test
	void ncadataCashOfASpinOffThatIsMissingIsRejected() throws Exception {
		long clubId = newClubId();
		// A type 69 cash record on 13022, with no spin-off transaction in the file.
		List<String> lines = ClubFiles.more(ClubFiles.SMALL_NCADATA, "Cash Transactions", "13022|69|1|0|5.00|cash in lieu|");

		i11.main(new String[] { ClubFiles.write(ClubFiles.ncadata(lines, true), "NCADATA.DAT").toString(), String.valueOf(clubId) });

		// A lone cash record of this kind makes i11 refuse the whole file.
		assertFalse(Files.exists(TMP.resolve(clubId + "_transactions")));
	}
}
