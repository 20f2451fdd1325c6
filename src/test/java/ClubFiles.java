import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Builds small club files from plain values, as the tests' inputs. */
final class ClubFiles {

	static final long MARCH_15_2005 = CDate.stringToDate("03/15/2005");

	/** The entries i11 reads, in its order, DES-encoded with the CConfig key, header first. */
	static byte[] icd(CClub club, List<?> members, List<?> securities, List<?> accounts,
			List<?> cashTrans, List<?> secTrans, List<?> valuations) throws Exception {
		ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(zipBytes)) {
			zip.putNextEntry(new ZipEntry("club.dat"));
			ObjectOutputStream out = new ObjectOutputStream(zip);
			out.writeObject(club);
			out.flush();
			list(zip, "members.dat", members);
			list(zip, "securities.dat", securities);
			list(zip, "accounts.dat", accounts);
			list(zip, "cashTrans.dat", cashTrans);
			list(zip, "secTrans.dat", secTrans);
			list(zip, "valuations.dat", valuations);
		}
		byte[] body = new CCrypto(CConfig.getDESKey()).encode(zipBytes.toByteArray());
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		file.write("assets = capital + liabilities;\n".getBytes("US-ASCII"));
		file.write(body);
		return file.toByteArray();
	}

	private static void list(ZipOutputStream zip, String name, List<?> items) throws Exception {
		zip.putNextEntry(new ZipEntry(name));
		ObjectOutputStream out = new ObjectOutputStream(zip);
		out.writeInt(items.size());
		for (Object item : items) out.writeObject(item);
		out.flush();
	}

	static CMember member(long id, String first, String last) {
		CMember m = new CMember();
		m.Id = id; m.FirstName = first; m.LastName = last; m.Active = 1;
		return m;
	}

	static CAccount account(long id, String name, int type) {
		CAccount a = new CAccount();
		a.Id = id; a.Name = name; a.Type = type;
		return a;
	}

	/**
	 * Two members, a security, a bank and a broker account, a deposit of 100.00 by member 1 into
	 * the bank, a buy of 10 shares for 100.00 and a valuation, all on 03/15/2005.
	 */
	static byte[] smallClub() throws Exception {
		CClub club = new CClub();
		club.Name = "Test Club"; club.Tin = "12-3456789";
		CSecurity acme = new CSecurity();
		acme.Id = 1; acme.Name = "Acme Corp"; acme.Ticker = "acme"; acme.Type = "Stock"; acme.Active = 1;
		CCashTrans deposit = new CCashTrans(10, MARCH_15_2005, 100.0, "deposit");
		deposit.Id = 1; deposit.MemberId = 1; deposit.Units = 10; deposit.ToAccountId = 1; deposit.TransactionId = 1;
		CCashTrans payment = new CCashTrans(40, MARCH_15_2005, -100.0, "buy");
		payment.Id = 2; payment.FromAccountId = 2; payment.TransactionId = 2;
		CSecTrans buy = new CSecTrans(40, MARCH_15_2005, 1, 10, 100.0, 1, "buy");
		buy.Id = 1; buy.TransactionId = 2;
		return icd(club, List.of(member(1, "John", "Smith"), member(2, "Jane", "Doe")), List.of(acme),
				List.of(account(1, "Bank", 1), account(2, "Broker", 2)), List.of(deposit, payment), List.of(buy),
				List.of(new CValuation(1, MARCH_15_2005, 1, 10.5, MARCH_15_2005)));
	}

	static Path write(byte[] data, String name) throws Exception {
		Path file = Files.createTempDirectory("club").resolve(name);
		Files.write(file, data);
		return file;
	}
}
