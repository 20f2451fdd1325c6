import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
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
		return smallClub(List.of(), List.of());
	}

	/** The small club with more cash and security records. */
	static byte[] smallClub(List<CCashTrans> moreCash, List<CSecTrans> moreSec) throws Exception {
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
				List.of(account(1, "Bank", 1), account(2, "Broker", 2)), concat(List.of(deposit, payment), moreCash), concat(List.of(buy), moreSec),
				List.of(new CValuation(1, MARCH_15_2005, 1, 10.5, MARCH_15_2005)));
	}

	/**
	 * What an .icd holds, read as MatchMembers.decodeICD reads it (CCrypto with the new key), a
	 * line for the club and for each member, security, account, cash and security record.
	 */
	static List<String> contents(byte[] icd) throws Exception {
		byte[] zip = new CCrypto(CConfig.getNewDESKey()).decode(i11.trimHeader(icd));
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
		CClub club = new CClub();
		ArrayList<Object> members = new ArrayList<>(), securities = new ArrayList<>(), accounts = new ArrayList<>(),
				cash = new ArrayList<>(), sec = new ArrayList<>();
		if (!(i11.getObject(in, club, "club.dat") && i11.getArrayList(in, members, "members.dat")
				&& i11.getArrayList(in, securities, "securities.dat") && i11.getArrayList(in, accounts, "accounts.dat")
				&& i11.getArrayList(in, cash, "cashTrans.dat") && i11.getArrayList(in, sec, "secTrans.dat"))) {
			throw new IllegalArgumentException("not an .icd file");
		}
		List<String> lines = new ArrayList<>();
		lines.add("club " + club.Name);
		for (Object o : members) lines.add("member " + ((CMember) o).FirstName + " " + ((CMember) o).LastName);
		for (Object o : securities) lines.add("security " + ((CSecurity) o).Ticker + " " + ((CSecurity) o).Name);
		for (Object o : accounts) lines.add("account " + ((CAccount) o).Name + " " + ((CAccount) o).Type);
		for (Object o : cash) {
			CCashTrans t = (CCashTrans) o;
			lines.add("cash " + t.TypeNum + " " + CDate.dateToString(t.TransDate) + " " + t.Amount + " units " + t.Units + " " + t.Remarks);
		}
		for (Object o : sec) {
			CSecTrans t = (CSecTrans) o;
			lines.add("security " + t.TypeNum + " " + CDate.dateToString(t.TransDate) + " " + t.Shares + " " + t.Amount + " " + t.Remarks);
		}
		return lines;
	}

	private static List<Object> concat(List<?> a, List<?> b) {
		List<Object> all = new java.util.ArrayList<>(a);
		all.addAll(b);
		return all;
	}

	static Path write(byte[] data, String name) throws Exception {
		Path file = Files.createTempDirectory("club").resolve(name);
		Files.write(file, data);
		return file;
	}

	/**
	 * An NCADATA.DAT file from plain text lines: each byte plus the key byte at its position in
	 * the line, each line ended by a newline unless lastNewline is false.
	 */
	static byte[] ncadata(List<String> lines, boolean lastNewline) throws Exception {
		java.lang.reflect.Field keyField = iNCADATA.class.getDeclaredField("sDecodeStr");
		keyField.setAccessible(true);
		byte[] key = (byte[]) keyField.get(null);
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		for (int l = 0; l < lines.size(); l++) {
			byte[] plain = lines.get(l).getBytes("US-ASCII");
			for (int i = 0; i < plain.length; i++) file.write(plain[i] + key[i % key.length]);
			if (lastNewline || l < lines.size() - 1) file.write('\n');
		}
		return file.toByteArray();
	}

	/** The lines with more records at the end of the section whose header ends with the name, its count raised. */
	static List<String> more(List<String> lines, String section, String... records) {
		List<String> out = new ArrayList<>(lines);
		for (int i = 0; i < out.size(); i++) {
			String[] header = out.get(i).split(" ", 2);
			if (header.length == 2 && header[1].equals(section) && header[0].matches("[0-9]+")) {
				int count = Integer.parseInt(header[0]);
				out.set(i, (count + records.length) + " " + section);
				out.addAll(i + 1 + count, List.of(records));
				return out;
			}
		}
		throw new IllegalArgumentException(section);
	}

	/** Packed NCADATA date of 03/15/2005. */
	static final String NCA_MARCH_15_2005 = "12911";

	/** Two members, a security, a deposit by member 1 into the bank, a buy paid from the broker account. */
	static final List<String> SMALL_NCADATA = List.of(
			"2 Members",
			"1|Smith|John|1 Main St|Town|ST|12345|555-1111|555-2222||123-45-6789|1|",
			"2|Doe|Jane Ann|2 Main St|Town|ST|12345|||||1|",
			"1 Member Transactions",
			"1|12911|10|100.00|10.0|first payment|",
			"1 Securities",
			"1|Acme Corp|ACC1||0|1|0|0|0|ACME|",
			"1 Security Transactions",
			"1|12911|40|10|100.00|buy|1|",
			"2 Cash Transactions",
			"12911|10|1|0|100.00|deposit|",
			"12911|40|1|1|-100.00|buy cash|",
			"2 Valuations",
			"12911|1|10.5|0|",
			"13022|1|11.0|0|",
			"0|0|0|0|10.0|0|1|12-3456789|Test Club|SN123|0|0|");
}
