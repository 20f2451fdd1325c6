/*
 * Uploads the small club with a later sale through ncafullupload, exports club 42 to an .icd file,
 * and compares three things: the file's contents, the daemon's Base64 reply, and the ledgers i11
 * builds from both files. It also checks that exporting a club with no books throws and leaves no
 * database sessions open.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J5: export of a club's books to an .icd file. */
class ExportTest {

	static byte[] uploaded;

	/** The small club, with 4 of its 10 shares sold for 80.00 more than a year after the buy. */
	@BeforeAll
	static void uploadClubWithSale() throws Exception {
		// The database must exist before the upload writes the club's books into it.
		Books.exampleClub();
		long june20 = CDate.stringToDate("06/20/2006");
		CCashTrans proceeds = new CCashTrans(43, june20, 80.0, "sell");
		proceeds.Id = 3; proceeds.ToAccountId = 2; proceeds.TransactionId = 3;
		// Sells 4 of the 10 shares at a cost of 40.00, so the 80.00 of proceeds gives the gain
		// that the export shows.
		CSecTrans sale = new CSecTrans(43, june20, 1, 4, 40.0, 1, "sell");
		sale.Id = 2; sale.TransactionId = 3;
		uploaded = ClubFiles.smallClub(List.of(proceeds), List.of(sale));
		assertEquals(Boolean.TRUE, UploadTest.command("ncafullupload", Books.CLUB, UploadTest.base64(uploaded)));
	}

	@Test
	void exportHoldsTheUploadedBooks() throws Exception {
		Path out = Files.createTempDirectory("export").resolve("out.icd");
		ExportToICD.main(new String[] { String.valueOf(Books.CLUB), out.toString() });
		byte[] exported = Files.readAllBytes(out);

		assertEquals(List.of(
				"club Example Investment Club",
				"member John Smith", "member Jane Doe",
				"security ACME Acme Corp",
				"account Bank 1", "account Broker 2",
				"cash 40 03/15/05 -100.0 units 0.0 buy",
				"cash 43 06/20/06 80.0 units 0.0 sell",
				"cash 10 03/15/05 100.0 units 0.0 deposit",
				"cash 10 03/15/05 100.0 units 10.0 deposit",
				"security 40 03/15/05 10.0 100.0 buy",
				"security 43 06/20/06 4.0 40.0 sell",
				// the long-term gain of the sale: 80.00 for shares that cost 40.00
				"security 46 06/20/06 0.0 40.0 sell"), ClubFiles.contents(exported));

		String reply = (String) UploadTest.command("ExportToICD", Books.CLUB);
		// The reply is the same export in Base64, so decoding it must give the same lines as the
		// file.
		assertEquals(ClubFiles.contents(exported), ClubFiles.contents(Base64.decode(reply.toCharArray())));

		// i11 reads the export back into the ledgers the uploaded file gives
		long fromFile = ImportToFilesTest.newClubId(), fromExport = ImportToFilesTest.newClubId();
		// The original file and the export are read under two new club ids, so their flat files do
		// not overwrite each other.
		i11.main(new String[] { ClubFiles.write(uploaded, "in.icd").toString(), String.valueOf(fromFile) });
		i11.main(new String[] { out.toString(), String.valueOf(fromExport) });
		for (String ledger : List.of("transactions", "security_ledger", "cash_ledger", "unit_ledger", "trade")) {
			// Sorting compares each ledger as a set of lines, whatever order each file produces
			// them in.
			assertEquals(ImportToFilesTest.output(fromFile, ledger).stream().sorted().toList(),
					ImportToFilesTest.output(fromExport, ledger).stream().sorted().toList(), ledger);
		}
	}

	@Test
	void exportOfAClubWithoutBooksFails() throws Exception {
		assertThrows(AccountingException.class, () -> ExportToICD.export(999));
		// Over the socket, the same failure comes back as an error reply that names the exception.
		assertTrue(Daemon.request("a;l999;sExportToICD;;").startsWith("eAccountingException: "));
	}

	@Test
	void exportClosesItsConnections() throws Exception {
		String start = Books.rows("SELECT CURRENT_TIMESTAMP").get(0);
		ExportToICD.export(Books.CLUB);
		assertThrows(AccountingException.class, () -> ExportToICD.export(999));
		// Counts the sessions opened since the start time, other than the test's own; zero shows
		// that both the successful and the failing export closed their connections.
		assertEquals(List.of("0"), Books.rows("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS"
				+ " WHERE SESSION_START >= ? AND SESSION_ID <> SESSION_ID()", start));
	}
}
