/*
 * Uploads the example club's books, writes an .icd of three members with passwords, and runs
 * MatchMembers on it. The tests read what it prints and what it writes to the Member, UserInfo and
 * NOCALogin tables. Another case calls match, addUnmatchedICDMembers and updateMatchedMembers
 * directly, after adding the columns and the DBMS_LOB.GETLENGTH function they read.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J6: matching an .icd file's members with the club's members. */
class MatchMembersTest {

	static Path file;

	/** The example club's members uploaded, and a file of the same members plus Bob Jones, with passwords. */
	@BeforeAll
	static void uploadMembers() throws Exception {
		Books.exampleClub();
		// The upload creates the club's first two members, so only the third member in the file is
		// new.
		assertEquals(Boolean.TRUE, UploadTest.command("ncafullupload", Books.CLUB, UploadTest.base64(ClubFiles.smallClub())));
		CClub club = new CClub();
		club.Name = "Test Club"; club.WebClubId = "exampleclub";
		CMember john = ClubFiles.member(1, "John", "Smith"), jane = ClubFiles.member(2, "Jane", "Doe"),
				bob = ClubFiles.member(3, "Bob", "Jones");
		john.Password = "john-pw"; jane.Password = "jane-pw"; bob.Password = "bob-pw";
		bob.Email = "bob@example.com";
		file = ClubFiles.write(ClubFiles.icd(club, List.of(john, jane, bob), List.of(), List.of(), List.of(), List.of(), List.of()),
				"members.icd");
	}

	static String run(String clubWebId) throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// MatchMembers reports on standard output, so the stream is swapped for a buffer and
		// restored in finally.
		System.setOut(new PrintStream(printed, true));
		try {
			MatchMembers.main(new String[] { file.toString(), clubWebId });
		} finally {
			System.setOut(stdout);
		}
		return printed.toString();
	}

	@Test
	void matchesMembersAddsTheNewOneAndRewritesLogins() throws Exception {
		// The web id is passed in a different case from the stored "exampleclub", and the club is
		// still found.
		String printed = run("ExampleClub");

		assertTrue(printed.contains("Unmatched: Bob Jones\n"), printed);
		assertTrue(printed.contains("John Smith = John Smith\n"), printed);
		assertTrue(printed.contains("Jane Doe = Jane Doe\n"), printed);
		// Of the club's members, only the added one joins to a UserInfo row, and it carries the
		// e-mail from the file.
		assertEquals(List.of("Bob|Jones|bob@example.com"), Books.rows("SELECT FirstName, LastName, email FROM Member"
				+ " JOIN UserInfo ON UserInfo.ID = UserInfoID WHERE ClubID = ?", Books.CLUB));
		// Each of the file's three members gets a login under the club's lower-case web id.
		assertEquals(List.of("bob-pw", "jane-pw", "john-pw"), Books.rows("SELECT Password FROM NOCALogin"
				+ " WHERE Club = ? AND ClubName = 'exampleclub' ORDER BY Password", Books.CLUB));
	}

	@Test
	void unknownClubChangesNothing() throws Exception {
		// Snapshots of both tables, to show that an unknown club leaves them as they were.
		List<String> logins = Books.rows("SELECT * FROM NOCALogin"), members = Books.rows("SELECT * FROM Member");
		PrintStream stderr = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setErr(new PrintStream(printed, true));
		try {
			run("noclub");
		} finally {
			System.setErr(stderr);
		}
		assertTrue(printed.toString().contains("Club noclub not found!"), printed.toString());
		assertEquals(logins, Books.rows("SELECT * FROM NOCALogin"));
		assertEquals(members, Books.rows("SELECT * FROM Member"));
	}

	/** DBMS_LOB.GETLENGTH, which updateMatchedMembers calls, for H2. */
	public static long length(String text) {
		// Null text counts as length 0.
		return text == null ? 0 : text.length();
	}

	@Test
	void memberWithoutSsnMatchesAndUpdatedMembersAreKept() throws Exception {
		iClubAPI iapi = new iClubAPI(Books.CLUB);
		CMember john = ClubFiles.member(1, "John", "Smith");
		john.Ssn = null;
		MatchMembers mm = new MatchMembers(Books.CLUB, iapi);
		mm.match(new ArrayList<>(List.of(john)));
		iapi.close();
		// A member with no SSN still gets an entry in the match map.
		assertEquals(1, mm.getMatchMap().size());

		// the columns and the function updateMatchedMembers reads, which the schema leaves out
		Books.update("ALTER TABLE UserInfo ADD COLUMN IF NOT EXISTS Bio CLOB");
		Books.update("ALTER TABLE UserInfo ADD COLUMN IF NOT EXISTS Contact VARCHAR(255)");
		Books.update("CREATE SCHEMA IF NOT EXISTS DBMS_LOB");
		Books.update("CREATE ALIAS IF NOT EXISTS DBMS_LOB.GETLENGTH FOR 'MatchMembersTest.length'");
		// A second club, whose member from the file is added as unmatched and then updated.
		long club = 43;
		iapi = new iClubAPI(club);
		CMember ann = ClubFiles.member(4, "Ann", "Lee");
		ann.Contact = "her sister";
		mm = new MatchMembers(club, iapi);
		mm.match(new ArrayList<>(List.of(ann)));
		// Adding the unmatched members goes through iapi, so it runs before iapi is closed;
		// updateMatchedMembers runs afterwards.
		mm.addUnmatchedICDMembers(iapi);
		iapi.close();
		mm.updateMatchedMembers();
		// The Contact value from the file reaches the stored member.
		assertEquals(List.of("Ann|Lee|her sister"), Books.rows("SELECT FirstName, LastName, Contact FROM Member"
				+ " JOIN UserInfo ON UserInfo.ID = UserInfoID WHERE ClubID = ?", club));
	}
}
