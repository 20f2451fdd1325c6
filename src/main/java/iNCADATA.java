import java.util.ArrayList;

public final class iNCADATA {
    private static final String logFile = "iNCADATA";

    private static final byte [] sDecodeStr = "DECODE_KEY_PLACEHOLDER".getBytes();

    private static final String adjValue = "AdjValue";

    private static final int AC_BANK = 0;
    private static final int AC_BROKER = 1;
    private static final int AC_SUSPENSE = 2;
    private static final int AC_PETTYCASH = 3;

    private String clubId;

    private static final int ENCODED = 1;
    private static final int DECODED = 2;

    //Members
    private ArrayList aNaicMembers;
    private ArrayList aNaicMemTrans;
    //Securities
    private ArrayList aNaicSecurities;
    private ArrayList aNaicSecTrans;
    //Cash Flow
    private ArrayList aNaicCashTrans;
    //Valuation
    private ArrayList aNaicValuations;
    //Club
    private naicInvParms aNaicClub;
    private ArrayList aNaicReturns;

    private ArrayList aMembers;
    private CClub aClub;
    private ArrayList aSecurities;
    private ArrayList aAccounts;
    private ArrayList aValuations;
    private ArrayList aSecTrans;
    private ArrayList aCashTrans;

    private byte [] databaseFile;
    private String logMessage;
    private ArrayList srcFile;
    private ArrayList decFile;
    private String email;
    private long transId;

    private int sellSecId = 0;
    private int sellDate = 0;
    private int distDate = 0;
    private boolean corrupted;
    private String failReasons = "";
    private String fixedTransactions = "";

    public String getFailReason () { return failReasons; }
    public String getFixedTransactions() { return fixedTransactions; }

    /**
     * Must run before any conversion. It resets every list and opens the HTML log that addToLog
     * appends to.
     */
    public void init() {
        corrupted = false;
        srcFile = new ArrayList();
        decFile = new ArrayList();
        aNaicMembers = new ArrayList();
        aNaicMemTrans = new ArrayList();
        aNaicSecurities = new ArrayList();
        aNaicSecTrans = new ArrayList();
        aNaicCashTrans = new ArrayList();
        aNaicValuations = new ArrayList();
        aNaicClub = new naicInvParms();
        aNaicReturns = new ArrayList();
        email = "";
        databaseFile = new byte[0];
        logMessage =
            "<HTML>\n" +
            "<HEAD>\n" +
            "<TITLE>Upload log file</TITLE>\n" +
            "</HEAD>\n" +
            "<BODY>\n";

      clubId = "";
    }

    /**
     * Splits the image on '\n' into one entry per line, at the same index in srcFile and decFile.
     * Every line, the last included, must end with '\n'; otherwise the whole decode fails and
     * false is returned.
     */
    private boolean decodeNCADATA(byte [] image)
    {
        int offset;
        int index;
        int returnIndex;
        int totalLength;
        int length;

        try
        {
            returnIndex = 0;
            totalLength = image.length;
            // The loop increment steps past the '\n' that the inner scan stopped on, so the next
            // line starts just after it.
            for (int offsetToBuffer = 0; offsetToBuffer < totalLength; offsetToBuffer++) {
                offset = offsetToBuffer;
                for (; (offsetToBuffer < totalLength) && (image[offsetToBuffer] != '\n'); offsetToBuffer++) ;
                if (offsetToBuffer == totalLength) {
                    throw new Exception("Not an NCADATA.DAT format");
                }
                byte [] dec;

                length = offsetToBuffer - offset;
                dec = new byte[length];
                System.arraycopy(image,offset,dec,0,length);
                // srcFile keeps the raw line bytes, including a trailing '\r'. decFile gets the
                // decoded text without it. For "ab\r\n", srcFile holds 3 bytes and decodeString
                // gets 2.
                srcFile.add(returnIndex,dec);
                length -= image[offsetToBuffer-1] == '\r' ? 1 : 0;

                dec = new byte[length];
                System.arraycopy(image,offset,dec,0,length);

                decFile.add(returnIndex++,decodeString(dec));
            }
            return true;
        }
        catch (Exception e)
        {
            ExportUtils.logMessage(logFile, "Unable to decode NCADATA.DAT ("
                                   + clubId + "):" + e.getLocalizedMessage());
            addToLog("Unable to decode NCADATA.DAT.");
            return false;
        }
    }

    /**
     * Reasons are joined with "<br>" for HTML display, and the upload is flagged as corrupted.
     * Always returns true.
     */
    private boolean notifyAboutCorruption(String reason)
    {
        failReasons += reason + "<br>";
        corrupted = true;
        return true;
    }

    private boolean sendFailureMessage()
    {
        return true;
    }

    /**
     * Only the last security found with id 0 is renumbered, to one above the highest id. For
     * example, ids 0, 3 and 7 give 8. Every security transaction and valuation with secId 0 is
     * then pointed at that new id.
     */
    private void adjustSecurityId () {
        int maxId;
        naicSecurity sec;
        naicSecTrans st;
        naicValuation val;
        naicSecurity noId;

        noId = null;
        maxId = 0;
        for (int i = 0; i < aNaicSecurities.size(); i++) {
            sec = (naicSecurity)aNaicSecurities.get(i);
            if (sec.id == 0) noId = sec;
            if (sec.id > maxId) maxId = sec.id;
        }
        if (noId != null) {
            CUtils.logMessage(logFile,"Adjusting security Id. Web Club Id=["
                              + clubId + "]; Security Name=" + noId.name);
            noId.id = ++maxId;
            for (int i = 0; i < aNaicSecTrans.size(); i++) {
                st = (naicSecTrans)aNaicSecTrans.get(i);
                if (st.secId == 0) st.secId = maxId;
            }
            for (int i = 0; i < aNaicValuations.size(); i++) {
                val = (naicValuation)aNaicValuations.get(i);
                if (val.secId == 0) val.secId = maxId;
            }
        }
    }

    /**
     * Same rule as adjustSecurityId, but for members: the last member with id 0 gets max+1, and
     * member transactions with memberId 0 follow it.
     */
    private void adjustMemberId () {
        int maxId;
        naicMember sec;
        naicMemberTrans st;
        naicMember noId;

        noId = null;
        maxId = 0;
        for (int i = 0; i < aNaicMembers.size(); i++) {
            sec = (naicMember)aNaicMembers.get(i);
            if (sec.id == 0) noId = sec;
            if (sec.id > maxId) maxId = sec.id;
        }
        if (noId != null) {
            CUtils.logMessage(logFile,"Adjusting member Id. Web Club Id=["
                              + clubId + "]; Member Name=" + noId.firstName
                              + " " + noId.lastName);
            noId.id = ++maxId;
            for (int i = 0; i < aNaicMemTrans.size(); i++) {
                st = (naicMemberTrans)aNaicMemTrans.get(i);
                if (st.memberId == 0) st.memberId = maxId;
            }
        }
    }

    /**
     * The steps run in this fixed order and stop at the first failure. The id adjustments come
     * last because they rewrite member and security references inside transaction lists that the
     * earlier steps fill.
     */
    private boolean convertData()
    {
        if (!checkDB()) return false;
        if (!convertMembers()) return false;
        if (!convertMemberTrans()) return false;
        if (!convertSecurities()) return false;
        if (!convertSecTrans()) return false;
        if (!convertCashTrans()) return false;
        if (!convertValuations()) return false;
        if (!convertClub()) return false;
        if (!convertReturns()) return false;
        adjustMemberId ();
        adjustSecurityId ();

        if (aNaicReturns.size() != 0) {
            naicReturn r;
            for (int i = 0; i < aNaicReturns.size(); i++) {
                r = (naicReturn)aNaicReturns.get(i);
            }
        }

        return true;
    }

  /**
   * Find start of specified section.
   * @param sectionName String section name.
   * @return int Index of the line in the specified section. Return -1 if section is
   * not found.
   */
  private int getStartLine(String sectionName) {
      for (int i = 0; i < decFile.size(); i++) {
          if ((new String((byte [])decFile.get(i))).endsWith(sectionName))
              return i;
      }
      return -1;
  }

  /**
   * The club record is the first line after the valuation section. For a header at index 100 with
   * count 5, the valuations are lines 101-105 and the club line is 106. If no valuation header
   * exists, get(-1) throws and false is returned.
   */
  private boolean convertClub(){
    try
    {
      int sectStart = getStartLine("Valuations");
      if (sectStart == -1) sectStart = getStartLine("Valuation Transactions");

      String line = new String ((byte [])decFile.get(sectStart));
      int sectionLength = Integer.parseInt(line.substring(0,line.indexOf(" ")));
      line=new String((byte[])decFile.get(sectStart + sectionLength + 1));

      // Fields are read in this fixed order, and each one up to splashTime must end with '|'. For
      // the boolean fields, any text other than "0" means true.
      aNaicClub.res1 = Integer.parseInt(line.substring(0, line.indexOf("|")));
      line = line.substring(line.indexOf("|") + 1);
      aNaicClub.stcg=Integer.parseInt(line.substring(0, line.indexOf("|")));
      line = line.substring(line.indexOf("|") + 1);
      aNaicClub.returns =
          !line.substring(0, line.indexOf("|")).equalsIgnoreCase("0");
      line = line.substring(line.indexOf("|") + 1);
      aNaicClub.brokerTaxFree =
          !line.substring(0, line.indexOf("|")).equalsIgnoreCase("0");
      line = line.substring(line.indexOf("|") + 1);
      aNaicClub.unitValue = CUtils.parseDouble(line.substring(0, line.indexOf("|")));
      line = line.substring(line.indexOf("|") + 1);
      aNaicClub.pettyCash=!line.substring(0,line.indexOf("|")).equalsIgnoreCase("0");
      line = line.substring(line.indexOf("|") + 1);
      aNaicClub.earnDistTime = !line.substring(0, line.indexOf("|")).equalsIgnoreCase("0");  //Earn in Dist Time
      line = line.substring(line.indexOf("|") + 1);
      aNaicClub.clubTaxId=line.substring(0,line.indexOf("|")).trim();
      line=line.substring(line.indexOf("|")+1);
      aNaicClub.name = line.substring(0,line.indexOf("|")).trim();
      line=line.substring(line.indexOf("|")+1);
      aNaicClub.serialNo=line.substring(0,line.indexOf("|")).trim();
      line=line.substring(line.indexOf("|")+1);
      aNaicClub.changeDate=Integer.parseInt(line.substring(0,line.indexOf("|")));
      line=line.substring(line.indexOf("|")+1);
      aNaicClub.splashTime = Integer.parseInt(line.substring(0, line.indexOf("|")));
      line = line.substring(line.indexOf("|") + 1);

      // Optional trailing fields default to "-1" when missing.
      if (line.indexOf("|") != -1) {
        aNaicClub.res2 = line.substring(0, line.indexOf("|")).trim();
        line = line.substring(line.indexOf("|") + 1);
      } else aNaicClub.res2 = "-1";

      if (line.indexOf("|") != -1) {
        aNaicClub.res3 = line.substring(0, line.indexOf("|")).trim();
        line = line.substring(line.indexOf("|") + 1);
      } else aNaicClub.res3 = "-1";

      if (line.indexOf("|") != -1) {
        aNaicClub.res4 = line.substring(0, line.indexOf("|")).trim();
        line = line.substring(line.indexOf("|") + 1);
      } else aNaicClub.res4 = "-1";
    }
    catch(Exception e)
    {
      CUtils.logMessage(logFile,"Unable to convert clubs data ("
        + clubId + "):" + e.getLocalizedMessage());
      return false;
    }
    return true;
  }

  /**
   * A missing "Return Records" section is accepted. Reading stops at the first record whose
   * leading field is non-zero, and the records read before it are kept.
   */
  private boolean convertReturns() {
      try {
          int sectStart = getStartLine("Return Records");
          if (sectStart == -1) { //There are no Returns (not an error)
              return true;
          }

          String line=new String((byte[])decFile.get(sectStart));

          int sectionLength=Integer.parseInt(line.substring(0,line.indexOf(" ")));

          for (int i=sectStart;i < sectStart+sectionLength;i++){
              naicReturn nr = parseNaicReturn(i + 1);

              if (nr==null)
                  return true;
              aNaicReturns.add(nr);
          }
          return true;
      }
      catch(Exception e) {
          CUtils.logMessage(logFile,"Unable to convert clubs data ("
                            + clubId + "):" + e.getLocalizedMessage());
          return false;
      }
  }

    private boolean checkWithdrawals() {
        return true;
    }

    /**
     * Handles only cash transactions not yet marked processed, and reports every unknown code
     * before returning false, rather than stopping at the first one.
     */
    private boolean checkRecords() {
        boolean success = true;
        for (int i = 0; i < aNaicCashTrans.size(); i++) {
            naicCashTrans ct = (naicCashTrans)aNaicCashTrans.get(i);
            if (!ct.processed) {
                // Code 74 becomes cash type 4, with the account mapped through getAccount.
                if (ct.transCode == 74) {
                    CCashTrans cc = new CCashTrans(4
                                                   , decodeDate(ct.transDate)
                                                   , ct.value
                                                   , ct.remarks);
                    cc.ToAccountId = getAccount(ct.account);
                    ct.processed = true;
                    aCashTrans.add(cc);
                }
                else if ((ct.transCode == 15) ||
                      (ct.transCode == 13) ||
                      (ct.transCode == 43) ||
                      (ct.transCode == 40)) { //Nothing to do for these codes.
                }
                else if (ct.transCode == 69) { //'E' - buy earn in dist time. Add
                                               //cash trans similar to regular buy.
                    CCashTrans cc = new CCashTrans(117
                        ,decodeDate(ct.transDate), ct.value, ct.remarks);
                      cc.ToAccountId = ct.account;
                    //Find matching transaction id
                    boolean success2 = false;
                    for (int j = 0; j < aSecTrans.size(); j++) {
                        CSecTrans t = (CSecTrans)aSecTrans.get(j);
                        if (t.TransDate == cc.TransDate) {
                            if (t.TypeNum ==68) {
                                cc.TransactionId = t.TransactionId;
                                aCashTrans.add(cc);
                                success2 = true;
                                break;
                            }
                        }
                    }
                }
                else if ((ct.transCode==49)||(ct.transCode==51)||(ct.transCode==50))
                {
                    CSecTrans st = new CSecTrans(ct.transCode,decodeDate(ct.transDate),ct.anyId,0.0,ct.value,0L,
                      ct.remarks + " (corrected by upload)");
                    st.AccountId = getAccount(ct.account);
                    aSecTrans.add(st);
                }
                else {
                    notifyAboutCorruption(friendlyTrans(ct));
                    addToLog(friendlyTrans(ct));
                    CUtils.logMessage(logFile, clubId + " " + friendlyTrans(ct)
                      + " NAIC Date=" + ct.transDate);
                    System.out.println(clubId + " " + friendlyTrans(ct) +
                        " NAIC Date=" + ct.transDate);

                    success = false;
                }
            }
        }
        for (int i = 0; i < aNaicMemTrans.size(); i++) {
            naicMemberTrans ct = (naicMemberTrans)aNaicMemTrans.get(i);
            if (!ct.processed) {
                // Any unprocessed member transaction with a non-zero code fails the check.
                if (ct.transCode != 0) {
                    notifyAboutCorruption(friendlyTrans(ct));
                    addToLog(friendlyTrans(ct));
                    CUtils.logMessage(logFile,clubId + " " + friendlyTrans(ct)
                      + " NAIC Date=" + ct.transDate);
                    System.out.println(clubId + " " + friendlyTrans(ct)
                      + " NAIC Date=" + ct.transDate);
                    success = false;
                }
            }
        }

        return success;
    }

    /**
     * The placeholder is inactive (Active=0), so the user has to activate it and rename it, as the
     * log message explains.
     */
    private void addFakeMember(long id){
        CMember m=new CMember();

        m.AccessLevel=1;
        m.Additions1="";
        m.Additions2="";
        m.Additions3="";
        m.Address2="";
        m.Country="";
        m.DateJoined=0;
        m.Email="";
        m.Fax="";
        m.MiddleName="";
        m.Password="";
        m.Remarks="";
        m.Responsibility="";
        m.RightToVote=0;
        m.LastLoginTime=0;
        m.State="";
        m.Active=0;
        m.Address1="";
        m.City="";
        m.Contact="";
        m.FirstName="Hidden";
        m.LastName="Member";
        m.HomePhone="";
        m.Id=id;
        m.Ssn="";
        m.WorkPhone="";
        m.Zip="";

        aMembers.add(m);
    };

    private CSecurity addFakeSecurity(long id){
        CSecurity s=new CSecurity();
        s.Additions1="";
        s.Additions2="";
        s.Additions3="";
        s.EditDate=0;
        s.Exchange="";
        s.AccountNumber="";
        s.Active=0;
        s.AverageCost=0;
        s.Drp=0;
        s.Remarks="";
        s.TaxFree=0;
        s.Ticker="";
        s.Type="Stock";

        s.Name="Hidden Security";
        s.Id=id;
        aSecurities.add(s);
        return s;
    }


    private boolean existSecurity(long Id){
        boolean ok=false;
        for(int i=0;i<aSecurities.size();i++){
            CSecurity s=(CSecurity)aSecurities.get(i);
            if(s.Id==Id) {
                ok=true;
                break;
            }
        }
        return ok;
    }

    /**
     * A placeholder is created once per missing security id, because addFakeSecurity adds to
     * aSecurities before the next existSecurity check. Security transactions are checked before
     * valuations.
     */
    private boolean checkSecurities(){
        for(int i=0;i<aSecTrans.size();i++){
            CSecTrans s=(CSecTrans)aSecTrans.get(i);
            if(!existSecurity(s.SecurityId)){
                addFakeSecurity(s.SecurityId);
                addToLog("On " + CDate.dateToString(s.TransDate) +
                    " date a Hidden Security was " +
                    "created, because a security transaction was found with no corresponding name." +
                    "You will need to make the Hidden Security active " +
                    "and then edit it to have the " +
                    "name that was lost or delete all corresponding transactions<br><br>");
            }
        }
        for(int i=0;i<aValuations.size();i++){
            CValuation s=(CValuation)aValuations.get(i);
            if(!existSecurity(s.SecurityId)){
                addFakeSecurity(s.SecurityId);
                addToLog("On " + CDate.dateToString(s.TransDate) +
                    " date a Hidden Security was " +
                    "created, because a security transaction was found with no corresponding name." +
                    "You will need to make the Hidden Security active " +
                    "and then edit it to have the " +
                    "name that was lost or delete all corresponding transactions<br><br>");
            }
        }

        return true;
    }

    /**
     * Id 0 counts as present, so a cash transaction with no member never creates a hidden member.
     */
    private boolean existMember(long Id){
        if(Id==0)
            return true;
        boolean ok=false;
        for(int i=0;i<aMembers.size();i++){
            CMember s=(CMember)aMembers.get(i);
            if(s.Id==Id) {
                ok=true;
                break;
            }
        }
        return ok;
    }

    /**
     * addFakeMember adds the new member to aMembers, so later transactions with the same missing
     * id find it and only one hidden member is created per id.
     */
    private boolean checkMembers(){
        for(int i=0;i<aCashTrans.size();i++){
            CCashTrans s=(CCashTrans)aCashTrans.get(i);
            if(!existMember(s.MemberId)){
                addFakeMember(s.MemberId);
                addToLog("On " + CDate.dateToString(s.TransDate) +
                    " date a Hidden Member was " +
                    "created, because a member transaction was found with no corresponding name." +
                    "You will need to make the Hidden Member active " +
                    "and then edit it to have the " +
                    "name that was lost or delete all corresponding transactions<br><br>");
            }
        }

        return true;
    }

    /**
     * Each message is appended after the HTML header written by init.
     */
    public void addToLog(String message) {
        logMessage += message + "\n";
    }

    private boolean checkCode64()
    {
        return true;
    }

    private boolean convertValuations()
    {
        try
        {
            int line = getStartLine("Valuations");
            if (line == -1) {
                line = getStartLine("Valuation Transactions");
            }
            String startBlock = new String ((byte [])decFile.get(line));
            int sectionLength = Integer.parseInt(startBlock.substring(0,startBlock.indexOf(" ")));

            // Records occupy the lines from header+1 to header+count.
            for (int offset = line; offset < (line + sectionLength); offset++)
            {
                aNaicValuations.add(parseNaicValuation(offset + 1));
            }

            return true;
        }
        catch (Exception e)
        {
          CUtils.logMessage(logFile,"Unable to convert valuations ("
              + clubId + ")" + CUtils.showError(e));
          return false;
        }
    }

    /**
     * Only date, security id and price per share are read, and each must be followed by '|'. Any
     * later fields are ignored.
     */
    private naicValuation parseNaicValuation(int i) {
      naicValuation member = new naicValuation();
      String line = new String( (byte[]) decFile.get(i));
      member.transDate = Integer.
          parseInt(line.substring(0, line.indexOf("|")));
      line = line.substring(line.indexOf("|") + 1);
      member.secId = Integer.parseInt(line.substring(0, line.indexOf("|")));
      line = line.substring(line.indexOf("|") + 1);
      member.pps = CUtils.parseDouble(line.substring(0, line.indexOf("|")));
      line = line.substring(line.indexOf("|") + 1);
      // skip reserved field.
      return member;
    }

    /**
     * Returns null when the leading field is not 0; convertReturns treats this as the end of the
     * usable records.
     */
    private naicReturn parseNaicReturn(int i) {
        naicReturn r = new naicReturn();
        String line = new String((byte[])decFile.get(i));

        int id = Integer.parseInt(line.substring(0,line.indexOf("|")));
        line = line.substring(line.indexOf("|")+1);
        if (id != 0)
            return null;

        r.type = Integer.parseInt(line.substring(0,line.indexOf("|")));
        line = line.substring(line.indexOf("|")+1);
        r.anyId = Integer.parseInt(line.substring(0,line.indexOf("|")));
        line = line.substring(line.indexOf("|")+1);
        r.transDate = Integer.parseInt(line.substring(0,line.indexOf("|")));
        line = line.substring(line.indexOf("|")+1);
        r.amount = CUtils.parseDouble(line.substring(0,line.indexOf("|")));
        line = line.substring(line.indexOf("|")+1);
        return r;
    }

    private boolean convertCashTrans()
    {
        int i;
        int line;

        try
        {
            // This section is required: if it is missing, get(-1) throws and the method returns
            // false.
            line = getStartLine("Cash Transactions");

            String startBlock = new String ((byte [])decFile.get(line));
            int sectionLength = Integer.parseInt(startBlock.substring(0,startBlock.indexOf(" ")));
            for (i=line;i<(line+sectionLength);i++)
            {
                aNaicCashTrans.add(parseNaicCashTrans(i + 1));
            }
            return true;
        }
        catch(Exception e)
        {
            CUtils.logMessage(logFile,"Unable to convert cash transactions ("
              + clubId + "):" + e.getLocalizedMessage());
            return false;
        }
    }

}
