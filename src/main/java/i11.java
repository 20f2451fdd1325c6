/*
 * Loads one club's accounting file and moves it either into a club database or into a set of
 * per-club text files. The constructor strips an optional text header. decode then decrypts the
 * bytes with one of two configured keys and reads the club, members, securities, accounts, cash
 * and security transactions and valuations from zip entries; when neither key yields data it can
 * pass the bytes to iNCADATA. It then repairs legacy split and spinoff records and sorts every
 * list by date. process drives the online path through iClubAPI and ClubDatabase, while
 * processNCA3 (run by main) writes lines through CUtils.writeLine. Both paths rewrite member,
 * account and security ids in place in the shared lists, group records by TransactionId, and set
 * the lists to null at the end, so each instance serves one run.
 */
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class i11 {

	/**
	 * Name passed to CUtils.logMessage for every failure this class logs.
	 */
	private static final String logFile = "i11";

	/**
	 * Optional prefix of an input file; trimHeader removes it only when the input starts with
	 * exactly these bytes.
	 */
	private static final byte[] fileHeader = CUtils.getBytes("assets = capital + liabilities;\n");

	// the classes that a club file's entries hold; a stream naming any other class is refused
	private static final ObjectInputFilter clubFileClasses = ObjectInputFilter.Config.createFilter(
			"CClub;CMember;CSecurity;CAccount;CCashTrans;CSecTrans;CValuation;java.lang.String;!*");

	/**
	 * Club being imported: passed to iClubAPI, put in front of every output file name on the NCA3
	 * path, and embedded in every external lot key.
	 */
	private long clubId;
	/**
	 * Account used when a record names none or too small an id. It is set by importAccounts or
	 * importAccountsNCA3, so any import that reads it must run after them.
	 */
	private long default_account = 0;

	/**
	 * Input bytes after trimHeader. decode reads them as a zip, decrypts them, and may hand them
	 * whole to iNCADATA.
	 */
	private byte[] databaseFile;

	/**
	 * Club data filled by decode and rewritten in place by the import steps; _process and
	 * processNCA3 set all of these to null when they finish.
	 */
	private CClub aClub = new CClub();
	private ArrayList aMembers = new ArrayList();
	private ArrayList aSecurities = new ArrayList();
	private ArrayList aAccounts = new ArrayList();
	private ArrayList aValuations = new ArrayList();
	private ArrayList aSecTrans = new ArrayList();
	private ArrayList aCashTrans = new ArrayList();
	/**
	 * External lot keys already seen by createLot; each key is also its own value.
	 */
	private HashMap externalKeysEntered = new HashMap();
	private Hashtable mapTable = new Hashtable(); // mapping between NOCSM and iclub member id's
	/**
	 * Name lookups keyed by the new id as a string. Each id is stored once during the imports, and
	 * the tables are handed to clubDatabase before transactions are written.
	 */
	private Hashtable MemberName = new Hashtable();
	private Hashtable SecurityName = new Hashtable();
	private Hashtable AccountName = new Hashtable();
	/**
	 * Passed to Add_Person_To_ICLUB for each person created; it must be set before process runs.
	 */
	private boolean doesImportSSNs = true;
	/**
	 * Set by setPersonID and passed to iAPI.setUpdateBy at the start of _process.
	 */
	private long update_by = 0;
	/**
	 * Receives progress and the final outcome. The NullStatusMonitor default drops every call, so
	 * setStatusMonitor is optional.
	 */
	private UploadStatusMonitor statusMonitor = new NullStatusMonitor();
	/**
	 * Created in _process for each run and set back to null at its end. processNCA3 never creates
	 * it, so nothing on that path may call it.
	 */
	private iClubAPI iAPI = null;
	/**
	 * Collects the transactions built by the import methods. writeTransactionsToDatabase or
	 * writeTransactionsToDatabaseNCA3 stores them once every import has succeeded.
	 */
	private ClubDatabase clubDatabase = new ClubDatabase();
	/**
	 * Prefix for NCA3 output file names. File names are appended directly, so it must end with a
	 * separator; main makes sure of that.
	 */
	private String temp_directory = "";

	private static final String [] methods = {"DES", "MAC", "MD5", "Blowfish", "RC4", "RC2", "IDEA"};
	private static final byte [] keys = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

	public static final int UPLOAD_NOTICE = 0;
	public static final int UPLOAD_WARNING = 3;
	public static final int UPLOAD_ERROR = 6;
	public static final int UPLOAD_SEVERE_ERROR = 8;
	public static final int UPERR_INVALID_WITHDRAWAL_BLOCK = 10;
	public static final int UPERR_SPLIT_OF_ZERO_SHARES = 11;
	public static final int UPERR_MISSING_MAIN_TRANSACTION_ID = 12;
	public static final int UPERR_NONMATCHING_BLOCKS_IN_SPINOFF = 13;
	public static final int UPERR_MULTIPLE_LOT_CREATIONS = 15;

	/**
	 * Record kinds passed to getTransGroup and getMainTransId to choose between the cash list and
	 * the security list.
	 */
	private static final int TRANS_NONE = 0;
	private static final int TRANS_CASH = 1;
	private static final int TRANS_SECURITY = 2;

	/**
	 * Group codes returned by getTransGroup.
	 */
	private static final int GRP_NONE = 0;
	private static final int GRP_MEMBER_DEPOSIT = 1;
	private static final int GRP_MEMBER_BEGBAL = 2;
	private static final int GRP_MEMBER_WITHDCASH = 3;
	private static final int GRP_MEMBER_WITHDSTCK = 4;
	private static final int GRP_CASH = 5;
	private static final int GRP_CASH_TRANSFER = 6;
	private static final int GRP_SEC_REINVEST = 7;
	private static final int GRP_SEC_CASHDIST = 8;
	private static final int GRP_SEC_BUY = 9;
	private static final int GRP_SEC_BEGBAL = 10;
	private static final int GRP_SEC_CHARGE = 11;
	private static final int GRP_SEC_FORTAX = 12;
	private static final int GRP_SEC_SPLIT = 13;
	private static final int GRP_SEC_MERGER = 14;
	private static final int GRP_SEC_SPINOFF = 15;
	private static final int GRP_SEC_SELL = 16;
	private static final int GRP_DIST = 17;

	/**
	 * Repairs are reported on standard output only; nothing reaches the status monitor.
	 */
	private void uploadWarning(String aMessage)
	{
		System.out.println( "Warning: " + aMessage);
	}

	/**
	 * Returns true the first time a lot's external key is seen and records the key, and false on
	 * later calls. A null or empty key (lot 0, or a lot with no record that gives it a key) is
	 * stored and reported as new on every call.
	 */
	private boolean createLot (long aSecurityID, long aLotID) throws AccountingException {
		String lKey = getExternalKey(aSecurityID, aLotID);
		if (lKey == null || lKey.length() <= 0 || !externalKeysEntered.containsKey(lKey)) {
			externalKeysEntered.put(lKey, lKey);
			return true;
		}
		return false;
	}

	/**
	 * Only stores the trimmed input; nothing is decoded until process or processNCA3 runs.
	 */
	i11(byte aDatabaseFile[], long aClubID) throws AccountingException {
		databaseFile = trimHeader(aDatabaseFile);
		clubId = aClubID;
	}

	/**
	 * Returns the input array itself when it is shorter than the header or does not start with it
	 * byte for byte. Otherwise it returns a new copy of the rest: for a 100-byte input whose first
	 * H bytes match the header, the copy holds 100 - H bytes.
	 */
	public static byte[] trimHeader(byte aSourceFile[]) {
		if (aSourceFile.length < fileHeader.length) return aSourceFile;

		// Checks every header byte without stopping at the first mismatch; the result is the same
		// either way.
		boolean lEqual = true;
		for (int I = 0;I < fileHeader.length;I++) {
			if (aSourceFile[I] != fileHeader[I]) {
				lEqual = false;
			}
		}
		if (!lEqual) return aSourceFile;

		byte input[] = new byte[aSourceFile.length - fileHeader.length];
		for (int i = 0;i < input.length;i++) {
			input[i] = aSourceFile[i + fileHeader.length];
		}

		return input;
	}

	/**
	 * Fills the club lists from databaseFile and prepares them for import. It returns false when
	 * an expected entry is missing or unreadable, when the format is not read here, or when an
	 * exception aborts decoding. The repairs run before the sort, so records they append end up in
	 * their place by date and id.
	 */
	private boolean decode() {
		ZipInputStream input = null;
		boolean allsucceeded = true;
		try {
			ZipInputStream entryInput = new ZipInputStream(new ByteArrayInputStream(databaseFile));

			ZipEntry nextEntry = null;
			// Reads the raw bytes as a zip only to learn whether a clubexp.xml entry exists.
			// nextEntry is null afterwards when there is none, which is also the case for bytes
			// that do not form a zip.
			while ((nextEntry = entryInput.getNextEntry()) != null && !nextEntry.getName().equalsIgnoreCase("clubexp.xml"))
			{
				;
			}

			// attempt decoding first with club's encryption key
			CCrypto des = new CCrypto(CConfig.getDESKey(), true);

			// then with new encryption key
			CCrypto des2= new CCrypto(CConfig.getNewDESKey(), true);

			// An empty result is treated as failure with the first key, and the second key is
			// tried on the same bytes.
			byte expdata[] = des.decode(databaseFile);

			if (expdata.length == 0) {
				// attempt the other encryption key
				expdata = des2.decode(databaseFile);
			}

			System.out.println("Size=" + expdata.length + ", original size=" + databaseFile.length);

			// Each getObject and getArrayList call scans forward from the current stream position.
			// The entries must therefore appear in this order, and one stored before an entry that
			// was already read is passed over and reported missing.
			if (expdata.length != 0) {
				input = new ZipInputStream(new ByteArrayInputStream(expdata));
				// Uses & rather than && so that the later entries are still read after an earlier
				// one fails.
				allsucceeded = allsucceeded & getObject(input, aClub, "club.dat");
				allsucceeded = allsucceeded & getArrayList(input, aMembers, "members.dat");
				allsucceeded = allsucceeded & getArrayList(input, aSecurities, "securities.dat");
				allsucceeded = allsucceeded & getArrayList(input, aAccounts, "accounts.dat");
				allsucceeded = allsucceeded & getArrayList(input,aCashTrans, "cashTrans.dat");
				allsucceeded = allsucceeded & getArrayList(input, aSecTrans, "secTrans.dat");
				allsucceeded = allsucceeded & getArrayList(input, aValuations, "valuations.dat");
			} else {
				// The raw bytes are decoded with the platform charset only to test for an XML
				// declaration.
				String header = new String(databaseFile);
				if (!header.startsWith("<?xml") && nextEntry == null) {
					// iNCADATA is used only for bytes that neither key decodes, that do not start
					// with an XML declaration, and that hold no clubexp.xml entry.
					allsucceeded &= (new iNCADATA(databaseFile)).decode(aClub, aMembers, aSecurities, aAccounts, aCashTrans, aSecTrans, aValuations);
					if (allsucceeded) {
						// Records from this format get Ids 1..n in list order. getMainTransId, the
						// lookups by Id and the comparator tell records apart by these Ids.
						for (int i = 0; i < aCashTrans.size(); i++) ((CCashTrans) aCashTrans.get(i)).Id = i + 1;
						for (int i = 0; i < aSecTrans.size(); i++)  ((CSecTrans) aSecTrans.get(i)).Id = i + 1;
						for (int i = 0; i < aValuations.size(); i++)((CValuation) aValuations.get(i)).Id = i + 1;
					}
				} else {
					// an XML export, or a zip holding one, is not read here
					allsucceeded = false;
				}
			}

			// fix legacy StkDiv-Old records to emulate the spinoff transaction form
			updateSpinoffOld();
			// fix date mismatches between FRSPL and SPLIT entries
			updateSplitsForDifferentDates();

			// Year-end adjustments (type 150) lose their group id. importTransactions never marks
			// TransactionId 0 as done, so it imports every one of them separately.
			for (int I = 0;I < aCashTrans.size();I++) {
				CCashTrans t = (CCashTrans) aCashTrans.get(I);
				if (t.TypeNum == 150)  {
					t.TransactionId = 0;
				}
			}

			// Sort transactions
			CSortData aComp = new CSortData();

			// Each list is rebuilt in sorted order in place. Many later loops stop at the first
			// record past a date and depend on this ascending order.
			Object aSortSecTrans[] = aSecTrans.toArray();
			Arrays.sort(aSortSecTrans, aComp);
			aSecTrans.clear();
			for (int I = 0;I < aSortSecTrans.length;I++) {
				aSecTrans.add(aSortSecTrans[I]);
			}

			Object aSortCashTrans[] = aCashTrans.toArray();
			Arrays.sort(aSortCashTrans, aComp);
			aCashTrans.clear();
			for (int I = 0;I < aSortCashTrans.length;I++) {
				aCashTrans.add(aSortCashTrans[I]);
			}

			Object aSortValuations[] = aValuations.toArray();
			Arrays.sort(aSortValuations, aComp);
			aValuations.clear();
			for (int I = 0;I < aSortValuations.length;I++) {
				aValuations.add(aSortValuations[I]);
			}
		} catch (Exception aException) {
			// Exceptions that the entry readers do not catch themselves, for example from key
			// lookup or the repairs, end decode with false after logging. The lists may be left
			// partly filled.
			CUtils.logMessage(logFile, "Unable to restore database." + CUtils.showError(aException));
			return false;
		} finally {
			try {
				if (input != null) input.close();
			} catch (Exception e) {
				;
			}
		}

		return allsucceeded;
	}

	/**
	 * Advances the shared zip stream to the next entry named aName (ignoring case) and copies the
	 * single serialized object found there into aObject. It returns false, after logging, when no
	 * such entry follows or when readObject fails, including for classes refused by
	 * clubFileClasses.
	 */
	public static boolean getObject(ZipInputStream input, Duplicateable aObject, String aName) {
		try {
			ObjectInputStream inputStream = null;
			ZipEntry nextEntry = null;
			while ((nextEntry = input.getNextEntry()) != null && !nextEntry.getName().equalsIgnoreCase(aName))
			{
				;
			}

			if (nextEntry == null) return false;
			// The ObjectInputStream is never closed, because closing it would also close the zip
			// stream that the following entry reads share.
			inputStream = new ObjectInputStream(input);
			inputStream.setObjectInputFilter(clubFileClasses);
			aObject.copy(inputStream.readObject());
			return true;

		} catch (Exception aException) {
			CUtils.logMessage(logFile, "Unable to get Object [" + aName + "]." + CUtils.showError(aException));
			return false;
		}
	}

	/**
	 * An entry holds an int count followed by that many objects. The list is cleared only after
	 * the entry is found, so a missing entry leaves the earlier contents in place. A count larger
	 * than the objects stored throws on the first failed read and returns false with the list
	 * partly filled.
	 */
	public static boolean getArrayList(ZipInputStream input, ArrayList aArray, String aName)
	{
		try {
			ZipEntry nextEntry = null;
			while ((nextEntry = input.getNextEntry()) != null && !nextEntry.getName().equalsIgnoreCase(aName))
			{
				;
			}

			if (nextEntry == null) return false;

			ObjectInputStream inputStream = new ObjectInputStream(input);
			inputStream.setObjectInputFilter(clubFileClasses);
			int size = inputStream.readInt();
			aArray.clear();

			for (int I = 0;I < size;I++) {
				aArray.add(I, inputStream.readObject());
			}
		} catch (Exception aException) {
			CUtils.logMessage(logFile, "Unable to get ArrayList [" + aName + "]." + CUtils.showError(aException));
			return false;
		}

		return true;
	}

	/**
	 * True when some member in the current list has this id. After importMembers the comparison
	 * uses the new ids, and members removed at its start never match.
	 */
	private boolean validateMember(long mId)
	{
		for (int I = 0;I < aMembers.size();I++) {
			CMember aMember = (CMember) aMembers.get(I);
			if (aMember.Id == mId) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Drops inactive members that have no transactions. Each remaining member is then resolved to
	 * a person and a member record through iAPI, created when missing, and the member's id is
	 * rewritten in the member list and in every cash and security record.
	 */
	private boolean importMembers(boolean convertingFromEA) throws Exception {
		// Progress is reported as step 30, counting members done out of the total.
		getStatusMonitor().update(30, 0, aMembers.size());
		
		// Walks backwards so that remove(I) does not shift members that have not been visited yet.
		for (int I = aMembers.size() - 1;I >= 0;I--) {
			CMember aMember = (CMember) aMembers.get(I);

			// Only members with Active == 0 can be removed, and any cash or security record naming
			// the member keeps it in the list.
			if (aMember.Active != 0) continue;

			boolean aDelete = true;

			for (int J = 0;J < aCashTrans.size();J++) {
				CCashTrans aTemp = (CCashTrans) aCashTrans.get(J);
				if (aTemp.MemberId == aMember.Id) aDelete = false;
			}

			for (int J = 0;J < aSecTrans.size();J++) {
				CSecTrans aTemp = (CSecTrans) aSecTrans.get(J);
				if (aTemp.MemberId == aMember.Id) aDelete = false;
			}

			if (aDelete) aMembers.remove(I);
		}

		Date toDay = new Date();

		// Match Members with iClub Database
		MatchMembers aMatchMembers = new MatchMembers(clubId, iAPI);
		// getMatchMap is then keyed by the file's member id as a Long, and its values are used as
		// person ids.
		aMatchMembers.match(aMembers);

		// get mapping of iClub member to CS member
		HashMap lMatchMap = aMatchMembers.getMatchMap();
		// Filled by Add_Person_To_ICLUB during the loop and handed to the status monitor once all
		// members are done.
		HashMap lSSNValidFailedMap = new HashMap(); // invalid and not supplied SSN mapping
		ArrayList lMemberNoPersonList = new ArrayList();

		// get prs_id for each member in CS file.
		for (int i = 0; i < aMembers.size(); i++) {
			CMember aMember = (CMember) aMembers.get(i);
			// Names are trimmed before any lookup, so stray spaces neither block a name match nor
			// end up in MemberName.
			aMember.FirstName = aMember.FirstName.trim();
			aMember.LastName = aMember.LastName.trim();

			long lPersonID = 0;

			if (lMatchMap.containsKey(new Long(aMember.Id))) {
				// the member is already in the iClub db
				lPersonID = ((Long) lMatchMap.get(new Long(aMember.Id))).longValue();
			} else {
				// does a person exist in iClub's database with same first and last name
				// and club
				lPersonID = iAPI.Get_Person_From_ICLUB(aMember);
			}

			System.out.println(aMember.FirstName + " " + aMember.LastName + ", PRS_ID=" + lPersonID);

			// A person id of 0 means that neither the match map nor the name lookup found a
			// person.
			if (lPersonID == 0) {
				// Add Person To iclub.
				lPersonID = iAPI.Add_Person_To_ICLUB(aMember, doesImportSSNs(), lSSNValidFailedMap);

				System.out.println(aMember.FirstName + " " + aMember.LastName + " added, PRS_ID=" + lPersonID);
			}

			// If iClub CS Member already exists for person, just return it, new member
			// won't be created.
			long lMemberId = iAPI.Get_Member_From_ICLUB(lPersonID);
			System.out.println(aMember.FirstName + " " + aMember.LastName + ", MEM_ID=" + lMemberId);

			// if no member record for the person, add one.
			if (lMemberId == 0) {
				lMemberId = iAPI.Add_Member_To_ICLUB(lPersonID, aMember.Active == 0);
			}

			// Handle a member id that collides with an id still in the CS member list
			boolean duplicate = false;
			// The new id is compared with every id still in the member list, including members not
			// yet remapped. If it equals one of them, the remap loops for that member would later
			// also move the records just given this id, so a fresh person and member are created
			// instead.
			for (int j = 0; j < aMembers.size(); j++) if (((CMember) aMembers.get(j)).Id == lMemberId) duplicate = true;
			if (duplicate) {
				lPersonID = iAPI.Add_Person_To_ICLUB(aMember, doesImportSSNs(), lSSNValidFailedMap);
				lMemberId = iAPI.Add_Member_To_ICLUB(lPersonID, aMember.Active == 0);
			}

			iAPI.commit();

			// remap cash transaction member id's to their iClub MemberId
			for (int J = 0;J < aCashTrans.size();J++) {
				CCashTrans aTemp = (CCashTrans) aCashTrans.get(J);
				if (aTemp.MemberId == aMember.Id) aTemp.MemberId = lMemberId;
			}

			// same with security transactions
			for (int J = 0;J < aSecTrans.size();J++) {
				CSecTrans aTemp = (CSecTrans) aSecTrans.get(J);
				if (aTemp.MemberId == aMember.Id) aTemp.MemberId = lMemberId;
			}

			// Set last because the remap loops above match on the old id.
			aMember.Id = lMemberId;
			if (!MemberName.containsKey(lMemberId + "")) {
				MemberName.put(lMemberId + "", aMember.FirstName + " " + aMember.LastName);
			}
			
			// Progress counts members done after each one is committed.
			getStatusMonitor().update(30, i+1, aMembers.size());
		}

		// Report the members whose SSN was invalid or not supplied
		getStatusMonitor().update(lSSNValidFailedMap);
		
		return true;
	}
	
	/**
	 * Removes inactive members without transactions, as importMembers does. It then writes one
	 * line per member to <temp_directory><clubId>_members and keeps the file's ids. Field order:
	 * id, first, last and middle name, Ssn, Email, the two address lines, City, State, Zip,
	 * Country, home and work phone, Fax, Responsibility.
	 */
	private boolean importMembersNCA3() throws Exception
	{
		for (int I = aMembers.size() - 1;I >= 0;I--) {
			CMember aMember = (CMember) aMembers.get(I);
			if (
					aMember.Active != 0) continue;
			boolean aDelete = true;
			for (int J = 0;J < aCashTrans.size();J++) {
				CCashTrans aTemp = (CCashTrans) aCashTrans.get(J);
				if (aTemp.MemberId == aMember.Id) aDelete = false;
			}

			for (int J = 0;J < aSecTrans.size();J++) {
				CSecTrans aTemp = (CSecTrans) aSecTrans.get(J);
				if (aTemp.MemberId == aMember.Id) aDelete = false;
			}

			if (aDelete) aMembers.remove(I);
		}

		BufferedWriter aWriter = new BufferedWriter(new FileWriter(temp_directory + clubId + "_members"));

		for (int I = 0;I < aMembers.size();I++) {
			CMember aMember = (CMember) aMembers.get(I);
			aMember.FirstName = aMember.FirstName.trim();
			aMember.LastName = aMember.LastName.trim();

			ArrayList list = new ArrayList();

			list.add(aMember.Id + "");
			list.add(aMember.FirstName);
			list.add(aMember.LastName);
			list.add(aMember.MiddleName);
			list.add(aMember.Ssn);
			list.add(aMember.Email);
			list.add(aMember.Address1);
			list.add(aMember.Address2);
			list.add(aMember.City);
			list.add(aMember.State);
			list.add(aMember.Zip);
			list.add(aMember.Country);
			list.add(aMember.HomePhone);
			list.add(aMember.WorkPhone);
			list.add(aMember.Fax);
			list.add(aMember.Responsibility);

			CUtils.writeLine(aWriter, list);

			if (!MemberName.containsKey(aMember.Id + "")) {
				MemberName.put(aMember.Id + "", aMember.FirstName + " " + aMember.LastName);
			}
		}

		aWriter.close();

		return true;
	}



	/**
	 * Merges all petty cash accounts (Type 4) into one and creates a cash account through iAPI for
	 * every other account and for the kept petty cash account. It rewrites account ids in place in
	 * the account list and in every cash and security record, and chooses default_account. Returns
	 * false, after logging, if any step throws.
	 */
	private boolean importAccounts() {
		long default_new = 0;
		default_account = 0;

		try {
			// The first Type 4 account whose name contains "Petty Cash" is kept. Without one, the
			// last Type 4 account is kept: with "Cash Box" and "Spare", both Type 4, "Spare"
			// stays. With no Type 4 account PettyCash stays 0 and nothing is redirected.
			long PettyCash = 0;
			for (int I = 0;I < aAccounts.size();I++) {
				CAccount aAccount = (CAccount) aAccounts.get(I);
				if (aAccount.Type == 4 && aAccount.Name.indexOf("Petty Cash") != -1) {
					PettyCash = aAccount.Id;
					break;
				}
				if (aAccount.Type == 4) {
					PettyCash = aAccount.Id;
				}
			}

			// DEL extra petty cash accounts
			for (int I = 0;I < aAccounts.size();I++) {
				// Redirecting happens before any new id exists, so PettyCash is still the file's
				// id here; the creation loop below then remaps it along with the other ids.
				CAccount aAccount = (CAccount) aAccounts.get(I);
				// delete existing petty cash accounts
				if (aAccount.Type == 4 && aAccount.Id != PettyCash) {
					System.out.println("Changing records with account " + aAccount.Name);

					// change all records with account id = aAccount.Id
					// to PettyCash
					for (int J = 0;J < aCashTrans.size();J++) {
						CCashTrans aTemp = (CCashTrans) aCashTrans.get(J);
						if (aTemp.ToAccountId == aAccount.Id) aTemp.ToAccountId = PettyCash;
						if (aTemp.FromAccountId == aAccount.Id) aTemp.FromAccountId = PettyCash;
					}

					for (int J = 0;J < aSecTrans.size();J++) {
						CSecTrans aTemp = (CSecTrans) aSecTrans.get(J);
						if (aTemp.AccountId == aAccount.Id) aTemp.AccountId = PettyCash;
					}
				}
			}

			// Merged petty cash accounts are not created, since their records already point at the
			// kept one.
			for (int I = 0;I < aAccounts.size();I++) {
				CAccount aAccount = (CAccount) aAccounts.get(I);
				// delete existing petty cash accounts
				if (aAccount.Type == 4 && aAccount.Id != PettyCash) {
					System.out.println("Getting rid of account " + aAccount.Name);
					continue;
				}

				// The display name adds the institute after " - ", so name "Trading" with
				// institute "Broker Desk" gives "Trading - Broker Desk". Create_Cash_Account still
				// receives the plain name first, and AccountName stores the plain name.
				String aName = aAccount.Name;
				if (aAccount.Institute.length() > 0) {
					aName = aName + " - " + aAccount.Institute;
				}

				long lAccountID;

				// The third argument is true only for the Type 4 petty cash account.
				if (aAccount.Type == 4) {
					lAccountID = iAPI.Create_Cash_Account(aAccount.Name, aName, true);
				} else {
					lAccountID = iAPI.Create_Cash_Account(aAccount.Name, aName, false);
				}

				// The last created account whose display name contains "Broker", in its name or
				// its institute, becomes default_account.
				if (aName.indexOf("Broker") != -1) {
					default_account = lAccountID;
				}

				if (default_new == 0) default_new = lAccountID;
				System.out.println("Account " + lAccountID + " is " + aName);

				for (int J = 0;J < aCashTrans.size();J++) {
					CCashTrans aTemp = (CCashTrans) aCashTrans.get(J);
					if (aTemp.FromAccountId == aAccount.Id) aTemp.FromAccountId = lAccountID;
					if (aTemp.ToAccountId == aAccount.Id) aTemp.ToAccountId = lAccountID;
				}

				for (int J = 0;J < aSecTrans.size();J++) {
					CSecTrans aTemp = (CSecTrans) aSecTrans.get(J);
					if (aTemp.AccountId == aAccount.Id) aTemp.AccountId = lAccountID;
				}

				// Updated last because the remap loops above match on the old id.
				aAccount.Id = lAccountID;

				if (!AccountName.containsKey(lAccountID + "")) {
					AccountName.put(lAccountID + "", aAccount.Name);
				}
			}

		} catch (Exception aException) {
			CUtils.logMessage(logFile, CUtils.showError(aException));
			return false;
		}

		// With no "Broker" account, the first account created becomes the default.
		if (default_account == 0) default_account = default_new;
		System.out.println("Default account is " + default_account);

		return true;
	}

	/**
	 * Same petty cash merge and default choice as importAccounts, but the new id is the old id
	 * plus 2000, so account 7 becomes 2007. Each kept account is written to
	 * <temp_directory><clubId>_accounts as id, name, and 1 for Type 4 or 0 otherwise.
	 */
	private boolean importAccountsNCA3()
	{
		long default_new = 0;
		default_account = 0;

		try {
			long PettyCash = 0;
			for (int I = 0;I < aAccounts.size();I++) {
				CAccount aAccount = (CAccount) aAccounts.get(I);
				if (aAccount.Type == 4 && aAccount.Name.indexOf("Petty Cash") != -1) {
					PettyCash = aAccount.Id;
					break;
				}
				if (aAccount.Type == 4) {
					PettyCash = aAccount.Id;
				}
			}

			// DEL extra petty cash accounts
			for (int I = 0;I < aAccounts.size();I++) {
				CAccount aAccount = (CAccount) aAccounts.get(I);
				// delete existing petty cash accounts
				if (aAccount.Type == 4 && aAccount.Id != PettyCash) {
					System.out.println("Changing records with account " + aAccount.Name);

					// change all records with account id = aAccount.Id
					// to PettyCash
					for (int J = 0;J < aCashTrans.size();J++) {
						CCashTrans aTemp = (CCashTrans) aCashTrans.get(J);
						if (aTemp.ToAccountId == aAccount.Id) aTemp.ToAccountId = PettyCash;
						if (aTemp.FromAccountId == aAccount.Id) aTemp.FromAccountId = PettyCash;
					}

					for (int J = 0;J < aSecTrans.size();J++) {
						CSecTrans aTemp = (CSecTrans) aSecTrans.get(J);
						if (aTemp.AccountId == aAccount.Id) aTemp.AccountId = PettyCash;
					}
				}
			}

			BufferedWriter aWriter = new BufferedWriter(new FileWriter(temp_directory + clubId + "_accounts"));

			for (int I = 0;I < aAccounts.size();I++) {
				CAccount aAccount = (CAccount) aAccounts.get(I);
				// delete existing petty cash accounts
				if (aAccount.Type == 4 && aAccount.Id != PettyCash) {
					System.out.println("Getting rid of account " + aAccount.Name);
					continue;
				}

				String aName = aAccount.Name;
				if (aAccount.Institute.length() > 0) {
					aName = aName + " - " + aAccount.Institute;
				}

				// Ids are derived locally because no database assigns them on this path.
				long lAccountID = aAccount.Id + 2000;

				if (aName.indexOf("Broker") != -1) {
					default_account = lAccountID;
				}

				if (default_new == 0) default_new = lAccountID;
				System.out.println("Account " + lAccountID + " is " + aName);

				for (int J = 0;J < aCashTrans.size();J++) {
					CCashTrans aTemp = (CCashTrans) aCashTrans.get(J);
					if (aTemp.FromAccountId == aAccount.Id) aTemp.FromAccountId = lAccountID;
					if (aTemp.ToAccountId == aAccount.Id) aTemp.ToAccountId = lAccountID;
				}

				for (int J = 0;J < aSecTrans.size();J++) {
					CSecTrans aTemp = (CSecTrans) aSecTrans.get(J);
					if (aTemp.AccountId == aAccount.Id) aTemp.AccountId = lAccountID;
				}

				aAccount.Id = lAccountID;

				if (!AccountName.containsKey(lAccountID + "")) {
					AccountName.put(lAccountID + "", aAccount.Name);
				}

				ArrayList list = new ArrayList();

				list.add(aAccount.Id + "");
				list.add(aAccount.Name);
				list.add(aAccount.Type == 4 ? "1" : "0");

				CUtils.writeLine(aWriter, list);
			}

			aWriter.close();

		} catch (Exception aException) {
			CUtils.logMessage(logFile, CUtils.showError(aException));
			return false;
		}

		if (default_account == 0) default_account = default_new;
		System.out.println("Default account is " + default_account);

		return true;
	}


	/**
	 * Derives a ticker for every security and makes the tickers unique with numeric suffixes. It
	 * then creates each security through iAPI and stores the new id as text in Additions3, where
	 * mapSecurityId reads it back.
	 */
	private boolean importSecurities() throws AccountingException {
		// For each security id the loop records its first transaction date and the latest date of
		// any later record. With the list sorted by date, as decode leaves it, the first map holds
		// the earliest date. The second map holds the latest date and is set only when the
		// security has two or more records.
		HashMap <Long, Long> aFirstDate = new HashMap <Long, Long> ();
		HashMap <Long, Long> aSecondDate = new HashMap <Long, Long> ();
		
		// Finding identical tickers
		for (int I = 0; I < aSecTrans.size(); I++) {
			CSecTrans aTemp = (CSecTrans) aSecTrans.get(I);
			Long aSecurityId = new Long(aTemp.SecurityId);
			long aDate = aTemp.TransDate;

			if (aFirstDate.containsKey(aSecurityId) && aFirstDate.get(aSecurityId).longValue() <= aDate) {
				if (aSecondDate.containsKey(aSecurityId)) {
					long aOldDate = aSecondDate.get(aSecurityId).longValue();
					if (aOldDate < aDate) {
						aSecondDate.put(aSecurityId, new Long(aDate));
					}
				} else {
					aSecondDate.put(aSecurityId, new Long(aDate));
				}
			} else {
				aFirstDate.put(aSecurityId, new Long(aDate));
			}
		}

		HashMap <String, Integer> aTickerMap = new HashMap <String, Integer> (50);
		// Resolve dulplicates (if any). Order them by LastDate/FirstDate
		
		for (int I = 0; I < aSecurities.size(); I++) {
			CSecurity aTemp = (CSecurity) aSecurities.get(I);
			// A blank name becomes "Unknown". A blank ticker is then built from the first six
			// letters of the name in upper case, so "Unknown" gives "UNKNOW" and "Blue Oak Fund"
			// gives "BLUEOA".
			if (aTemp.Name.trim().equals("")) aTemp.Name = "Unknown";
			if (aTemp.Ticker.trim().equals("")) aTemp.Ticker = "";
			aTemp.Ticker = aTemp.Ticker.toUpperCase();
			if (aTemp.Ticker != null && aTemp.Ticker.length() > 0) continue;
			StringBuffer aBuffer = new StringBuffer(6);
			int count = 0;
			for (int J = 0; J < aTemp.Name.length() && count < 6; J++) {
				char c = aTemp.Name.charAt(J);
				if (Character.isLetter(c)) {
					aBuffer.append(Character.toUpperCase(c));
					count++;
				}
			}
			aTemp.Ticker = aBuffer.toString();
		}
		
		// A single backward pass over neighbouring securities with equal tickers, not a full sort.
		// It moves the one whose latest date is earlier (on a tie, whose first date is earlier) to
		// the lower index, so it keeps the plain ticker below. A security without records counts
		// with dates of 0.
		for (int I = aSecurities.size() - 1; I > 0; I--) {
			CSecurity aTemp1 = (CSecurity) aSecurities.get(I);
			CSecurity aTemp2 = (CSecurity) aSecurities.get(I-1);
			
			if (aTemp1.Ticker.equals(aTemp2.Ticker)) {
				Long aId1 = new Long(aTemp1.Id);
				Long aId2 = new Long(aTemp2.Id);
				long date1 = 0, date2 = 0, date3 = 0, date4 = 0;
				if (aSecondDate.containsKey(aId1)) date1 = aSecondDate.get(aId1).longValue();
				if (aSecondDate.containsKey(aId2)) date2 = aSecondDate.get(aId2).longValue();
				if (aFirstDate.containsKey(aId1)) date3 = aFirstDate.get(aId1).longValue();
				if (aFirstDate.containsKey(aId2)) date4 = aFirstDate.get(aId2).longValue();
				
				if (date1 < date2 || (date1 == date2 && date3 < date4)) {
					aSecurities.set(I, aTemp2);
					aSecurities.set(I - 1, aTemp1);
				}
			}
		}
		
		// Remove duplicates if any. The order is correct.
		for (int I = 0; I < aSecurities.size(); I++) {
			// The first security with a ticker keeps it and later ones get suffixes starting at
			// ".2", because the counter starts at 2. Three "XYZ" become "XYZ", "XYZ.2" and
			// "XYZ.3".
			CSecurity aTemp = (CSecurity) aSecurities.get(I);
			
			if (aTickerMap.containsKey(aTemp.Ticker)) {
				Integer count = aTickerMap.get(aTemp.Ticker);
				aTickerMap.put(aTemp.Ticker, new Integer(count.intValue() + 1));
				aTemp.Ticker += "." + count.toString();
			} else {
				aTickerMap.put(aTemp.Ticker, new Integer(2));
			}
		}
		
		for (int I = 0; I < aSecurities.size(); I++) {
			CSecurity aTemp = (CSecurity) aSecurities.get(I);
			long lSecurityID = 0;

			// If security not in db, create it.
			if (lSecurityID == 0) {
				System.out.println("Creating security, symbol: " + aTemp.Ticker + ", Name=|" + aTemp.Name + "|");

				// Only Type "Mutual Fund" maps to "MU"; every other Type is sent as "ST". The full
				// Type and SubType strings are passed as well.
				String type = "ST";
				if (aTemp.Type.equals("Mutual Fund")) type = "MU";

				lSecurityID = iAPI.Create_Security(-99, aTemp.Additions1, aTemp.Ticker, aTemp.Name, type,
				aTemp.Exchange, aTemp.TaxFree != 0, aTemp.Drp != 0, aTemp.AverageCost != 0, aTemp.Active != 0,
				aTemp.Type,
				aTemp.SubType);
			}
			// otherwise the security already exists; only update its sub type
			else {
				iAPI.Update_Security_Sub_Type(lSecurityID, aTemp.SubType);
			}

			// Additions3 now holds the new security id. mapSecurityId parses it, so every security
			// must pass through here before any transaction is imported.
			aTemp.Additions3 = lSecurityID + "";

			if (!SecurityName.containsKey(lSecurityID + "")) {
				SecurityName.put(lSecurityID + "", aTemp.Name);
			}
		}
		return true;
	}

	/**
	 * Same date collection, ticker derivation and suffixing as importSecurities, then one line per
	 * security to <temp_directory><clubId>_securities. Additions3 keeps the file's own id. Line
	 * layout: id, ticker, name, ticker again, Exchange, TaxFree, AverageCost, Type, SubType.
	 * Returns false only when writing fails.
	 */
	private boolean importSecuritiesNCA3() throws AccountingException
	{
		HashMap <Long, Long> aFirstDate = new HashMap <Long, Long> ();
		HashMap <Long, Long> aSecondDate = new HashMap <Long, Long> ();
		
		// Finding identical tickers
		for (int I = 0; I < aSecTrans.size(); I++) {
			CSecTrans aTemp = (CSecTrans) aSecTrans.get(I);
			Long aSecurityId = new Long(aTemp.SecurityId);
			long aDate = aTemp.TransDate;

			if (aFirstDate.containsKey(aSecurityId) && aFirstDate.get(aSecurityId).longValue() <= aDate) {
				if (aSecondDate.containsKey(aSecurityId)) {
					long aOldDate = aSecondDate.get(aSecurityId).longValue();
					if (aOldDate < aDate) {
						aSecondDate.put(aSecurityId, new Long(aDate));
					}
				} else {
					aSecondDate.put(aSecurityId, new Long(aDate));
				}
			} else {
				aFirstDate.put(aSecurityId, new Long(aDate));
			}
		}

		HashMap <String, Integer> aTickerMap = new HashMap <String, Integer> (50);
		
		// Resolve dulplicates (if any). Order them by LastDate/FirstDate
		for (int I = 0; I < aSecurities.size(); I++) {
			CSecurity aTemp = (CSecurity) aSecurities.get(I);
			if (aTemp.Name.trim().equals("")) aTemp.Name = "Unknown";
			if (aTemp.Ticker.trim().equals("")) aTemp.Ticker = "";
			aTemp.Ticker = aTemp.Ticker.toUpperCase();
			if (aTemp.Ticker != null && aTemp.Ticker.length() > 0) continue;
			StringBuffer aBuffer = new StringBuffer(6);
			int count = 0;
			for (int J = 0; J < aTemp.Name.length() && count < 6; J++) {
				char c = aTemp.Name.charAt(J);
				if (Character.isLetter(c)) {
					aBuffer.append(Character.toUpperCase(c));
					count++;
				}
			}
			aTemp.Ticker = aBuffer.toString();
		}
		
		for (int I = aSecurities.size() - 1; I > 0; I--) {
			CSecurity aTemp1 = (CSecurity) aSecurities.get(I);
			CSecurity aTemp2 = (CSecurity) aSecurities.get(I-1);
			
			if (aTemp1.Ticker.equals(aTemp2.Ticker)) {
				Long aId1 = new Long(aTemp1.Id);
				Long aId2 = new Long(aTemp2.Id);
				long date1 = 0, date2 = 0, date3 = 0, date4 = 0;
				if (aSecondDate.containsKey(aId1)) date1 = aSecondDate.get(aId1).longValue();
				if (aSecondDate.containsKey(aId2)) date2 = aSecondDate.get(aId2).longValue();
				if (aFirstDate.containsKey(aId1)) date3 = aFirstDate.get(aId1).longValue();
				if (aFirstDate.containsKey(aId2)) date4 = aFirstDate.get(aId2).longValue();
				
				if (date1 < date2 || (date1 == date2 && date3 < date4)) {
					aSecurities.set(I, aTemp2);
					aSecurities.set(I - 1, aTemp1);
				}
			}
		}
		
		// Remove duplicates if any. The order is correct.
		for (int I = 0; I < aSecurities.size(); I++) {
			CSecurity aTemp = (CSecurity) aSecurities.get(I);
			
			if (aTickerMap.containsKey(aTemp.Ticker)) {
				Integer count = aTickerMap.get(aTemp.Ticker);
				aTickerMap.put(aTemp.Ticker, new Integer(count.intValue() + 1));
				aTemp.Ticker += "." + count.toString();
			} else {
				aTickerMap.put(aTemp.Ticker, new Integer(2));
			}
		}

		try {
			BufferedWriter aWriter = new BufferedWriter(new FileWriter(temp_directory + clubId + "_securities"));

			for (int I = 0; I < aSecurities.size(); I++) {
				CSecurity aTemp = (CSecurity)aSecurities.get(I);
				
				System.out.println("Creating security, symbol: " + aTemp.Ticker + ", Name=|" + aTemp.Name + "|");

				String type = "ST";
				if (aTemp.Type.equals("Mutual Fund")) type = "MU";

				// A null SubType is written as an empty field.
				if (aTemp.SubType == null) aTemp.SubType = "";

				ArrayList list = new ArrayList();

				list.add(aTemp.Id + "");
				list.add(aTemp.Ticker);
				list.add(aTemp.Name);
				list.add(aTemp.Ticker);
				list.add(aTemp.Exchange);
				list.add(aTemp.TaxFree + "");
				list.add(aTemp.AverageCost + "");
				list.add(aTemp.Type);
				list.add(aTemp.SubType);

				CUtils.writeLine(aWriter, list);

				aTemp.Additions3 = aTemp.Id + "";

				if (!SecurityName.containsKey(aTemp.Id + "")) {
					SecurityName.put(aTemp.Id + "", aTemp.Name);
				}
			}

			aWriter.close();

		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Classifies a cash or security record into a GRP_ constant by its TypeNum. For the
	 * withdrawal-related cash codes it scans the record's group and returns on the first record of
	 * type 13 or 15 (cash) or 14, 16 or 44 (shares), the record itself included. Unknown cash ids
	 * and codes not listed give GRP_NONE.
	 */
	private int getTransGroup(long lEntryID, int aTransType) {
		if (aTransType == TRANS_CASH) {
			CCashTrans aCash = getCashTransaction(lEntryID);
			if (aCash == null) return GRP_NONE;

			if (aCash.TypeNum == 10 ||
					aCash.TypeNum == 11 ||
					aCash.TypeNum == 12) return GRP_MEMBER_DEPOSIT;
			if (aCash.TypeNum == 43) return GRP_SEC_SELL;
			if (aCash.TypeNum == 18 || aCash.TypeNum == 19) return GRP_MEMBER_BEGBAL;
			if (CTransCoding.isWDist(aCash.TypeNum)
					|| aCash.TypeNum == 13
					|| aCash.TypeNum == 14
					|| aCash.TypeNum == 15
					|| aCash.TypeNum == 16
							) {
				for (int I = 0;I < aCashTrans.size();I++) {
					CCashTrans aTemp = (CCashTrans) aCashTrans.get(I);
					if (aTemp.TransactionId == aCash.TransactionId) {
						if (aTemp.TypeNum == 15 || aTemp.TypeNum == 13) {
							return GRP_MEMBER_WITHDCASH;
						}
						if (aTemp.TypeNum == 16 || aTemp.TypeNum == 14 ||
								aTemp.TypeNum == 44) {
							return GRP_MEMBER_WITHDSTCK;
						}
					}
				}
			}
			if (aCash.TypeNum == 1 ||
					aCash.TypeNum == 2 ||
					aCash.TypeNum == 3 ||
					aCash.TypeNum == 0 ||
					aCash.TypeNum == 4) return GRP_CASH;
			if (aCash.TypeNum == 5 || aCash.TypeNum == 6) return GRP_CASH_TRANSFER;
			if (aCash.TypeNum == 40) return GRP_SEC_BUY;
			if (aCash.TypeNum == 116) return GRP_SEC_SPLIT;
			if (aCash.TypeNum == 118) return GRP_SEC_MERGER;
			if (aCash.TypeNum == 117) return GRP_SEC_SPINOFF;
			if (CTransCoding.isDist(aCash.TypeNum)) return GRP_DIST;
		} else if (aTransType == TRANS_SECURITY) {
			CSecTrans aTrans = getSecTransaction(lEntryID);

			if (aTrans.TypeNum == 53 ||
					aTrans.TypeNum == 92 ||
					aTrans.TypeNum == 58 ||
					aTrans.TypeNum == 54 ||
					aTrans.TypeNum == 93 ||
					aTrans.TypeNum == 59 ||
					aTrans.TypeNum == 55 ||
					aTrans.TypeNum == 94 ||
					aTrans.TypeNum == 60 ||
					aTrans.TypeNum == 56 ||
					aTrans.TypeNum == 95 ||
					aTrans.TypeNum == 61 ||
					aTrans.TypeNum == 108 ||
					aTrans.TypeNum == 109 ||
					aTrans.TypeNum == 110 ||
					aTrans.TypeNum == 99 ||
					aTrans.TypeNum == 100 ||
					aTrans.TypeNum == 101 ||
					aTrans.TypeNum == 57 ||
					aTrans.TypeNum == 96 ||
					aTrans.TypeNum == 62 ||
					aTrans.TypeNum == 123 ||
					aTrans.TypeNum == 122

					) return GRP_SEC_REINVEST;

			if (aTrans.TypeNum == 43 ||
					aTrans.TypeNum == 47 ||
					aTrans.TypeNum == 45 ||
					aTrans.TypeNum == 97 ||
					aTrans.TypeNum == 46 ||
					aTrans.TypeNum == 106) return GRP_SEC_SELL;
			if (CTransCoding.isCashDist(aTrans.TypeNum)) return GRP_SEC_CASHDIST;
			if (aTrans.TypeNum == 40 ||
					aTrans.TypeNum == 41 ||
					aTrans.TypeNum == 42) return GRP_SEC_BUY;
			if (aTrans.TypeNum == 4) return GRP_SEC_BEGBAL;
			if (aTrans.TypeNum == 78) return GRP_SEC_CHARGE;
			if (aTrans.TypeNum == 77 || aTrans.TypeNum == 80) return GRP_SEC_FORTAX;
			if (CTransCoding.isSplit(aTrans.TypeNum)) return GRP_SEC_SPLIT;
			if (CTransCoding.isMerger(aTrans.TypeNum)) return GRP_SEC_MERGER;
			if (CTransCoding.isSpinoff(aTrans.TypeNum)) return GRP_SEC_SPINOFF;
			if (aTrans.TypeNum == 44) return GRP_MEMBER_WITHDSTCK;
		}

		return GRP_NONE;
	}

	/**
	 * Net shares of a security on a date, counting every record.
	 */
	private double getSecurityShares(long aSecurityID, long aTransDate) {
		return getSecurityShares(aSecurityID, aTransDate, 0);
	}
	
	/**
	 * Net shares of a security over all records dated on or before aTransDate, except the one with
	 * Id aExcludeID. Codes in the first list are skipped; 43, 44 and 73 subtract their Shares and
	 * every other code adds them. Buy 100 (40), reinvest 5 (53) and sell 30 (43) give 75. Every
	 * same-day record counts, whatever its position.
	 */
	private double getSecurityShares(long aSecurityID, long aTransDate, long aExcludeID) {
		double aShares = 0.0;
		CSecTrans aTrans = null;

		for (int lCnt = 0;lCnt < aSecTrans.size();lCnt++) {
			aTrans = (CSecTrans) aSecTrans.get(lCnt);
			int aTransType = aTrans.TypeNum;
			
			if (aTrans.TransDate <= aTransDate && aTrans.SecurityId == aSecurityID
					&& aTrans.Id != aExcludeID) {
				if (aTransType == 41 ||
						aTransType == 42 ||
						aTransType == 58 ||
						aTransType == 59 ||
						aTransType == 60 ||
						aTransType == 61 ||
						aTransType == 110 ||
						aTransType == 62 ||
						aTransType == 64 ||
						aTransType == 65 ||
						aTransType == 66 ||
						aTransType == 111 ||
						aTransType == 69 ||
						aTransType == 70 ||
						aTransType == 71 ||
						aTransType == 112 ||
						aTransType == 74 ||
						aTransType == 75 ||
						aTransType == 76 ||
						aTransType == 113 ||
						aTransType == 92 ||
						aTransType == 93 ||
						aTransType == 94 ||
						aTransType == 95 ||
						aTransType == 109 ||
						aTransType == 96 ||
						aTransType == 100 ||
						aTransType == 101 ||
						aTransType == 103 ||
						aTransType == 104 ||
						aTransType == 105) continue;

				if (aTransType == 43 ||
						aTransType == 44 ||
						aTransType == 73
				) {
					aShares -= aTrans.Shares;
				} else {
					aShares += aTrans.Shares;
				}
			}
		}

		return aShares;
	}

	/**
	 * Linear search by Id; returns the first match, or null.
	 */
	private CSecTrans getSecTransaction(long aID)
	{
		for (int lCnt = 0;lCnt < aSecTrans.size();lCnt++) {
			CSecTrans aTrans = (CSecTrans) aSecTrans.get(lCnt);
			if (aTrans.Id == aID) return aTrans;
		}

		return null;
	}

	/**
	 * Returns the Id of the record that represents the group (all records sharing the given
	 * record's TransactionId), which importTransactions dispatches on. It returns 0 when none is
	 * found, and importTransactions then skips the record. For several cash codes the returned Id
	 * is that of a security record.
	 */
	private long getMainTransId(long lEntryID, int aTransType) throws AccountingException {
		if (aTransType == TRANS_CASH) {
			CCashTrans aCash = getCashTransaction(lEntryID);
			if (aCash == null) return 0;

			// For deposits, fees and petty cash deposits (10 to 12), the last record in the group
			// with MemberId 0 is the main one; without such a record, the given record is.
			if (aCash.TypeNum == 10 || aCash.TypeNum == 11 ||
					aCash.TypeNum == 12) {
				long aRet = lEntryID;

				for (int lCnt = 0;lCnt < aCashTrans.size();lCnt++) {
					CCashTrans aTemp = (CCashTrans) aCashTrans.get(lCnt);
					if (aTemp.TransactionId == aCash.TransactionId) {
						if (aTemp.MemberId == 0) {
							aRet = aTemp.Id;
						}
					}
				}

				return aRet;
			}

			// Sell
			if (aCash.TypeNum == 43) {
				// The main record of a cash 43 record is the group's security 43 record, so the
				// cash and security sides resolve to the same Id.
				CSecTrans lTemp = null;

				for (int i = 0;i < aSecTrans.size();i++) {
					lTemp = (CSecTrans) aSecTrans.get(i);
					if (lTemp.TransactionId == aCash.TransactionId && lTemp.TypeNum == 43) {
						return lTemp.Id;
					}
				}
				return 0;
			}

			if (aCash.TypeNum == 18 || aCash.TypeNum == 19) return lEntryID;

			// Withdrawal-related cash codes, type 17 included, resolve to the group's first record
			// of type 13 to 16 in list order.
			if (CTransCoding.isWDist(aCash.TypeNum)
					|| aCash.TypeNum == 13
					|| aCash.TypeNum == 14
					|| aCash.TypeNum == 15
					|| aCash.TypeNum == 16
					|| aCash.TypeNum == 17
					) {
				CCashTrans lTemp = null;

				for (int i = 0;i < aCashTrans.size();i++) {
					lTemp = (CCashTrans) aCashTrans.get(i);
					if (lTemp.TransactionId == aCash.TransactionId) {

						if (lTemp.TypeNum == 15 || lTemp.TypeNum == 13 ||
								lTemp.TypeNum == 16 || lTemp.TypeNum == 14) {
							return lTemp.Id;
						}
					}
				}
				return 0;
			}

			// These codes are their own main record.
			if (aCash.TypeNum == 1 ||
					aCash.TypeNum == 2 ||
					aCash.TypeNum == 3 ||
					aCash.TypeNum == 125 ||
					aCash.TypeNum == 136 ||
					aCash.TypeNum == 133 ||
					aCash.TypeNum == 135 ||
					aCash.TypeNum == 0 ||
					aCash.TypeNum == 4) return lEntryID;

			// Both transfer halves (5 and 6) resolve to the group's type 5 record. updateTransfer
			// gives each pair its own TransactionId before importTransactions runs.
			if (aCash.TypeNum == 5 || aCash.TypeNum == 6) {
				CCashTrans lTemp = null;

				for (int i = 0;i < aCashTrans.size();i++) {
					lTemp = (CCashTrans) aCashTrans.get(i);
					if (lTemp.TransactionId == aCash.TransactionId &&
							lTemp.TypeNum == 5) {
						return lTemp.Id;
					}
				}

				return 0;
			}

			// Buy
			if (aCash.TypeNum == 40) {
				CSecTrans lTemp = null;

				for (int i = 0;i < aSecTrans.size();i++) {
					lTemp = (CSecTrans) aSecTrans.get(i);
					if (lTemp.TransactionId == aCash.TransactionId &&
							lTemp.TypeNum == 40) {
						return lTemp.Id;
					}
				}
				return 0;
			}

			// Split
			if (aCash.TypeNum == 116) {
				// Split cash (116) resolves to the group's 63 record; likewise merger cash 118
				// resolves to 73 and spinoff cash 117 to 68 below.
				CSecTrans lTemp = null;

				for (int i = 0;i < aSecTrans.size();i++) {
					lTemp = (CSecTrans) aSecTrans.get(i);
					if (lTemp.TransactionId == aCash.TransactionId &&
							lTemp.TypeNum == 63) {
						return lTemp.Id;
					}
				}
				return 0;
			}

			// Merger
			if (aCash.TypeNum == 118) {
				CSecTrans lTemp = null;

				for (int i = 0;i < aSecTrans.size();i++) {
					lTemp = (CSecTrans) aSecTrans.get(i);
					if (lTemp.TransactionId == aCash.TransactionId &&
							lTemp.TypeNum == 73) {
						return lTemp.Id;
					}
				}
				return 0;
			}

			// Spinoff
			if (aCash.TypeNum == 117) {
				CSecTrans lTemp = null;

				for (int i = 0;i < aSecTrans.size();i++) {
					lTemp = (CSecTrans) aSecTrans.get(i);
					if (lTemp.TransactionId == aCash.TransactionId &&
							lTemp.TypeNum == 68) {
						return lTemp.Id;
					}
				}
				return 0;
			}

			if (CTransCoding.isDist(aCash.TypeNum)) return aCash.Id;
			
			// Year-end adjustments stand alone, since decode clears their TransactionId.
			if (aCash.TypeNum == 150) return aCash.Id; 

		} else if (aTransType == TRANS_SECURITY) {
			CSecTrans aTrans = getSecTransaction(lEntryID);
			if (aTrans == null) return 0;

			// Reinvestment records and their companion codes resolve to the group's first record
			// with one of the seven reinvestment codes that importReinvestment handles.
			if (aTrans.TypeNum == 53 ||
					aTrans.TypeNum == 92 ||
					aTrans.TypeNum == 58 ||
					aTrans.TypeNum == 54 ||
					aTrans.TypeNum == 93 ||
					aTrans.TypeNum == 59 ||
					aTrans.TypeNum == 55 ||
					aTrans.TypeNum == 94 ||
					aTrans.TypeNum == 60 ||
					aTrans.TypeNum == 56 ||
					aTrans.TypeNum == 95 ||
					aTrans.TypeNum == 61 ||
					aTrans.TypeNum == 108 ||
					aTrans.TypeNum == 109 ||
					aTrans.TypeNum == 110 ||
					aTrans.TypeNum == 99 ||
					aTrans.TypeNum == 100 ||
					aTrans.TypeNum == 101 ||
					aTrans.TypeNum == 57 ||
					aTrans.TypeNum == 96 ||
					aTrans.TypeNum == 62 ||
					aTrans.TypeNum == 123 ||
					aTrans.TypeNum == 122

					) {

				CSecTrans lTemp = null;

				for (int i = 0;i < aSecTrans.size();i++) {
					lTemp = (CSecTrans) aSecTrans.get(i);
					if (lTemp.TransactionId == aTrans.TransactionId) {
						if (lTemp.TypeNum == 53 || lTemp.TypeNum == 54 ||
								lTemp.TypeNum == 55 || lTemp.TypeNum == 99 ||
								lTemp.TypeNum == 56 || lTemp.TypeNum == 108 ||
								lTemp.TypeNum == 57) {
							return lTemp.Id;
						}
					}
				}
				return 0;
			}

			// Cash income records are their own main record.
			if (CTransCoding.isCashDist(aTrans.TypeNum)) return lEntryID;

			if (aTrans.TypeNum == 40 ||
					aTrans.TypeNum == 41 ||
					aTrans.TypeNum == 42
					) {
				CSecTrans lTemp = null;

				for (int i = 0;i < aSecTrans.size();i++) {
					lTemp = (CSecTrans) aSecTrans.get(i);
					if (lTemp.TransactionId == aTrans.TransactionId &&
							lTemp.TypeNum == 40) {
						return lTemp.Id;
					}
				}

				return 0;
			}

			// A share withdrawal record resolves to the group's cash withdrawal record (14 or 16),
			// whose Id belongs to the cash list.
			if (aTrans.TypeNum == 44) {
				CCashTrans lTemp = null;

				for (int i=0; i< aCashTrans.size(); i++)
				{
					lTemp = (CCashTrans) aCashTrans.get(i);
					if (lTemp.TransactionId == aTrans.TransactionId &&
					              (lTemp.TypeNum == 16 || lTemp.TypeNum == 14))
					   return lTemp.Id;
				}

				return 0;
			}

			// Each 43 record is its own main record, so a sale spread over several lots yields one
			// main record per lot. importTransactions still imports the sale once, because it
			// marks the TransactionId as done after the first one.
			if (aTrans.TypeNum == 43) {
				return aTrans.Id;
			}

			if (aTrans.TypeNum == 43 ||
					aTrans.TypeNum == 47 ||
					aTrans.TypeNum == 45 ||
					aTrans.TypeNum == 97 ||
					aTrans.TypeNum == 46 ||
					aTrans.TypeNum == 106) {
				CSecTrans lTemp = null;

				for (int i = 0;i < aSecTrans.size();i++) {
					lTemp = (CSecTrans) aSecTrans.get(i);
					if (lTemp.TransactionId == aTrans.TransactionId &&
							lTemp.TypeNum == 43) {
						return lTemp.Id;
					}
				}

				return 0;
			}

			// Beginning balances (4) and charges paid (78) stand alone.
			if (aTrans.TypeNum == 4) return lEntryID;
			if (aTrans.TypeNum == 78) return lEntryID;

			// Foreign tax records 77 and 80 resolve to the group's 77 record.
			if (aTrans.TypeNum == 77 || aTrans.TypeNum == 80) {
				CSecTrans lTemp = null;

				for (int i = 0;i < aSecTrans.size();i++) {
					lTemp = (CSecTrans) aSecTrans.get(i);
					if (lTemp.TransactionId == aTrans.TransactionId &&
							lTemp.TypeNum == 77) {
						return lTemp.Id;
					}
				}
				return 0;
			}

			// Split
			if (CTransCoding.isSplit(aTrans.TypeNum)) {
				CSecTrans lTemp = null;

				for (int i = 0;i < aSecTrans.size();i++) {
					lTemp = (CSecTrans) aSecTrans.get(i);
					if (lTemp.TransactionId == aTrans.TransactionId &&
							lTemp.TypeNum == 63) {
						return lTemp.Id;
					}
				}
				return 0;
			}

			// Like 43, each 73 record is its own main record; importSpinoff gathers the rest of
			// its group.
			if (aTrans.TypeNum == 73) {
				return aTrans.Id;
			}

			// Merger
			if (CTransCoding.isMerger(aTrans.TypeNum)) {
				CSecTrans lTemp = null;

				for (int i = 0;i < aSecTrans.size();i++) {
					lTemp = (CSecTrans) aSecTrans.get(i);
					if (lTemp.TransactionId == aTrans.TransactionId &&
							lTemp.TypeNum == 73) {
						return lTemp.Id;
					}
				}
				return 0;
			}

			// Spinoff
			if (CTransCoding.isSpinoff(aTrans.TypeNum)) {
				CSecTrans lTemp = null;

				for (int i = 0;i < aSecTrans.size();i++) {
					lTemp = (CSecTrans) aSecTrans.get(i);
					if (lTemp.TransactionId == aTrans.TransactionId && lTemp.TypeNum == 68) {
						return lTemp.Id;
					}
				}
				return 0;
			}
		}

		return 0;
	}

	/**
	 * Linear search by Id; returns the first match, or null.
	 */
	private CCashTrans getCashTransaction(long aID)
	{
		CCashTrans aTrans = null;

		for (int lCnt = 0;lCnt < aCashTrans.size();lCnt++) {
			aTrans = (CCashTrans) aCashTrans.get(lCnt);
			if (aTrans.Id == aID) return aTrans;
		}

		return null;
	}

	/**
	 * New id of a file security, read from Additions3 as the security import stored it. Returns -1
	 * when no security has this id; Additions3 must hold a number by then or parseLong throws.
	 */
	private long mapSecurityId(long aOldID) {
		for (int I = 0;I < aSecurities.size();I++) {
			CSecurity aTemp = (CSecurity) aSecurities.get(I);
			if (aTemp.Id == aOldID) return Long.parseLong(aTemp.Additions3);
		}
		return -1;
	}

	/**
	 * Type of an account by id, or 0 when not found. The callers pass ids that the account import
	 * has already rewritten.
	 */
	public int getAccountType(long aAccountID)
	{
		for (int I=0; I<aAccounts.size(); I++) {
			CAccount aTemp = (CAccount) aAccounts.get(I);

			if (aTemp.Id == aAccountID) return aTemp.Type;
		}

		return 0;
	}
	
	/**
	 * TaxFree flag of an account by id, or false when not found.
	 */
	public boolean isAccountTaxFree(long aAccountID)
	{
		for (int I=0; I<aAccounts.size(); I++) {
			CAccount aTemp = (CAccount) aAccounts.get(I);

			if (aTemp.Id == aAccountID) return aTemp.TaxFree;
		}

		return false;
	}

	/**
	 * Builds a Calendar for the day in the file's date value at the given hour and minute, with
	 * seconds and milliseconds cleared. It starts from Calendar.getInstance, so it uses the JVM's
	 * default time zone.
	 */
	private Calendar convertNOCADate(long lNOCADate, int lHour, int lMinute)
	{
		Calendar aCal = Calendar.getInstance();
		aCal.set(Calendar.DATE, CDate.getDay(lNOCADate));
		aCal.set(Calendar.MONTH, CDate.getMonth(lNOCADate));
		aCal.set(Calendar.YEAR, CDate.getYear(lNOCADate));
		aCal.set(Calendar.HOUR_OF_DAY, lHour);
		aCal.set(Calendar.MINUTE, lMinute);
		aCal.set(Calendar.SECOND, 0);
		aCal.set(Calendar.MILLISECOND, 0);

		return aCal;
	}
	
	/**
	 * Posts the negated Amount as an expense at 17:45 on the record's date; the fifth argument is
	 * false only for type 125. A record whose source account has Type 4 goes to
	 * addExpensePettyCash instead.
	 */
	private void importExpense(CCashTrans aTemp) throws AccountingException {
		if (getAccountType(aTemp.FromAccountId) != 4) {
			clubDatabase.addExpense(convertNOCADate(aTemp.TransDate, 17, 45),
					            -aTemp.Amount, aTemp.FromAccountId, 0, aTemp.TypeNum != 125, aTemp.Remarks);
		} else {
			clubDatabase.addExpensePettyCash(convertNOCADate(aTemp.TransDate, 17, 45), -aTemp.Amount, aTemp.FromAccountId, aTemp.Remarks);
					
		}
	}
	
	/**
	 * Posts an expense shared among members. A member takes part when their units on the day
	 * before are non-zero (beyond 0.0001) and their last deposit or withdrawal code up to the
	 * expense date is neither 13 nor 14. A deposit made on the expense day therefore does not
	 * qualify a member.
	 */
	private void importExpenseEA(CCashTrans aTemp) throws AccountingException {
		Vector<String> members = new Vector<String>();
		System.out.println("inside expense EA ");

		for (int i = 0; i < aMembers.size(); i++) {
			CMember aMember = (CMember) aMembers.get(i);
			long last_trans = aTemp.TransDate;
			
			double units = getMemberUnits(aMember.Id, CDate.dateDaysPlus(last_trans, -1));
			
			int lastType = getMemberLastTransaction(aMember.Id, last_trans);
			
			// skip members whose last transaction is a withdrawal (13, 14)
			if (Math.abs(units) > 0.0001 && (lastType != 13 && 
					lastType != 14))
			{
				members.add(aMember.Id + "");
			}
		}
		
		double unitPrice = getUnitPrice(aTemp.TransDate);
		boolean is_preadjustedgross = true;
		
		// Only an Additions1 of exactly "Non-Deductible" clears the flag passed last.
		if (aTemp.Additions1 != null && aTemp.Additions1.equals("Non-Deductible")) is_preadjustedgross = false;

		clubDatabase.addExpenseEA(convertNOCADate(aTemp.TransDate, 20, 30),
				            -aTemp.Amount, aTemp.FromAccountId,
				            1,
				            unitPrice, members, aTemp.Remarks, is_preadjustedgross);
	}
	
	/**
	 * Members take part when they have any deposit or withdrawal history up to the date and their
	 * last such code is neither 13 nor 14. Share blocks come from the group's 134 and 137 records,
	 * and sharesValue sums Price times Shares: 10 shares at 25 plus 4 at 50 give 450. The fourth
	 * argument is 0 for type 133 and 1 otherwise.
	 */
	private void importCharity(CCashTrans aTemp) throws AccountingException {
		System.out.println("inside charity");
		Vector<String> members = new Vector<String>();

		for (int i = 0; i < aMembers.size(); i++) {
			CMember aMember = (CMember) aMembers.get(i);
			long last_trans = aTemp.TransDate; 
			
			int lastType = getMemberLastTransaction(aMember.Id, last_trans);

			if (lastType != 0 && (lastType != 13 && 
					lastType != 14))
			{
				members.add(aMember.Id + "");
			}
			System.out.println("Adding charity for member " + aMember.Id);
		}
		
		double unitPrice = getUnitPrice(aTemp.TransDate);
		Vector aBlocks = new Vector();
		double sharesValue = 0;

		// For withdrawal in shares, first collect array of data
		for (int I = 0; I < aSecTrans.size(); I++) {
			CSecTrans aSTemp = (CSecTrans) aSecTrans.get(I);

			if (aSTemp.TransactionId != aTemp.TransactionId) continue;

			if (aSTemp.TypeNum == 134 || aSTemp.TypeNum == 137) {
				sharesValue += aSTemp.Price * aSTemp.Shares;
				WithdrawalBlock2 aWDS = new WithdrawalBlock2(mapSecurityId(aSTemp.SecurityId), 0, aSTemp.Shares, aSTemp.Price, aSTemp.Amount, getExternalKey(aSTemp.SecurityId, aSTemp.Block));
				aBlocks.add(aWDS);
			}
		}
		
		clubDatabase.addCharity(convertNOCADate(aTemp.TransDate, 20, 30),
			            aTemp.Amount, aTemp.FromAccountId,
			            aTemp.TypeNum == 133 ? 0 : 1,
			            unitPrice, members, aBlocks, aTemp.Remarks, sharesValue);
	}

	/**
	 * A deposit whose own member is valid is posted for that member alone. Otherwise every type 10
	 * record in the group with a valid member is collected, and nothing is posted when none
	 * qualifies. Account ids below 10 are replaced by default_account; the deposit is posted with
	 * code 3 at 20:00.
	 */
	private void importDeposits(CCashTrans aTemp) throws AccountingException {
		Vector<Deposit> d = new Vector<Deposit>();

		if (aTemp.MemberId != 0 && validateMember(aTemp.MemberId)) {
			System.out.println("Adding deposit for member " + aTemp.MemberId);
			Deposit de = new Deposit(aTemp.MemberId, aTemp.Amount, aTemp.Units);
			d.add(de);
		} else {
			for (int I = 0;I < aCashTrans.size();I++) {
				CCashTrans aTemp2 = (CCashTrans) aCashTrans.get(I);
				if (aTemp2.TransactionId == aTemp.TransactionId && aTemp2.TypeNum == 10) {
					if (aTemp2.MemberId != 0 && validateMember(aTemp2.MemberId)) {
						Deposit de = new Deposit(aTemp2.MemberId, aTemp2.Amount, aTemp2.Units);
						d.add(de);
					}
				}
			}
		}

		if (!d.isEmpty()) {
			System.out.println("Deposit- From:" + aTemp.FromAccountId + " To:" + aTemp.ToAccountId);
			clubDatabase.addDepositMultiple(convertNOCADate(aTemp.TransDate, 20, 0),
					3, d, aTemp.ToAccountId < 10 ? default_account : aTemp.ToAccountId,
					aTemp.Remarks, 1);
		}
	}

	/**
	 * Gathers members the way importDeposits does, from type 11 records. Members are not checked
	 * with validateMember, the account id is used as it stands, and code 18 and 17:15 are passed.
	 */
	private void importFee(CCashTrans aTemp) throws AccountingException {
		Vector<Deposit> d = new Vector<Deposit>();

		if (aTemp.MemberId != 0) {
			Deposit de = new Deposit(aTemp.MemberId, aTemp.Amount, aTemp.Units);
			d.add(de);
			
			clubDatabase.addDepositMultiple(convertNOCADate(aTemp.TransDate, 17, 15), 
					18, d, aTemp.ToAccountId,
					aTemp.Remarks, 1);
		} else {
			for (int I = 0;I < aCashTrans.size();I++) {
				CCashTrans aTemp2 = (CCashTrans) aCashTrans.get(I);
				if (aTemp2.TransactionId == aTemp.TransactionId && aTemp2.TypeNum == 11) {
					if (aTemp2.MemberId != 0) {
						Deposit de = new Deposit(aTemp2.MemberId, aTemp2.Amount, aTemp2.Units);
						d.add(de);
					}
				}
			}
			
			clubDatabase.addDepositMultiple(convertNOCADate(aTemp.TransDate, 17, 15), 
					18, d, aTemp.ToAccountId,
					aTemp.Remarks, 1);
		}
	}
	
	/**
	 * Posts the main record's member when valid, then each other record in the same group whose
	 * member is valid. All use the main record's date and account.
	 */
	private void importPettyCashDep(CCashTrans aTemp) throws AccountingException {
		// Type 12: petty cash deposit

		if (aTemp.MemberId != 0 && validateMember(aTemp.MemberId)) {
			clubDatabase.Deposit_Petty_Cash(convertNOCADate(aTemp.TransDate, 17, 15), aTemp.MemberId, aTemp.Amount, aTemp.ToAccountId, getMemberName(aTemp.MemberId));
		}

		for (int I = 0;I < aCashTrans.size();I++) {
			CCashTrans aTemp2 = (CCashTrans) aCashTrans.get(I);

			if (aTemp2.TransactionId == aTemp.TransactionId &&
					aTemp2.MemberId != 0 &&
					aTemp2.Id != aTemp.Id &&
					validateMember(aTemp2.MemberId)) {
				clubDatabase.Deposit_Petty_Cash(convertNOCADate(aTemp.TransDate, 17, 15),aTemp2.MemberId,aTemp2.Amount,aTemp.ToAccountId,getMemberName(aTemp2.MemberId));
			}
		}
	}
	
	/**
	 * Fills the tokens fn, mn and ln in aFormat with the member's names; returns "" for an unknown
	 * id.
	 */
	private String getMemberName(long aMemberID, String aFormat) {
		CMember aMember = null;
		for (int I = 0;I < aMembers.size();I++) {
			aMember = (CMember) aMembers.get(I);
			if (aMember.Id == aMemberID) {
				// Tokens are first swapped for control characters and only then replaced by names.
				// With direct replacement, a first name containing "ln" would have that part
				// replaced by the last name in the next step.
				String aRet = CUtils.replace(aFormat, "fn", "\000");
				aRet = CUtils.replace(aRet, "mn", "\001");
				aRet = CUtils.replace(aRet, "ln", "\002");
				
				aRet = CUtils.replace(aRet, "\000", aMember.FirstName);
				aRet = CUtils.replace(aRet, "\001", aMember.MiddleName);
				aRet = CUtils.replace(aRet, "\002", aMember.LastName);

				return aRet;
			}
		}
		return "";
	}

	private String getMemberName(long aMemberID) {
		return getMemberName(aMemberID, "fn mn ln");
	}

	/**
	 * Sums Amount over the security's records on or before aTransDate: cost-adding codes add, and
	 * 43, 44, 52, 64, 68 and 73 subtract; 42 and 58 count only from the year tested below onward.
	 * On aTransDate itself, a non-zero aExcludeID keeps records with Id up to and including it,
	 * which is why callers pass Id - 1 to leave a record out.
	 */
	private double getSecurityCostBasis(long aSecurityID, long aTransDate, long aExcludeID) {
		double aAmount = 0.0;
		CSecTrans aTrans = null;

		for (int lCnt = 0;lCnt < aSecTrans.size();lCnt++) {
			aTrans = (CSecTrans) aSecTrans.get(lCnt);
			int aTransType = aTrans.TypeNum;
			if (aTrans.TransDate <= aTransDate && 
					(aTrans.TransDate != aTransDate || aExcludeID == 0 || aTrans.Id <= aExcludeID)
					&& aTrans.SecurityId == aSecurityID) {
				if (aTransType == 40 ||
						aTransType == 41 ||
						aTransType == 53 ||
						aTransType == 54 ||
						aTransType == 55 ||
						aTransType == 56 ||
						aTransType == 108 ||
						aTransType == 67 ||
						aTransType == 72 ||
						aTransType == 78 ||
						aTransType == 4 ||
						aTransType == 99 ||

						aTransType == 92 ||
						aTransType == 93 ||
						aTransType == 94 ||
						aTransType == 95 ||
						aTransType == 109 ||
						aTransType == 100

				) {
					aAmount += aTrans.Amount;
				} else if (aTransType == 43 ||

						aTransType == 44 ||

						aTransType == 52 ||
						aTransType == 64 ||
						aTransType == 68 ||
						aTransType == 73) {
					aAmount -= aTrans.Amount;
				} else if (aTransType == 42) {
					if (CDate.getYear(aTrans.TransDate) >= 2001) aAmount += aTrans.Amount;
				} else if (aTransType == 58) {
					if (CDate.getYear(aTrans.TransDate) >= 2001) aAmount += aTrans.Amount;
				}
			}
		}

		return aAmount;
	}

	/**
	 * Builds one withdrawal from its main record (13 to 16) and the rest of its group: the fee
	 * from the type 17 record, share blocks from 44 records, distributions from the withdrawal
	 * distribution records, and unit offsets for types 13 and 14. Nothing is posted when the
	 * member is not in the member list.
	 */
	private void importWithdrawal(CCashTrans aTemp) throws AccountingException {
		// 1.  Determine to what account the checks are going to be credited.
		long accountID = aTemp.FromAccountId;
		boolean wsave = false;

		// Any non-empty Additions1 sets the flag passed as wsave.
		if (aTemp.Additions1 != null && aTemp.Additions1.length() > 0) {
			wsave = true;
		}

		// Only the first type 17 record of the group supplies the fee.
		double wsf = 0;

		for (int I = 0;I < aCashTrans.size();I++) {
			CCashTrans aCash = (CCashTrans) aCashTrans.get(I);
			if (aCash.TransactionId == aTemp.TransactionId && aCash.TypeNum == 17) {
				wsf = aCash.Amount;
				break;
			}
		}

		double checkCash = aTemp.Amount;
		Vector aBlocks = new Vector();

		// For withdrawal in shares, first collect array of data
		if (aTemp.TypeNum == 14 || aTemp.TypeNum == 16) {
			for (int I = 0;I < aCashTrans.size();I++) {
				CCashTrans aCash = (CCashTrans) aCashTrans.get(I);
				if (aCash.TransactionId == aTemp.TransactionId && (aCash.TypeNum == 120 || aCash.TypeNum == 119)) {
					accountID = aCash.FromAccountId;
					break;
				}
			}
			
			if (accountID == 0) accountID = default_account;
			
			for (int I = 0;I < aSecTrans.size();I++) {
				CSecTrans aSTemp = (CSecTrans) aSecTrans.get(I);

				if (aSTemp.TransactionId != aTemp.TransactionId) continue;

				if (aSTemp.TypeNum == 44) {
					if (Double.isNaN(aSTemp.Price)) aSTemp.Price = 0;
					if (Math.abs(aSTemp.Shares) > .000001) {
						// Cash paid is the main Amount less Price times Shares of each share
						// block, so 5000 with 100 shares at 20 leaves 3000. A NaN price counts as
						// 0, and blocks with negligible shares are still added but take nothing
						// off.
						checkCash -= aSTemp.Price * aSTemp.Shares;
					}
					WithdrawalBlock2 aWDS = new WithdrawalBlock2(mapSecurityId(aSTemp.SecurityId),
							0, aSTemp.Shares, aSTemp.Price, aSTemp.Amount,
							getExternalKey(aSTemp.SecurityId, aSTemp.Block));
					aBlocks.add(aWDS);
				}
			}
		}

		System.out.println ("!!!!!!!!!!!!!!!!!Cash withdrawn = " + checkCash);

		// And now put together everything for the distribution part of the transaction
		long exDividendDate = 0;
		Vector aDistributions = new Vector();
		for (int I = 0;I < aCashTrans.size();I++) {
			CCashTrans aCash = (CCashTrans) aCashTrans.get(I);
			if (aCash.TransactionId == aTemp.TransactionId && CTransCoding.isWDist(aCash.TypeNum)) {
				// map the withdrawal distribution record type to the iClub distribution type
				int aTacDisType = -1;
				// Codes not listed keep -1 and are still added.
				if (aCash.TypeNum == 28) {
					aTacDisType = 1;
				} else if (aCash.TypeNum == 39) {
					aTacDisType = 4;
				} else if (aCash.TypeNum == 34) {
					aTacDisType = 5;
				} else if (aCash.TypeNum == 35) {
					aTacDisType = 6;
				} else if (aCash.TypeNum == 33) {
					aTacDisType = 12;
				} else if (aCash.TypeNum == 29) {
					aTacDisType = 3;
				} else if (aCash.TypeNum == 32) {
					aTacDisType = 9;
				} else if (aCash.TypeNum == 37) {
					aTacDisType = 8;
				} else if (aCash.TypeNum == 31) {
					aTacDisType = 7;
				} else if (aCash.TypeNum == 115) {
					aTacDisType = 10;
				} else if (aCash.TypeNum == 127) {
					aTacDisType = 15;
				} else if (aCash.TypeNum == 30) {
					aTacDisType = 13;
				} else if (aCash.TypeNum == 131) {
					aTacDisType = 14;
				}

				Distribution2 aDis = new Distribution2(aCash.MemberId, aTacDisType, aCash.Amount, aCash.Units);
				aDistributions.add(aDis);

				if (aCash.TypeNum == 31) { // extra record for tax credits
					double wTaxCredits = 0;
					// Additions1 holds the credit amount. An unparsable value leaves 0, and then
					// no extra record is made; the same holds for type 32 below.
					try {
						wTaxCredits = Double.parseDouble(aCash.Additions1);
					} catch (Exception aExcept) {
						;
					}

					if (wTaxCredits != 0) {
						Distribution2 aDistC = new Distribution2(aCash.MemberId, 16, wTaxCredits, 0.00);
						aDistributions.add(aDistC);
					}
				}
				
				if (aCash.TypeNum == 32) { // extra record for tax credits
					double wTaxCredits = 0;
					try {
						wTaxCredits = Double.parseDouble(aCash.Additions1);
					} catch (Exception aExcept) {
						;
					}

					if (wTaxCredits != 0) {
						Distribution2 aDistC = new Distribution2(aCash.MemberId, 17, wTaxCredits, 0.00);
						aDistributions.add(aDistC);
					}
				}
			}
		}

		// For types 13 and 14, lastRowIndex is the list position of the group's last record other
		// than type 17. Every later record on the same date for the same member with non-zero
		// Units adds its absolute Amount and Units to the offsets. One such record with Amount
		// -200 and Units -10 gives offsets of 200 and 10.
		double costBasisOffset = 0, unitsOffset = 0;
		int lastRowIndex = 0;
		long paymentDate = aTemp.TransDate;
		// An Additions2 of the form PaymentDate=<date> overrides the payment date, and
		// substring(12) skips the 12-character prefix. A payment date of 0 is passed as null.
		if (aTemp.Additions2.startsWith("PaymentDate=")) paymentDate = CDate.stringToDate(aTemp.Additions2.substring(12));
		
		if (aTemp.TypeNum == 13 || aTemp.TypeNum == 14) {
			for (int I = 0;I < aCashTrans.size();I++) {
				CCashTrans trans = (CCashTrans) aCashTrans.get(I);
				if (trans.TransactionId == aTemp.TransactionId && trans.TypeNum != 17) {
					if (I > lastRowIndex) lastRowIndex = I;
				}
			}
			
			for (int I = lastRowIndex + 1;I < aCashTrans.size();I++) {
				CCashTrans trans = (CCashTrans)aCashTrans.get(I);
				if (trans.TransDate == aTemp.TransDate && trans.MemberId == aTemp.MemberId && trans.Units != 0) {
					costBasisOffset += Math.abs(trans.Amount);
					unitsOffset += Math.abs(trans.Units);
				}
			}
		}
		
		if (validateMember(aTemp.MemberId)) {
			clubDatabase.addWithdrawal(convertNOCADate(aTemp.TransDate, 21, 0), aTemp.MemberId, accountID, checkCash, aBlocks, aDistributions, 0, wsf, aTemp.Remarks, aTemp.TypeNum == 13 || aTemp.TypeNum == 14, true, false, -aTemp.Units, wsave, costBasisOffset, unitsOffset, paymentDate == 0 ? null : convertNOCADate(paymentDate, 21, 0));
		}
	}

	/**
	 * Posts every distribution record dated aTransDate, for all members, as one batch;
	 * importTransactions calls it once per distinct distribution date. Records whose member is not
	 * in the list are left out. The remarks used are those of the last record with non-empty
	 * remarks.
	 */
	private void importDistribution(long aTransDate) throws AccountingException {
		Vector<Distribution2> aDistributions = new Vector<Distribution2>();
		String dRemarks = "";

		for (int I = 0; I < aMembers.size(); I++) {
			CMember aTemp = (CMember) aMembers.get(I);
			double amount = 0, units = 0;

			for (int J = 0; J < aCashTrans.size(); J++) {
				CCashTrans aCash = (CCashTrans) aCashTrans.get(J);

				if (aCash.TransDate == aTransDate && aCash.MemberId == aTemp.Id
						&& CTransCoding.isDist(aCash.TypeNum)) {
					if (aCash.Remarks != null && aCash.Remarks.length() > 0) {
						dRemarks = aCash.Remarks;
					}

					double EquityAmount = 0.0;
					try {
						EquityAmount = Double.parseDouble(aCash.Additions1);
					} catch (Exception aExcept) {
						;
					}

					// map the distribution record type to the iClub distribution type
					int aTacDisType = -1;
					// Maps the plain distribution codes to the same target codes as the withdrawal
					// mapping in importWithdrawal. Codes not listed keep -1, and Additions1 is
					// read as an equity amount, 0 when unparsable.
					if (aCash.TypeNum == 20) {
						aTacDisType = 1;
					} else if (aCash.TypeNum == 38) {
						aTacDisType = 4;
					} else if (aCash.TypeNum == 26) {
						aTacDisType = 5;
					} else if (aCash.TypeNum == 27) {
						aTacDisType = 6;
					} else if (aCash.TypeNum == 25) {
						aTacDisType = 12;
					} else if (aCash.TypeNum == 21) {
						aTacDisType = 3;
					} else if (aCash.TypeNum == 24) {
						aTacDisType = 9;
					} else if (aCash.TypeNum == 36) {
						aTacDisType = 8;
					} else if (aCash.TypeNum == 23) {
						aTacDisType = 7;
					} else if (aCash.TypeNum == 114) {
						aTacDisType = 10;
					} else if (aCash.TypeNum == 126) {
						aTacDisType = 15;
					} else if (aCash.TypeNum == 22) {
						aTacDisType = 13;
					} else if (aCash.TypeNum == 132) {
						aTacDisType = 14;
					}

					Distribution2 aDis = new Distribution2(aCash.MemberId, aTacDisType, aCash.Amount, aCash.Units, EquityAmount);
					aDistributions.add(aDis);
				}
			}
		}

		System.out.println("-------------------Old distribution date: " + CDate.dateToString(aTransDate));
		
		// distributions dated December 31st are moved to January 1st of the next year
		if (CDate.getDay(aTransDate) == 31 && CDate.getMonth(aTransDate) == 11) {
			aTransDate = CDate.stringToDate("01/01/" + (CDate.getYear(aTransDate) + 1));
			System.out.println("-------------------New distribution date: " + CDate.dateToString(aTransDate));
		}
		
		clubDatabase.addDistributions(convertNOCADate(aTransDate, 0, 0), aDistributions, dRemarks);
	}


	/**
	 * Posted at midnight of its date for the record's member.
	 */
	private void importYearEndAdj(CCashTrans aTemp) throws AccountingException {
		clubDatabase.addYearEndAdj(convertNOCADate(aTemp.TransDate, 0, 0), aTemp.MemberId, aTemp.Amount, aTemp.Remarks);
	}
	
	/**
	 * Posted at 1:00; account ids below 10 fall back to default_account, as for deposits.
	 */
	private void importCashBegBal(CCashTrans aTemp) throws AccountingException {
		clubDatabase.addBegBalCash(convertNOCADate(aTemp.TransDate, 1, 0), (aTemp.ToAccountId < 10 ? default_account : aTemp.ToAccountId),
				aTemp.Amount, aTemp.Remarks);
	}
	
	/**
	 * The destination is the ToAccountId of the group's first type 6 record. Failing that, it is
	 * the ToAccountId of any type 6 record with the same date and amount. Failing both, the source
	 * account itself is used.
	 */
	private void importCashTransfer(CCashTrans aTemp) throws AccountingException {
		long aDest = aTemp.FromAccountId;
		boolean aFound = false;

		for (int I = 0;I < aCashTrans.size();I++) {
			CCashTrans aTemp2 = (CCashTrans) aCashTrans.get(I);
			if (aTemp2.TransactionId == aTemp.TransactionId && aTemp2.TypeNum == 6) {
				aDest = aTemp2.ToAccountId;
				aFound = true;
				break;
			}
		}

		if (!aFound) {
			for (int I = 0;I < aCashTrans.size();I++) {
				CCashTrans aTemp2 = (CCashTrans) aCashTrans.get(I);
				if (aTemp2.TransDate == aTemp.TransDate && aTemp2.Amount == aTemp.Amount && aTemp2.TypeNum == 6) {
					aDest = aTemp2.ToAccountId;
					aFound = true;
					break;
				}
			}
		}
		System.out.println("___Transfer from " + aTemp.FromAccountId + " to " + aDest + ", tId=" + aTemp.TransactionId);

		clubDatabase.addCashTransfer(convertNOCADate(aTemp.TransDate, 17, 15),
				            aTemp.FromAccountId, 
				            aDest, aTemp.Amount, aTemp.Remarks);
		
	}

	/**
	 * Type 18 fills the first amount and type 19 the second, the other being 0; Units pass through
	 * unchanged.
	 */
	private void importMemBegBal(CCashTrans aTemp) throws AccountingException {
		clubDatabase.addBegBalMember(convertNOCADate(aTemp.TransDate, 1, 0), aTemp.MemberId, (aTemp.TypeNum == 18 ? aTemp.Amount : 0), (aTemp.TypeNum == 19 ? aTemp.Amount : 0), aTemp.Units, aTemp.Remarks);
	}

	/**
	 * The key is computed first so that the lot's Additions3 is set; both dates passed are the
	 * record's date at 1:00.
	 */
	private void importSecBegBal(CSecTrans aTemp) throws AccountingException {
		getExternalKey(aTemp.SecurityId, aTemp.Block);
		boolean isNew = createLot(aTemp.SecurityId, aTemp.Block);
		
		clubDatabase.AddBegBalSecurity(convertNOCADate(aTemp.TransDate, 1, 0), convertNOCADate(aTemp.TransDate, 1, 0), 
				mapSecurityId(aTemp.SecurityId),
				aTemp.Shares, aTemp.Amount, 
	            aTemp.Remarks, getExternalKey(aTemp.SecurityId, aTemp.Block), aTemp.Block);
	}

	/**
	 * Picks the companion commission and fee codes and the DRIP type from the reinvestment code:
	 * 53 uses 92, 58 and 1, and 54 for example uses 93, 59 and 3. The last matching fee and
	 * commission amounts in the group are passed, and a fee record whose Additions1 is "1" sets
	 * the final flag.
	 */
	private void importReinvestment(CSecTrans aTemp) throws AccountingException {
		String OldStyle = "";
		long lCommissionCode = 92;
		long lFeeCode = 58;
		int aDRIPType = 1;

		if (aTemp.TypeNum == 54) {
			lCommissionCode = 93;
			lFeeCode = 59;
			aDRIPType = 3;
		}
		if (aTemp.TypeNum == 56) {
			lCommissionCode = 95;
			lFeeCode = 61;
			aDRIPType = 9;
		}

		if (aTemp.TypeNum == 99) {
			lCommissionCode = 100;
			lFeeCode = 101;
			aDRIPType = 8;
		}

		if (aTemp.TypeNum == 55) {
			lCommissionCode = 94;
			lFeeCode = 60;
			aDRIPType = 7;
		}

		if (aTemp.TypeNum == 108) {
			lCommissionCode = 109;
			lFeeCode = 110;
			aDRIPType = 10;
		}

		if (aTemp.TypeNum == 57) {
			lCommissionCode = 96;
			lFeeCode = 62;
			aDRIPType = 2;
		}

		double lFee = 0, lCommission = 0;
		for (int I=0; I< aSecTrans.size(); I++) {
			CSecTrans aSec = (CSecTrans) aSecTrans.get(I);

			if (aSec.TransactionId != aTemp.TransactionId) continue;

			if (aSec.TypeNum == lFeeCode) {
				lFee = aSec.Amount;
				OldStyle = aSec.Additions1;
			}
			if (aSec.TypeNum == lCommissionCode) {
				lCommission = aSec.Amount;
			}
		}

		double lSharesOnBlock = aTemp.Shares;
		double lTotalPrice = aTemp.Amount;

		getExternalKey(aTemp.SecurityId, aTemp.Block);
		boolean isNew = createLot(aTemp.SecurityId, aTemp.Block);
		
		System.out.println("ADDING BUY-DRIP, OLDSTYLE="+OldStyle);
		
		// The ex-dividend date falls back to the transaction date when it is 0.
		clubDatabase.addBuyDRIP(convertNOCADate(aTemp.TransDate, 17, 0), convertNOCADate(aTemp.ExDividendDate == 0 ? aTemp.TransDate : aTemp.ExDividendDate, 17, 0), 
				mapSecurityId(aTemp.SecurityId),
				lSharesOnBlock, lCommission, lFee, aDRIPType, lTotalPrice, aTemp.Block, getExternalKey(aTemp.SecurityId, aTemp.Block), aTemp.Remarks, OldStyle.equals("1"));
	}

	/**
	 * Only charges not tied to a lot (Block 0) are posted.
	 */
	private void importCharges(CSecTrans aTemp) throws AccountingException {
		if (aTemp.Block != 0) return;
		
		System.out.println ("Adding charges paid for " + CDate.dateToString(aTemp.TransDate) + ", amount=" + aTemp.Amount);
		
		clubDatabase.addChargesPaid(convertNOCADate(aTemp.TransDate, 17, 15), mapSecurityId(aTemp.SecurityId), aTemp.Amount, aTemp.Remarks);
	}

	/**
	 * Sends the valuations, already sorted by date, to iAPI. It creates one valuation statement
	 * per distinct date, flagged when every security held that day has a price then
	 * (getLatestValuationDate returns the date itself). It also sends one price per valuation
	 * whose security has a new id. Progress step 50 is updated for every record, since UpdateSteps
	 * is 1.
	 */
	private boolean importValuations() throws AccountingException {
		System.out.println("Importing security valuation dates");

		int size = aValuations.size();
		int UpdateSteps = 1;
		int CurrentStep = 0;

		getStatusMonitor().update(50, CurrentStep, size);
		long aDate = 0;
		int count = 0;

		Vector v = new Vector();
		for (int I = 0;I < size;I++) {
			if (I == CurrentStep) {
				getStatusMonitor().update(50, I + 1, size);
				CurrentStep += UpdateSteps;
			}

			CValuation aTemp = (CValuation) aValuations.get(I);
			if (aDate != aTemp.TransDate) {
				aDate = aTemp.TransDate;

				// create a valuation statement for each new date
				iAPI.Create_Valuation_Statement(convertNOCADate(aDate, 18, 0),
			            aDate == getLatestValuationDate(aDate));
				
				count++;
			}

			long sId = mapSecurityId(aTemp.SecurityId);
			// mapSecurityId gives -1 for an unknown security, so prices of such securities are
			// dropped.
			if (sId > 0) 
				v.add(new SecurityValue(sId, convertNOCADate(aDate, 18, 0), aTemp.Price));
		}
		System.out.println("Total valuation dates = " + count);
		System.out.println("Total prices imported = " + v.size());
		
		iAPI.Set_Security_Values(v);

		System.out.println("Valuation dates imported");
		iAPI.commit();

		return true;
	}
	
	/**
	 * Writes the same data as importValuations to two files. <clubId>_club_valuations gets the
	 * date and a 1 or 0 flag per distinct date; <clubId>_security_valuations gets security id,
	 * date, and the price passed through CUtils.trunc with 6. Returns false only when writing
	 * fails.
	 */
	private boolean importValuationsNCA3() throws AccountingException
	{
		System.out.println("Importing security valuation dates");

		int size = aValuations.size();

		long aDate = 0;
		int count = 0;

		Vector v = new Vector();
		try {
			BufferedWriter aWriter1 = new BufferedWriter(new FileWriter(temp_directory + clubId + "_club_valuations"));
			BufferedWriter aWriter2 = new BufferedWriter(new FileWriter(temp_directory + clubId + "_security_valuations"));

			for (int I = 0;I < size;I++) {
				CValuation aTemp = (CValuation) aValuations.get(I);
				if (aDate != aTemp.TransDate) {
					aDate = aTemp.TransDate;

					ArrayList list1 = new ArrayList();
					list1.add(CDate.dateToString(aDate));
					list1.add(aDate == getLatestValuationDate(aDate) ? "1" : "0");

					CUtils.writeLine(aWriter1, list1);

					count++;
				}

				long sId = mapSecurityId(aTemp.SecurityId);
				if (sId > 0) {
					ArrayList list2 = new ArrayList();
					list2.add(sId + "");
					list2.add(CDate.dateToString(aDate));
					list2.add(CUtils.trunc(aTemp.Price, 6));

					CUtils.writeLine(aWriter2, list2);
				}
			}

			aWriter1.close();
			aWriter2.close();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Maps the income code to the mode passed to addSecurityIncome (48 to 1, 49 to 3, 50 to 7, and
	 * so on); other codes give -1.
	 */
	private void importCashIncome(CSecTrans aTemp) throws AccountingException {
		// Convert Income Mode
		int iMode = -1;

		switch (aTemp.TypeNum) {
		case 48:
			iMode = 1;
			break;
		case 49:
			iMode = 3;
			break;
		case 50:
			iMode = 7;
			break;
		case 51:
			iMode = 9;
			break;
		case 52:
			iMode = 2;
			break;
		case 98:
			iMode = 8;
			break;
		case 107:
			iMode = 10;
			break;
		}

		// When the security has no new id, the amount is posted as a cash beginning balance on the
		// record's account instead.
		if (mapSecurityId(aTemp.SecurityId) < 0) {
			clubDatabase.addBegBalCash(convertNOCADate(aTemp.TransDate, 17, 15), aTemp.AccountId, aTemp.Amount, aTemp.Remarks);
		} else {
			clubDatabase.addSecurityIncome(convertNOCADate(aTemp.TransDate, 17, 15), 
					convertNOCADate(aTemp.ExDividendDate == 0 ? aTemp.TransDate : aTemp.ExDividendDate, 17, 0), 
		            mapSecurityId(aTemp.SecurityId), iMode, aTemp.Amount, aTemp.AccountId, aTemp.Remarks);
		}
	}

	/**
	 * Skips records whose security has no new id. The ex-dividend date comes from the last
	 * same-day type 48 record of the same security (its ex-dividend date, or its date when that is
	 * 0), and otherwise is the record's own date.
	 */
	private void importForTax(CSecTrans aTemp) throws AccountingException {
		if (mapSecurityId(aTemp.SecurityId) < 0) return;
		
		long aExDividendDate = aTemp.TransDate;

		for (int I = 0;I < aSecTrans.size();I++) {
			CSecTrans aTemp2 = (CSecTrans) aSecTrans.get(I);

			if (aTemp2.TransDate != aTemp.TransDate) continue;
			if (aTemp2.TypeNum != 48) continue;
			if (aTemp2.SecurityId != aTemp.SecurityId) continue;

			aExDividendDate = aTemp2.ExDividendDate != 0 ? aTemp2.ExDividendDate
					: aTemp2.TransDate;
		}

		clubDatabase.addForeignTax(convertNOCADate(aTemp.TransDate, 17, 15), 
				convertNOCADate(aExDividendDate, 17, 15), 
				mapSecurityId(aTemp.SecurityId), aTemp.Amount, aTemp.Remarks);
	}

	/**
	 * Collects the group's commission (41), fee (42, whose Additions1 sets the old-style flag) and
	 * total (40). The cash account and amount come from the group's first cash type 40 record,
	 * with default_account used when none is found.
	 */
	private void importBuy(CSecTrans aTemp) throws AccountingException {
		String OldStyle = "";
		double lTotalPrice = 0;
		double lCommission = 0;
		double lCashAmount = 0;
		double lFee = 0;

		for (int I = 0;I < aSecTrans.size();I++) {
			CSecTrans aSt = (CSecTrans) aSecTrans.get(I);
			if (aSt.TransactionId == aTemp.TransactionId) {
				if (aSt.TypeNum == 41) {
					lCommission = aSt.Amount;
				} else if (aSt.TypeNum == 42) {
					lFee = aSt.Amount;
					OldStyle = aSt.Additions1;
				} else if (aSt.TypeNum == 40) {
					lTotalPrice = aSt.Amount;
				}
			}
		}

		long accountID = -1;

		for (int I = 0;I < aCashTrans.size();I++) {
			CCashTrans  aCash = (CCashTrans) aCashTrans.get(I);
			if (aCash.TransactionId == aTemp.TransactionId && aCash.TypeNum == 40) {
				accountID = aCash.FromAccountId;
				lCashAmount = aCash.Amount;
				break;
			}
		}

		getExternalKey(aTemp.SecurityId, aTemp.Block);
		boolean isNew = createLot(aTemp.SecurityId, aTemp.Block);
		
		// The lot was registered above, so even a buy of a security without a new id marks its lot
		// key as seen.
		if (mapSecurityId(aTemp.SecurityId) < 0) return;

		System.out.println("ADDING BUY, OLDSTYLE="+OldStyle);
		
		clubDatabase.addBuy(convertNOCADate(aTemp.TransDate, 17, 0), mapSecurityId(aTemp.SecurityId),
				aTemp.Shares,
				  accountID > 0 ? accountID : default_account,
			      aTemp.Price, lCommission, lFee, aTemp.Block,
			      getExternalKey(aTemp.SecurityId, aTemp.Block),
		          lTotalPrice, lCashAmount, aTemp.Remarks, OldStyle.equals("1"));
	}

	/**
	 * Sums the group's sale records: each 43 adds shares and cost, plus a SaleLot2 when tied to a
	 * lot, and each 47 adds to both proceeds and fee. The cash 43 record adds its amount to
	 * proceeds and names the account. Price is proceeds over shares, so 100 shares, cash 1990 and
	 * fee 10 give 20.
	 */
	private void importSell(CSecTrans aTemp) throws AccountingException {
		System.out.println(CDate.dateToString(aTemp.TransDate) + " - Import sell for " + getSecurityName(aTemp.SecurityId));
		
		double lSharesSold = 0;
		double lProceeds = 0;
		double lCostBasis = 0;
		
		Vector aSaleLots = new Vector();
		double aFee = 0;
		boolean aAverage = false;
		
		for (int I = 0;I < aSecTrans.size();I++) {
			CSecTrans aSt = (CSecTrans) aSecTrans.get(I);
			if (aSt.TransactionId == aTemp.TransactionId) {
				if (aSt.TypeNum == 47) {
					lProceeds += aSt.Amount;
					aFee += aSt.Amount;
				}

				if (aSt.TypeNum == 43) {
					lSharesSold += aSt.Shares;
					lCostBasis += aSt.Amount;
					// Any 43 record without a lot switches the whole sale to average cost.
					if (aSt.Block == 0) {
						aAverage = true;
					} else {
						SaleLot2 aSaleLot = new SaleLot2(aSt.Block, aSt.Shares, aSt.Amount, getExternalKey(aSt.SecurityId, aSt.Block));
						aSaleLots.add(aSaleLot);
					}
				}
			}
		}

		long accountID = -1;

		for (int I = 0;I < aCashTrans.size();I++) {
			CCashTrans aCash = (CCashTrans) aCashTrans.get(I);
			if (aCash.TransactionId == aTemp.TransactionId && aCash.TypeNum == 43) {
				accountID = aCash.ToAccountId;
				lProceeds += aCash.Amount;
				break;
			}
		}
		
		// Without a cash record naming an account, the sale goes to default_account.
		if (accountID <= 0) accountID = default_account;
		
		double lPrice = 0;
		if (lSharesSold != 0) lPrice = lProceeds / lSharesSold;
		
		if (aAverage) {
			clubDatabase.addSellByAverageCost(convertNOCADate(aTemp.TransDate, 18, 0),
			      mapSecurityId(aTemp.SecurityId), lSharesSold, accountID, lPrice, aFee, lCostBasis, aTemp.Remarks);
		} else if (aSaleLots.size() > 0 && mapSecurityId(aTemp.SecurityId) > 0) {
			clubDatabase.addSell(convertNOCADate(aTemp.TransDate, 18, 0),
					mapSecurityId(aTemp.SecurityId), aSaleLots, lPrice, aFee, accountID, aTemp.Remarks);
		}	
	}

	/**
	 * Shares of one lot up to a date, excluding one record. The lot's own records add or subtract
	 * as in getSecurityShares. Each split (63) of the security dated strictly before aTransDate
	 * adds its Shares in proportion to the lot's part of the total just before the split, so a lot
	 * holding 30 of 100 shares gets 30 of a 100-share split.
	 */
	private double getBlockShares(long aSecurityID, long aBlockID, long aTransDate, long aExcludeID) {
		CSecTrans aTrans = null;
		double aShares = 0.0;

		for (int lCnt = 0;lCnt < aSecTrans.size();lCnt++) {
			aTrans = (CSecTrans) aSecTrans.get(lCnt);
			int aTransType = aTrans.TypeNum;
			if (aTrans.TransDate <= aTransDate && aTrans.Id != aExcludeID &&
					aTrans.SecurityId == aSecurityID) {
				if (aTransType == 41 ||
						aTransType == 42 ||
						aTransType == 58 ||
						aTransType == 59 ||
						aTransType == 60 ||
						aTransType == 61 ||
						aTransType == 110 ||
						aTransType == 62 ||
						aTransType == 64 ||
						aTransType == 65 ||
						aTransType == 66 ||
						aTransType == 111 ||
						aTransType == 69 ||
						aTransType == 70 ||
						aTransType == 71 ||
						aTransType == 112 ||
						aTransType == 74 ||
						aTransType == 75 ||
						aTransType == 76 ||
						aTransType == 113 ||

						aTransType == 92 ||
						aTransType == 93 ||
						aTransType == 94 ||
						aTransType == 95 ||
						aTransType == 109 ||
						aTransType == 96 ||
						aTransType == 100 ||
						aTransType == 101 ||
						aTransType == 103 ||
						aTransType == 104 ||
						aTransType == 105

				) continue;

				if (aTrans.Block == aBlockID) {
					if (aTransType == 43 ||
							aTransType == 44 ||
							aTransType == 73) {
						aShares -= aTrans.Shares;
					} else {
						aShares += aTrans.Shares;
					}
				} else if (aTransType == 63) { // split applies proportionally to this block
					// The recursive calls use the split's own date, so they only reach earlier
					// splits and always end.
					if (aTrans.TransDate < aTransDate) {
						double totalShares = getSecurityShares(aSecurityID, aTrans.TransDate, aTrans.Id);
						double totalBlockShares = getBlockShares(aSecurityID, aBlockID, aTrans.TransDate, aTrans.Id);

						if (totalShares != 0) {
							aShares += aTrans.Shares * totalBlockShares / totalShares;
						}
					}
				}
			}
		}

		return aShares;
	}

	/**
	 * Posts a split with the record's Shares as the shares added to the whole security. Cash comes
	 * from the group's 116 record, which also names the account (default_account if there is
	 * none); units and amount come from the group's 64 record. The last matching record wins in
	 * each case, and records with SecurityId 0 are skipped.
	 */
	private void importSplit(CSecTrans aTemp) throws AccountingException {
		if (aTemp.SecurityId == 0) return;
		
		System.out.println("\nImporting split for " + getSecurityName(aTemp.SecurityId) + " on date=" + CDate.dateToString(aTemp.TransDate));
		
		double blockSharesBefore = CUtils.round(getSecurityShares(aTemp.SecurityId, aTemp.TransDate, aTemp.Id), 6);
		double blockSharesForAll = aTemp.Shares;

		System.out.println("Split of " + getSecurityName(aTemp.SecurityId));
				System.out.println("shares before=" + blockSharesBefore + "; shares add=" + blockSharesForAll + "\n");

		long accountID = -1;
		double lFreshAmount = 0, lCostAmount = 0, lCostUnits = 0;
		
		for (int I = 0;I < aCashTrans.size();I++) {
			CCashTrans aCash = (CCashTrans) aCashTrans.get(I);
			
			if (aCash.TransactionId == aTemp.TransactionId && aCash.TypeNum == 116) {
				accountID = aCash.ToAccountId;
				lFreshAmount = aCash.Amount;
			}
		}
		
		for (int I = 0;I < aSecTrans.size();I++) {
			CSecTrans aSt = (CSecTrans) aSecTrans.get(I);
			if (aSt.TransactionId == aTemp.TransactionId && aSt.TypeNum == 64) {
				lCostUnits = aSt.Shares;
				lCostAmount = aSt.Amount;
			}
		}
		System.out.println("Add Split transaction to iclub database, accountId= " + accountID);
		System.out.println("Add Split transaction to iclub database, sharesAdd= " + blockSharesForAll);
		System.out.println("Add Split transaction to iclub database, frsh= " + lFreshAmount);
		
		clubDatabase.addSplit(convertNOCADate(aTemp.TransDate, 17, 30), mapSecurityId(aTemp.SecurityId), blockSharesForAll, lFreshAmount, lCostUnits, lCostAmount, accountID == -1 ? default_account : accountID, aTemp.Remarks);
		System.out.println("After add, securityId= " + mapSecurityId(aTemp.SecurityId));
	}

	/**
	 * Handles both spinoffs and mergers from the parent record. The parent price is its valuation
	 * on that date; cash and account come from the group's 117 or 118 record and merged-away lots
	 * from 73 records. For each security, the new lots (67, 72) and extra units (69, 74) received
	 * are collected. Nothing is posted when the parent has no new id.
	 */
	private void importSpinoff(CSecTrans aTemp, boolean isMerger) throws AccountingException {
		System.out.println("\nImporting spinoff for sec id=" + aTemp.SecurityId + " on date=" + CDate.dateToString(aTemp.TransDate));
		System.out.println("  id=" + aTemp.Id);
		
		double pps = 0;
		for (int I = 0;I < aValuations.size();I++) {
			CValuation aVal = (CValuation) aValuations.get(I);
			if (aVal.SecurityId == aTemp.SecurityId && aVal.TransDate == aTemp.TransDate) {
				pps = aVal.Price;
				break;
			}
		}
		
		long accountID = -1;
		double lCashReceived = 0;
		
		for (int I = 0;I < aCashTrans.size();I++) {
			CCashTrans aCash = (CCashTrans) aCashTrans.get(I);
			if (aCash.TransactionId == aTemp.TransactionId
				&& (aCash.TypeNum == 117 || aCash.TypeNum == 118)) {
				lCashReceived = aCash.Amount;
				accountID = aCash.ToAccountId;
			}
		}
		
		Vector aSetupArray = new Vector();
		Vector aBlocks = new Vector();
		Vector wdsArray = new Vector();
		Vector frCostArray = new Vector();
		for (int I = 0;I < aSecTrans.size();I++) {
			CSecTrans aSt = (CSecTrans) aSecTrans.get(I);
			if (aSt.TransactionId == aTemp.TransactionId) {
				if (aSt.TypeNum == 73) {
					wdsArray.add(new MergerCls(mapSecurityId(aSt.SecurityId), aSt.Shares, aSt.Amount, getExternalKey(aSt.SecurityId, aSt.Block), aSt.Price));
				}
			}
		}
		
		// Shares exclude the parent record itself; for a merger this value is replaced below.
		double marketValueOfParentShares = getSecurityShares(aTemp.SecurityId, aTemp.TransDate, aTemp.Id) * pps;
		
		double totalBefore = getSecurityShares(aTemp.SecurityId, aTemp.TransDate, aTemp.Id);
		
		System.out.println("Shares before spinoff = " + totalBefore);
		System.out.println("Price Per Share = " + pps);
		System.out.println("Market value of parent shares = " + marketValueOfParentShares);
		
		for (int I = 0;I < aSecurities.size();I++) {
			double sharesReceived = 0, costAmount = 0, unitsPurchased = 0;
			boolean foundBlocks = false;
			
			CSecurity aSec = (CSecurity) aSecurities.get(I);

			double newPPS = 0;
			for (int J = 0;J < aValuations.size();J++) {
				CValuation aVal = (CValuation) aValuations.get(J);
				if (aVal.TransDate == aTemp.TransDate && aVal.SecurityId == aSec.Id) {
					newPPS = aVal.Price;
					break;
				}
			}
			
			for (int J = 0;J < aSecTrans.size();J++) {
				CSecTrans aSt = (CSecTrans) aSecTrans.get(J);
				if (aSt.TransactionId == aTemp.TransactionId && aSt.SecurityId == aSec.Id) {
					if (aSt.TypeNum == 67 || aSt.TypeNum == 72) {
						sharesReceived += aSt.Shares;
						SpinOff2 aBlock = new SpinOff2(mapSecurityId(aSec.Id), aSt.Shares, aSt.Amount, getExternalKey(aSt.SecurityId, aSt.Block), newPPS);
						aBlocks.add(aBlock);
						foundBlocks = true;
					}
					if (aSt.TypeNum == 69 || aSt.TypeNum == 74) {
						sharesReceived += aSt.Shares;
						costAmount += aSt.Amount;
						unitsPurchased += aSt.Shares;
					}
				}
			}

			if (sharesReceived != 0 || costAmount != 0) {
				SpinOff aSpinOff = new SpinOff(mapSecurityId(aSec.Id), sharesReceived, 0, newPPS);
				aSetupArray.add(aSpinOff);
				
				FrCost aFrCost = new FrCost(mapSecurityId(aSec.Id), unitsPurchased, costAmount);
				frCostArray.add(aFrCost);
				
				// A security that received shares but has no lot records still gets one zero
				// block, carrying the external key of its lot 1.
				if (!foundBlocks) {
					SpinOff2 aBlock = new SpinOff2(mapSecurityId(aSec.Id), 0, 0, getExternalKey(aSec.Id, 1), 0);
					aBlocks.add(aBlock);
				}
			}
		}
		
		// For a merger the divisor is the total value of everything received, so with positive
		// prices the fractions add up to 1. A spinoff divides by the parent's own market value
		// instead.
		if (isMerger) {
			marketValueOfParentShares = 0;
			// to not cause precision errors, first reweight after that.
			for (int I = 0;I < aSetupArray.size();I++) {
				SpinOff aSpinOff = (SpinOff) aSetupArray.elementAt(I);
				marketValueOfParentShares += aSpinOff.shares * aSpinOff.pricePerShare;
			}
		}

		for (int I = 0;I < aSetupArray.size();I++) {
			// Now calculate the cost basis
			SpinOff aSpinOff = (SpinOff) aSetupArray.elementAt(I);
			
			double sharesReceivedInThisSpinoff = aSpinOff.shares;		

			System.out.println("price per share = " + aSpinOff.pricePerShare);
			System.out.println("shares received = " + sharesReceivedInThisSpinoff);
			// 50 new shares at 10 against a value of 2000 move 0.25 of the cost basis. A divisor
			// of 0 leaves the fraction as constructed.
			if (marketValueOfParentShares != 0) aSpinOff.costBasisFraction = Math.abs(aSpinOff.pricePerShare * sharesReceivedInThisSpinoff / marketValueOfParentShares);
			
			System.out.println("cost basis moved = " + aSpinOff.costBasisFraction);
		}
		
		System.out.println("Writing " + aSetupArray.size() + " lots");
		if (mapSecurityId(aTemp.SecurityId) < 0) return;
		clubDatabase.addSpinoffMerger(convertNOCADate(aTemp.TransDate, 17, 30), 
				mapSecurityId(aTemp.SecurityId),
				pps, aSetupArray, aBlocks, wdsArray, frCostArray,
				 aTemp.Amount,
				  lCashReceived, accountID, isMerger, aTemp.Remarks);
		
		
	}

	/**
	 * Posts account income at 17:15 with code 12 for type 1, code 3 for type 2 (13 on a tax-free
	 * account) and code 11 otherwise.
	 */
	private void importCashTrans(CCashTrans aTemp) throws AccountingException {
		int DisCodeType = 11;
		if (aTemp.TypeNum == 1) {
			DisCodeType = 12;
		}
		if (aTemp.TypeNum == 2) {
			DisCodeType = 3;
		}

		// dividends on a tax free account use their own distribution type
		if (DisCodeType == 3 && isAccountTaxFree(aTemp.ToAccountId)) {
			DisCodeType = 13;
		}
		
		clubDatabase.addAccountIncome(convertNOCADate(aTemp.TransDate, 17, 15), DisCodeType, false, aTemp.Amount, aTemp.ToAccountId, aTemp.Remarks);
	}

	// 4.  TRANSACTION IMPORT

	private boolean importTransactions() {
		// Two counting passes total the groups to import, for progress. A security pass and then a
		// cash pass import each group once: every record is resolved to its group's main record
		// and dispatched on its TypeNum, and the TransactionId is then marked done so the rest of
		// the group is skipped. Any exception is logged and the method returns false.
		try {
			// Before importing, count the transactions that will be processed, grouped by
			// TransactionID. Transactions with a TransactionID of 0 are always processed.
			HashSet aCountedIDs = new HashSet();
			HashSet aTransactionIDs = new HashSet();
			int CurrentStep = 0;
			int UpdateSteps = 1;

			int lTotalTrans = 0;
			for (int I = 0;I < aSecTrans.size();I++) {
				CSecTrans aTemp = (CSecTrans) aSecTrans.get(I);
				// Records of a group already counted are skipped, unless they stand alone with
				// TransactionId 0.
				if (aTemp.TransactionId != 0 && aCountedIDs.contains(new Long(aTemp.TransactionId))) continue;
				boolean aProcess = true;
				CSecTrans aMain = getSecTransaction(getMainTransId(aTemp.Id, TRANS_SECURITY));
				if (aMain != null) {
					// The main record's code decides; codes outside these lists are still counted,
					// with a message.
					switch (aMain.TypeNum) {
					case 4:
					case 40:
					case 43:
					case 48:
					case 49:
					case 50:
					case 51:
					case 52:
					case 53:
					case 54:
					case 55:
					case 56:
					case 57:
					case 63:
					case 68:
					case 73:
					case 77:
					case 78:
					case 98:
					case 99:
					case 107:
					case 108:
						break;

					// Groups whose main record is a share withdrawal (44) or 124 are not counted
					// here.
					case 44:
					case 124:
						aProcess = false;
						break;

					default:
						System.out.println("Handler not implemented yet for transaction #" + aMain.TypeNum + ".");
						break;
					}

					if (aProcess) {
						if (aTemp.TransactionId != 0) aCountedIDs.add(new Long(aTemp.TransactionId));
						lTotalTrans++;
					}
				}
			}
			
			// Cash transactions
			long prevDate = 0;
			for (int I= 0; I < aCashTrans.size(); I++) {
				CCashTrans aTemp = (CCashTrans) aCashTrans.get(I);
				if (aTemp.TransactionId != 0 && aCountedIDs.contains(new Long(aTemp.TransactionId))) continue;
				boolean aProcess = true;
				
				CCashTrans aMain = getCashTransaction(getMainTransId(aTemp.Id, TRANS_CASH));
				if (aMain != null) {
					switch (aMain.TypeNum) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 10:
					case 11:
					case 12:
					case 13:
					case 14:
					case 15:
					case 16:
					case 18:
					case 19:
					case 125:
					case 133:
					case 135:
					case 136:
					case 150:
						break;
						
					default:
						// Distribution records count once per date, and only when the date differs
						// from the previous counted one, matching the import pass below.
						if (CTransCoding.isDist(aMain.TypeNum) && prevDate != aMain.TransDate) {
							prevDate = aMain.TransDate;
						} else {
							aProcess = false;
						}
						break;
					}
					
					if (aProcess) {
						if (aTemp.TransactionId != 0) aCountedIDs.add(new Long(aTemp.TransactionId));
						lTotalTrans++;
					}
				}
			}
			
			// This pass uses aTransactionIDs, which is separate from aCountedIDs, so counting does
			// not stop anything from being imported.
			for (int I = 0;I < aSecTrans.size();I++) {
				CSecTrans aTemp = (CSecTrans) aSecTrans.get(I);

				if (aTemp.TransactionId != 0 && aTransactionIDs.contains(new Long(aTemp.TransactionId))) continue;
				boolean aProcess = true;
				String TransName = null;
				CSecTrans aMain = getSecTransaction(getMainTransId(aTemp.Id, TRANS_SECURITY));
				// A share withdrawal resolves to a cash record Id. Clearing aMain leaves it to the
				// cash pass, where importWithdrawal collects the 44 records.
				if (aTemp.TypeNum == 44) aMain = null;

				if (aMain != null) {
					switch (aMain.TypeNum) {
					case 4:
						TransName = "beginning balance";
						importSecBegBal(aMain);
						break;

					case 40:
						TransName = "buy";
						importBuy(aMain);
						break;

					case 43:
						TransName = "sell";
						importSell(aMain);
						break;

					case 53:
						TransName = "reinvestment";
						importReinvestment(aMain);
						break;

					case 54:
						TransName = "reinvestment";
						importReinvestment(aMain);
						break;

					case 55:
						TransName = "reinvestment";
						importReinvestment(aMain);
						break;

					case 99:
						TransName = "reinvestment";
						importReinvestment(aMain);
						break;

					case 56:
						TransName = "reinvestment";
						importReinvestment(aMain);
						break;

					case 108:
						TransName = "reinvestment";
						importReinvestment(aMain);
						break;

					case 57:
						TransName = "reinvestment";
						importReinvestment(aMain);
						break;

					case 48:
					case 49:
					case 50:
					case 51:
					case 52:
					case 98:
					case 107:
						TransName = "cash income";
						importCashIncome(aMain);
						break;

					case 63:
						TransName = "split";
						importSplit(aMain);
						break;

					case 68:
						TransName = "spinoff";
						importSpinoff(aMain, false);
						break;

					case 73:
						TransName = "merger";
						importSpinoff(aMain, true);
						break;

					case 77:
						TransName = "foreign tax";
						importForTax(aMain);
						break;

					case 78:
						TransName = "charges paid";
						importCharges(aMain);
						break;

					default:
						aProcess = false;
						break;
					}

					if (aProcess) {
						if (aTemp.TransactionId != 0) aTransactionIDs.add(new Long(aTemp.TransactionId));
						CurrentStep += UpdateSteps;
						getStatusMonitor().update(60, CurrentStep, lTotalTrans);
						System.out.println((CurrentStep) + ". Security " + "transaction: " + TransName + " (type=" + aMain.TypeNum + " id=" + aMain.Id + " txid=" + aTemp.TransactionId + ")");
					}
				}
			}

			System.out.println("Importing cash transactions");

			long prevDistTime = 0;
			for (int I= 0; I < aCashTrans.size(); I++) {
				CCashTrans aTemp = (CCashTrans) aCashTrans.get(I);
				// Groups already imported in the security pass, such as the cash side of a buy or
				// a sell, are skipped here by TransactionId.
				if (aTemp.TransactionId != 0 && aTransactionIDs.contains(new Long(aTemp.TransactionId))) continue;
				boolean aProcess = true;
				String TransName = null;
				CCashTrans aMain = getCashTransaction(getMainTransId(aTemp.Id, TRANS_CASH));

				if (aMain != null) {
					switch (aMain.TypeNum) {
					case 1:
					case 2:
					case 3:
						TransName = "cash transaction";
						importCashTrans(aMain);
						break;

					case 4:
						TransName = "cash account beginning balances";
						importCashBegBal(aMain);
						break;

					case 10:
						TransName = "deposit";
						importDeposits(aMain);
						break;

					case 13:
					case 14:
					case 15:
					case 16:
						TransName = "withdrawal";
						importWithdrawal(aMain);
						break;

					case 5:
						TransName = "cash transfer";
						importCashTransfer(aMain);
						break;

					case 18:
					case 19:
						TransName = "member's beginning balances";
						importMemBegBal(aMain);
						break;

					case 11:
						TransName = "fee";
						importFee(aMain);
						break;

					case 12:
						TransName = "petty cash deposit";
						importPettyCashDep(aMain);
						break;
						
					case 150:
						TransName = "YearEndAdj";
						importYearEndAdj(aMain);
						break;
						
					case 0:
					case 125:
						TransName = "expense";
						importExpense(aMain);
						break;
						
					case 136:
						TransName = "eq. alloc. expense";
						importExpenseEA(aMain);
						break;
						
					case 133:
					case 135:
						TransName = "charitable donations";
						importCharity(aMain);
						break;
						
					default:
						// All distribution records of one date go through a single
						// importDistribution call. prevDistTime stops the later records of that
						// date, which sort together, from posting it again.
						if (CTransCoding.isDist(aMain.TypeNum) && prevDistTime != aMain.TransDate) {
							prevDistTime = aMain.TransDate;
							
							TransName = "distribution";
							importDistribution(aMain.TransDate);
						} else {
							aProcess = false;
						}
						break;
					}

					if (aProcess) {
						if (aMain.TransactionId != 0) aTransactionIDs.add(new Long(aMain.TransactionId));

						CurrentStep += UpdateSteps;
						getStatusMonitor().update(60, CurrentStep, lTotalTrans);
						System.out.println((CurrentStep) + ". Cash transaction: " + TransName + " (type=" + aMain.TypeNum + " id=" + aMain.Id + " txid=" + aTemp.TransactionId + ")");
					}
				}
			}
		} catch (Exception aException) {
			aException.printStackTrace(System.out);
			CUtils.logMessage(logFile, "Unable to process transaction(s)." + CUtils.showError(aException));
			return false;
		}
		return true;
	}

	/**
	 * True for the nine codes that getExternalKey treats as giving a lot its key, plus the spinoff
	 * lot codes 67 and 72.
	 */
	private boolean isCreateNewBlock(int type)
	{
		if (type == 40 ||
				type == 4 ||
				type == 53 ||
				type == 54 ||
				type == 55 ||
				type == 99 ||
				type == 56 ||
				type == 108 ||
				type == 57 ||
				type == 72 ||
				type == 67) return true;
		return false;
	}

	/**
	 * Looks up a lot by its external key through iAPI. A request for a real lot that finds nothing
	 * returns -1, while Block 0 returns whatever the lookup gives.
	 */
	private long getTaxLotId(long aSecurityID, long aBlock) throws AccountingException
	{
		long lotId = iAPI.Get_Tax_Lot_ID(getExternalKey(aSecurityID, aBlock));
		if (aBlock != 0 && lotId <= 0) {
			return -1;
		}

		return lotId;
	}

	/**
	 * Name of a file security by id, or "" when it is unknown.
	 */
	private String getSecurityName(long aSecID)
	{
		CSecurity aSec = null;
		for (int I = 0;I < aSecurities.size();I++) {
			aSec = (CSecurity) aSecurities.get(I);
			if (aSec.Id == aSecID) return aSec.Name;
		}
		return "";
	}
	
	/**
	 * File security by id, or null when it is unknown.
	 */
	private CSecurity getSecurity(long aSecID)
	{
		CSecurity aSec = null;
		for (int I = 0;I < aSecurities.size();I++) {
			aSec = (CSecurity) aSecurities.get(I);
			if (aSec.Id == aSecID) return aSec;
		}
		return null;
	}
	
	private void fixCorruptMergers ()
	{ // Joins merger records with the same date and security into one transaction
		// The first group met in list order absorbs every other 73 record with the same date and
		// security. lastTransId only skips rescanning while that group's records follow one
		// another, and a 73 record with TransactionId 0 never starts a merge but can be absorbed.
		long lastTransId = -1;
		
		for (int I = 0; I < aSecTrans.size(); I++) {
			CSecTrans aTemp1 = (CSecTrans) aSecTrans.get(I);
			
			if (aTemp1.TypeNum == 73 && aTemp1.TransactionId != lastTransId && aTemp1.TransactionId != 0) {
				for (int J = 0; J < aSecTrans.size(); J++) {
					CSecTrans aTemp2 = (CSecTrans) aSecTrans.get(J);
					
					if (aTemp2.TypeNum == 73 && aTemp2.TransDate == aTemp1.TransDate && aTemp2.SecurityId == aTemp1.SecurityId
							&& aTemp2.TransactionId != aTemp1.TransactionId) {
						uploadWarning("Fixed bad merger transaction " + aTemp2.TransactionId + " by making it part of transaction " + aTemp1.TransactionId);
						aTemp2.TransactionId = aTemp1.TransactionId;
					}
				}
				lastTransId = aTemp1.TransactionId;
			}
		}
	}
	
	// Builds the external lot key of a security lot and stores it in the
	// lot's Additions3.  Lots created by spinoffs/mergers are mapped to the
	// keys of the matching parent lots.
	private String getExternalKey(long aSecurityID, long aBlock) throws AccountingException {
		// make external key
		if (aBlock == 0) return "";

		// Scans the records of this security and lot in list order, and the first one with a
		// creating code or 67/72 decides. Keys have the form clubId,fileSecurityId newSecurityId
		// lot, so club 5, security 12 mapped to 340 and lot 3 give "5,12 340 3"; the security
		// import must have run for the middle part. Returns "" for lot 0 and null when no record
		// yields a key.
		for (int lCnt = 0;lCnt < aSecTrans.size();lCnt++) {
			CSecTrans aTemp = (CSecTrans) aSecTrans.get(lCnt);
			if (aTemp.SecurityId == aSecurityID && aTemp.Block == aBlock) {
				if (aTemp.TypeNum == 40 ||
						aTemp.TypeNum == 4 ||
						aTemp.TypeNum == 53 ||
						aTemp.TypeNum == 54 ||
						aTemp.TypeNum == 55 ||
						aTemp.TypeNum == 99 ||
						aTemp.TypeNum == 56 ||
						aTemp.TypeNum == 108 ||
						aTemp.TypeNum == 57) {
					CSecurity ss = getSecurity(aSecurityID);
					String mappedSecurityId = "";
					if (ss != null) mappedSecurityId = ss.Additions3;
					
					aTemp.Additions3 = clubId + "," + aTemp.SecurityId + " " + mappedSecurityId + " " + aTemp.Block;
					return aTemp.Additions3;
				} else if (aTemp.TypeNum == 72 || aTemp.TypeNum == 67) {
					// Use the from external key
					if (aTemp.Additions3 != null && !aTemp.Additions3.equals("")) {
						// A key already copied from a parent lot is reused without repeating the
						// match.
						return aTemp.Additions3;
					}
				}
				if (aTemp.TypeNum == 67 || aTemp.TypeNum == 72){
					// Handling mapping between spinoff blocks and parent blocks

					// 1. Get spinoff blocks
					Vector aFromBlocks = new Vector();
					Vector aToBlocks = new Vector();

					long aLastBlockID = -1;
					long aUpToBlock = -1;
					long aUpToSecurityID = -1;

					// From-lots are the new security's 67/72 lots within this group.
					for (int J = 0;J < aSecTrans.size();J++) {
						CSecTrans sst = (CSecTrans) aSecTrans.get(J);

						if (sst.TransactionId == aTemp.TransactionId &&
								sst.SecurityId == aTemp.SecurityId &&
								(sst.TypeNum == 67 || sst.TypeNum == 72)) {
							aFromBlocks.add(sst.Block + "");
						}
					}

					// The parent security is the one named by the group's 68 or 73 record.
					for (int J = 0;J < aSecTrans.size();J++) {
						CSecTrans sst = (CSecTrans) aSecTrans.get(J);

						if (sst.TransactionId == aTemp.TransactionId &&
								(sst.TypeNum == 68 || sst.TypeNum == 73)) {
							aUpToSecurityID = sst.SecurityId;
						}
					}

					// Highest lot number the parent security ever used, over all dates.
					for (int J = 0;J < aSecTrans.size();J++) {
						CSecTrans sst = (CSecTrans) aSecTrans.get(J);

						if (sst.SecurityId == aUpToSecurityID && sst.Block != 0 &&
								aUpToBlock < sst.Block) {
							aUpToBlock = sst.Block;
						}
					}

					// 2. Ok - get data about up-to blocks
					for (int J = 1;J <= aUpToBlock;J++) {
						// Parent lots 1..max are candidates: for 67, those still holding shares on
						// the record's date; for 72, those holding none. Lots are paired in
						// ascending order, and extra lots on the longer side are ignored.
						// From-lots 2 and 1 with parent lots 1 and 3 pair 1 with 1 and 2 with 3.
						double lBlockShares = getBlockShares(aUpToSecurityID, J, aTemp.TransDate, 0);

						if (!CUtils.isZero(lBlockShares, 6) &&
								aTemp.TypeNum != 72) {
							aToBlocks.add(J + "");
						} else if (CUtils.isZero(lBlockShares, 6) &&
								aTemp.TypeNum == 72) {
							aToBlocks.add(J + "");
						}
					}

					// 3. Now perform the match
					int cnt = aFromBlocks.size();

					// Pairs only as many lots as the shorter side holds.
					if (cnt != aToBlocks.size()) {
						if (cnt > aToBlocks.size())
							cnt = aToBlocks.size();
					}

					long FromBlocks[] = new long[cnt];
					long ToBlocks[] = new long[cnt];

					for (int k = 0;k < cnt;k++) {
						FromBlocks[k] = Long.parseLong((String) aFromBlocks.get(k));
						ToBlocks[k] = Long.parseLong((String) aToBlocks.get(k));
					}

					Arrays.sort(FromBlocks);

					for (int J = 0;J < FromBlocks.length;J++) {
						// Keys are written only to records from the current position onward; the
						// recursive call returns the parent lot's own key.
						for (int K = lCnt;K < aSecTrans.size();K++) {
							CSecTrans sst = (CSecTrans) aSecTrans.get(K);
							if (sst.TransactionId == aTemp.TransactionId &&
									(sst.TypeNum == 67 || sst.TypeNum == 72) &&
									sst.Block == FromBlocks[J] &&
									sst.SecurityId == aTemp.SecurityId) {
								sst.Additions3 = getExternalKey(aUpToSecurityID, ToBlocks[J]);
							}
						}
					}
					return aTemp.Additions3;
				}
			}
		}

		return null;
	}

	/**
	 * Runs the online import and always reports the outcome to the status monitor: as failed when
	 * _process returns false or throws.
	 */
	public boolean process(boolean convertingFromEA) throws AccountingException {
		boolean success = false;
		
		try {
			success = _process(convertingFromEA);
		} finally {
			if (success) getStatusMonitor().succeeded();
			else getStatusMonitor().failed();
		}
		return success;
	}
	
	/**
	 * Order matters. The steps are decode and merger repair, then clearing and committing the
	 * club's accounts, club settings, members, securities (so lot keys include new security ids),
	 * lot keys, accounts with transfer pairing, and finally valuations and transactions, which
	 * need every id rewritten. Only a complete run sets closed, which chooses between iAPI.close
	 * and iAPI.abort below.
	 */
	private boolean _process(boolean convertingFromEA) throws AccountingException {
		iAPI = new iClubAPI(clubId);
		iAPI.setUpdateBy(this.update_by);
		
		getStatusMonitor().update(10, 0, 0);
		
		// Decode club file
		if (!decode()) return false;
		
		fixCorruptMergers();
	
		boolean closed = false;
		try {
			// 1. Clear all items
			getStatusMonitor().update(20, 0, 0);
			iAPI.clearClubAccounts();
			iAPI.commit();
	
			// 2. Import Club
			// Set the club distribution scheme
			iAPI.Set_Distribution_Scheme(aClub.EarnDis.equals("1") ? 0 : 1);
	
			// Set the club's initial unit price
			iAPI.Set_Initial_Unit_Value(aClub.InitialUnitPrice);
	
			// Set the club's naic number
			iAPI.setNAICNumber(aClub.NaicClubNumber, true);
			
			iAPI.commit();
	
			System.out.println("Before importing members.");
	
			// 3. Import members, 4. Import securities
			if (importMembers(convertingFromEA) && importSecurities()) {
				iAPI.commit();

				// Set all lots
				for (int I = 0;I < aSecurities.size();I++) {
					CSecurity aTmpSecurity = (CSecurity)aSecurities.get(I);
					String aBlocks = "|";

					for (int J = 0;J < aSecTrans.size();J++) {
						CSecTrans aTemp = (CSecTrans)aSecTrans.get(J);
						if (aTemp.SecurityId == aTmpSecurity.Id && aTemp.Block != 0) {
							if (aBlocks.indexOf("|" + aTemp.Block + "|") == -1) {
								aBlocks = aBlocks + aTemp.Block + "|";
								getExternalKey(aTmpSecurity.Id, aTemp.Block);
							}
						}
					}
				}

				getStatusMonitor().update(40, 0, 0);
		
				// 5. Import cash accounts
				if (importAccounts()) {
					updateTransfer();
					iAPI.commit();
			
					// The name tables are handed over only after all three imports have filled
					// them.
					clubDatabase.AccountName = AccountName;
					clubDatabase.SecurityName = SecurityName;
					clubDatabase.MemberName = MemberName;
			
					// 6. Import values & transactions
					if (importValuations() && importTransactions()) {
						clubDatabase.writeTransactionsToDatabase(clubId, iAPI.connection, getStatusMonitor());
						closed = true;
					}
				}
			}
			
			return closed;
		} catch (Exception aException) {
			// The monitor gets the exception text joined with the UploadError texts of iAPI and
			// clubDatabase, separated by <br><br>.
			getStatusMonitor().update(aException.getMessage() + "<br><br>" 
					+ (iAPI.UploadError.length() > 0 ? iAPI.UploadError + "<br><br>" : "")
					+ clubDatabase.UploadError);
			throw new AccountingException(aException);
		} finally {
			// The lists are released whatever the outcome, so a later call on this instance finds
			// null lists.
			aClub = null;
			aMembers = null;
			aSecurities = null;
			aAccounts = null;
			aValuations = null;
			aSecTrans = null;
			aCashTrans = null;
			
			if (iAPI != null) {
				try {
					if (closed) {
						System.out.println("Calling close");
						iAPI.close();
						System.out.println("Close succeeded");
					} else {
						System.out.println("Close failed.");
						iAPI.abort(); 
					}
				} catch (Exception e) {
				}
			}
			iAPI = null;
		}
	}

	/**
	 * File-based counterpart of _process. It writes <clubId>_club with the four club fields in the
	 * order added, then the member, security, account and valuation files. It then imports the
	 * transactions into clubDatabase and has it write them under temp_directory, returning true
	 * only when every step succeeded.
	 */
	public boolean processNCA3(String temp_directory) throws AccountingException
	{
		// Decode club file
		if (!decode()) return false;
		this.temp_directory = temp_directory;

		fixCorruptMergers();
		
		boolean closed = false;
		try {
			ArrayList list = new ArrayList();

			list.add(aClub.EarnDis);
			list.add(aClub.InitialUnitPrice + "");
			list.add(aClub.NaicClubNumber);
			list.add(aClub.Tin);

			// Each of the four club fields is written as one field of a single line.
			CUtils.writeLine(temp_directory + clubId + "_club", list, false);

			// 3. Import members, 4. Import securities
			if (importMembersNCA3() && importSecuritiesNCA3()) {
				// Set all lots
				for (int I = 0;I < aSecurities.size();I++) {
					CSecurity aTmpSecurity = (CSecurity)aSecurities.get(I);
					String aBlocks = "|";

					for (int J = 0;J < aSecTrans.size();J++) {
						CSecTrans aTemp = (CSecTrans)aSecTrans.get(J);
						if (aTemp.SecurityId == aTmpSecurity.Id && aTemp.Block != 0) {
							if (aBlocks.indexOf("|" + aTemp.Block + "|") == -1) {
								aBlocks = aBlocks + aTemp.Block + "|";
								getExternalKey(aTmpSecurity.Id, aTemp.Block);
							}
						}
					}
				}		

				// 5. Import cash accounts
				if (importAccountsNCA3()) {
					updateTransfer();

					clubDatabase.AccountName = AccountName;
					clubDatabase.SecurityName = SecurityName;
					clubDatabase.MemberName = MemberName;

					// 6. Import values & transactions
					if (importValuationsNCA3() && importTransactions()) {
						clubDatabase.writeTransactionsToDatabaseNCA3(clubId, temp_directory);
						closed = true;
					}
				}
			}

			return closed;
		} catch (Exception aException) {
			System.out.println((aException.getMessage() + "\n\n"
					+ (iAPI != null && iAPI.UploadError.length() > 0 ? iAPI.UploadError + "\n\n" : "")
					+ clubDatabase.UploadError));
			throw new AccountingException(aException);
		} finally {
			aClub = null;
			aMembers = null;
			aSecurities = null;
			aAccounts = null;
			aValuations = null;
			aSecTrans = null;
			aCashTrans = null;
		}
	}
	
	/**
	 * Applies to every person Add_Person_To_ICLUB creates; set it before process runs.
	 */
	public void setDoesImportSSNs(boolean importSSNs)
	{
		doesImportSSNs = importSSNs;
	}
	
	/**
	 * Stored as update_by and passed to iAPI when _process starts, so it must be set before that.
	 */
	public void setPersonID(long aPersonID)
	{
		update_by = aPersonID;
	}
	
	private boolean doesImportSSNs()
	{
		return doesImportSSNs;
	}

	private UploadStatusMonitor getStatusMonitor()
	{
		return statusMonitor;
	}

	public void setStatusMonitor(UploadStatusMonitor monitor)
	{
		statusMonitor = monitor;
	}

	/**
	 * Default monitor; every callback does nothing.
	 */
	private static class NullStatusMonitor implements UploadStatusMonitor {

		public NullStatusMonitor()
		{
		}

		@Override
		public void update(
				int currentStep,
				long currentStepStatus,
				long currentStepStatusFull) 
		{
		}

		@Override
		public void update(String errors) 
		{
		}

		@Override
		public void succeeded() 
		{
		}

		@Override
		public void failed() 
		{
		}

		@Override
		public void update(HashMap lSSNValidFailedMap) 
		{
		}
	}

	/**
	 * Command-line entry: args[0] names the input file and args[1] the club id, and processNCA3
	 * writes into the system temp directory. Any failure, missing arguments included, is printed
	 * and also written as a stack trace to <clubId>_exception in that directory, with club id 0
	 * when parsing failed.
	 */
	public static void main(String[] args) 
	{
		long clubID = 0;
		String temp_directory = "";
		
		try {
			// The temp directory is taken as the parent of a newly created temp file, or the
			// current directory when that fails.
			temp_directory = File.createTempFile("123", "456").getParent();
		} catch (IOException e1) {
			temp_directory = new File(".").getAbsolutePath();
		}
		
		if (!temp_directory.endsWith(File.separator)) temp_directory += File.separator;

		System.out.println("Temp directory=" + temp_directory);
		
		try {
			clubID = Long.parseLong(args[1]);
			new i11(CUtils.getFile(args[0]), clubID).processNCA3(temp_directory);	
		} catch (Exception e) {
			try {
				FileWriter aWriter = new FileWriter(temp_directory + clubID + "_exception");
				e.printStackTrace(new PrintWriter(aWriter));
				aWriter.close();
			} catch (Exception ee) {
			}
			e.printStackTrace(System.out);
		}
	}

	/**
	 * One more than the largest TransactionId in either list, and never below 2 because the search
	 * starts at 1. Each call rescans, so ids just assigned by the caller are taken into account.
	 */
	private long getNextTransId()
	{
		long nextId = 1;
		for (int I = 0;I < aCashTrans.size();I++) {
			CCashTrans t = (CCashTrans) aCashTrans.get(I);
			if (t.TransactionId > nextId) nextId = t.TransactionId;
		}
		
		for (int I = 0;I < aSecTrans.size();I++) {
			CSecTrans t = (CSecTrans) aSecTrans.get(I);
			if (t.TransactionId > nextId) nextId = t.TransactionId;
		}
		
		return nextId + 1;
	}
	
	/**
	 * Re-pairs transfers. Every type 5 and 6 record loses its group; each type 5 then takes the
	 * first unpaired type 6 with the same date and amount, equal remarks ignoring case, and a
	 * ToAccountId other than its own FromAccountId. Without a match the remarks test is dropped.
	 * Runs after the account import, so the account test compares new ids.
	 */
	private void updateTransfer()
	{
		for (int I = 0;I < aCashTrans.size();I++) {
			CCashTrans aTemp = (CCashTrans) aCashTrans.get(I);
			if (aTemp.TypeNum == 5 || aTemp.TypeNum == 6) aTemp.TransactionId = 0;
		}
		
		// Stablization
		for (int I = 0;I < aCashTrans.size();I++) {
			CCashTrans aTemp = (CCashTrans) aCashTrans.get(I);
			if (aTemp.TypeNum == 5) {
				boolean found = false;

				for (int J = 0;J < aCashTrans.size();J++) {
					CCashTrans aTemp2 = (CCashTrans) aCashTrans.get(J);
					if (aTemp2.TransDate == aTemp.TransDate 
							&& aTemp2.Amount == aTemp.Amount
							&& aTemp2.TypeNum == 6
							&& aTemp2.Remarks.equalsIgnoreCase(aTemp.Remarks)
							&& aTemp2.ToAccountId != aTemp.FromAccountId
							&& aTemp2.TransactionId == 0
					) {
						// Both halves share a fresh TransactionId, which makes the type 6 record
						// ineligible for later type 5 records; an unmatched type 5 keeps 0.
						aTemp2.TransactionId = aTemp.TransactionId = getNextTransId();
						found = true;
						break;
					}
				}
				
				if (!found) {
					for (int J = 0;J < aCashTrans.size();J++) {
						CCashTrans aTemp2 = (CCashTrans) aCashTrans.get(J);
						if (aTemp2.TransDate == aTemp.TransDate 
								&& aTemp2.Amount == aTemp.Amount
								&& aTemp2.TypeNum == 6
								&& aTemp2.ToAccountId != aTemp.FromAccountId
								&& aTemp2.TransactionId == 0
						) {
							aTemp2.TransactionId = aTemp.TransactionId = getNextTransId();
							found = true;
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Cost basis of one lot up to a date. It starts from the cost of the record that created the
	 * lot plus connected commissions and fees, then applies lot-less adjustments in proportion to
	 * the lot's share and subtracts amounts taken from the lot and its share of 57 records on
	 * other lots. Same-day records after a non-zero aExcludeID are left out, and the loops stop
	 * past the date, so the list must be sorted.
	 */
	private double getBlockCostBasis(long aSecurityID, long aBlockID, long aTransDate, long aExcludeID)
	{
		double aAmount = 0.0;
		CSecTrans aTrans = null;
		
		// cost of the transaction that created the block
		for (int lCnt = 0;lCnt < aSecTrans.size();lCnt++) {
			aTrans = (CSecTrans) aSecTrans.get(lCnt);
			int aTransType = aTrans.TypeNum;
			if (aTrans.TransDate > aTransDate || (aTrans.TransDate == aTransDate && aExcludeID != 0 && aTrans.Id > aExcludeID)) break;

			if (aTrans.SecurityId != aSecurityID || aTrans.Block != aBlockID) continue;

			if (aTransType == 40) {
				aAmount = aTrans.Amount + getConnectedAmount(aTrans.TransactionId, 41);
				if (CDate.getYear(aTrans.TransDate) >= 2001) {
					aAmount += getConnectedAmount(aTrans.TransactionId, 42);
				}
			} else if (aTransType == 53) {
				aAmount = aTrans.Amount + getConnectedAmount(aTrans.TransactionId, 92);
			} else if (aTransType == 54) {
				aAmount = aTrans.Amount + getConnectedAmount(aTrans.TransactionId, 93);
			} else if (aTransType == 55) {
				aAmount = aTrans.Amount + getConnectedAmount(aTrans.TransactionId, 94);
			} else if (aTransType == 99) {
				aAmount = aTrans.Amount + getConnectedAmount(aTrans.TransactionId, 100);
			} else if (aTransType == 56) {
				aAmount = aTrans.Amount + getConnectedAmount(aTrans.TransactionId, 95);
			} else if (aTransType == 108) {
				aAmount = aTrans.Amount + getConnectedAmount(aTrans.TransactionId, 109);
			} else if (aTransType == 57) {
				// Type 57 adds commission 96 and takes off its group's 122 and 123 amounts.
				aAmount = aTrans.Amount + getConnectedAmount(aTrans.TransactionId, 96) -
						getConnectedAmount(aTrans.TransactionId, 122) - getConnectedAmount(aTrans.TransactionId, 123);
			} else {
				aAmount = aTrans.Amount;
			}

			if (CTransCoding.isReinvestDist(aTransType) && CDate.getYear(aTrans.TransDate) >= 2001) {
				aAmount += getConnectedAmount(aTrans.TransactionId, 58) +
						getConnectedAmount(aTrans.TransactionId, 59) +
						getConnectedAmount(aTrans.TransactionId, 61) +
						getConnectedAmount(aTrans.TransactionId, 101) +
						getConnectedAmount(aTrans.TransactionId, 60) +
						getConnectedAmount(aTrans.TransactionId, 110) +
						getConnectedAmount(aTrans.TransactionId, 62);
			}
			// The first record of the lot sets the starting cost, whatever its code.
			break;
		}
		
		// A lot without cost needs none of the adjustments below.
		if (aAmount == 0) return 0;
		
		long aBornDate = dateOfBlockBorn(aSecurityID, aBlockID);

		for (int lCnt = 0;lCnt < aSecTrans.size();lCnt++) {
			aTrans = (CSecTrans) aSecTrans.get(lCnt);
			int aTransType = aTrans.TypeNum;

			if (aTrans.TransDate > aTransDate) break;

			if (aTrans.TransDate < aBornDate) continue;

			if ((aTrans.TransDate == aTransDate) && (aExcludeID != 0) && (aTrans.Id > aExcludeID)) break;

			if (aTrans.SecurityId == aSecurityID) {
				if (aTrans.Block == 0) {
					if (aTransType == 68 ||
							aTransType == 64 ||
							aTransType == 52) {
						// Lot-less 68, 64 and 52 records remove cost in proportion to this lot's
						// share of the security's cost just before them: removing 500 when the lot
						// holds 300 of 1500 takes 100.
						aAmount -= aTrans.Amount * getBlockCostBasis(aSecurityID, aBlockID, aTrans.TransDate, aTrans.Id - 1) /
								getSecurityCostBasis(aSecurityID, aTrans.TransDate, aTrans.Id - 1);
					} else if (aTransType == 78) {
						// A charge (78) in the lot's birth year is spread only over the lots born
						// in that year, in proportion to their cost.
						if (CDate.getYear(aTrans.TransDate) == CDate.getYear(aBornDate)) {
							// cost basis of the blocks born in the same year as this charge
							double sameYearCostBasis = 0;
							for (int J = 1; J <= getMaxBlock(aSecurityID, aTrans.TransDate); J++) {
								long jBornDate = dateOfBlockBorn(aSecurityID, J);

								if (CDate.getYear(jBornDate) == CDate.getYear(aTrans.TransDate)) {
									sameYearCostBasis += getBlockCostBasis(aSecurityID, J, aTrans.TransDate, aTrans.Id - 1);
								}
							}
							if (sameYearCostBasis != 0)
								aAmount += aTrans.Amount * getBlockCostBasis(aSecurityID, aBlockID, aTrans.TransDate, aTrans.Id - 1) / sameYearCostBasis;
						}
					}
				}
			}
		}

		// decrease by amount sold/withdrawn/merged from this block
		for (int lCnt = 0;lCnt < aSecTrans.size();lCnt++) {
			aTrans = (CSecTrans) aSecTrans.get(lCnt);
			int aTransType = aTrans.TypeNum;

			if (aTrans.TransDate > aTransDate) break;
			if (aTrans.TransDate < aBornDate) continue;
			if ((aTrans.TransDate == aTransDate) && (aExcludeID != 0) && (aTrans.Id > aExcludeID)) break;

			if (aTrans.SecurityId == aSecurityID) {
				if (aTrans.Block == aBlockID) {
					if (aTransType == 43 ||
							aTransType == 44 ||
							aTransType == 73) {
						aAmount -= aTrans.Amount;
					}
				}
			}
		}

		// now decrease by the share of reinvested return of capital in other blocks
		for (int lCnt = 0;lCnt < aSecTrans.size();lCnt++) {
			aTrans = (CSecTrans) aSecTrans.get(lCnt);
			int aTransType = aTrans.TypeNum;

			if (aTrans.TransDate > aTransDate) break;
			if (aTrans.TransDate < aBornDate) continue;
			if ((aTrans.TransDate == aTransDate) && (aExcludeID != 0) && (aTrans.Id > aExcludeID)) break;

			if (aTrans.SecurityId == aSecurityID) {
				if (aTrans.Block != aBlockID) {
					if (aTransType == 57) {
						double totalLessReinvest = (aTrans.Amount -
								getConnectedAmount(aTrans.TransactionId, 123) -
								getConnectedAmount(aTrans.TransactionId, 122)
								);
						double totalBefore = getBlockCostBasis(aSecurityID, aBlockID, aTrans.TransDate, aTrans.Id - 1);
						double allBefore = getSecurityCostBasis(aSecurityID, aTrans.TransDate, aTrans.Id - 1);

						aAmount -= totalLessReinvest * totalBefore/allBefore;
					}
				}
			}
		}

		return aAmount;
	}

	/**
	 * Sums Amount over the security records of one group with one code and one security.
	 */
	private double getConnectedAmount (
			long iTransactId,
			int  iTransactionType,
			long iSecurityId)
	{
		double lValue = 0.0;
		CSecTrans aSt = null;

		for (int lCnt = 0; lCnt < aSecTrans.size(); lCnt++) {
			aSt = (CSecTrans) aSecTrans.get(lCnt);

			if (aSt.TransactionId == iTransactId && aSt.TypeNum == iTransactionType &&
					aSt.SecurityId == iSecurityId) {
				lValue += aSt.Amount;
			}
		}

		return lValue;
	}

	/**
	 * Same without the security test; gives 0 when the group has no record of that code.
	 */
	private double getConnectedAmount(long iTransactId, int iTransactionType)
	{
		double lValue = 0.0;
		CSecTrans aSt = null;

		for (int lCnt = 0;lCnt < aSecTrans.size();lCnt++) {
			aSt = (CSecTrans) aSecTrans.get(lCnt);

			if (aSt.TransactionId == iTransactId && aSt.TypeNum == iTransactionType) {
				lValue += aSt.Amount;
			}
		}

		return lValue;
	}

	/**
	 * Sums Amount over the cash records of one group with one code.
	 */
	private double getConnectedCashAmount(long iTransactId, int iTransactionType)
	{
		double lValue = 0.0;

		for (int lCnt = 0;lCnt < aCashTrans.size();lCnt++) {
			CCashTrans aSt = (CCashTrans) aCashTrans.get(lCnt);

			if (aSt.TransactionId == iTransactId && aSt.TypeNum == iTransactionType) {
				lValue += aSt.Amount;
			}
		}

		return lValue;
	}

	/* returns date of block birth, including frac block birth date */
	private long dateOfBlockBorn(long aSecurityID, long aBlockID)
	{
		// The first record of the lot in list order decides. For 67 and 72, Additions1 must hold
		// the date value as a number, or parseLong throws; an unknown lot gives 0.
		long bornDate = 0;

		for (int lCnt = 0;lCnt < aSecTrans.size();lCnt++) {
			CSecTrans aTrans = (CSecTrans) aSecTrans.get(lCnt);
			if (aTrans.SecurityId == aSecurityID && aTrans.Block == aBlockID) {
				if (aTrans.TypeNum != 72 && aTrans.TypeNum != 67) {
					bornDate = aTrans.TransDate;
				} else {
					// frac block bornDate stored in Additions1
					bornDate = Long.parseLong(aTrans.Additions1);
				}
				
				break;
			}
		}

		return bornDate;
	}

	/**
	 * A date of 0 means no limit.
	 */
	private long getMaxBlock(long aSecurityID)
	{
		return getMaxBlock(aSecurityID, 0);
	}
	
	/**
	 * Highest lot number of the security among records up to aLatestDate; the break relies on the
	 * date order.
	 */
	private long getMaxBlock(long aSecurityID, long aLatestDate)
	{
		long max = 0;
		CSecTrans aTrans = null;

		for (int lCnt = 0;lCnt < aSecTrans.size();lCnt++) {
			aTrans = (CSecTrans) aSecTrans.get(lCnt);
			
			if (aLatestDate != 0 && aTrans.TransDate > aLatestDate) break;
			if (aTrans.SecurityId == aSecurityID && aTrans.Block > max) max = aTrans.Block;
		}

		return max;
	}

	/**
	 * Orders valuations and transactions by TransDate, then by Id; on the same date, security
	 * records of type 78 come after the others. Objects of other types compare as 0.
	 */
	final class CSortData
		implements Comparator
	{
		public CSortData()
		{
		}

		public int compare(Object o1, Object o2)
		{
			if (o1 instanceof CValuation) {
				CValuation a = (CValuation) o1;
				CValuation b = (CValuation) o2;
				if (a.TransDate != b.TransDate) {
					return (a.TransDate - b.TransDate < 0) ? -1 : 1;
				}

				return (a.Id - b.Id < 0) ? -1 : 1;
			} else if (o1 instanceof CCashTrans) {
				CCashTrans a = (CCashTrans) o1;
				CCashTrans b = (CCashTrans) o2;
				if (a.TransDate != b.TransDate) {
					return (a.TransDate - b.TransDate < 0) ? -1 : 1;
				}

				return (a.Id - b.Id < 0) ? -1 : 1;
			} else if (o1 instanceof CSecTrans) {
				CSecTrans a = (CSecTrans) o1;
				CSecTrans b = (CSecTrans) o2;
				if (a.TransDate != b.TransDate) {
					return (a.TransDate - b.TransDate < 0) ? -1 : 1;
				}

				// charges paid sort last on their date
				if (a.TypeNum == 78 && b.TypeNum != 78) {
					return 1;
				}
				if (b.TypeNum == 78 && a.TypeNum != 78) return -1;

				return (a.Id - b.Id < 0) ? -1 : 1;
			}
			return 0;
		}
	}
	
	// Converts the record types used for legacy StkDiv-Old transactions
	// so that they emulate the spinoff transaction form.
	private void updateSpinoffOld()
	{
		// For each 67 record with no 68 record of the same date and group, the remark after its
		// first space names the parent security by case-insensitive prefix, so "Spin Alpha
		// Holdings" looks for a name starting with "alpha holdings". A new 68 record with zero
		// amounts starts a fresh group for it.
		for (int I = 0; I < aSecTrans.size(); I++) {
			CSecTrans aTemp = (CSecTrans) aSecTrans.get(I);
			if (aTemp.TypeNum == 67) {
				boolean isFound = false;

				for (int J = 0; J < aSecTrans.size(); J++) {
					CSecTrans aTemp2 = (CSecTrans) aSecTrans.get(J);
					if (aTemp2.TransDate == aTemp.TransDate && 
						aTemp2.TransactionId  == aTemp.TransactionId &&
						aTemp2.TypeNum == 68) {
						isFound = true;
						break;
					}
				}
				
				if (!isFound) {
					String xRemark = aTemp.Remarks;
					xRemark = xRemark.substring(xRemark.indexOf(" ") + 1);
					long aOldSecId = getSecurityByName(xRemark);

				    if (aOldSecId != -1) {
				    	CSecTrans origTran = new CSecTrans(68,
						       					aTemp.TransDate,
				 			                    aOldSecId, 0.0, 0.0, 0, "Automatically added by converter");
				    	
					    origTran.TransactionId = getNextTransId();
					    
					    aSecTrans.add(origTran);

					    System.out.println("STKDIV_OLD was added for " + xRemark);

					    double totValue = 0.0;
					    for (int J = 0; J < aSecTrans.size(); J++) {
					     aTemp = (CSecTrans) aSecTrans.get(J);
					     
					     // Every 67, 69, 70, 71 and 104 record on that date, whatever its
					     // security, and every cash 117 record on that date joins the new group.
					     if (aTemp.TransDate == origTran.TransDate) {
					      if (aTemp.TypeNum == 67  ||
					    	  aTemp.TypeNum == 69        ||
					    	  aTemp.TypeNum == 104 ||
					    	  aTemp.TypeNum == 70 ||
					    	  aTemp.TypeNum == 71) {
					      aTemp.TransactionId = origTran.TransactionId;
					      }
					    
					      // Combine to one value
					      if (aTemp.TypeNum == 69 || aTemp.TypeNum == 67) {
					    	  totValue += aTemp.Amount;
					      }
					     }
					    }
					    
					    // Fix for cash transaction
					    for (int J = 0; J < aCashTrans.size(); J++) {
					     CCashTrans aCash = (CCashTrans) aCashTrans.get(J);
					     
					     if (aCash.TransDate == origTran.TransDate &&
					    	 aCash.TypeNum == 117) {
					      aCash.TransactionId = origTran.TransactionId;
					      
					     }
					    }
					    
				    } else {
					    System.out.println("Tried to add StkDiv-Old transaction, but couldn determine old security :(");
				    }
				}
			}
		}
	}
	
	private void updateSplitsForDifferentDates ()
	{
		// Repairs 64 records that lack a 63 record of the same date and security. When a 63 record
		// exists one day earlier, every split-coded security record of that security on either day
		// moves to the later day and into one fresh group, and so does every split-coded cash
		// record on either day whose trimmed remarks name that security.
		long prevDate = 0;
		
		// split records dated one day before their fraction records
		for (int I = 0; I < aSecTrans.size(); I++) {
			CSecTrans aTemp = (CSecTrans) aSecTrans.get(I);
			// If it is on wrong date
			if (aTemp.TypeNum == 64 && getRecordId(aTemp.TransDate, 63, aTemp.SecurityId) == -1) {
				long transTime = CDate.dateDaysPlus(aTemp.TransDate, -1);
				
				if (getRecordId(transTime, 63, aTemp.SecurityId) != -1) {
					long nextId = getNextTransId();
				
					System.out.println("Fixing date corruption in split for " + CDate.dateToString(aTemp.TransDate));

					for (int J = 0; J < aSecTrans.size(); J++) {
						CSecTrans lTemp = (CSecTrans) aSecTrans.get(J);
						
						if ((lTemp.TransDate == aTemp.TransDate || lTemp.TransDate == transTime)
								&& lTemp.SecurityId == aTemp.SecurityId && CTransCoding.isSplit(lTemp.TypeNum)) {
							lTemp.TransDate = aTemp.TransDate;
							lTemp.TransactionId = nextId;
						}
					}
					
					for (int J = 0; J < aCashTrans.size(); J++) {
						CCashTrans lTemp = (CCashTrans) aCashTrans.get(J);
						
						if ((lTemp.TransDate == aTemp.TransDate || lTemp.TransDate == transTime)
								&& getSecurityByName(lTemp.Remarks.trim()) == aTemp.SecurityId && CTransCoding.isSplit(lTemp.TypeNum)) {
							lTemp.TransDate = aTemp.TransDate;
							lTemp.TransactionId = nextId;
						}
					}
				}
			}
		}
		
		// fraction records without any split record
		ArrayList aSplitToAdd = new ArrayList();
		
		// 64 records still without a same-day 63 record get a synthetic 63 record of zero amount
		// in their own group.
		for (int I = 0; I < aSecTrans.size(); I++) {
			CSecTrans aTemp = (CSecTrans) aSecTrans.get(I);
			if (aTemp.TypeNum == 64 && getRecordId(aTemp.TransDate, 63, aTemp.SecurityId) == -1) {
				System.out.println("Fixing SPLIT corruption in split for " + CDate.dateToString(aTemp.TransDate));
		
				CSecTrans lTempSplit = new CSecTrans(63, aTemp.TransDate, aTemp.SecurityId, 0.0, 0.0, 0, "repaired");
				// The Id comes from the list size and position, so position 57 in a 200-record
				// list gives 258. The record is appended here and sorted into place by decode.
				lTempSplit.Id = aSecTrans.size() + I + 1;
				lTempSplit.TransactionId = aTemp.TransactionId;

				aSplitToAdd.add(lTempSplit);
			}
		}
		
		for (int I = 0; I < aSplitToAdd.size(); I++) {
		 CSecTrans lTempSplit = (CSecTrans) aSplitToAdd.get(I);
		 
		 System.out.println("Adding SPLIT on " + CDate.dateToString(lTempSplit.TransDate) + ", TransactionId=" + lTempSplit.TransactionId + ", SecId=" + lTempSplit.SecurityId);
		     aSecTrans.add(lTempSplit);
		}
	}

	/**
	 * Id of the first record with this code, date and security, or -1 when there is none.
	 */
	private long getRecordId(long aDate, int aRecType, long aSecId)
	{
		for (int lCnt = 0;lCnt < aSecTrans.size();lCnt++) {
			CSecTrans aTrans = (CSecTrans) aSecTrans.get(lCnt);
			
			if (aTrans.TypeNum == aRecType && aTrans.TransDate == aDate && aTrans.SecurityId == aSecId) {
				return aTrans.Id;
			}
		}
		return -1;
	}

	/**
	 * Case-insensitive prefix match on the trimmed argument: the first security in list order
	 * whose name starts with it wins, and -1 means none does.
	 */
	private long getSecurityByName(String xSecurityNameOld)
	{
		xSecurityNameOld = xSecurityNameOld.trim().toLowerCase();
		
		for (int I = 0; I < aSecurities.size(); I++) {
			CSecurity aTemp = (CSecurity) aSecurities.get(I);
			if (aTemp.Name.toLowerCase().startsWith(xSecurityNameOld)) {
				return aTemp.Id;
			}
		}
		
		return -1;
	}
	
	/* /////////// CLUB DATABASE CODE ////////// */
	private double getUnitPrice(long atDate)
	{
		// Unit value at the latest complete valuation date on or before atDate. It divides the
		// securities' value at that date's prices, plus the balances of accounts other than Type
		// 4, plus the 128/129 balance, by the members' units, rounded to 6 places: (9000 + 1000 +
		// 0) / 1000 = 10. It returns the club's initial unit price when there is no complete date
		// or no units.
		boolean debug = false;

		double aUnitParticipatingPrice = aClub.InitialUnitPrice;
		double totalSecurities = 0;
		double totalCashAccounts = 0;
		double totalReceivables = 0;
		long   aValuationDate = getLatestValuationDate(atDate);
				
		// correctly return initial unit price
		if (aValuationDate == 0) return aUnitParticipatingPrice;

		if (debug) System.out.println("cp getUnitPrice #1 " + CDate.dateTimeToString(CDate.getCurrentDateTime()));

		// Go thru securities to count units sold
		// and thru valuations to get last unit prices
		// Initialize shares and prices
		double lNumShares[] = new double[aSecurities.size()];
		// Indexed like aSecurities. Shares are added for 40, 53 to 57, 99, 108, 4, 63, 67 and 72,
		// and taken off for 43, 44, 73, 134 and 137.
		Arrays.fill(lNumShares, 0.0);
		double lPrice[] = new double[aSecurities.size()];
		Arrays.fill(lPrice, 0.0);
		
		for (int I = 0;I < aSecTrans.size();I++) {
			CSecTrans aTemp = (CSecTrans) aSecTrans.get(I);
			if (aTemp.TransDate > aValuationDate) break;
			// a security missing from the security list is not imported and has no value here
			if (getSecurityIndexById(aTemp.SecurityId) < 0) continue;

			if (aTemp.TypeNum == 40 ||
					aTemp.TypeNum == 53 ||
					aTemp.TypeNum == 54 ||
					aTemp.TypeNum == 55 ||
					aTemp.TypeNum == 56 ||
					aTemp.TypeNum == 99 ||
					aTemp.TypeNum == 108 ||
					aTemp.TypeNum == 57 ||
					aTemp.TypeNum == 4 || 
					aTemp.TypeNum == 63 ||
					aTemp.TypeNum == 67 ||
					aTemp.TypeNum == 72) {
				lNumShares[getSecurityIndexById(aTemp.SecurityId)] += aTemp.Shares;
			} else if (aTemp.TypeNum == 43 ||
					aTemp.TypeNum == 44 ||
					aTemp.TypeNum == 73 ||
					aTemp.TypeNum == 134 || 
					aTemp.TypeNum == 137) {
				lNumShares[getSecurityIndexById(aTemp.SecurityId)] -= aTemp.Shares;
			}
		}

	 	for (int I = 0;I < aValuations.size();I++) {
			CValuation aTemp = (CValuation) aValuations.get(I);
			if (aTemp.TransDate == aValuationDate && getSecurityIndexById(aTemp.SecurityId) >= 0) {
				lPrice[getSecurityIndexById(aTemp.SecurityId)] = aTemp.Price;
			}
		}

		for (int I = 0;I < lNumShares.length;I++) {
			totalSecurities += lNumShares[I] * lPrice[I];
			
			if (debug) {
				CSecurity s = (CSecurity) aSecurities.get(I);
				System.out.println(s.Name + " value on "+CDate.dateToString(aValuationDate)+" = " + CUtils.trunc(lNumShares[I] * lPrice[I]) + " shares=" + CUtils.trunc(lNumShares[I],6));
			}
		}
			
		if (debug) System.out.println("Total securities value=" + CUtils.trunc(totalSecurities));
		if (debug) System.out.println("cp getUnitPrice #2 " + CDate.dateTimeToString(CDate.getCurrentDateTime()));
	
		for (int I = 0;I < aAccounts.size();I++) {
			CAccount aTemp = (CAccount) aAccounts.get(I);
			// Petty cash accounts (Type 4) are left out of the value.
			if (aTemp.Type == 4) continue;

			totalCashAccounts += getAccountBalance(aTemp.Id, aValuationDate);
		}
		
		if (debug) System.out.println("Total cash amount=" + CUtils.trunc(totalCashAccounts));
	
		totalReceivables = getWDLiabilityAccountBalance(aValuationDate);
		
		if (debug) System.out.println("Total cash + WD Liability = " + CUtils.trunc(totalCashAccounts + totalReceivables));
	
		// exactDate keeps expense records dated on the valuation date itself out of the count; see
		// getMembersUnits.
		double mUnitsOut = CUtils.round(getMembersUnits(aValuationDate, true), 6);

		if (debug) System.out.println("Total number of units=" + CUtils.trunc(mUnitsOut, 6));
	
		if (mUnitsOut != 0) {
			aUnitParticipatingPrice = CUtils.round((totalSecurities + totalCashAccounts + totalReceivables) / mUnitsOut, 6);
		}

		if (debug) {
			CUtils.logMessage (logFile, "UP as of " + CDate.dateToString(aValuationDate) +
							   " ts=" + totalSecurities + " tc=" + (totalCashAccounts + totalReceivables) + " units=" + mUnitsOut +
							   " result=" + aUnitParticipatingPrice);
		}
		return aUnitParticipatingPrice;
	}

	/**
	 * Position of a security in aSecurities, or -1 after printing a message.
	 */
	private int getSecurityIndexById(long secId)
	{
		for (int I=0; I<aSecurities.size(); I++) {
			if (((CSecurity) aSecurities.get(I)).Id == secId) {
				return I;
			}
		}
		
		System.out.println("FUCK!  No security with id="+secId);
		return -1;
	}

	// WITHDRAWAL IN CASH HOLDING
	private double getWDLiabilityAccountBalance(long atDate)
	{
		// Subtracts the Amount of every 128 or 129 cash record up to atDate. A record whose
		// Additions3 names a related record counts only while that related record is dated after
		// atDate.
		double aBalance = 0;
		CCashTrans aCashTrans2;

		for (int I = 0;I < aCashTrans.size();I++) {
			aCashTrans2 = (CCashTrans) aCashTrans.get(I);
			if (aCashTrans2.TransDate > atDate) break;
			
			if (aCashTrans2.TypeNum == 128 || aCashTrans2.TypeNum == 129) {
				if (aCashTrans2.Additions3 != null && aCashTrans2.Additions3.length() != 0) {
					// Additions3 holds the id of the related cash transaction
					if (getCashTransaction(Long.parseLong(aCashTrans2.Additions3)).TransDate > atDate) {
						aBalance -= aCashTrans2.Amount;
					}
				} else {
					aBalance -= aCashTrans2.Amount;
				}
			}
		}
		
		return aBalance;
	}
	
	/**
	 * Returns the latest valuation date on or before atDate on which every security holding
	 * positive shares (rounded to 6 places) has a price, trying earlier dates in turn; 0 means
	 * none qualifies. With prices on day 10 for A only and on day 5 for A and B, and B held on
	 * both days, a query for day 12 returns day 5.
	 */
	private long getLatestValuationDate(long atDate)
	{
		ArrayList aTimes = new ArrayList();
		int cur_vd = 0;
  
		// Finds the last valuation, by list position, dated on or before atDate.
		for (int I = aValuations.size();I>0;I--) {
			if (((CValuation) aValuations.get(I-1)).TransDate <= atDate){
				cur_vd = I;
				break;
				}
			}
				
		if (cur_vd == 0) return 0; 
		
		long lCur         = 0;
		boolean isOk      = false;
		long  cur_date    = 0;
		
//		Find and return last valuation date of all securities 
		for (int I=cur_vd;I>0;I--) {
			CValuation aTmpValuation = (CValuation) aValuations.get(I-1);

			if (aTmpValuation.TransDate != cur_date) {
				cur_date = aTmpValuation.TransDate;
				isOk = true;
				
// check for securities with positive shares held but without valuation

				for (int J = 0;J < aSecurities.size();J++) {
					CSecurity aTemp = (CSecurity) aSecurities.get(J);
					
					boolean found = false;
					// Looks for the security only among the valuations of cur_date at or before
					// position I, which lie together in the sorted list.
					for (int K = I;K>0;K--) {
						CValuation aTmpValuation2 = (CValuation) aValuations.get(K-1);
						
						if (aTmpValuation2.TransDate != cur_date) break;
						
						if (aTmpValuation2.SecurityId == aTemp.Id) {
							found = true;
							break;
						}
					}

					if (!found) {
						if (CUtils.round(getSecurityShares(aTemp.Id, cur_date), 6) > 0) {
							isOk = false;
							break;
						}
					}
				}

				if (isOk) break;
			}
		}
		
		return isOk ? cur_date : 0;
	}

	/**
	 * Returns the price recorded on aDate when there is one. Otherwise, unless exactDate, it
	 * returns the price on the latest complete valuation date, or 0 when there is none.
	 */
	private double getSecurityPrice(long aSecurityID, long aDate, boolean exactDate) {
		for (int lCnt=0; lCnt< aValuations.size(); lCnt++) {
			CValuation aTemp = (CValuation) aValuations.get(lCnt);

			if (aTemp.TransDate>aDate)
			{
				break;
			}

			if (aDate == aTemp.TransDate && aTemp.SecurityId == aSecurityID) {
				return aTemp.Price;
			}

		}

		if (exactDate) return 0.0;

		long aLatestDate = getLatestValuationDate(aDate);
		if (aLatestDate == 0) return 0.0;

		return getSecurityPrice(aSecurityID, aLatestDate, true);
	}

	private double getSecurityPrice(long aSecurityID, long aDate) {
		return getSecurityPrice(aSecurityID, aDate, false);
	}

	/**
	 * Cash balance of one account up to anDate, from the cash records that touch it plus the cash
	 * distributions paid into it. Codes 14, 16, 17, 18 and 19 are skipped, and so are group-level
	 * 10 to 12 records without a member. Type 5 and any record with a source account count as
	 * outflows by absolute amount, type 6 and records with only a target as inflows, and type 0
	 * adds its signed Amount.
	 */
	private double getAccountBalance(long aAccountID, long anDate)
	{
		double aBalance = 0;
		CCashTrans aCashTrans2;
		double aOutflows = 0;
		int aTransType = 0;
		CSecTrans aSecTrans2 = null;
		
		for (int I=0; I<aCashTrans.size(); I++) {
			aCashTrans2 = (CCashTrans) aCashTrans.get(I);
			if (aCashTrans2.TransDate > anDate) break;
			aTransType = aCashTrans2.TypeNum;
				
			if (aTransType == 14 || 
					aTransType == 16 ||
					aTransType == 19 || 
					aTransType == 18 ||
					aTransType == 17 ||
					(aCashTrans2.FromAccountId != aAccountID && aCashTrans2.ToAccountId != aAccountID) ||
					((aTransType == 10 || aTransType == 11 || aTransType == 12) && aCashTrans2.MemberId == 0)) continue;
				
			if (aTransType == 5) {
				aOutflows -= Math.abs(aCashTrans2.Amount);
			} else if (aTransType == 6) {
				aBalance += aCashTrans2.Amount;
			} else if (aTransType == 0) {
				aOutflows += aCashTrans2.Amount;
			} else if (aCashTrans2.FromAccountId != 0) {
				aOutflows -= Math.abs(aCashTrans2.Amount);
			} else if (aCashTrans2.ToAccountId != 0) {
				aBalance += aCashTrans2.Amount;
			}
		}

		for (int I=0; I<aSecTrans.size(); I++) {
			aSecTrans2 = (CSecTrans) aSecTrans.get(I);
			
			if (aSecTrans2.TransDate > anDate) break;
			
			if (CTransCoding.isCashDist(aSecTrans2.TypeNum) && aSecTrans2.AccountId == aAccountID) {
				aBalance += aSecTrans2.Amount;
			} 
		}

		return aBalance + aOutflows;
	}

	/**
	 * Also counts the units of expenses dated on anDate itself.
	 */
	private double getMembersUnits(long anDate)
	{
		return getMembersUnits(anDate, false);
	}
	
	/**
	 * Total units of all members up to anDate. Deposits, beginning balances and distributions add;
	 * withdrawals 13 to 16 without Additions3, and 128/129 records, subtract. Type 136 adds and
	 * 135 removes the expense's units, read from Additions2 or, when that is empty or 0, computed
	 * as Amount divided by the unit price and written back to Additions2 for later calls.
	 */
	private double getMembersUnits(long anDate, boolean exactDate)
	{
		CCashTrans aCashTrans2 = null;
		double aUnits = 0.0;

		for (int I=0; I<aCashTrans.size(); I++) {
			aCashTrans2 = (CCashTrans) aCashTrans.get(I);
				
			if (aCashTrans2.TransDate > anDate) break;
			if (aCashTrans2.MemberId != 0 || aCashTrans2.TypeNum == 136 ||
					aCashTrans2.TypeNum == 135 
			) {
				int aTransType = aCashTrans2.TypeNum;

				if (aTransType == 10 ||
						aTransType == 18 ||
						aTransType == 19 ||
						CTransCoding.isDist(aTransType)) {
					aUnits += aCashTrans2.Units;
				} else if ((aTransType == 13 || aTransType == 15 || aTransType == 14 || aTransType == 16)
						&& (aCashTrans2.Additions3 == null || aCashTrans2.Additions3.length() == 0)) {
					aUnits -= aCashTrans2.Units;
				} else if (aTransType == 128 || aTransType == 129) {
					aUnits -= aCashTrans2.Units;
				} else if (aTransType == 136 || aTransType == 135) {
					// With exactDate, expenses dated anDate are skipped. getUnitPrice asks this
					// way; without the test, an expense on that date with no cached units would
					// call getUnitPrice for its own date again and recurse without end.
					if ((!exactDate) || (anDate != aCashTrans2.TransDate)) {
						double aExpUnits = 0.0;
						if (!aCashTrans2.Additions2.equals("")) {
							try {
								aExpUnits = Double.parseDouble(aCashTrans2.Additions2);
							} catch (Exception aException) { }
						}
						
						if (aExpUnits == 0) {
							aExpUnits = aCashTrans2.Amount / getUnitPrice(aCashTrans2.TransDate);
							aCashTrans2.Additions2 = aExpUnits + "";
						}
						
						if (aTransType == 135) { 
							aExpUnits = -aExpUnits;
						}
						
						aUnits += aExpUnits;
					}
				}
			}
		}

		return aUnits;
	}

	/**
	 * Units of one member up to anDate, counted like getMembersUnits for the member's own records.
	 * Each 136 or 135 expense of any member adds or removes an equal share while the member's
	 * running units are non-zero at 4 places. The share is Amount over the unit price over the
	 * members active the day before: 300 at a price of 10 over 3 members gives 10 units each.
	 */
	private double getMemberUnits(long lId, long anDate)
	{
		CCashTrans aCashTrans2 = null;
		double aUnits = 0.0;

		for (int I=0; I<aCashTrans.size(); I++) {
			aCashTrans2 = (CCashTrans) aCashTrans.get(I);
				
			if (aCashTrans2.TransDate > anDate) break;
			if (aCashTrans2.MemberId != lId && aCashTrans2.TypeNum != 136 &&
					aCashTrans2.TypeNum != 135) continue;
			int aTransType = aCashTrans2.TypeNum;
				
			if (aTransType == 10 ||
					aTransType == 18 ||
					aTransType == 19 ||
					CTransCoding.isDist(aTransType)) {
				aUnits += aCashTrans2.Units;
			} else if ((aTransType == 13 || aTransType == 15 || aTransType == 14 || aTransType == 16)
					&& (aCashTrans2.Additions3 == null || aCashTrans2.Additions3.length() == 0)) {
				aUnits -= aCashTrans2.Units;
			} else if (aTransType == 128 || aTransType == 129) {
				aUnits -= aCashTrans2.Units;
			} else if (aTransType == 136) {
				if (CUtils.round(aUnits, 4) != 0) {
					int aCount = getActiveMembersNum(CDate.dateDaysPlus(aCashTrans2.TransDate, -1));
					
					if (aCount != 0) {
						aUnits += aCashTrans2.Amount / getUnitPrice(aCashTrans2.TransDate) / aCount;
					}
				}
			} else if (aTransType == 135) {
				if (CUtils.round(aUnits,4) != 0) {
					int aCount = getActiveMembersNum(CDate.dateDaysPlus(aCashTrans2.TransDate, -1));
					if (aCount != 0) {
						aUnits -= aCashTrans2.Amount / getUnitPrice(aCashTrans2.TransDate) / aCount;
					}
				}
			}
		}

		return aUnits;
	}

	// number of members whose last transaction is not a withdrawal (13, 14)
	private int getActiveMembersNum(long aDate)
	{
		// A member with no deposit or withdrawal history (last code 0) still counts as active.
		int sum = 0;
		
		for (int I=0; I<aMembers.size(); I++) {
			CMember aMemb = (CMember) aMembers.get(I);
			int lastTrans = getMemberLastTransaction(aMemb.Id, aDate);
					
			if (lastTrans != 13 && lastTrans != 14) sum++;
		}
		
		return sum;
	}

	// get the type of the last member deposit/withdrawal transaction up to "until"
	private int getMemberLastTransaction(long aMemberID, long until)
	{
		// Returns 0 when the member has no such record; the break relies on aCashTrans being
		// sorted by date.
		int lastType = 0;
		CCashTrans aCashTrans2 = null;

		for (int I=0; I<aCashTrans.size(); I++) {
			aCashTrans2 = (CCashTrans) aCashTrans.get(I);
				
			if (aCashTrans2.TransDate > until) break;
			
			if (aCashTrans2.MemberId != aMemberID) continue;
			int aTransType = aCashTrans2.TypeNum;

			if (aTransType == 10 ||
					aTransType == 18 ||
					aTransType == 19 ||
					aTransType == 13 ||
					aTransType == 15 ||
					aTransType == 14 ||
					aTransType == 16 ||
					aTransType == 128 ||
					aTransType == 129) {
				lastType = aCashTrans2.TypeNum;
			}
		}
		
		return lastType;
	}

}
