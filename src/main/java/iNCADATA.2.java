import java.util.ArrayList;

/**
 * Converts a club data file into the program's own club objects in two stages. The convert/parse
 * methods read decFile lines into the naic* records. The import methods then map those records
 * into the C* lists below.
 */
public final class iNCADATA
{

   //import objects

    private naicInvParms aNaicClub;

    /**
     * Records as parsed from decFile, one list per section, kept in file order.
     */
    private ArrayList aNaicSecurities;
	private ArrayList aNaicSecTrans;
    private ArrayList aNaicValuations;
    private ArrayList aNaicMembers;
	private ArrayList aNaicMemTrans;
    private ArrayList aNaicReturns;

  // global structures and values

    private ArrayList decFile; // file itself - array of records
    /**
     * Used in the shown code only to tag log messages.
     */
    private String clubId;

  // classes

    private CClub aClub;
	/**
	 * Converted objects filled by the import methods. Import fields are appended to, not cleared,
	 * so a repeated import adds duplicates.
	 */
	private ArrayList aSecurities;
	private ArrayList aValuations;
	private ArrayList aSecTrans;
	private ArrayList aMembers;
	private ArrayList aCashTrans;

    /**
     * Each field must end with '|', the last one included. A missing bar makes indexOf return -1,
     * and substring(0,-1) then throws. Parse errors are not caught here; they reach the caller.
     */
    private naicCashTrans parseNaicCashTrans(int line)
    {
        String aLine;
        naicCashTrans ctrans = new naicCashTrans();

        // Bytes are turned into text with the platform default charset.
        aLine = new String ((byte[])decFile.get(line));

        ctrans.transDate = Integer.parseInt(aLine.substring(0,aLine.indexOf("|")));
        aLine = aLine.substring(aLine.indexOf("|")+1);
        ctrans.transCode = Integer.parseInt(aLine.substring(0,aLine.indexOf("|")));
        aLine = aLine.substring(aLine.indexOf("|")+1);
        ctrans.anyId = Integer.parseInt(aLine.substring(0,aLine.indexOf("|")));
        aLine = aLine.substring(aLine.indexOf("|")+1);
        ctrans.account = Integer.parseInt(aLine.substring(0,aLine.indexOf("|")));
        aLine = aLine.substring(aLine.indexOf("|")+1);
        ctrans.value = CUtils.parseDouble(aLine.substring(0,aLine.indexOf("|")));
        aLine = aLine.substring(aLine.indexOf("|")+1);
        ctrans.remarks = aLine.substring(0,aLine.indexOf("|")).trim();
        aLine = aLine.substring(aLine.indexOf("|")+1);
        ctrans.processed = false;

        return ctrans;
    }

    private boolean convertSecTrans()
    {
        try
        {
            String aLine;
            int startLine = getStartLine("Security Transactions");
            aLine = new String((byte[])decFile.get(startLine));
            // A section header starts with its record count and a space. The records fill the next
            // recCount lines, so line i+1 is parsed for header line startLine. A header without a
            // space, or a short file, throws and the method returns false.
            int recCount = Integer.parseInt(aLine.substring(0,aLine.indexOf(" ")));

            int j=0;
            for (int i = startLine; i < (startLine + recCount); i++)
            {
                aNaicSecTrans.add(parseNaicSecTrans(i+1)); ;
            }

            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            CUtils.logMessage("iNCADATA","Unable to convert security transactions ("+clubId+"):" + e.getLocalizedMessage());
            return false;
        }
    }

    private naicSecTrans parseNaicSecTrans(int line)
    {
        String aLine;
        naicSecTrans strans = new naicSecTrans();

        aLine = new String ((byte[])decFile.get(line));

        strans.secId = Integer.parseInt(aLine.substring(0,aLine.indexOf("|")));
        aLine = aLine.substring(aLine.indexOf("|")+1);
        strans.transDate = Integer.parseInt(aLine.substring(0,aLine.indexOf("|")));
        aLine = aLine.substring(aLine.indexOf("|")+1);
        strans.transCode = Integer.parseInt(aLine.substring(0,aLine.indexOf("|")));
        aLine = aLine.substring(aLine.indexOf("|")+1);
        strans.units = CUtils.parseDouble(aLine.substring(0,aLine.indexOf("|")));
        aLine = aLine.substring(aLine.indexOf("|")+1);
        strans.value = CUtils.parseDouble(aLine.substring(0,aLine.indexOf("|")));
        aLine = aLine.substring(aLine.indexOf("|")+1);
        strans.remarks = aLine.substring(0,aLine.indexOf("|")).trim();
        aLine = aLine.substring(aLine.indexOf("|")+1);
        strans.blockNo = Integer.parseInt(aLine.substring(0,aLine.indexOf("|")));
        aLine = aLine.substring(aLine.indexOf("|")+1);
        strans.processed = false;

        return strans;
    }

    private boolean convertSecurities()
    {
        try
        {
            String aLine;
            int startLine = getStartLine("Securities");
            aLine = new String((byte[])decFile.get(startLine));
            int recCount = Integer.parseInt(aLine.substring(0,aLine.indexOf(" ")));

            // A count of 0 adds nothing and still returns true. Records added before a failing
            // line stay in aNaicSecurities.
            for (int i = startLine; i < (startLine+recCount); i++)
            {
                aNaicSecurities.add(parseNaicSecurity(i+1));
            }

            return true;
        }
        catch (Exception e)
        {
            CUtils.logMessage("iNCADATA","Unable to convert securities ("+clubId+"):" + e.getLocalizedMessage());
            return false;
        }
    }

    private naicSecurity parseNaicSecurity(int line)
    {
        String aLine;
        naicSecurity security = new naicSecurity();

        aLine = new String ((byte[])decFile.get(line));

        security.id = Integer.parseInt(aLine.substring(0,aLine.indexOf("|")));
        aLine = aLine.substring(aLine.indexOf("|")+1);
        security.name = aLine.substring(0,aLine.indexOf("|")).trim();
        aLine = aLine.substring(aLine.indexOf("|")+1);
        security.accNumber = aLine.substring(0,aLine.indexOf("|")).trim();
        aLine = aLine.substring(aLine.indexOf("|")+1);
        security.remarks = aLine.substring(0,aLine.indexOf("|")).trim();
        aLine = aLine.substring(aLine.indexOf("|")+1);
        security.type = Integer.parseInt(aLine.substring(0,aLine.indexOf("|")));
        /*
           0 Stock
           1 Mutual Fund
           2 Fixed Cash Inv
           3 Index
         */

        aLine = aLine.substring(aLine.indexOf("|")+1);
        // Flags are compared untrimmed against "0". Any other text counts as true, including an
        // empty field or " 0".
        security.active = !aLine.substring(0,aLine.indexOf("|")).equalsIgnoreCase("0");
        aLine = aLine.substring(aLine.indexOf("|")+1);
        security.taxFree = !aLine.substring(0,aLine.indexOf("|")).equalsIgnoreCase("0");
        aLine = aLine.substring(aLine.indexOf("|")+1);
        security.avcost = !aLine.substring(0,aLine.indexOf("|")).equalsIgnoreCase("0");
        aLine = aLine.substring(aLine.indexOf("|")+1);
        security.drp = !aLine.substring(0,aLine.indexOf("|")).equalsIgnoreCase("0");
        aLine = aLine.substring(aLine.indexOf("|")+1);
        security.ticker = aLine.substring(0,aLine.indexOf("|")).trim();
        aLine = aLine.substring(aLine.indexOf("|")+1);

        return security;
    }

    private boolean convertMemberTrans()
    {
        try
        {
            String aLine;
            int startLine = getStartLine("Member Transactions");
            aLine = new String((byte[])decFile.get(startLine));
            int recCount = Integer.parseInt(aLine.substring(0,aLine.indexOf(" ")));

            for (int i = startLine; i < (startLine + recCount); i++)
            {
                	aNaicMemTrans.add(parseNaicMemTrans(i+1)); ;
            }

            return true;
        }
        catch (Exception e)
        {
            CUtils.logMessage("iNCADATA","Unable to convert member transactions ("+clubId+"):" + CUtils.showError(e));
            return false;
        }
    }

    /**
     * Case-insensitive prefix match after trimming. The first security in list order wins, and -1
     * means no match. A name that is blank after trimming matches the first security in the list.
     */
    private long getSecurityByName(String name)
    {
        name = name.trim();
        name = name.toLowerCase();
        boolean ready = false;
        int i=0;
        while (!ready)
        {
            if (i < aSecurities.size())
            {
                CSecurity security;
                security = (CSecurity)aSecurities.get(i++);
                if (security.Name.toLowerCase().startsWith(name))
                   return security.Id;
            }
            else ready = true;
        }
        return -1;
    }

    private boolean convertMembers()
    {
        try
        {
            String aLine;
            int startLine = getStartLine("Members");
            aLine = new String((byte[])decFile.get(startLine));
            int recCount = Integer.parseInt(aLine.substring(0,aLine.indexOf(" ")));

            for (int i = startLine; i < (startLine+recCount); i++)
            {
                aNaicMembers.add(parseNaicMember(i+1));
            }

            return true;
        }
        catch (Exception e)
        {
            CUtils.logMessage("iNCADATA","Unable to convert members ("+clubId+"):" + e.getLocalizedMessage());
            return false;
        }
    }

    private naicMemberTrans parseNaicMemTrans(int line)
    {
        String aLine;
        naicMemberTrans mtrans = new naicMemberTrans();

        aLine = new String ((byte[])decFile.get(line));

        mtrans.memberId = Integer.parseInt(aLine.substring(0,aLine.indexOf("|")));
        aLine = aLine.substring(aLine.indexOf("|")+1);
        mtrans.transDate = Integer.parseInt(aLine.substring(0,aLine.indexOf("|")));
        aLine = aLine.substring(aLine.indexOf("|")+1);
        mtrans.transCode = Integer.parseInt(aLine.substring(0,aLine.indexOf("|")));
        aLine = aLine.substring(aLine.indexOf("|")+1);
        mtrans.value = CUtils.parseDouble(aLine.substring(0,aLine.indexOf("|")));
        aLine = aLine.substring(aLine.indexOf("|")+1);
        mtrans.units = CUtils.parseDouble(aLine.substring(0,aLine.indexOf("|")));
        aLine = aLine.substring(aLine.indexOf("|")+1);
        mtrans.remarks = aLine.substring(0,aLine.indexOf("|")).trim();
        aLine = aLine.substring(aLine.indexOf("|")+1);
        mtrans.processed = false;

        return mtrans;
    }

    private naicMember parseNaicMember(int line)
    {
        String aLine;
        naicMember member = new naicMember();

        aLine = new String ((byte[])decFile.get(line));

        member.id = Integer.parseInt(aLine.substring(0,aLine.indexOf("|")));
        aLine = aLine.substring(aLine.indexOf("|")+1);
        member.lastName = aLine.substring(0,aLine.indexOf("|")).trim();
        aLine = aLine.substring(aLine.indexOf("|")+1);
        member.firstName = aLine.substring(0,aLine.indexOf("|")).trim();
        aLine = aLine.substring(aLine.indexOf("|")+1);
        member.address = aLine.substring(0,aLine.indexOf("|")).trim();
        aLine = aLine.substring(aLine.indexOf("|")+1);
        member.city = aLine.substring(0,aLine.indexOf("|")).trim();
        aLine = aLine.substring(aLine.indexOf("|")+1);
        member.state = aLine.substring(0,aLine.indexOf("|")).trim();
        aLine = aLine.substring(aLine.indexOf("|")+1);
        member.zipCode = aLine.substring(0,aLine.indexOf("|")).trim();
        aLine = aLine.substring(aLine.indexOf("|")+1);
        member.homePhone = aLine.substring(0,aLine.indexOf("|")).trim();
        aLine = aLine.substring(aLine.indexOf("|")+1);
        member.workPhone = aLine.substring(0,aLine.indexOf("|")).trim();
        aLine = aLine.substring(aLine.indexOf("|")+1);
        member.contact = aLine.substring(0,aLine.indexOf("|")).trim();
        aLine = aLine.substring(aLine.indexOf("|")+1);
        member.ssn = aLine.substring(0,aLine.indexOf("|")).trim();
        aLine = aLine.substring(aLine.indexOf("|")+1);
        member.active = !aLine.substring(0,aLine.indexOf("|")).equalsIgnoreCase("0");
        aLine = aLine.substring(aLine.indexOf("|")+1);

        return member;
    }

    private boolean checkDB()
    {
        try
        {
            // Only the first line is checked for the text "Members". An empty decFile throws, and
            // the method returns false.
            if ((new String((byte[])decFile.get(0))).indexOf("Members") != -1)
                return true;
            else return false;
        }
        catch (Exception e)
        {
            CUtils.logMessage("iNCADATA","Unable to check database integrity ("+clubId+"):" + e.getLocalizedMessage());
            return false;
        }
    }

  /**
   * Subtracts a repeating key byte by byte. The key index wraps at 50, so sDecodeStr needs at
   * least 50 entries. Byte arithmetic wraps modulo 256. The output is always the same length as
   * the input.
   */
  private static byte[] decodeString(byte[] buffer)
  {
    byte[] res = new byte[buffer.length];
    int shPos = 0;

    for (int i = 0; i < buffer.length; i++)
    {
       res[i] = buffer[i];
       res[i] -= sDecodeStr[shPos++];
       if (shPos == 50) shPos = 0;
    }

    return res;
  }

    /**
     * The date is packed into 16 bits: bits 15-9 are years after 1980, bits 8-5 the month, bits
     * 4-0 the day. Higher bits are masked away. Example: 15 March 2001 is (21<<9)+(3<<5)+15 =
     * 10863, which becomes "03/15/2001". No range check is made, so month 0 or 13 reaches
     * CDate.stringToDate unchanged.
     */
    private long decodeDate(int nDate)
    {
        int nYear;
        int nMonth;
        int nDay;
        String s;
        String sDate="";

        nYear = ((nDate & 0xFE00) >> 9) + 1980;
        nMonth = (nDate & 0x01E0) >> 5;
        nDay = (nDate & 0x001F);
        s = ""+nDay;
        sDate = ""+nMonth;

        if (nDay < 10) s = "0"+s;
        if (nMonth < 10) sDate = "0"+sDate;
        sDate = sDate + "/" + s + "/" + nYear;
        return CDate.stringToDate(sDate);
    }

    private boolean importValuations()
    {
        try
        {
            // Valuation Ids are assigned 1, 2, 3... in list order and ignore any id in the source
            // record.
            long countId = 1;
            CValuation val;
            naicValuation value;

            for (int i=0; i < aNaicValuations.size(); i++)
            {
                value = (naicValuation)aNaicValuations.get(i);
                val = new CValuation();
                val.Additions1="";
                val.Additions2="";
                val.Additions3="";
                val.EnterDate=0;
                val.Id = countId++;
                val.Price = value.pps;
                val.SecurityId = value.secId;
                val.TransDate = decodeDate(value.transDate);
                aValuations.add(val);
            }
            return true;
        }
        catch (Exception e)
        {
            CUtils.logMessage("iNCADATA","Unable to import valuations ("+clubId+"):" + e.getLocalizedMessage());
            return false;
        }
    }

    private boolean importReturns()
    {
        try
        {
            CCashTrans ctrans;
            CSecTrans strans;
            naicReturn value;

            for (int i=0; i < aNaicReturns.size(); i++)
            {
                value = (naicReturn)aNaicReturns.get(i);

                // Type 1 becomes a cash transaction against a member and type 2 a security
                // transaction. Any other type is skipped without notice. In both cases anyId is
                // the target id and the amount's sign is inverted.
                if (value.type == 1)
                {
                    ctrans = new CCashTrans();
                    ctrans.TypeNum = 124;
                    ctrans.Amount = -value.amount;
                    ctrans.MemberId = value.anyId;
                    ctrans.TransDate = decodeDate(value.transDate);
                    ctrans.Remarks = "From archive data";
                    aCashTrans.add(ctrans);
                }
                else if (value.type == 2)
                {
                    strans = new CSecTrans();
                    strans.TypeNum = 124;
                    strans.Amount = -value.amount;
                    strans.SecurityId = value.anyId;
                    strans.TransDate = decodeDate(value.transDate);
                    strans.Remarks = "From archive data";
                    aSecTrans.add(strans);
                }
            }
            return true;
        }
        catch (Exception e)
        {
            CUtils.logMessage("iNCADATA","Unable to import valuations ("+clubId+"):" + e.getLocalizedMessage());
            return false;
        }
    }

    private boolean importSecurities()
    {
        try
        {
            CSecurity sec;
            naicSecurity security;

            for (int i=0; i < aNaicSecurities.size(); i++)
            {
                security = (naicSecurity)aNaicSecurities.get(i);
                sec = new CSecurity();
                sec.Additions1="";
                sec.Additions2="";
                sec.Additions3="";
                sec.EditDate=0;
                sec.Exchange="";
                sec.AccountNumber = security.accNumber;
                sec.Active = (security.active)?1:0;
                sec.AverageCost = (security.avcost)?1:0;
                sec.Drp = (security.drp)?1:0;
                sec.Id = security.id;
                sec.Name = security.name;
                sec.Remarks = security.remarks;
                sec.TaxFree = (security.taxFree)?1:0;
                sec.Ticker = security.ticker;

                // An unknown type stops the whole import and returns false. Securities converted
                // before it stay in aSecurities.
                switch (security.type)
                {
                    case 0 : sec.Type = "Stock"; break;
                    case 1 : sec.Type = "Mutual Fund"; break;
                    case 2 : sec.Type = "Fixed Cash Inv"; break;
                    case 3 : sec.Type = "Index"; break;
                    default:throw (new Exception("Invalid type of security ("+security.type+")"));
                }

                aSecurities.add(sec);
            }

            // Makes names unique case-insensitively. For each security, every other one with the
            // same name gets a running number appended. Active ones are numbered first, then
            // inactive ones, and the security being compared keeps its name. Example: active
            // "Acme", active "ACME", inactive "acme" become "Acme", "ACME1", "acme2". Active is
            // always 0 or 1 here, so each security is counted in exactly one of the two passes.
            int count;
            CSecurity sec1, sec2;
            for (int i=0; i < aSecurities.size(); i++)
            {
                sec1 = (CSecurity)aSecurities.get(i);
                count = 1;
                // active
                for (int j=0; j < aSecurities.size(); j++)
                {
                    if (i != j)
                    {
                        sec2 = (CSecurity)aSecurities.get(j);
                        if (sec2.Active != 0)
                            if (sec2.Name.equalsIgnoreCase(sec1.Name))
                                sec2.Name = sec2.Name + (count++);
                    }
                }
                // non-active
                for (int j=0; j < aSecurities.size(); j++)
                {
                    if (i != j)
                    {
                        sec2 = (CSecurity)aSecurities.get(j);
                        if (sec2.Active != 1)
                            if (sec2.Name.equalsIgnoreCase(sec1.Name))
                                sec2.Name = sec2.Name + (count++);
                    }
                }
            }

            return true;
        }
        catch (Exception e)
        {
            CUtils.logMessage("iNCADATA","Unable to import securities ("+clubId+"):" + e.getLocalizedMessage());
            return false;
        }
    }

    private boolean importMembers()
    {
        try
        {
            CMember memb;
            naicMember naicmemb;

            for (int i=0; i < aNaicMembers.size(); i++)
            {
                naicmemb = (naicMember)aNaicMembers.get(i);
                memb = new CMember();
                // Defaults for fields the source does not carry. Voting right follows the active
                // flag.
                memb.AccessLevel = 3;
                memb.Relogin = 1;
                memb.Additions1 = "";
                memb.Additions2 = "";
                memb.Additions3 = "";
                memb.Address2  = "";
                memb.Country = "";
                memb.DateJoined = 0;
                memb.Email = "";
                memb.Fax = "";
                memb.MiddleName = "";
                memb.Password = "";
                memb.Remarks = "";
                memb.Responsibility = "";
                memb.RightToVote = (naicmemb.active)?1:0;
                memb.LastLoginTime = 0;
                // Overwritten with the parsed state below.
                memb.State  = "";

                memb.Active = (naicmemb.active)?1:0;
                memb.Address1  = naicmemb.address.trim();
                memb.City  = naicmemb.city.trim();
                memb.Contact = naicmemb.contact.trim();
                memb.FirstName = naicmemb.firstName.trim();
                memb.HomePhone = naicmemb.homePhone.trim();
                memb.Id = naicmemb.id;
                memb.LastName = naicmemb.lastName.trim();
                memb.Ssn = naicmemb.ssn.trim();
                memb.WorkPhone = naicmemb.workPhone.trim();
                memb.Zip = naicmemb.zipCode.trim();
                memb.State = naicmemb.state.trim();
				
				int pos = 0;
				
				// The first name is split at its first space, and the remainder becomes the middle
				// name. Example: "Mary Ann Lee" gives first "Mary" and middle "Ann Lee".
				if ((pos = memb.FirstName.indexOf(" ")) != -1)
				{
					memb.MiddleName = memb.FirstName.substring(pos+1);
					memb.FirstName = memb.FirstName.substring(0, pos);
					
					// does FirstName contain '.' and middle name does not contain '.'
					if (memb.FirstName.indexOf(".") != -1 &&
						memb.MiddleName.indexOf(".") == -1)
					{
						String name;
						name = memb.MiddleName;
						memb.MiddleName = memb.FirstName;
						memb.FirstName = name;
					}
				}

                // Members added before a failing record stay in aMembers. The method then returns
                // false without renaming.
                aMembers.add(memb);
            }
        }
        catch (Exception e)
        {
            CUtils.logMessage("iNCADATA","Unable to import members ("+clubId+"):" + e.getLocalizedMessage());
            return false;
        }

        // Makes first+last names unique the same way securities are, with the number appended to
        // LastName. Active members are numbered first, then inactive ones. Example: two active
        // "John Smith" become "Smith" and "Smith1". Runs only if every member converted.
        int count;
        CMember memb1, memb2;
        for (int i=0; i < aMembers.size(); i++)
        {
            memb1 = (CMember)aMembers.get(i);
            count=1;
            for (int j=0; j < aMembers.size(); j++)
            {
                if (i != j)
                {
                    memb2 = (CMember)aMembers.get(j);
                    if (memb2.Active != 0)
                        if (memb2.FirstName.equalsIgnoreCase(memb1.FirstName))
                            if (memb2.LastName.equalsIgnoreCase(memb1.LastName))
                            {
                                memb2.LastName += (count++);
                            }
                }
            }
            for (int j=0; j < aMembers.size(); j++)
            {
                if (i != j)
                {
                    memb2 = (CMember)aMembers.get(j);
                    if (memb2.Active != 1)
                        if (memb2.FirstName.equalsIgnoreCase(memb1.FirstName))
                            if (memb2.LastName.equalsIgnoreCase(memb1.LastName))
                            {
                                memb2.LastName += (count++);
                            }
                }
            }
        }

        return true;
    }

    /**
     * Turns each listed punctuation mark into a space, then drops every space. The result never
     * contains a space. Example: "A.B. (Co)" becomes "ABCo", and an input of only punctuation or
     * spaces gives "".
     */
    private String deleteDelimeters(String s)
    {
        String res="";
        boolean ok = true;
        int i=0;

        s = s.replace('!', ' ').trim();
        s = s.replace('?', ' ').trim();
        s = s.replace('~', ' ').trim();
        s = s.replace('@', ' ').trim();
        s = s.replace('#', ' ').trim();
        s = s.replace('$', ' ').trim();
        s = s.replace('%', ' ').trim();
        s = s.replace('^', ' ').trim();
        s = s.replace('&', ' ').trim();
        s = s.replace('*', ' ').trim();
        s = s.replace('(', ' ').trim();
        s = s.replace(')', ' ').trim();
        s = s.replace('+', ' ').trim();
        s = s.replace('-', ' ').trim();

        s = s.replace('|', ' ').trim();
        s = s.replace('[', ' ').trim();
        s = s.replace(']', ' ').trim();
        s = s.replace('{', ' ').trim();
        s = s.replace('}', ' ').trim();
        s = s.replace(';', ' ').trim();
        s = s.replace(':', ' ').trim();
        s = s.replace('>', ' ').trim();
        s = s.replace('<', ' ').trim();

        s = s.replace('.', ' ').trim();
        s = s.replace(',', ' ').trim();
        s = s.replace('\'', ' ').trim();
        s = s.replace('"', ' ').trim();

        while (ok)
        {
            if (i < s.length())
            {
                if (s.charAt(i) != ' ') res += s.charAt(i);
                i++;
            }
            else ok = false;
        }

        return res;
    }

    /**
     * Boolean club options are stored as the strings "1"/"0", and Status is always set to "1".
     */
    private boolean importClub()
    {
        try
        {
            aClub.Name = aNaicClub.name;
            aClub.Tin = aNaicClub.clubTaxId;
            aClub.InitialUnitPrice = aNaicClub.unitValue;
            aClub.EarnDis = (aNaicClub.earnDistTime)?"1":"0";
            aClub.PettyCash = (aNaicClub.pettyCash)?"1":"0";
            aClub.BrokerAccountTaxFree = (aNaicClub.brokerTaxFree)?"1":"0";
            aClub.ShowReturns = (aNaicClub.returns)?"1":"0";
            aClub.Status = "1";
            return true;
        }
        catch (Exception e)
        {
            CUtils.logMessage("iNCADATA","Unable to import club's data ("+clubId+"):" + e.getLocalizedMessage());
            return false;
        }
    }

}
