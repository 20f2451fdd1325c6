/*
 * Pairs club members decoded from an ICD file with the member records already stored for ClubID,
 * then writes the outcome back to the database. match wraps each file record in a FileMember,
 * loads OnlineMember rows, scores every file/online pair with weighted stringSim calls, and
 * greedily keeps the best-scoring pairs so each side is used at most once. Both sides are flagged
 * through alreadyMatched. The Matches list and those flags are the state that the later public
 * methods read, so match must run before any of them. main drives the whole sequence from a file
 * path and a club web id.
 */
import java.io.ByteArrayInputStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipInputStream;

public final class MatchMembers
{
	/**
	 * Bound as the club parameter in every query this class runs, so all lookups and writes are
	 * limited to this one club.
	 */
	long ClubID;
	ArrayList PossibleMatches;
	/**
	 * Accepted pairs: those picked by match in descending similarity order, then the pairs
	 * appended by addUnmatchedICDMembers.
	 */
	ArrayList Matches;
	FileMember[] FileMembers;
	OnlineMember[] OnlineMembers;

	private class FileMember
	{
		/**
		 * Set once the record is paired, either in match or in addUnmatchedICDMembers; unset
		 * entries are what getUnmatchedICDMembers and printMatches report as unmatched.
		 */
		boolean alreadyMatched;
		CMember m;

		FileMember(CMember m)
		{
			this.m = m;
			alreadyMatched = false;
		}
	}

	private class OnlineMember
	{
		boolean alreadyMatched = false;
		long id;
		String password;
		String SSN;
		String firstName;
		String lastName;
		String email;
		String street1;
		String street2;
		String city;
		String state;
		String zip;
		String country;
		String homePhone;
		String workPhone;

		OnlineMember(
			long id,
			String password,
			String SSN,
			String firstName,
			String lastName,
			String email,
			String street1,
			String street2,
			String city,
			String state,
			String zip,
			String country,
			String homePhone,
			String workPhone)
		{
			this.id = id;
			// Null columns become empty strings, so stringSim scores them 0 and field access in
			// the scoring and printing code cannot meet a null.
			this.password  = (password  == null) ? "" : password;
			this.SSN       = (SSN       == null) ? "" : SSN;
			this.firstName = (firstName == null) ? "" : firstName;
			this.lastName  = (lastName  == null) ? "" : lastName;
			this.email     = (email     == null) ? "" : email;
			this.street1   = (street1   == null) ? "" : street1;
			this.street2   = (street2   == null) ? "" : street2;
			this.city      = (city      == null) ? "" : city;
			this.state     = (state     == null) ? "" : state;
			this.zip       = (zip       == null) ? "" : zip;
			this.country   = (country   == null) ? "" : country;
			this.homePhone = (homePhone == null) ? "" : homePhone;
			this.workPhone = (workPhone == null) ? "" : workPhone;
		}
	}

	private class PossibleMatch implements Comparable
	{
		FileMember fm;
		OnlineMember om;
		int similarity;

		PossibleMatch(FileMember fm, OnlineMember om, int similarity)
		{
			this.fm = fm;
			this.om = om;
			this.similarity = similarity;
		}

		/**
		 * Orders by ascending similarity; match sorts with this and then walks the array from the
		 * end to get the highest scores first.
		 */
		public int compareTo(Object o)
		{
			return similarity - ((PossibleMatch)o).similarity;
		}
	}

	private boolean doesImportSSNs = true;
	public void setDoesImportSSNs(boolean b)
	{
		doesImportSSNs = b;
	}
	private boolean doesImportSSNs()
	{
		return doesImportSSNs;
	}


	iClubAPI iAPI= null;
	final static String Online_Member_Query =
					"SELECT M.ID," +
							"NL.Password," +
							"U.SSN," +
							"U.FirstName," +
							"U.LastName," +
							"NVL(U.Email,US.Email)," +
							"U.Street1," +
							"U.Street2," +
							"U.City," +
							"U.State," +
							"U.ZipCode," +
							"U.Country," +
							"U.HomePh," +
							"U.WorkPh " +
						"FROM UserInfo U, Member M, NOCALogin NL, Users US " +
						"WHERE M.ClubID = ?  " +
							"AND U.ID = M.UserInfoID  " +
							"AND NL.Club(+) = M.ClubID  " +
							"AND NL.Member(+) = M.ID  " +
							"AND US.ID(+) = M.UserID";


	/**
	 * Scores two strings from -1 to 10: 0 if either is null or empty, 10 if identical, 8 if equal
	 * ignoring case. Otherwise it scores by how long a common lowercase prefix they share: 4 for 8
	 * characters, 3 for 5, 2 for 3, 1 for 1, else -1. For example, "Johnson" and "Johnston" fail
	 * the 8-character check because "johnson" is only 7 long, but share "johns", so the score is
	 * 3.
	 */
	static int stringSim(String s1, String s2, boolean startsWithAtLeast)
	{
		if (s1 == null || s2 == null || s1.length() == 0 || s2.length() == 0)
			return 0;
		if (s1.equals(s2))
			return 10;
		s1 = s1.toLowerCase();
		s2 =s2.toLowerCase();
		if (s1.equals(s2))
			return 8;

		// With startsWithAtLeast set, a partial match earns nothing: a shared first character
		// gives 0 and a different one gives -1. This is used for SSN, city, state, zip and phones,
		// where a near miss should not add points.
		if (startsWithAtLeast)
		{
			if (s1.regionMatches(0,s2,0,1))
				return 0;
			else
				return -1;
		}
		else if (s1.regionMatches(0,s2,0,8))
			return 4;
		else if (s1.regionMatches(0,s2,0,5))
			return 3;
		else if (s1.regionMatches(0,s2,0,3))
			return 2;
		else if (s1.regionMatches(0,s2,0,1))
			return 1;
		else
			return -1;
	}

	static int stringSim(String s1, String s2)
	{
		return stringSim(s1,s2,false);
	}

	MatchMembers(long clubId, iClubAPI iAPI)
	{
		ClubID = clubId;
		PossibleMatches = new ArrayList();
		Matches = new ArrayList();
		this.iAPI = iAPI;
	}

	/**
	 * Opens its own connection, reads every person linked to ClubID through the member table, and
	 * replaces OnlineMembers with the rows in result order. The selected columns follow the
	 * OnlineMember constructor's parameter order, and the column names are prefixed with names
	 * from iAPI.db_name.
	 */
	private void getOnlineMembers() throws Exception
	{
		Class.forName( "com.microsoft.jdbc.sqlserver.SQLServerDriver" );
	  	Connection conn = DriverManager.getConnection(CConfig.get_db_conn());
  		ArrayList memberList = new ArrayList();
		CallableStatement stat = conn.prepareCall(
			new StringBuffer ().append ("SELECT prs_id,                         ")
													.append("'',                             ")
												 .append("ISNULL(prs_ssn,''),             ")
												 .append("prs_first_name,                 ")
												 .append("prs_last_name,                  ")
												 .append("ISNULL(prs_email, ''),          ")
												 .append("ISNULL(prs_street1, ''),        ")
												 .append("ISNULL(prs_street2, ''),        ")
												 .append("ISNULL(prs_city, ''),           ")
												  .append("ISNULL(prs_state, ''),          ")
												 .append("ISNULL(prs_zip, ''),            ")
												 .append("ISNULL(prs_country, ''),        ")
												 .append("ISNULL(prs_home_ph, ''),        ")
												 .append("ISNULL(prs_work_ph, '')  ")
											 .append("FROM  ")
										 .append(iAPI.db_name("ICLUB"))
													.append("CRM_PERSON P INNER JOIN   ")
						.append("      ").append(iAPI.db_name("OCA"))
													.append("OCA_MEMBER NM ON P.prs_id = NM.omr_sos_person ")
											 .append("WHERE (NM.omr_club = ?)         ").toString());

		stat.setLong(1, ClubID);
		stat.execute();
		ResultSet rs = stat.getResultSet();
		while (rs.next())
		{
			memberList.add(new OnlineMember(
					rs.getLong(1),
					rs.getString(2),
					rs.getString(3),
					rs.getString(4),
					rs.getString(5),
					rs.getString(6),
					rs.getString(7),
					rs.getString(8),
					rs.getString(9),
					rs.getString(10),
					rs.getString(11),
					rs.getString(12),
					rs.getString(13),
					rs.getString(14)));
		}
		stat.close();
		conn.close();
		OnlineMembers = new OnlineMember[memberList.size()];
		for(int i = 0; i<memberList.size(); i++)
			OnlineMembers[i] = (OnlineMember)memberList.get(i);
	}

	/**
	 * Rebuilds FileMembers from the given CMember list before loading online members, because both
	 * arrays must be filled before the nested scoring loop runs.
	 */
	public void match(ArrayList fileMembers) throws Exception
	{
		Matches = new ArrayList();
		FileMembers = new FileMember[fileMembers.size()];
		for (int i=0; i<fileMembers.size(); i++)
		{
			CMember m = (CMember)fileMembers.get(i);
			FileMember fm = new FileMember(m);
			FileMembers[i] = fm;
		}
		getOnlineMembers();

		for (int i=0; i<OnlineMembers.length; i++)
		{
			OnlineMember om = OnlineMembers[i];
			for (int j=0; j<FileMembers.length; j++)
			{
				FileMember fm = FileMembers[j];
				int likelihood;
				// Weighted sum of per-field scores, with SSN weighted 15, last name 10, first name
				// and password 7, and home phone 4. For example, an exact last name (10*10=100)
				// clears the threshold alone. A last name sharing only 3 letters (2*10=20) plus an
				// exact first name (10*7=70) gives 90, which also passes. The file first name is
				// compared with a space and the middle name appended.
				likelihood =
					stringSim(fm.m.LastName,om.lastName)*10
					+ stringSim (fm.m.FirstName + " " + fm.m.MiddleName,
											 om.firstName)*7
 					+ stringSim(fm.m.Ssn,om.SSN, true)*15
					+ stringSim(fm.m.Password,om.password)*7
					+ stringSim(fm.m.Address1,om.street1)*3
					+ stringSim(fm.m.Address2,om.street2)*2
					+ stringSim(fm.m.City,om.city,true)
					+ stringSim(fm.m.State,om.state,true)
					+ stringSim(fm.m.Country,om.country)
					+ stringSim(fm.m.Zip,om.zip,true)*2
					+ stringSim(fm.m.HomePhone,om.homePhone,true)*4
					+ stringSim(fm.m.WorkPhone,om.workPhone,true)*2
					;
				// Pairs scoring below 56 are never considered for matching.
				if (likelihood >= 56)
				{
					PossibleMatches.add(new PossibleMatch(fm,om,likelihood));
				}
			}
		}
		PossibleMatch possMatches[] = new PossibleMatch[PossibleMatches.size()];
		for (int i=0; i<PossibleMatches.size(); i++)
			possMatches[i] = (PossibleMatch)PossibleMatches.get(i);
		// Arrays.sort on objects is stable, so pairs with equal scores keep their insertion order.
		// Because the loop below runs backwards, the later of two tied pairs is taken first.
		Arrays.sort(possMatches);
		// take the most similar pairs first
		for (int i=possMatches.length-1; i>=0; --i)
		{
			PossibleMatch pm = possMatches[i];
			// Greedy one-to-one assignment: a pair is accepted only if neither member was claimed
			// by a higher-scoring pair.
			if (!pm.om.alreadyMatched && !pm.fm.alreadyMatched)
			{
				pm.om.alreadyMatched = true;
				pm.fm.alreadyMatched = true;
				Matches.add(pm);
			}
		}
	}

	/**
	 * Builds a map from file member Id to online member id, both as Long; a repeated file Id keeps
	 * the last pair's value.
	 */
	public HashMap getMatchMap()
	{
		// Returns map oldMemberId -> newMemberId
		HashMap memberLookup = new HashMap();
		for (int i=0; i<Matches.size(); i++)
		{
			PossibleMatch pm = (PossibleMatch)Matches.get(i);
			memberLookup.put(new Long(pm.fm.m.Id),new Long(pm.om.id));
		}
		return memberLookup;
	}

	/**
	 * Returns file members not yet paired; after addUnmatchedICDMembers has run, this is empty.
	 */
	public CMember [] getUnmatchedICDMembers()
	{
		ArrayList arr = new ArrayList ();
		for (int i=0; i<FileMembers.length; i++)
		{
			FileMember fm = FileMembers[i];
			if (!fm.alreadyMatched)
				arr.add (fm.m);
		}
		return (CMember[]) arr.toArray(new CMember[0]);
	}

	/**
	 * Creates a new member through iapi for each unpaired file record and then records it in
	 * Matches, so the later steps treat it like any matched pair.
	 */
	public void addUnmatchedICDMembers(iClubAPI iapi) throws Exception
	{
		// add member file records for club members who exist in the ICD file
		// but are not matched with a record in the Member table
		for (int i=0; i<FileMembers.length; i++)
		{
			FileMember fm = FileMembers[i];
			if (!fm.alreadyMatched)
			{
				Calendar joined = Calendar.getInstance();
				// A DateJoined of 0 means no date, and the join date falls back to 1 January 2001.
				if (fm.m.DateJoined != 0)
				{
					joined.set(Calendar.DAY_OF_MONTH,CDate.getDay(fm.m.DateJoined));
					joined.set(Calendar.MONTH,  CDate.getMonth(fm.m.DateJoined));
					joined.set(Calendar.YEAR,   CDate.getYear(fm.m.DateJoined));
				}
				else
				{
					joined.set(Calendar.DAY_OF_MONTH,1);
					joined.set(Calendar.MONTH,Calendar.JANUARY);
					joined.set(Calendar.YEAR,2001);
				}
				// The time of day is cleared so the join date is midnight of that day.
				joined.set(Calendar.HOUR_OF_DAY,0);
				joined.set(Calendar.MINUTE,0);
				joined.set(Calendar.SECOND,0);
				joined.set(Calendar.MILLISECOND,0);

				boolean isAdministrator = false;
				// An empty or null first name is replaced with "?" before the member is created,
				// and that value also goes into the placeholder online record below.
				if (fm.m.FirstName == null || fm.m.FirstName.length() == 0)
					fm.m.FirstName = "?";
				long newMemberID = iapi.Add_New_Member(joined,
																							fm.m.FirstName,
																							fm.m.LastName,
																							isAdministrator,
																							fm.m.Active != 0);
				// The SSN is passed only when doesImportSSNs is set; otherwise null is sent.
				iapi.Add_Member_Info (
						newMemberID,
						fm.m.Email,
						(doesImportSSNs()? fm.m.Ssn : null),
						fm.m.Address1,
						fm.m.Address2,
						fm.m.City,
						fm.m.State,
						fm.m.Country,
						fm.m.Zip,
						fm.m.HomePhone,
						fm.m.WorkPhone,
						fm.m.Fax);

				// record matched pair as 'PossibleMatch' in the same way as auto pass in match ()
				fm.alreadyMatched = true;
				// Placeholder online record for the member just created, carrying the new id and
				// the file's own field values.
				OnlineMember om =
					new OnlineMember(
							newMemberID,
							"bogus password dude!",
							fm.m.Ssn,
							fm.m.FirstName,
							fm.m.LastName,
							fm.m.Email,
							fm.m.Address1,
							fm.m.Address2,
							fm.m.City,
							fm.m.State,
							fm.m.Zip,
							fm.m.Country,
							fm.m.HomePhone,
							fm.m.WorkPhone);
				// A similarity of 10000 is far above any computed score and marks the pair as an
				// added member rather than a scored match.
				PossibleMatch pm = new PossibleMatch(fm,om,10000);
				Matches.add(pm);
			}
		}
	}

	/**
	 * Reads the whole file, removes its header with i11.trimHeader, decrypts the rest with CCrypto
	 * under the configured key, and reads the result as a zip. The club.dat entry fills the
	 * returned CClub, and members.dat is appended to the caller's clubMembers list.
	 */
	private static CClub decodeICD (String fname,ArrayList clubMembers) throws Exception
	{
  			{
				byte[] fileBytes= CUtils.getFile(fname); // get entire file in the byte[] array
				byte[] bytesIcd = i11.trimHeader(fileBytes);
				CCrypto crypto = new CCrypto(CConfig.getNewDESKey(), true);
				byte bytesZip[] = crypto.decode(bytesIcd);
				ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(bytesZip));

				CClub club = new CClub();

				i11.getObject(zis, club, "club.dat");
				i11.getArrayList(zis, clubMembers,"members.dat");
				return club;
			}
	}


	/**
	 * Prints unmatched file members first, then each accepted pair as file name = online name.
	 */
	public void printMatches()
	{
			for (int i=0; i<FileMembers.length; i++)
			{
				FileMember fm = FileMembers[i];
				if (!fm.alreadyMatched)
							System.out.println("Unmatched: "+
							                fm.m.FirstName+" " + fm.m.LastName);
			}
			for (int i=0; i<Matches.size(); i++)
			{
				PossibleMatch pm = (PossibleMatch)Matches.get(i);
				System.out.println (
						pm.fm.m.FirstName+" "+pm.fm.m.LastName+" = "+
						pm.om.firstName +" " + pm.om.lastName);
			}
	}

	/**
	 * For each pair whose file password differs from the online one, deletes and reinserts the
	 * member's NOCALogin row in one block with the file password and clubWebId. Each such pair
	 * opens and closes its own connection.
	 */
	public void fixPasswords(String clubWebId) throws Exception
	{
			/*
			** set NOCA1 password tied to web club name in the NOCALogin table
			*/

			for (int i=0; i<Matches.size(); i++)
			{
				PossibleMatch pm = (PossibleMatch)Matches.get(i);
				if (!pm.fm.m.Password.equals(pm.om.password))
				{
					Class.forName( "com.microsoft.jdbc.sqlserver.SQLServerDriver" );
					Connection conn = DriverManager.getConnection (CConfig.get_db_conn());
					System.out.println ("Replacing NOCA 1 login record for "+
															pm.fm.m.FirstName+ " "+pm.fm.m.LastName );
					System.out.println ("Stored password differs from ICD password");
					// delete & reinsert for NOCA1 login record
					CallableStatement stat = conn.prepareCall(
						"BEGIN\n" +
						"DELETE FROM NOCALogin WHERE Club = ? AND Member = ?;\n" +
						"INSERT INTO NOCALogin(Club,ClubName,Password,Member)\n" +
						"    VALUES(?,?,?,?);\n" +
						"END"
						);

					// Parameters 1 and 2 bind the DELETE and parameters 3 to 6 bind the INSERT, in
					// the placeholder order of the block.
					stat.setLong(1, ClubID);
					stat.setLong(2, pm.om.id );
					stat.setLong(3, ClubID);
					stat.setString (4, clubWebId);
					stat.setString (5, pm.fm.m.Password);
					stat.setLong(6, pm.om.id );

					stat.execute();

					stat.close();
					conn.close();
				} // end if
			} // end for
	}


	public void updateMatchedMembers() throws Exception
	{
			Class.forName( "com.microsoft.jdbc.sqlserver.SQLServerDriver" );
			Connection conn = DriverManager.getConnection (CConfig.get_db_conn());
			// Auto-commit is off so all per-member updates are committed together by the single
			// commit after the loop.
			conn.setAutoCommit(false);
			PreparedStatement stat = null;
			ResultSet rs = null;
			// members of the club without a Bio
			stat = conn.prepareStatement (
				" select Member.ID as ID                 \n" +
				"   from Member, UserInfo                \n" +
				"  where Member.UserInfoID = UserInfo.ID \n" +
				"    and Member.ClubID = ?               \n" +
				"    and (UserInfo.Bio is null           \n" +
				"      or dbms_lob.getlength(Bio) = 0)   \n"
				);

			stat.setLong(1,ClubID);
			stat.execute();
			rs = stat.getResultSet();
			Set noBioMemberIds = new HashSet ();
			while (rs.next())
			{
				noBioMemberIds.add(new Long (rs.getLong("ID")));
			}
			rs.close();
			stat.close();



			for (int i=0; i<Matches.size(); i++)
			{
				// fill in online member fields that are still null with the ICD data
				PossibleMatch pm = (PossibleMatch)Matches.get(i);
				long onlineMemberId = pm.om.id;
				CMember mClub = pm.fm.m;
					// nvl keeps any existing non-null column and only fills null columns from the
					// file data, so stored values are never overwritten.
					stat = conn.prepareStatement(
						"update UserInfo\n"+
	 					   "   set SSN       = nvl(SSN      ,?),\n"+
					       "       FirstName = nvl(FirstName,?),\n"+
					       "       LastName  = nvl(LastName ,?),\n"+
					       "       Email     = nvl(Email    ,?),\n"+
					       "       Street1   = nvl(Street1  ,?),\n"+
					       "       Street2   = nvl(Street2  ,?),\n"+
					       "       City      = nvl(City     ,?),\n"+
					       "       State     = nvl(State    ,?),\n"+
					       "       ZipCode   = nvl(ZipCode  ,?),\n"+
					       "       Country   = nvl(Country  ,?),\n"+
					       "       HomePh    = nvl(HomePh   ,?),\n"+
					       "       WorkPh    = nvl(WorkPh   ,?),\n"+
					       "       Contact   = nvl(Contact  ,?)\n"+
					     " where ID = (select UserInfoID from Member where ID = ? and ClubID = ?)"
					);


				// Running parameter index; the setString and setLong calls below must follow the
				// placeholder order exactly: 13 SET values, then member id, then club id.
				int n = 1;


				//-------------------------------------------------------------------------------
				// SSN
				//-----------------------------------------------------
				// strip out non-digit chars, keep at most 9 digits
				//-----------------------------------------------------
				{
					StringBuffer sb = new StringBuffer();
					int digits = 0;
					// Keeps only digits and stops after 9. For example, "123-45-6789x" becomes
					// "123456789". When SSN import is off or the SSN is null, an empty string is
					// bound.
					if (doesImportSSNs() && mClub.Ssn != null)
						for (int j=0;
							digits<9 && j<mClub.Ssn.length();
							j++)
						{
							char c = mClub.Ssn.charAt(j);
							if (c <= '9' && c >= '0')
							{
								sb.append(c);
								digits++;
							}
						}
					stat.setString(n++, sb.toString());
				}

				// FirstName
				stat.setString(n++, mClub.FirstName);

				// LastName
				stat.setString(n++, mClub.LastName);

				// Email
				stat.setString(n++, mClub.Email);

				// Street1
				stat.setString(n++, mClub.Address1);

				// Street2
				stat.setString(n++, mClub.Address2);

				// City
				stat.setString(n++, mClub.City);

				// State
				stat.setString(n++, mClub.State);

				// ZipCode
				stat.setString(n++, mClub.Zip);

				// Country
				stat.setString(n++, mClub.Country);

				// HomePh
				stat.setString(n++, mClub.HomePhone);

				// WorkPh
				stat.setString(n++, mClub.WorkPhone);

				// Contact
				stat.setString(n++, mClub.Contact);


				// Where clause

				// Members ID
				stat.setLong(n++, onlineMemberId);

				// Club Id
				stat.setLong(n++, ClubID);



				// Each pair must update exactly one UserInfo row. Otherwise an exception is thrown
				// before commit, so earlier updates from this call are not committed.
				int nAffectedRows = stat.executeUpdate();
				if (nAffectedRows != 1)
					throw new Exception ("Rows affected by update != 1.");
				stat.close();
			} // for
			conn.commit();
			conn.close();
	}


	/**
	 * Expects args[0] to be the ICD file path and args[1] the club web id. Runs match, printing,
	 * adding unmatched members, an iapi commit and then password repair, and prints any exception
	 * to standard output.
	 */
	public static void main (String[] args)
	{
		try
		{
			Class.forName( "com.microsoft.jdbc.sqlserver.SQLServerDriver" );
 			Connection conn = DriverManager.getConnection (CConfig.get_db_conn());
			// The club web id is compared with CanonicalName after lowercasing, so the argument's
			// case does not matter.
			CallableStatement stat = conn.prepareCall(
				"SELECT ID FROM Club WHERE CanonicalName = LOWER(?)");
			stat.setString (1, args[1]); // club web id
			stat.execute();
			ResultSet rs = stat.getResultSet();
			long clubId = 0;
			if (!rs.next())
				System.err.println ("Club "+args[1]+" not found!");
			else
			{
				clubId = rs.getLong(1);
				iClubAPI iapi = new iClubAPI(clubId);
				ArrayList fileMembers = new ArrayList();
				CClub icdClubData =
					decodeICD (args[0],fileMembers);
				MatchMembers mm = new MatchMembers(clubId,iapi);
				mm.match(fileMembers);
				mm.printMatches();
				// add new members not found online
				mm.addUnmatchedICDMembers(iapi);
				// The members added through iapi are committed before fixPasswords writes
				// NOCALogin rows for them.
				iapi.commit();
				// fix any discrepancies in NOCALogin
				String clubWebName = icdClubData.WebClubId;
				mm.fixPasswords(clubWebName);
			}
			stat.close();
			conn.close();
		}
		catch (Exception e)
		{
			e.printStackTrace( System.out );
			System.out.println (CUtils.showError(e));
		}
	}
}
