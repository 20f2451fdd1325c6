/*
 * Converts an uploaded, key-shifted club database file into club, member, security, account,
 * transaction and valuation objects, appended to lists the caller passes to decode. The bytes are
 * split into lines and decoded, then fixed sections are parsed into naic-prefixed intermediate
 * lists whose records carry a processed flag. importData books those records through per-code
 * handlers that pair each record with its partner in another section, mark both processed and
 * share a TransactionId through the transId field. Update passes then relink ids and recompute
 * amounts, and check passes add placeholder members or securities and collect problems in
 * failReasons and the HTML log.
 */
import java.util.ArrayList;

public final class iNCADATA {
    /**
     * Target name passed to the logging helpers for every diagnostic this class writes, so all
     * messages of one upload land in the same log.
     */
    private static final String logFile = "iNCADATA";

    /**
     * Key bytes subtracted position by position from every input byte in decodeString; the key
     * repeats, so its length sets how often the pattern restarts. The bytes come from
     * String.getBytes with the platform default charset.
     */
    private static final byte [] sDecodeStr = "DECODE_KEY_PLACEHOLDER".getBytes();

    /**
     * Marker stored in a cash row's Additions1 when its amount is not known at import time.
     * handle40 and handle43 set it on cash rows they create without a matching file record;
     * updateBuy and updateSell later replace the amount from the linked security rows and clear
     * the marker.
     */
    private static final String adjValue = "AdjValue";

    /**
     * Account numbers as stored in the file's account fields. getAccount turns them into output
     * account ids by adding 1, so AC_BANK becomes id 1 and AC_BROKER becomes id 2.
     */
    private static final int AC_BANK = 0;
    private static final int AC_BROKER = 1;
    private static final int AC_SUSPENSE = 2;
    private static final int AC_PETTYCASH = 3;

    /**
     * Used only to tag log messages.
     */
    private String clubId;

    private static final int ENCODED = 1;
    private static final int DECODED = 2;

    //Members
    private ArrayList aNaicMembers;
    /**
     * Intermediate lists filled by the convert methods, one object per file record. Transaction
     * records carry a processed flag; handlers set it once a record has been turned into output,
     * and both the pairing scans and the import loops skip records already processed.
     */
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
    /**
     * Records of the optional return section; convertReturns keeps only those whose leading id
     * field is 0, and importReturns turns type 1 into member cash rows and type 2 into security
     * rows.
     */
    private ArrayList aNaicReturns;

    /**
     * Output lists, set by decode to the caller's own lists and appended to in place, so the
     * caller sees partial results when decode returns false.
     */
    private ArrayList aMembers;
    private CClub aClub;
    private ArrayList aSecurities;
    /**
     * Filled by CAccount.getDefaultAccounts before importData runs; getAccountName reads it to
     * name accounts in adjustment messages.
     */
    private ArrayList aAccounts;
    private ArrayList aValuations;
    private ArrayList aSecTrans;
    private ArrayList aCashTrans;

    /**
     * Raw uploaded bytes kept from the constructor; valid() scans them for the first line and
     * decodeNCADATA splits all of them.
     */
    private byte [] databaseFile;
    private String logMessage;
    /**
     * Raw lines, each still holding any trailing carriage return; decFile below holds the decoded
     * line without it at the same index. Every section lookup and record parser reads decFile by
     * line index.
     */
    private ArrayList srcFile;
    // file itself - array of records
    private ArrayList decFile;
    private String email;
    /**
     * Last id issued by getNextTransId. getTransId returns it unchanged, so a handler can give
     * several rows the same id; it stays 0 until the first issue, and getTransId throws while it
     * is 0.
     */
    private long transId;

    /** Security id and date of the last sale that got a new transaction id */
    private int sellSecId = 0;
    private int sellDate = 0;
    /**
     * Packed date of the last distribution row booked by handle20 to handle27 and handle36. A row
     * on the same date reuses the current id and a new date issues a fresh one, so distribution
     * rows of one date share an id as long as no other handler issues an id between them.
     */
    private int distDate = 0;
    /**
     * Set by notifyAboutCorruption, by handlers that cannot pair a record and by updateMerger on
     * failure; importData returns its negation.
     */
    private boolean corrupted;
    /**
     * HTML reasons, each ending in "<br>", appended by notifyAboutCorruption and updateMerger;
     * init does not clear it.
     */
    private String failReasons = "";
    /**
     * HTML lines describing the adjustment rows added by updatePaymentFeePC, returned by
     * getFixedTransactions.
     */
    private String fixedTransactions = "";

    public String getFailReason () { return failReasons; }
    public String getFixedTransactions() { return fixedTransactions; }

    /**
     * Resets the intermediate lists, the raw and decoded line lists, the corruption flag, the
     * email and the HTML log. transId, the sell and distribution trackers, failReasons and
     * fixedTransactions keep their values, and the output lists are set only by decode.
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
        // HTML header of the upload log; addToLog appends each message followed by a newline.
        logMessage =
            "<HTML>\n" +
            "<HEAD>\n" +
            "<TITLE>Upload log file</TITLE>\n" +
            "</HEAD>\n" +
            "<BODY>\n";

      clubId = "";
    }

    /**
     * Splits the image at each newline byte and stores, for line n, the raw bytes at srcFile index
     * n and the decoded bytes, without a trailing carriage return, at decFile index n. For example
     * the bytes a, b, CR, LF, c, LF give raw lines "ab"+CR and "c" and decoded copies of "ab" and
     * "c". Any exception, including bytes after the last newline, is logged, added to the HTML
     * log, and returns false.
     */
    private boolean decodeNCADATA(byte [] image)
    {
        int offset;
        int returnIndex;
        int totalLength;
        int length;

        try
        {
            returnIndex = 0;
            totalLength = image.length;
            // After the inner scan stops on a newline, this loop's increment steps past it, so the
            // next line starts on the following byte.
            for (int offsetToBuffer = 0; offsetToBuffer < totalLength; offsetToBuffer++) {
                offset = offsetToBuffer;
                for (; (offsetToBuffer < totalLength) && (image[offsetToBuffer] != '\n'); offsetToBuffer++) ;
                // Reaching the end without a newline means the last line is unterminated; the
                // whole file is rejected rather than that line being dropped.
                if (offsetToBuffer == totalLength) {
                    throw new Exception("Not an NCADATA.DAT format");
                }
                byte [] dec;

                // Line length excluding the newline; the raw copy is taken before the carriage
                // return is trimmed.
                length = offsetToBuffer - offset;
                dec = new byte[length];
                System.arraycopy(image,offset,dec,0,length);
                srcFile.add(returnIndex,dec);
                // Trims one trailing carriage return from the decoded copy. For an empty line
                // following another line, the byte tested is the previous newline, so nothing is
                // trimmed; if the file starts with a newline, index -1 is read and the catch
                // returns false.
                length -= image[offsetToBuffer-1] == '\r' ? 1 : 0;

                dec = new byte[length];
                System.arraycopy(image,offset,dec,0,length);

                // Each line is decoded on its own, and decodeString starts the key at position 0
                // on every call, so key alignment restarts at the start of each line.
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
     * Appends the reason and "<br>" to failReasons and marks the upload as corrupted; callers
     * ignore the returned true. The friendlyTrans texts passed in already end in "<br>", so each
     * reason is followed by two breaks.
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
     * Renumbers a security whose id is 0: the largest id is found, the id-0 security gets the next
     * one, and every security transaction and valuation with secId 0 is pointed at it. For ids 0,
     * 3 and 7, the 0 becomes 8. If several securities have id 0, only the last one in list order
     * is renumbered, and all secId-0 references move to it.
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
            // The pre-increment stores maxId + 1 both in the security and in maxId, so the loops
            // below use the new id.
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
     * Same renumbering for members: the last member with id 0 gets the largest member id plus 1,
     * and every member transaction with memberId 0 is moved to it.
     */
    private void adjustMemberId () {
        int maxId;
        naicMember member;
        naicMemberTrans memTrans;
        naicMember noId;

        noId = null;
        maxId = 0;
        for (int i = 0; i < aNaicMembers.size(); i++) {
            member = (naicMember)aNaicMembers.get(i);
            if (member.id == 0) noId = member;
            if (member.id > maxId) maxId = member.id;
        }
        if (noId != null) {
            CUtils.logMessage(logFile,"Adjusting member Id. Web Club Id=["
                              + clubId + "]; Member Name=" + noId.firstName
                              + " " + noId.lastName);
            noId.id = ++maxId;
            for (int i = 0; i < aNaicMemTrans.size(); i++) {
                memTrans = (naicMemberTrans)aNaicMemTrans.get(i);
                if (memTrans.memberId == 0) memTrans.memberId = maxId;
            }
        }
    }

    /**
     * Runs the section parsers in a fixed order and stops at the first that returns false; checkDB
     * must pass before any parsing. The id adjustments come last because they rewrite secId and
     * memberId in the transaction and valuation lists that the parsers fill.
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
      // Returns the index of the first decoded line whose text ends with the section name, or -1.
      // Headers look like "<count> <name>": for "25 Members", the 25 member records follow on the
      // next 25 lines. Matching on the line ending keeps "Member Transactions" from matching
      // "Members", but any earlier line ending with the name would be returned instead.
      for (int i = 0; i < decFile.size(); i++) {
          // The bytes become text with the platform default charset.
          if ((new String((byte [])decFile.get(i))).endsWith(sectionName))
              return i;
      }
      return -1;
  }

  private boolean convertClub(){
    try
    {
      // The club record has no header of its own; it is the line after the last valuation record.
      // The valuation section may be headed "Valuation Transactions" instead. If neither header
      // exists, sectStart is -1 and the get below throws, so the method returns false.
      int sectStart = getStartLine("Valuations");
      if (sectStart == -1) sectStart = getStartLine("Valuation Transactions");

      String line = new String ((byte [])decFile.get(sectStart));
      // The record count is the text before the first space of the header line; a header without a
      // space gives substring(0, -1), which throws.
      int sectionLength = Integer.parseInt(line.substring(0,line.indexOf(" ")));
      line=new String((byte[])decFile.get(sectStart + sectionLength + 1));

      // Each field is read as the text before the next '|', then the line is cut just after that
      // pipe. A field missing its closing pipe makes indexOf return -1 and substring throw, which
      // fails the whole club conversion.
      aNaicClub.res1 = Integer.parseInt(line.substring(0, line.indexOf("|")));
      line = line.substring(line.indexOf("|") + 1);
      aNaicClub.stcg=Integer.parseInt(line.substring(0, line.indexOf("|")));
      line = line.substring(line.indexOf("|") + 1);
      // A flag is false only for the exact text "0"; any other text, including an empty field,
      // counts as true.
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
      // Numeric fields go to Integer.parseInt without trimming, so spaces around the digits throw.
      aNaicClub.changeDate=Integer.parseInt(line.substring(0,line.indexOf("|")));
      line=line.substring(line.indexOf("|")+1);
      aNaicClub.splashTime = Integer.parseInt(line.substring(0, line.indexOf("|")));
      line = line.substring(line.indexOf("|") + 1);

      // Optional trailing fields default to "-1" when missing.
      if (line.indexOf("|") != -1) {
        // Reading stops once no pipe remains, so res2 to res4 are filled from left to right and
        // the later ones default to "-1" on a short line.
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

  private boolean convertReturns() {
      try {
          int sectStart = getStartLine("Return Records");
          if (sectStart == -1) { //There are no Returns (not an error)
              return true;
          }

          String line=new String((byte[])decFile.get(sectStart));

          // Same header format as the other sections: the count precedes the first space.
          int sectionLength=Integer.parseInt(line.substring(0,line.indexOf(" ")));

          for (int i=sectStart;i < sectStart+sectionLength;i++){
              naicReturn nr = parseNaicReturn(i + 1);

              // A null marks a record whose leading id is not 0; it ends the section as a success,
              // keeping the records already added.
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
     * Runs after all import and update passes on file records still unprocessed. Cash code 74
     * becomes a type 4 cash row, codes 13, 15, 40 and 43 are left alone, code 69 is tied to a type
     * 68 security row of the same date, and codes 49, 50 and 51 become security rows marked as
     * corrected. Other unprocessed cash codes, a code 69 without its type 68 row, and unprocessed
     * member records with a code other than 0 are reported as corruption, and false is returned.
     */
    private boolean checkRecords() {
        boolean success = true;
        for (int i = 0; i < aNaicCashTrans.size(); i++) {
            naicCashTrans ct = (naicCashTrans)aNaicCashTrans.get(i);
            if (!ct.processed) {
                if (ct.transCode == 74) {
                    // Code 74 records not taken by handle72 or handle73 are booked as type 4 cash
                    // rows into the record's account.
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
                      cc.ToAccountId = getAccount(ct.account);
                    //Find matching transaction id
                    boolean found = false;
                    // The id comes from the first type 68 security row dated the same day,
                    // comparing decoded dates; without one the record is reported and no cash row
                    // is added.
                    for (int j = 0; j < aSecTrans.size(); j++) {
                        CSecTrans t = (CSecTrans)aSecTrans.get(j);
                        if (t.TransDate == cc.TransDate) {
                            if (t.TypeNum ==68) {
                                cc.TransactionId = t.TransactionId;
                                aCashTrans.add(cc);
                                found = true;
                                break;
                            }
                        }
                    }
                    if (!found) {
                        notifyAboutCorruption(friendlyTrans(ct));
                        success = false;
                    }
                }
                else if ((ct.transCode==49)||(ct.transCode==51)||(ct.transCode==50))
                {
                    // The security row carries the record's anyId as security, zero shares and the
                    // record's value, held in the record's account. The file record itself is not
                    // marked processed here.
                    CSecTrans st = new CSecTrans(ct.transCode,decodeDate(ct.transDate),ct.anyId,0.0,ct.value,0L,
                      ct.remarks + " (corrected by upload)");
                    st.AccountId = getAccount(ct.account);
                    aSecTrans.add(st);
                }
                else {
                    // The same text goes to failReasons, the HTML log, the class log and standard
                    // output; the last two also get the raw packed date.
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
                // Member records left unprocessed are reported unless their code is 0.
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
     * Adds an inactive placeholder member named "Hidden Member" with the given id and blank
     * details, so cash rows that reference an unknown member still point at a member.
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

    /**
     * Adds an inactive "Hidden Security" of type Stock with the given id and returns it, so
     * updateSpinOff can rename the placeholder it creates.
     */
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


    /**
     * Linear search of the output securities by id.
     */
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
     * Adds a placeholder for each SecurityId used by a security row or valuation but absent from
     * aSecurities, and logs advice for the user. The placeholder is appended to aSecurities before
     * the next row is checked, so later rows with the same id find it and one placeholder is made
     * per missing id. Returns true in every case.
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
     * Id 0 counts as present, so rows without a member, such as the group rows that
     * updatePaymentFeePC picks out by MemberId 0, get no placeholder.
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
     * Only cash rows are checked for unknown members; one placeholder is made per missing id,
     * since it is appended to aMembers before the next row is checked.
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

    public void addToLog(String message) {
        logMessage += message + "\n";
    }

    private boolean checkCode64()
    {
        return true;
    }

    /**
     * Parses the valuation section, under either header name, into aNaicValuations. A missing
     * section makes line -1 and the get throw, which is logged with CUtils.showError and returns
     * false.
     */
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
     * Reads packed date, security id and price per share from the first three pipe-terminated
     * fields of decoded line i; anything after the third pipe is ignored.
     */
    private naicValuation parseNaicValuation(int i) {
      naicValuation valuation = new naicValuation();
      String line = new String( (byte[]) decFile.get(i));
      valuation.transDate = Integer.
          parseInt(line.substring(0, line.indexOf("|")));
      line = line.substring(line.indexOf("|") + 1);
      valuation.secId = Integer.parseInt(line.substring(0, line.indexOf("|")));
      line = line.substring(line.indexOf("|") + 1);
      valuation.pps = CUtils.parseDouble(line.substring(0, line.indexOf("|")));
      line = line.substring(line.indexOf("|") + 1);
      // skip reserved field.
      return valuation;
    }

    /**
     * Reads one return record: id, type, member or security id, packed date and amount. Returns
     * null as soon as the leading id is not 0, before the other fields are parsed.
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

    /**
     * Parses the cash section into aNaicCashTrans. There is no fallback header, so a missing
     * section makes line -1 and the method returns false.
     */
    private boolean convertCashTrans()
    {
        int i;
        int line;

        try
        {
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

    /**
     * Fields in order: packed date, code, member or security id, file account number, value and
     * remarks, each ending in '|'. The record starts unprocessed.
     */
    private naicCashTrans parseNaicCashTrans(int line)
    {
        String aLine;
        naicCashTrans ctrans = new naicCashTrans();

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

    /**
     * Parses the security transaction section; on failure the stack trace is printed as well as
     * logged, and false is returned.
     */
    private boolean convertSecTrans()
    {
        try
        {
            String aLine;
            int startLine = getStartLine("Security Transactions");
            aLine = new String((byte[])decFile.get(startLine));
            int recCount = Integer.parseInt(aLine.substring(0,aLine.indexOf(" ")));

            for (int i = startLine; i < (startLine + recCount); i++)
            {
                aNaicSecTrans.add(parseNaicSecTrans(i+1));
            }

            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            CUtils.logMessage(logFile,"Unable to convert security transactions ("+clubId+"):" + e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Fields: security id, packed date, code, units, value, remarks and block number, each ending
     * in '|'.
     */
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

    /**
     * Parses the securities section into aNaicSecurities; any parse error fails the upload.
     */
    private boolean convertSecurities()
    {
        try
        {
            String aLine;
            int startLine = getStartLine("Securities");
            aLine = new String((byte[])decFile.get(startLine));
            int recCount = Integer.parseInt(aLine.substring(0,aLine.indexOf(" ")));

            for (int i = startLine; i < (startLine+recCount); i++)
            {
                aNaicSecurities.add(parseNaicSecurity(i+1));
            }

            return true;
        }
        catch (Exception e)
        {
            CUtils.logMessage(logFile,"Unable to convert securities ("+clubId+"):" + e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Fields: id, name, account number, remarks, type code, then the active, taxFree, avcost and
     * drp flags, then ticker. The flags are false only for the text "0". Text fields are trimmed;
     * numeric ones are not.
     */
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

    /**
     * Parses the member transaction section; errors are logged with CUtils.showError.
     */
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
                	aNaicMemTrans.add(parseNaicMemTrans(i+1));
            }

            return true;
        }
        catch (Exception e)
        {
            CUtils.logMessage(logFile,"Unable to convert member transactions ("+clubId+"):" + CUtils.showError(e));
            return false;
        }
    }

    /**
     * Returns the id of the first output security whose lowercased name starts with the trimmed,
     * lowercased argument, or -1. For example "alpha" matches "Alpha Growth". An empty argument
     * matches the first security in the list.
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

    /**
     * Parses the members section; convertData runs it first, right after checkDB.
     */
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
            CUtils.logMessage(logFile,"Unable to convert members ("+clubId+"):" + e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Fields: member id, packed date, code, value, units and remarks. Value comes before units
     * here, while security records put units first.
     */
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

    /**
     * Fields: id, last name, first name, address, city, state, zip, home phone, work phone,
     * contact, ssn and active flag. Text fields are trimmed; active is false only for "0".
     */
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

    /**
     * Accepts the decoded file only when its first line contains "Members" anywhere. An empty
     * decFile makes get(0) throw, which is logged and returns false.
     */
    private boolean checkDB()
    {
        try
        {
            if ((new String((byte[])decFile.get(0))).indexOf("Members") != -1)
                return true;
            else return false;
        }
        catch (Exception e)
        {
            CUtils.logMessage(logFile,"Unable to check database integrity ("+clubId+"):" + e.getLocalizedMessage());
            return false;
        }
    }

  /**
   * Subtracts a repeating key byte by byte. The key index wraps at the key's length. Byte
   * arithmetic wraps modulo 256. The output is always the same length as
   * the input.
   */
  private static byte[] decodeString(byte[] buffer)
  {
    byte[] res = new byte[buffer.length];
    int shPos = 0;

    for (int i = 0; i < buffer.length; i++)
    {
       res[i] = buffer[i];
       // The compound subtraction narrows back to byte, so values wrap modulo 256: an input byte
       // of 5 minus a key byte of 16 stores -11, bit pattern 0xF5.
       res[i] -= sDecodeStr[shPos++];
       // Wraps the key index after its last byte; each call starts again at index 0.
       if (shPos == sDecodeStr.length) shPos = 0;
    }

    return res;
  }

    /**
     * Turns a packed 16-bit file date into the application's date value. Bits 9 to 15 hold the
     * year after 1980, bits 5 to 8 the month and bits 0 to 4 the day; the parts are formatted as
     * MM/DD/YYYY and handed to CDate.stringToDate. Because the year sits in the highest bits,
     * comparing packed dates as numbers orders them by date.
     */
    private long decodeDate(int nDate)
    {
        int nYear;
        int nMonth;
        int nDay;
        String s;
        String sDate="";

        // Example: 11887 has year bits 23, month bits 3 and day bits 15, giving "03/15/2003". Bits
        // above bit 15 are masked off.
        nYear = ((nDate & 0xFE00) >> 9) + 1980;
        nMonth = (nDate & 0x01E0) >> 5;
        nDay = (nDate & 0x001F);
        s = ""+nDay;
        sDate = ""+nMonth;

        // Zero padding yields two-digit parts, as in "03/05/2003".
        if (nDay < 10) s = "0"+s;
        if (nMonth < 10) sDate = "0"+sDate;
        sDate = sDate + "/" + s + "/" + nYear;
        return CDate.stringToDate(sDate);
    }

    /**
     * Maps each parsed valuation to a CValuation with ids counted from 1 in list order, the price
     * per share, the security id and the decoded date. Valuations that handle67, handle68 and
     * handle72 added during importTransactions are already in the list ahead of these.
     */
    private boolean importValuations()
    {
        try
        {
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
            CUtils.logMessage(logFile,"Unable to import valuations ("+clubId+"):" + e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Turns return records into rows of type 124 with the amount negated, so 250.5 is stored as
     * -250.5. Type 1 becomes a member cash row and type 2 a security row; other types are skipped.
     * These rows get no TransactionId here.
     */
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
            CUtils.logMessage(logFile,"Unable to import valuations ("+clubId+"):" + e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Maps parsed securities to CSecurity rows, copying flags as 1 or 0, then makes names unique.
     * An unknown type code throws, which is logged and returns false with the earlier securities
     * already appended.
     */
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

                // Type codes 0 to 3 map to the names listed in parseNaicSecurity's comment.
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

            int count;
            CSecurity sec1, sec2;
            // Every other security with the same name, ignoring case, gets a numeric suffix;
            // active ones are numbered first and inactive ones continue the count. With three
            // "XYZ" securities, active at 0 and 1 and inactive at 2, the pass for 0 renames the
            // others to "XYZ1" and "XYZ2"; later passes search for the new names, which no longer
            // collide.
            for (int i=0; i < aSecurities.size(); i++)
            {
                sec1 = (CSecurity)aSecurities.get(i);
                // count is shared by both inner loops, so the suffixes within one pass do not
                // repeat.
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
                        // Any Active value other than 1 counts as inactive here, while the first
                        // loop treats any nonzero value as active.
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
            CUtils.logMessage(logFile,"Unable to import securities ("+clubId+"):" + e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Maps parsed members to CMember rows with access level 3, Relogin 1, and both Active and
     * RightToVote taken from the active flag, then gives duplicate names a numeric suffix. A
     * failure inside the loop returns false with the earlier members already appended.
     */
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
				
				// A first name containing a space is split: the rest becomes the middle name, so
				// "Mary Ann" gives first "Mary" and middle "Ann".
				if ((pos = memb.FirstName.indexOf(" ")) != -1)
				{
					memb.MiddleName = memb.FirstName.substring(pos+1);
					memb.FirstName = memb.FirstName.substring(0, pos);
					
					// does FirstName contain '.' and middle name does not contain '.'
					if (memb.FirstName.indexOf(".") != -1 &&
						memb.MiddleName.indexOf(".") == -1)
					{
						// When the first part has a dot and the rest has none, the two swap: "J.
						// Robert" ends as first "Robert", middle "J.".
						String name;
						name = memb.MiddleName;
						memb.MiddleName = memb.FirstName;
						memb.FirstName = name;
					}
				}

                aMembers.add(memb);
            }
        }
        catch (Exception e)
        {
            CUtils.logMessage(logFile,"Unable to import members ("+clubId+"):" + e.getLocalizedMessage());
            return false;
        }

        int count;
        CMember memb1, memb2;
        // Same suffix scheme as importSecurities, but a duplicate needs both first and last names
        // to match, and the suffix goes on the last name; active duplicates are numbered before
        // inactive ones.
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

    private String deleteDelimiters(String s)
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
     * Copies the parsed club fields into the caller's CClub; boolean flags become "1" or "0" and
     * Status is set to "1".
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
            CUtils.logMessage(logFile,"Unable to import club's data ("+clubId+"):" + e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Dispatches every unprocessed intermediate record by code in three passes: cash, then member,
     * then security. Handlers often consume a partner record from another section and mark it
     * processed, so the pass order decides which handler books a pair; a cash buy, code 40, goes
     * through handle40c to handle40 before the security pass reaches the buy. Codes without a
     * branch stay unprocessed for checkRecords.
     */
    private boolean importTransactions()
    {
        try
        {
            long transCount;

            // The size is read on every iteration, so records appended by handlers during the pass
            // are visited too; those are created already processed and skipped.
            for(transCount=0;transCount<aNaicCashTrans.size();transCount++)
            {
                naicCashTrans cTrans = (naicCashTrans) aNaicCashTrans.get((int) transCount);
                // A record consumed as a partner by an earlier handler is skipped here.
                if(cTrans.processed == true)
                    continue;

                if(cTrans.transCode == 0)
                    handle0(cTrans);
                else if(cTrans.transCode == 1)
                    handle1(cTrans);
                else if(cTrans.transCode == 2)
                    handle2(cTrans);
                else if(cTrans.transCode == 3)
                    handle3(cTrans);
                else if(cTrans.transCode == 4)
                    handle4(cTrans);
                else if(cTrans.transCode == 5)
                    handle5(cTrans);
                else if(cTrans.transCode == 6)
                    handle6(cTrans);
                else if(cTrans.transCode == 98)
                    handle98c(cTrans);
                else if(cTrans.transCode == 10)
                    handle10c(cTrans);
                else if(cTrans.transCode == 11)
                    handle11c(cTrans);
                else if(cTrans.transCode == 12)
                    handle12c(cTrans);
                else if(cTrans.transCode == 64)
                    handle64c(cTrans);
                else if(cTrans.transCode == 40)
                    handle40c(cTrans);
                else if(cTrans.transCode == 48)
                    handle48(cTrans);
            }

            // Member pass: payments, fees and petty cash pair with group cash records still open,
            // withdrawal codes pull in their cash and security parts, and distribution codes share
            // ids by date.
            for(transCount=0;transCount<aNaicMemTrans.size();transCount++)
            {
                naicMemberTrans mTrans = (naicMemberTrans) aNaicMemTrans.get((int) transCount);
                if(mTrans.processed == true)
                    continue;

                if(mTrans.transCode == 10)
                    handle10(mTrans);
                else if(mTrans.transCode == 11)
                    handle11(mTrans);
                else if(mTrans.transCode == 12)
                    handle12(mTrans);
                else if(mTrans.transCode == 13)
                   handle13(mTrans);
                else if(mTrans.transCode == 14)
                    handle14(mTrans);
                else if(mTrans.transCode == 15)
                    handle15(mTrans);
                else if(mTrans.transCode == 16)
                    handle16(mTrans);
                else if(mTrans.transCode == 17)
                    handle17(mTrans);
                else if(mTrans.transCode == 18)
                    handle18(mTrans);
                else if(mTrans.transCode == 19)
                    handle19(mTrans);
                else if(mTrans.transCode == 20)
                    handle20(mTrans);
                else if(mTrans.transCode == 21)
                    handle21(mTrans);
                else if(mTrans.transCode == 22)
                    handle22(mTrans);
                else if(mTrans.transCode == 23)
                    handle23(mTrans);
                else if(mTrans.transCode == 24)
                    handle24(mTrans);
                else if(mTrans.transCode == 25)
                    handle25(mTrans);
                else if(mTrans.transCode == 26)
                    handle26(mTrans);
                else if(mTrans.transCode == 27)
                    handle27(mTrans);
                else if(mTrans.transCode == 36)
                    handle36(mTrans);
                else if(mTrans.transCode == 28)
                    handle28(mTrans);
                else if(mTrans.transCode == 29)
                    handle29(mTrans);
                else if(mTrans.transCode == 30)
                    handle30(mTrans);
                else if(mTrans.transCode == 31)
                    handle31(mTrans);
                else if(mTrans.transCode == 32)
                    handle32(mTrans);
                else if(mTrans.transCode == 33)
                    handle33(mTrans);
                else if(mTrans.transCode == 34)
                    handle34(mTrans);
                else if(mTrans.transCode == 35)
                    handle35(mTrans);
                else if(mTrans.transCode == 37)
                    handle37(mTrans);
                else if(mTrans.transCode == 150)
                {
                    handle150(mTrans);
                }
            }

            // Security pass over the records not already consumed as partners in the cash and
            // member passes.
            for(transCount=0;transCount<aNaicSecTrans.size();transCount++)
            {
                naicSecTrans sTrans = (naicSecTrans) aNaicSecTrans.get((int) transCount);
                if(sTrans.processed == true)
                    continue;

                if(sTrans.transCode == 40)
                    handle40(sTrans);
                else if(sTrans.transCode == 41)
                    handle41(sTrans);
                else if(sTrans.transCode == 42)
                    handle42(sTrans);
                else if(sTrans.transCode == 43)
                    handle43(sTrans);
                else if(sTrans.transCode == 45)
                    handle45(sTrans);
                else if(sTrans.transCode == 46)
                    handle46(sTrans);
                else if(sTrans.transCode == 47)
                    handle47(sTrans);
                else if(sTrans.transCode == 97)
                    handle97(sTrans);
                else if(sTrans.transCode == 49)
                    handle49(sTrans);
                else if(sTrans.transCode == 50)
                    handle50(sTrans);
                else if(sTrans.transCode == 51)
                    handle51(sTrans);
                else if(sTrans.transCode == 52)
                    handle52(sTrans);
                else if(sTrans.transCode == 98)
                    handle98(sTrans);
                else if(sTrans.transCode == 53)
                    handle53(sTrans);
                else if(sTrans.transCode == 54)
                    handle54(sTrans);
                else if(sTrans.transCode == 55)
                    handle55(sTrans);
                else if(sTrans.transCode == 56)
                    handle56(sTrans);
                else if(sTrans.transCode == 57)
                    handle57(sTrans);
                else if(sTrans.transCode == 99)
                    handle99(sTrans);
                else if(sTrans.transCode == 58)
                    handle58(sTrans);
                else if(sTrans.transCode == 59)
                    handle59(sTrans);
                else if(sTrans.transCode == 60)
                    handle60(sTrans);
                else if(sTrans.transCode == 61)
                    handle61(sTrans);
                else if(sTrans.transCode == 62)
                    handle62(sTrans);
                else if(sTrans.transCode == 101)
                    handle101(sTrans);
                else if(sTrans.transCode == 63)
                    handle63(sTrans);
                else if(sTrans.transCode == 64)
                    handle64(sTrans);
                else if(sTrans.transCode == 65)
                    handle65(sTrans);
                else if(sTrans.transCode == 66)
                    handle66(sTrans);
                else if(sTrans.transCode == 103)
                    handle103(sTrans);
                else if(sTrans.transCode == 67)
                    handle67(sTrans);
                else if(sTrans.transCode == 68)
                    handle68(sTrans);
                else if(sTrans.transCode == 69)
                    handle69(sTrans);
                else if(sTrans.transCode == 70)
                    handle70(sTrans);
                else if(sTrans.transCode == 71)
                    handle71(sTrans);
                else if(sTrans.transCode == 104)
                    handle104(sTrans);
                else if(sTrans.transCode == 72)
                    handle72(sTrans);
                else if(sTrans.transCode == 73)
                    handle73(sTrans);
                else if(sTrans.transCode == 74)
                    handle74(sTrans);
                else if(sTrans.transCode == 75)
                    handle75(sTrans);
                else if(sTrans.transCode == 76)
                    handle76(sTrans);
                else if(sTrans.transCode == 105)
                    handle105(sTrans);
                else if(sTrans.transCode == 80)
                    handle80(sTrans);
                else if(sTrans.transCode == 77)
                    handle77(sTrans);
                else if(sTrans.transCode == 78)
                    handle78(sTrans);
                else if(sTrans.transCode == 79)
                    handle79(sTrans);
                else if(sTrans.transCode == 92)
                    handle92(sTrans);
                else if(sTrans.transCode == 93)
                    handle93(sTrans);
                else if(sTrans.transCode == 94)
                    handle94(sTrans);
                else if(sTrans.transCode == 95)
                    handle95(sTrans);
                else if(sTrans.transCode == 96)
                    handle96(sTrans);
                else if(sTrans.transCode == 100)
                    handle100(sTrans);
            }

            return true;
        }
        catch(Exception e)
        {
            e.printStackTrace();

            CUtils.logMessage(logFile, "Unable to import transactions ("+clubId+"):" + e.getLocalizedMessage());
            return false;
       }
    }

    /**
     * Runs the import steps, then the update passes that relink ids and fix amounts, then the
     * check passes. updateSplit clears Additions3 on the subscription rows it links, so
     * updateSpinOff and updateMerger, which match subscriptions on Additions3, no longer pick
     * those up. Exceptions in the later steps are printed and swallowed, and the result is then
     * !corrupted; an import step that returns false ends the method with false at once.
     */
    @SuppressWarnings("CallToThreadDumpStack")
    private boolean importData()
    {
        try
        {
            if(!importClub())
                return false;

            if(!importMembers())
                return false;

            if(!importSecurities())
                return false;

            if(!importReturns())
                return false;

            if(!importTransactions())
                return false;

            if(!importValuations())
                return false;

            // These passes depend on the TransactionIds and adjValue markers that the handlers
            // set.
            updateBuy();
            updateSell();
            updateWithdrawal();
            updateSplit();
            updateForTax();
            updateTransfer();
            updateDiv();
            updatePaymentFeePC();
            updateSpinOff();

            // A merger that cannot be matched ends the import here; updateAll and the checks do
            // not run.
            if(!updateMerger())
                return false;

            // Entry dates are copied only after every row exists, including those the update
            // passes add.
            updateAll();
            checkCode64();
            checkRecords();
            checkWithdrawals();
            checkSecurities();
            checkMembers();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return !corrupted;
    }

    /**
     * File account numbers start at 0 and output account ids at 1, so file account 1 maps to id 2.
     */
    private long getAccount(int accountId)
    {
        return accountId + 1;
    }

    /**
     * Issues a new id: the largest TransactionId in both output lists, with 1 as the floor, plus
     * one, stored in transId. With a largest id of 41 it returns 42; with no id above 1 it returns
     * 2. Until a row carrying the new id is added, a second call returns the same value.
     */
    private long getNextTransId()
    {
        long transId = 1;

        for(long i=0;i<aCashTrans.size();i++)
        {
            CCashTrans cTrans = (CCashTrans) aCashTrans.get((int) i);
            if(cTrans.TransactionId > transId)
                transId = cTrans.TransactionId;
        }

        for(long i=0;i<aSecTrans.size();i++)
        {
            CSecTrans sTrans = (CSecTrans) aSecTrans.get((int) i);
            if(sTrans.TransactionId > transId)
                transId = sTrans.TransactionId;
        }

        this.transId = transId + 1;
        return this.transId;
    }

    /**
     * Expense: the record's account is the source. This handler and handlers 1 to 4 and 6 set no
     * TransactionId.
     */
    private void handle0(naicCashTrans cTrans) throws Exception
    {
        CCashTrans cashTrans;

        cashTrans = new CCashTrans(0, decodeDate(cTrans.transDate), cTrans.value, cTrans.remarks);

        cashTrans.FromAccountId = getAccount(cTrans.account);

        cTrans.processed = true;
        aCashTrans.add(cashTrans);
    }

    /**
     * Income; handlers 2, 3, 4 and 6 differ only in the stored code, and all of them book into the
     * record's account as destination.
     */
    private void handle1(naicCashTrans cTrans) throws Exception
    {
        CCashTrans cashTrans;

        cashTrans = new CCashTrans(1, decodeDate(cTrans.transDate), cTrans.value, cTrans.remarks);

        cashTrans.ToAccountId = getAccount(cTrans.account);

        cTrans.processed = true;
        aCashTrans.add(cashTrans);
    }

    private void handle2(naicCashTrans cTrans) throws Exception
    {
        CCashTrans cashTrans;

        cashTrans = new CCashTrans(2, decodeDate(cTrans.transDate), cTrans.value, cTrans.remarks);

        cashTrans.ToAccountId = getAccount(cTrans.account);

        cTrans.processed = true;
        aCashTrans.add(cashTrans);
    }

    private void handle3(naicCashTrans cTrans) throws Exception
    {
        CCashTrans cashTrans;

        cashTrans = new CCashTrans(3, decodeDate(cTrans.transDate), cTrans.value, cTrans.remarks);

        cashTrans.ToAccountId = getAccount(cTrans.account);

        cTrans.processed = true;
        aCashTrans.add(cashTrans);
    }

    private void handle4(naicCashTrans cTrans) throws Exception
    {
        CCashTrans cashTrans;

        cashTrans = new CCashTrans(4, decodeDate(cTrans.transDate), cTrans.value, cTrans.remarks);

        cashTrans.ToAccountId = getAccount(cTrans.account);

        cTrans.processed = true;
        aCashTrans.add(cashTrans);
    }

    /**
     * Returns the id last issued without issuing a new one, so rows built after a single
     * getNextTransId call share it. Throws while no id has been issued in this object.
     */
    private long getTransId() throws Exception
    {
        if(transId == 0)
            throw new Exception("Internal error (0x00)");

        return transId;
    }

    /**
     * Transfer source: the value is stored as an absolute amount with a new id; updateTransfer
     * later gives the matching code 6 row the same id.
     */
    private void handle5(naicCashTrans cTrans) throws Exception
    {
        CCashTrans cashTrans;

        cashTrans = new CCashTrans(5, decodeDate(cTrans.transDate), Math.abs(cTrans.value), cTrans.remarks);

        cashTrans.FromAccountId = getAccount(cTrans.account);
        cashTrans.TransactionId = getNextTransId();

        cTrans.processed = true;
        aCashTrans.add(cashTrans);
    }

    private void handle6(naicCashTrans cTrans) throws Exception
    {
        CCashTrans cashTrans;

        cashTrans = new CCashTrans(6, decodeDate(cTrans.transDate), cTrans.value, cTrans.remarks);

        cashTrans.ToAccountId = getAccount(cTrans.account);

        cTrans.processed = true;
        aCashTrans.add(cashTrans);
    }

    /**
     * Cash payment, code 10. A group record (anyId 0) is returned unprocessed when a member
     * payment of that date exists, so the member pass can split it; otherwise it becomes a type 4
     * cash row. A member record first looks for an unprocessed reversing record; if none, it takes
     * units and remarks from a matching member payment and becomes one type 10 row with a new id.
     */
    private void handle10c(naicCashTrans cTrans) throws Exception
    {
        naicCashTrans matchTrans;
        CCashTrans cashTrans;

        if(cTrans.anyId == 0) // referenced to group
        {
            // member payments on the same date are booked by handle10
            for(int i=0;i<aNaicMemTrans.size();i++)
            {
                // The test ignores the processed flag of the member payments.
                naicMemberTrans mTrans = (naicMemberTrans) aNaicMemTrans.get(i);
                if(mTrans.transCode == 10 && mTrans.transDate == cTrans.transDate)
                    return;
            }

            // A group payment with no member payment on its date is stored as a type 4 cash row
            // with its own id.
            cashTrans = new CCashTrans(4, decodeDate(cTrans.transDate), cTrans.value, cTrans.remarks);

            cashTrans.ToAccountId = getAccount(cTrans.account);
            cashTrans.TransactionId = getNextTransId();

            cTrans.processed = true;
            aCashTrans.add(cashTrans);
            return;
        }

        // referenced to member
        for(int z=0;z<aNaicCashTrans.size();z++) // look for a reversing entry and mark both as processed
        {
            matchTrans = (naicCashTrans) aNaicCashTrans.get(z);
            // A record with the same date, account and code but opposite value cancels this one;
            // both are marked processed and neither is booked, so +100 and -100 on one account and
            // date leave no rows. A value of 0 equals its own negation, so such a record matches
            // itself and is dropped.
            if(!matchTrans.processed &&
               matchTrans.transDate == cTrans.transDate &&
               matchTrans.account == cTrans.account &&
               matchTrans.transCode == cTrans.transCode &&
               matchTrans.value == -cTrans.value)
            {
                cTrans.processed = true;
                matchTrans.processed = true;
                return; // found match
            }
        }

        // no match in cash transactions
        // find matching member transaction
        double units = 0.0;
        String remarks;
        naicMemberTrans mTrans;

        remarks = cTrans.remarks; // default remarks

        for(int i=0;i<aNaicMemTrans.size();i++)
        {
            mTrans = (naicMemberTrans) aNaicMemTrans.get(i);
            // The member payment must match date, value and member exactly; with no match, units
            // stay 0.0 and the cash remarks are kept.
            if(mTrans.processed || mTrans.transCode != 10 || mTrans.transDate != cTrans.transDate ||
                mTrans.value != cTrans.value || mTrans.memberId != cTrans.anyId)
                continue;

            units = mTrans.units;
            mTrans.processed = true;
            remarks = mTrans.remarks;
            break;
        }

        // add single cash transaction
        cashTrans = new CCashTrans(10, decodeDate(cTrans.transDate), cTrans.value, remarks);

        cashTrans.ToAccountId = getAccount(cTrans.account);
        cashTrans.Units = units;
        // Each member-referenced payment gets its own id.
        cashTrans.TransactionId = getNextTransId();
        cashTrans.MemberId = cTrans.anyId;

        cTrans.processed = true;
        aCashTrans.add(cashTrans);
    }

    /**
     * Member payment, code 10. The first unprocessed group cash payment of the same date is split
     * over that date's unprocessed member payments. Without one, a processed "Repaired"
     * member-level cash record is added on the broker account, this payment is booked alone, and
     * its remarks are replaced to ask for a check.
     */
    private void handle10(naicMemberTrans mTrans) throws Exception
    {
        boolean found;

        found = false;
        naicCashTrans cTrans = null;
        for(int i=0;i<aNaicCashTrans.size();i++)
        {
            cTrans = (naicCashTrans) aNaicCashTrans.get(i);
            if(cTrans.processed == true)
                continue; // previously discovered match

            // Only group records (anyId 0) are accepted; member-referenced cash payments were
            // booked by handle10c in the cash pass.
            if(cTrans.transCode != 10 || cTrans.transDate != mTrans.transDate || cTrans.anyId != 0)
                continue; // not match

            // cTrans is a match
            found = true;
            cTrans.processed = true;
            break;
        }

        if(found == false)
        {
            // no group payment found, add a repaired cash entry for this member
            cTrans = new naicCashTrans();
            cTrans.account = AC_BROKER;
            cTrans.anyId = mTrans.memberId;
            cTrans.processed = true;
            cTrans.remarks = "Repaired";
            mTrans.remarks = "Please check this transaction";
            cTrans.transCode = 10;
            cTrans.transDate = mTrans.transDate;
            cTrans.value = mTrans.value;
            aNaicCashTrans.add(cTrans);
        }

        CCashTrans cashTrans;
        // When no group record was found, cTrans is the repaired record whose anyId is the member
        // id, so for a nonzero member id the single-member branch below runs.
        if(cTrans.anyId == 0) // referenced to group
        {
            getNextTransId(); // sets the id returned by getTransId()

            double totalValue = 0;
            double totalUnits = 0;
            int c = 0;

            // Walks the date's member payments in list order, including the one passed in, booking
            // each as a member row under the group's id and keeping running totals.
            for(int i=0;i<aNaicMemTrans.size();i++)
            {
                naicMemberTrans mTrans1 = (naicMemberTrans) aNaicMemTrans.get(i);
                if(mTrans1.processed || mTrans1.transCode != 10 || mTrans1.transDate != mTrans.transDate)
                    continue;

                c++;

                cashTrans = new CCashTrans(10, decodeDate(mTrans1.transDate), mTrans1.value, mTrans1.remarks);

                cashTrans.ToAccountId = getAccount(cTrans.account);
                cashTrans.Units = mTrans1.units;
                cashTrans.TransactionId = getTransId();
                cashTrans.MemberId = mTrans1.memberId;

                mTrans1.processed = true;
                totalValue += mTrans1.value;
                totalUnits += mTrans1.units;
                aCashTrans.add(cashTrans);

                // Stops when the running total reaches the group value exactly.
                if(totalValue == cTrans.value) // exact
                    break;

                // Overflow: the last member is booked only for the part that fits and the rest of
                // its record stays open. A group of 300 with members of 100, 150 and 120 reaches
                // 370; fract is 70, so the third member row gets 50 and units times 50/120, and
                // its record keeps value 70 and the remaining units, unprocessed, for a later
                // payment. Absolute values make the test work for negative groups.
                if(Math.abs(totalValue) > Math.abs(cTrans.value)) // overflow
                {
                    double fract = totalValue - cTrans.value;

                    // book only the part that fits into the group payment, units pro rata
                    double final_value = mTrans1.value - fract;
                    double final_units = mTrans1.units * final_value / mTrans1.value; // pro rata

                    // so now, we revert the following
                    totalValue = totalValue - mTrans1.value + final_value;
                    totalUnits = totalUnits - mTrans1.units + final_units;

                    mTrans1.processed = false; // revert
                    mTrans1.units -= final_units;
                    mTrans1.value -= final_value;

                    cashTrans.Units = final_units;
                    cashTrans.Amount = final_value;
                    break;
                }
            }

            // Group row with the total value and units booked, no member id, and remarks counting
            // the members, such as "Payment for 3 members".
            cashTrans = new CCashTrans(10, decodeDate(cTrans.transDate), totalValue, "Payment for "+c+" members");

            cashTrans.ToAccountId = getAccount(cTrans.account);
            cashTrans.Units = totalUnits;
            cashTrans.TransactionId = getTransId();

            cTrans.processed = true;
            aCashTrans.add(cashTrans);
        }
        else
        {
            // A single member payment booked with a new id into the account of the repaired or
            // member-level cash record.
            cashTrans = new CCashTrans(10, decodeDate(mTrans.transDate), mTrans.value, mTrans.remarks);

            cashTrans.Units = mTrans.units;
            cashTrans.MemberId = mTrans.memberId;
            cashTrans.ToAccountId = getAccount(cTrans.account);
            cashTrans.TransactionId = getNextTransId();

            cTrans.processed = true;
            mTrans.processed = true;
            aCashTrans.add(cashTrans);
        }
    }

    /**
     * Looks names up in the parsed members, not the output ones, so messages show the names in the
     * file; "N/A" for an unknown id.
     */
    private String getMemberName(int id)
    {
        naicMember mem;

        for(int i=0;i<aNaicMembers.size();i++)
        {
            mem = (naicMember) aNaicMembers.get(i);
            if(mem.id == id)
                return mem.firstName + " " + mem.lastName;
        }

        return "N/A";
    }

    /**
     * Same lookup in the parsed securities.
     */
    private String getSecurityName(int id)
    {
        naicSecurity sec;

        for(int i=0;i<aNaicSecurities.size();i++)
        {
            sec = (naicSecurity) aNaicSecurities.get(i);
            if(sec.id == id)
                return sec.name;
        }

        return "N/A";
    }


	/**
	 * Labels for file transaction codes, used only in the messages built by friendlyTrans; unknown
	 * codes give "N/A".
	 */
	private String getTransName(int i){
		if(i==0) return "Cash - Expense";
		if(i==1) return "Cash - Income";
		if(i==2) return "Cash - Interest";
		if(i==3) return "Cash - Dividends";
		if(i==4) return "Cash - Beginning Balance";
		if(i==5) return "Cash - Transfer From";
		if(i==6) return "Cash - Transfer To";

		if(i==10) return "Payment";
		if(i==11) return "Fee";
		if(i==12) return "Petty Cash Contribution";
		if(i==13) return "Full Cash WITHDRAWAL";
		if(i==14) return "Full Stock WITHDRAWAL";
		if(i==15) return "Partial Cash WITHDRAWAL";
		if(i==16) return "Partial Stock WITHDRAWAL";
		if(i==17) return "WITHDRAWAL Fee";

		if(i==18) return "Beginning Balance - Member Investment";
		if(i==19) return "Beginning Balance - Member Earnings";

		if(i==20) return "Distributed - Dividends";
		if(i==21) return "Distributed - Interest";
		if(i==22) return "Distributed - Tax Free Interest";
		if(i==23) return "Distributed - STCG";
		if(i==24) return "Distributed - LTCG";
		if(i==25) return "Distributed - Income";
		if(i==26) return "Distributed - Expense";
		if(i==27) return "Distributed - Foreign tax";
		if(i==28) return "WITHDRAWAL Distributed- Dividends";
		if(i==29) return "WITHDRAWAL Distributed- Interest";
		if(i==30) return "WITHDRAWAL Distributed- Tax Free Int.";
		if(i==31) return "WITHDRAWAL Distributed- STCG";
		if(i==32) return "WITHDRAWAL Distributed- LTCG";
		if(i==33) return "WITHDRAWAL Distributed- Income";
		if(i==34) return "WITHDRAWAL Distributed- Expense";
		if(i==35) return "WITHDRAWAL Distributed- Foreign Tax";
		if(i==36) return "Distributed - MTCG";
		if(i==37) return "WITHDRAWAL Distributed- MTCG";

		if(i==40) return "Buy";
		if(i==41) return "Buy - Commission";
		if(i==42) return "Buy - Fee Expense";
		if(i==43) return "Sell";
		if(i==44) return "WITHDRAWAL Transfer";
		if(i==45) return "Sell - STCG";
		if(i==46) return "Sell - LTCG";
		if(i==47) return "Sell - Expense";

		if(i==48) return "Cash - Dividend";
		if(i==49) return "Cash - Interest";
		if(i==50) return "Cash - STCG";
		if(i==51) return "Cash - LTCG";
		if(i==52) return "Cash - Return of Capital";
		if(i==53) return "Investment - Dividend";
		if(i==54) return "Investment - Interest";
		if(i==55) return "Investment - STCG";
		if(i==56) return "Investment - LTCG";
		if(i==57) return "Investment - Return of Capital";
		if(i==58) return "Invest - Dividend Fee Expense";
		if(i==59) return "Invest - Interest Fee Expense";
		if(i==60) return "Invest - STCG Fee Expense";
		if(i==61) return "Invest - LTCG Fee Expense";
		if(i==62) return "Invest - Return Cap Fee Expense";

		if(i==63) return "Split";
		if(i==64) return "Split - Fractional Share - Cost";
		if(i==65) return "Split - Fractional Share - STCG";
		if(i==66) return "Split - Fractional Share - LTCG";
		if(i==67) return "Spinoff - New";
		if(i==68) return "Spinoff - Old";
		if(i==69) return "Spinoff - Fractional Share - Cost";
		if(i==70) return "Spinoff - Fractional Share - STCG";
		if(i==71) return "Spinoff - Fractional Share - LTCG";
		if(i==72) return "Merger - Add";
		if(i==73) return "Merger - Close";
		if(i==74) return "Merger - Fractional Share - Cost";
		if(i==75) return "Merger - Fractional Share - STCG";
		if(i==76) return "Merger - Fractional Share - LTCG";
		if(i==77) return "Foreign Tax";
		if(i==78) return "Return of Capital";
		if(i==79) return "Security - Beginning Balance";
		if(i==80) return "Dividend - Foreign Tax";

		if(i==92) return "Investment - Dividend Commission";
		if(i==93) return "Investment - Interest Commission";
		if(i==94) return "Investment - STCG Commission";
		if(i==95) return "Investment - LTCG Commission";
		if(i==96) return "Investment - Return of Cap Commission";

		if(i==97) return "Sell - MTCG";
		if(i==98) return "Cash - MTCG";
		if(i==99) return "Investment - MTCG";
		if(i==100) return "Investment - MTCG Commission";
		if(i==101) return "Invest - MTCG Fee Expense";
		if(i==103) return "Split - Fractional Share - MTCG";
		if(i==104) return "Spinoff - Fractional Share - MTCG";
		if(i==105) return "Merger - Fractional Share - MTCG";
		if(i==150) return "P.I.P.E. Negative to Zero Adjustment";
		return "N/A";
	}

	/**
	 * Builds an HTML message naming the code label, the security and the date of a parsed security
	 * record, ending in "is incorrect.<br>".
	 */
	private String friendlyTrans(naicSecTrans t){
		String ret = "The ";
		ret += getTransName(t.transCode);
		ret += " of ";
		ret += getSecurityName(t.secId);
		ret += " on ";
		ret += CDate.dateToString(decodeDate(t.transDate));
		ret += " is incorrect.<br>";
		return ret;
	}

	private String friendlyTrans(CValuation t){
		String ret = "The ";
		ret += "Valuation of ";
		ret += getSecurityName((int)t.SecurityId);
		ret += " on ";
		ret += CDate.dateToString(t.TransDate);
		ret += " is incorrect.<br>";
		return ret;
	}

	private String friendlyTrans(CSecTrans t){
		String ret = "The ";
		ret += CTransCoding.idToString(t.TypeNum);
		ret += " of ";
		ret += getSecurityName((int)t.SecurityId);
		ret += " on ";
		ret += CDate.dateToString(t.TransDate);
		ret += " is incorrect.<br>";
		return ret;
	}

	/**
	 * Same message for a member record, naming the member from the parsed list.
	 */
	private String friendlyTrans(naicMemberTrans t){
		String ret = "The ";
		ret += getTransName(t.transCode);
		ret += " of ";
		ret += getMemberName(t.memberId);
		ret += " on ";
		ret += CDate.dateToString(decodeDate(t.transDate));
		ret += " ";
		ret += "is incorrect.<br>";
		return ret;
	}

	/**
	 * Message for a cash record naming the code label, date, account type and remarks.
	 */
	private String friendlyTrans(naicCashTrans t){
		String ret = "The ";
		ret += getTransName(t.transCode);
		ret += " on ";
		ret += CDate.dateToString(decodeDate(t.transDate));
		ret += ", ";
		// The account type is read from CAccount.AccountType at the output account id, the file
		// account plus 1.
		ret += CAccount.AccountType[(int)getAccount(t.account)];
		ret += " account, remarks '";
		ret += t.remarks;
		ret += "' ";
		ret += "is incorrect.<br>";
		return ret;
	}

	/**
	 * Cash fee, code 11. Group records (anyId 0) are left for handle11. A member record consumes a
	 * member fee of the same date, member and value; a larger member fee is reduced by this value
	 * and stays open. The cash record becomes a type 11 row with a new id.
	 */
	private void handle11c(naicCashTrans naicCash)throws Exception{
		if(naicCash.anyId==0) return;
		String remarks = naicCash.remarks;
		for(int i=0;i<aNaicMemTrans.size();i++){
			naicMemberTrans memTrans = (naicMemberTrans) aNaicMemTrans.get(i);
			if(!memTrans.processed){
				if(memTrans.transCode==11 && memTrans.transDate==naicCash.transDate){
					if(memTrans.memberId==naicCash.anyId && memTrans.value==naicCash.value){
						memTrans.processed = true;
						remarks = memTrans.remarks;
						break;
					}else if(memTrans.memberId==naicCash.anyId && memTrans.value>naicCash.value){
						// Example: a member fee of 30 against a cash fee of 10 drops to 20 and
						// stays unprocessed; the scan goes on and may still find an exact match.
						remarks = memTrans.remarks;
						memTrans.value -= naicCash.value;
					}
				}
			}
		}
		CCashTrans newTrans = new CCashTrans(11, decodeDate(naicCash.transDate), naicCash.value, remarks);
		newTrans.ToAccountId = getAccount(naicCash.account);
		newTrans.TransactionId = getNextTransId();
		newTrans.MemberId = naicCash.anyId;
		naicCash.processed = true;
		aCashTrans.add(newTrans);
		return;
	}

	/**
	 * Member fee, code 11. Looks for an unprocessed group fee record of the same date. Without
	 * one, the member fee is booked alone; with one, every unprocessed member fee of that date is
	 * booked under one shared id, followed by a group row with the total.
	 */
	private void handle11(naicMemberTrans memTrans) throws Exception{
		naicCashTrans naicCash = null;
		int account = 0;
		for(int i=0;i<aNaicCashTrans.size();i++){
			naicCash = (naicCashTrans) aNaicCashTrans.get(i);
			if(!naicCash.processed){
				if(naicCash.transCode==11 && naicCash.transDate==memTrans.transDate){
					if(naicCash.anyId==0){
						naicCash.processed = true;
						account = naicCash.account;
						break;
					}
				}
			}
			// Cleared after each miss, so after the loop naicCash is null unless a group fee
			// record was found.
			naicCash = null;
		}

		// naicCash is null unless a group cash fee was found.
		if(naicCash==null || naicCash.anyId!=0){ //add general fee transaction
			// Without a group record, account stays 0, which getAccount maps to id 1.
			CCashTrans newTrans = new CCashTrans(11, decodeDate(memTrans.transDate), memTrans.value, memTrans.remarks);
			newTrans.MemberId = memTrans.memberId;
			newTrans.ToAccountId = getAccount(account);
			newTrans.TransactionId = getNextTransId();
			memTrans.processed = true;
			aCashTrans.add(newTrans);
		}else if(naicCash!=null){
			// One id for the whole group; getTransId below returns it for each member row and for
			// the group row.
			getNextTransId();
			int numMems = 0;
			double total = 0;
			//this means the 11 in the cash trans is a group typr transaction.
			for(int i=0;i<aNaicMemTrans.size();i++){
				naicMemberTrans mTrans = (naicMemberTrans) aNaicMemTrans.get(i);
				if(!mTrans.processed){
					if(mTrans.transCode==11 && mTrans.transDate==memTrans.transDate){
						numMems++;
						CCashTrans tempTrans = new CCashTrans(11,decodeDate(mTrans.transDate), mTrans.value, mTrans.remarks);
						tempTrans.ToAccountId = getAccount(naicCash.account);
						tempTrans.TransactionId = getTransId();
						tempTrans.MemberId = mTrans.memberId;
						mTrans.processed = true;
						total += mTrans.value;
						aCashTrans.add(tempTrans);
					}
				}
			}
			//add the group transaction
			CCashTrans tempTrans = new CCashTrans(11, decodeDate(naicCash.transDate), total, "Fee for " + numMems + " members");
			// The group row holds the total of the member fees and remarks such as "Fee for 2
			// members".
			tempTrans.ToAccountId= getAccount(naicCash.account);
			tempTrans.TransactionId = getTransId();
			naicCash.processed = true;
			aCashTrans.add(tempTrans);
		}
	}


	/**
	 * Cash petty cash contribution, code 12. As in handle11c, group records are left for the
	 * member pass. A member record consumes only an exactly matching member contribution of the
	 * same date, value and member, then becomes a type 12 row with a new id.
	 */
	private void handle12c(naicCashTrans naicCash)throws Exception{
		if(naicCash.anyId==0) return;
		String remarks = naicCash.remarks;
		for(int i=0;i<aNaicMemTrans.size();i++){
			naicMemberTrans memTrans = (naicMemberTrans) aNaicMemTrans.get(i);
			if(memTrans.processed) continue;
			if(memTrans.transCode==12 && memTrans.transDate==naicCash.transDate
					&& memTrans.value==naicCash.value && memTrans.memberId==naicCash.anyId){
				memTrans.processed = true;
				remarks = memTrans.remarks;
				break;
			}
		}
		CCashTrans newTrans = new CCashTrans(12, decodeDate(naicCash.transDate), naicCash.value, remarks);
		newTrans.ToAccountId = getAccount(naicCash.account);
		newTrans.TransactionId = getNextTransId();
		newTrans.MemberId = naicCash.anyId;
		naicCash.processed = true;
		aCashTrans.add(newTrans);


	}
	//handle petty cash contribution
	private void handle12(naicMemberTrans memTrans) throws Exception{
		// Member petty cash contribution, code 12; works like handle10 without the overflow split.
		// A missing group record is replaced by a processed "Repaired" member-level record on the
		// broker account, and the member's remarks ask for a check.
		boolean found = false;
		naicCashTrans naicCash = null;
		for(int i=0;i<aNaicCashTrans.size();i++){
			naicCash = (naicCashTrans) aNaicCashTrans.get(i);
			if(!naicCash.processed){
				if(naicCash.transCode==12 && naicCash.transDate==memTrans.transDate){
					if(naicCash.anyId==0){
						found = true;
						naicCash.processed = true;
						break;
					}
				}
			}
		}
		if(!found){
			naicCash = new naicCashTrans();
			naicCash.account = AC_BROKER;
			naicCash.anyId = memTrans.memberId;
			naicCash.processed = true;
			naicCash.remarks = "Repaired";

			memTrans.remarks = "Please check this transaction";

			naicCash.transCode = 12;
			naicCash.transDate = memTrans.transDate;
			naicCash.value = memTrans.value;
			aNaicCashTrans.add(naicCash);
		}

		// A repaired record's anyId is the member id, so a nonzero member is booked as a single
		// row; a group record leads to the split below.
		if(naicCash.anyId!=0){// add general PC transaction
			CCashTrans newTrans = new CCashTrans(12, decodeDate(memTrans.transDate), memTrans.value, memTrans.remarks);
			newTrans.MemberId = memTrans.memberId;
			newTrans.ToAccountId = getAccount(naicCash.account);
			newTrans.TransactionId = getNextTransId();
			naicCash.processed = true;
			memTrans.processed = true;
			aCashTrans.add(newTrans);
		}else{
			// All unprocessed member contributions of that date share one id, and a group row with
			// their total follows.
			getNextTransId();
			int numPerson = 0;
			double totAmount = 0;
			//this means the 12 in the cash trans is a group typr transaction.
			for(int i=0;i<aNaicMemTrans.size();i++){
				naicMemberTrans mTrans = (naicMemberTrans) aNaicMemTrans.get(i);
				if(!mTrans.processed){
					if(mTrans.transCode==12 && mTrans.transDate==memTrans.transDate){
						numPerson++;
						CCashTrans tempTrans = new CCashTrans(12,decodeDate(mTrans.transDate), mTrans.value, mTrans.remarks);
						tempTrans.ToAccountId = getAccount(naicCash.account);
						tempTrans.TransactionId = getTransId();
						tempTrans.MemberId = mTrans.memberId;
						mTrans.processed = true;
						totAmount += mTrans.value;
						aCashTrans.add(tempTrans);

					}
				}
			}
			//add the group transaction
			CCashTrans tempTrans = new CCashTrans(12, decodeDate(naicCash.transDate), totAmount, "PC Contr. for " + numPerson + " members");
			tempTrans.ToAccountId = getAccount(naicCash.account);
			tempTrans.TransactionId = getTransId();
			naicCash.processed = true;
			aCashTrans.add(tempTrans);
		}
	}

	//handle withdraw cash(13 transactions)
	private void handle13(naicMemberTrans memTrans)throws Exception{
		// Full cash withdrawal, code 13. The cash side is a code 13 or 15 record of the same date
		// with the opposite value, first for this member and then for any member; a member value
		// of 500 matches a cash value of -500. The found record's account is the source of a type
		// 13 row with units and a new id.
		boolean found = false;
		naicCashTrans naicCash = null;
		for(int i=0;i<aNaicCashTrans.size();i++){
			naicCash = (naicCashTrans) aNaicCashTrans.get(i);
			if(!naicCash.processed){
				if( (naicCash.transCode==13 || naicCash.transCode==15) &&
						naicCash.value == -memTrans.value && naicCash.transDate==memTrans.transDate){
					if(naicCash.anyId==memTrans.memberId){
						found = true;
						break;
					}
				}
			}
		}
		// Second try without the member test, for cash records naming another member or none.
		if(!found){
			for(int i=0;i<aNaicCashTrans.size();i++){
				naicCash = (naicCashTrans) aNaicCashTrans.get(i);
				if(!naicCash.processed){
					if( (naicCash.transCode==13 || naicCash.transCode==15) &&
							naicCash.value == -memTrans.value && naicCash.transDate==memTrans.transDate){
						found = true;
						break;
					}
				}
			}
		}

		// Nothing matched. A zero-value placeholder on account 0 is added so naicCash is usable below,
		// and the remarks are flagged for checking.
		if(!found){
			naicCash = new naicCashTrans();
			naicCash.account = AC_BANK;
			naicCash.anyId = memTrans.memberId;
			naicCash.processed = true;
			naicCash.remarks = "";
			naicCash.transCode = 13;
			naicCash.transDate = memTrans.transDate;
			naicCash.value = 0;
			aNaicCashTrans.add(naicCash);
			memTrans.remarks = memTrans.remarks + "(Please check account)";
		}

		CCashTrans newTrans = new CCashTrans(13, decodeDate(memTrans.transDate), memTrans.value, memTrans.remarks);
		newTrans.FromAccountId = getAccount(naicCash.account);
		newTrans.Units = memTrans.units;
		newTrans.TransactionId = getNextTransId();
		newTrans.MemberId = memTrans.memberId;
		// Additions1 "1" is set on the main withdrawal row built by each of handle13 to handle16.
		newTrans.Additions1 = "1";
		memTrans.processed = true;
		naicCash.processed = true;
		aCashTrans.add(newTrans);
	}

	//handle withdraw securities(14 transactions)
	private void handle14(naicMemberTrans memTrans)throws Exception{
		// One id for the whole stock withdrawal: the security rows, the type 14 row and the cash
		// rows below.
		getNextTransId();
		/************************************************************************************/
		/* handle the securities part of this transaction								   	*/
		for(int i=0;i<aNaicSecTrans.size();i++){
			// Every unprocessed code 44 security record of that date, for any security, is booked
			// by handle44 as this member's. handle44 sets no id; updateWithdrawal later links
			// these rows by date and member.
			naicSecTrans secTrans = (naicSecTrans) aNaicSecTrans.get(i);
			if(!secTrans.processed){
				if(secTrans.transDate==memTrans.transDate && secTrans.transCode==44){
					handle44(secTrans, memTrans.memberId);
				}
			}
		}

		/************************************************************************************/
		/* handle the moneys part of this transaction										*/
		CCashTrans newTrans = new CCashTrans(14, decodeDate(memTrans.transDate), memTrans.value, memTrans.remarks);
		// No account is set on this row.
		newTrans.TransactionId = getTransId();
		newTrans.MemberId = memTrans.memberId;
		newTrans.Units = memTrans.units;
		newTrans.Additions1 = "1";
		aCashTrans.add(newTrans);
		memTrans.processed = true;

		/***********************************************************************************/
		/* handle the matching cash entries of this member on the same date				*/
		for(int i=0;i<aNaicCashTrans.size();i++){
			// This member's cash records of code 14 or 16 on that date become type 119 rows under
			// the same id, each with its record's account as source.
			naicCashTrans naicCash = (naicCashTrans) aNaicCashTrans.get(i);
			if(!naicCash.processed){
				if((naicCash.transCode==14 || naicCash.transCode==16)&&
						naicCash.transDate==memTrans.transDate){
					if(naicCash.anyId==memTrans.memberId){

						CCashTrans add = new CCashTrans(119, decodeDate(memTrans.transDate),
								naicCash.value, naicCash.remarks);
						add.FromAccountId = getAccount(naicCash.account);
						add.MemberId = memTrans.memberId;
						add.TransactionId = getTransId();
						naicCash.processed = true;

						aCashTrans.add(add);

					}
				}
			}
		}
	}

	/**
	 * Partial cash withdrawal, code 15. The cash side is a code 13 or 15 record of this member and
	 * date, matched without comparing values. A type 15 row is booked with units and a new id.
	 */
	private void handle15(naicMemberTrans memTrans)throws Exception{
		/************************************************************************************/
		/* handle the moneys part of this transaction										*/
		boolean found = false;
		naicCashTrans naicCash = null;
		for(int i=0;i<aNaicCashTrans.size();i++){
			naicCash = (naicCashTrans) aNaicCashTrans.get(i);
			if(!naicCash.processed){
				if( (naicCash.transCode==13 || naicCash.transCode==15) &&
						naicCash.transDate==memTrans.transDate){
					if(naicCash.anyId==memTrans.memberId){
						found = true;
						break;
					}
				}
			}
		}
		CCashTrans newTrans = new CCashTrans(15, decodeDate(memTrans.transDate), memTrans.value,
				memTrans.remarks + ((!found)?" (changed by upload)":""));
		// With no matching cash entry, account 1 is used and the remarks note the change. naicCash is
		// read only when a match was found.
		newTrans.FromAccountId = (found)? getAccount(naicCash.account):1L;
		newTrans.Units = memTrans.units;
		newTrans.TransactionId = getNextTransId();
		newTrans.MemberId = memTrans.memberId;
		newTrans.Additions1= "1";
		memTrans.processed = true;
		if(found) naicCash.processed = true;
		aCashTrans.add(newTrans);
	}

	private void handle16(naicMemberTrans memTrans)throws Exception{
		// Partial stock withdrawal; same as handle14 except that only code 16 cash records are
		// picked up, and they become type 120 rows.
		getNextTransId();
		/************************************************************************************/
		/* handle the securities part of this transaction								   	*/
		for(int i=0;i<aNaicSecTrans.size();i++){
			naicSecTrans secTrans = (naicSecTrans) aNaicSecTrans.get(i);
			if(!secTrans.processed){
				if(secTrans.transDate==memTrans.transDate && secTrans.transCode==44){
					handle44(secTrans, memTrans.memberId);
				}
			}
		}

		/************************************************************************************/
		/* handle the moneys part of this transaction										*/
		CCashTrans newTrans = new CCashTrans(16, decodeDate(memTrans.transDate), memTrans.value, memTrans.remarks);
		newTrans.TransactionId = getTransId();
		newTrans.MemberId = memTrans.memberId;
		newTrans.Units = memTrans.units;
		newTrans.Additions1 = "1";
		aCashTrans.add(newTrans);
		memTrans.processed = true;

		/***********************************************************************************/
		/* handle the matching cash entries of this member on the same date				*/
		for(int i=0;i<aNaicCashTrans.size();i++){
			naicCashTrans naicCash = (naicCashTrans) aNaicCashTrans.get(i);
			if(!naicCash.processed){
				if(naicCash.transCode==16 && naicCash.transDate==memTrans.transDate &&
						naicCash.anyId==memTrans.memberId){
					CCashTrans add = new CCashTrans(120, decodeDate(memTrans.transDate), naicCash.value, naicCash.remarks);
					add.FromAccountId = getAccount(naicCash.account);
					add.MemberId = memTrans.memberId;
					add.TransactionId = getTransId();
					naicCash.processed = true;
					aCashTrans.add(add);
				}
			}
		}
	}

		
	/**
	 * Withdrawal fee, code 17, booked with its own id and no account; updateWithdrawal may later
	 * give it the id of another withdrawal row of the same member and date.
	 */
	private void handle17(naicMemberTrans mTrans)throws Exception
	{
		CCashTrans cTrans = new CCashTrans(17, decodeDate(mTrans.transDate), mTrans.value, mTrans.remarks);
		cTrans.Units = mTrans.units;
		cTrans.TransactionId = getNextTransId();
		cTrans.MemberId = mTrans.memberId;
		mTrans.processed = true;
		aCashTrans.add(cTrans);
	}

	/**
	 * Beginning balance of member investment, booked with units and without TransactionId or
	 * account; handle19 and handle150 differ only in the code.
	 */
	private void handle18(naicMemberTrans mTrans)
	{
		CCashTrans cTrans = new CCashTrans(18, decodeDate(mTrans.transDate), mTrans.value, mTrans.remarks);
		cTrans.Units = mTrans.units;
		cTrans.MemberId = mTrans.memberId;
		mTrans.processed = true;
		aCashTrans.add(cTrans);
	}

	private void handle19(naicMemberTrans mTrans)
	{
		CCashTrans cTrans = new CCashTrans(19, decodeDate(mTrans.transDate), mTrans.value, mTrans.remarks);
		cTrans.Units = mTrans.units;
		cTrans.MemberId = mTrans.memberId;
		mTrans.processed = true;
		aCashTrans.add(cTrans);
	}

	private void handle150(naicMemberTrans mTrans)
	{
		CCashTrans cTrans = new CCashTrans(150, decodeDate(mTrans.transDate), mTrans.value, mTrans.remarks);
		cTrans.Units = mTrans.units;
		cTrans.MemberId = mTrans.memberId;
		mTrans.processed = true;
		aCashTrans.add(cTrans);
	}


	/**
	 * Distribution, code 20; handlers 21 to 27 and 36 work the same way. For three code 20 rows
	 * and one code 21 row of one date handled one after another, distDate matches after the first,
	 * so all four share one id.
	 */
	private void handle20(naicMemberTrans mTrans)throws Exception
	{
		CCashTrans cTrans = new CCashTrans(20, decodeDate(mTrans.transDate), mTrans.value, mTrans.remarks);
		cTrans.Units = mTrans.units;
		cTrans.MemberId = mTrans.memberId;
		if (distDate != mTrans.transDate)
		{
			getNextTransId();
			distDate = mTrans.transDate;
		}
		cTrans.TransactionId = getTransId();
		mTrans.processed = true;
		aCashTrans.add(cTrans);
	}

	private void handle21(naicMemberTrans mTrans)throws Exception
	{
		CCashTrans cTrans = new CCashTrans(21, decodeDate(mTrans.transDate), mTrans.value, mTrans.remarks);
		cTrans.Units = mTrans.units;
		cTrans.MemberId = mTrans.memberId;
		if (distDate != mTrans.transDate)
		{
			getNextTransId();
			distDate = mTrans.transDate;
		}
		cTrans.TransactionId = getTransId();
		mTrans.processed = true;
		aCashTrans.add(cTrans);
	}

	private void handle22(naicMemberTrans mTrans)throws Exception
	{
		CCashTrans cTrans = new CCashTrans(22, decodeDate(mTrans.transDate), mTrans.value, mTrans.remarks);
		cTrans.Units = mTrans.units;
		cTrans.MemberId = mTrans.memberId;
		if (distDate != mTrans.transDate)
		{
			getNextTransId();
			distDate = mTrans.transDate;
		}
		cTrans.TransactionId = getTransId();
		mTrans.processed = true;
		aCashTrans.add(cTrans);
	}

	private void handle23(naicMemberTrans mTrans)throws Exception
	{
		CCashTrans cTrans = new CCashTrans(23, decodeDate(mTrans.transDate), mTrans.value, mTrans.remarks);
		cTrans.Units = mTrans.units;
		cTrans.MemberId = mTrans.memberId;
		if (distDate != mTrans.transDate)
		{
			getNextTransId();
			distDate = mTrans.transDate;
		}
		cTrans.TransactionId = getTransId();
		mTrans.processed = true;
		aCashTrans.add(cTrans);
	}

	private void handle24(naicMemberTrans mTrans)throws Exception
	{
		CCashTrans cTrans = new CCashTrans(24, decodeDate(mTrans.transDate), mTrans.value, mTrans.remarks);
		cTrans.Units = mTrans.units;
		cTrans.MemberId = mTrans.memberId;
		if (distDate != mTrans.transDate)
		{
			getNextTransId();
			distDate = mTrans.transDate;
		}
		cTrans.TransactionId = getTransId();
		mTrans.processed = true;
		aCashTrans.add(cTrans);
	}

	private void handle25(naicMemberTrans mTrans)throws Exception
	{
		CCashTrans cTrans = new CCashTrans(25, decodeDate(mTrans.transDate), mTrans.value, mTrans.remarks);
		cTrans.Units = mTrans.units;
		cTrans.MemberId = mTrans.memberId;
		if (distDate != mTrans.transDate)
		{
			getNextTransId();
			distDate = mTrans.transDate;
		}
		cTrans.TransactionId = getTransId();
		mTrans.processed = true;
		aCashTrans.add(cTrans);
	}

	private void handle26(naicMemberTrans mTrans)throws Exception
	{
		CCashTrans cTrans = new CCashTrans(26, decodeDate(mTrans.transDate), mTrans.value, mTrans.remarks);
		cTrans.Units = mTrans.units;
		cTrans.MemberId = mTrans.memberId;
		if (distDate != mTrans.transDate)
		{
			getNextTransId();
			distDate = mTrans.transDate;
		}
		cTrans.TransactionId = getTransId();
		mTrans.processed = true;
		aCashTrans.add(cTrans);
	}

	private void handle27(naicMemberTrans mTrans)throws Exception
	{
		CCashTrans cTrans = new CCashTrans(27, decodeDate(mTrans.transDate), mTrans.value, mTrans.remarks);
		cTrans.Units = mTrans.units;
		cTrans.MemberId = mTrans.memberId;
		if (distDate != mTrans.transDate)
		{
			getNextTransId();
			distDate = mTrans.transDate;
		}
		cTrans.TransactionId = getTransId();
		mTrans.processed = true;
		aCashTrans.add(cTrans);
	}

	private void handle36(naicMemberTrans mTrans)throws Exception
	{
		CCashTrans cTrans = new CCashTrans(36, decodeDate(mTrans.transDate), mTrans.value, mTrans.remarks);
		cTrans.Units = mTrans.units;
		cTrans.MemberId = mTrans.memberId;
		if (distDate != mTrans.transDate)
		{
			getNextTransId();
			distDate = mTrans.transDate;
		}
		cTrans.TransactionId = getTransId();
		mTrans.processed = true;
		aCashTrans.add(cTrans);
	}

	/**
	 * Withdrawal of distributed amounts, code 28, booked without an id; handlers 29 to 35 and 37
	 * match. updateWithdrawal gives these rows the id of a withdrawal row of the same member and
	 * date.
	 */
	private void handle28(naicMemberTrans mTrans)
	{
		CCashTrans cTrans = new CCashTrans(28, decodeDate(mTrans.transDate), mTrans.value, mTrans.remarks);
		cTrans.Units = mTrans.units;
		cTrans.MemberId = mTrans.memberId;
		mTrans.processed = true;
		aCashTrans.add(cTrans);
	}

	private void handle29(naicMemberTrans mTrans)throws Exception
	{
		CCashTrans cTrans = new CCashTrans(29, decodeDate(mTrans.transDate), mTrans.value, mTrans.remarks);
		cTrans.Units = mTrans.units;
		cTrans.MemberId = mTrans.memberId;
		mTrans.processed = true;
		aCashTrans.add(cTrans);
	}

	private void handle30(naicMemberTrans mTrans)throws Exception
	{
		CCashTrans cTrans = new CCashTrans(30, decodeDate(mTrans.transDate), mTrans.value, mTrans.remarks);
		cTrans.Units = mTrans.units;
		cTrans.MemberId = mTrans.memberId;
		mTrans.processed = true;
		aCashTrans.add(cTrans);
	}

	private void handle31(naicMemberTrans mTrans)throws Exception
	{
		CCashTrans cTrans = new CCashTrans(31, decodeDate(mTrans.transDate), mTrans.value, mTrans.remarks);
		cTrans.Units = mTrans.units;
		cTrans.MemberId = mTrans.memberId;
		mTrans.processed = true;
		aCashTrans.add(cTrans);
	}

	private void handle32(naicMemberTrans mTrans)throws Exception
	{
		CCashTrans cTrans = new CCashTrans(32, decodeDate(mTrans.transDate), mTrans.value, mTrans.remarks);
		cTrans.Units = mTrans.units;
		cTrans.MemberId = mTrans.memberId;
		mTrans.processed = true;
		aCashTrans.add(cTrans);
	}

	private void handle33(naicMemberTrans mTrans)throws Exception
	{
		CCashTrans cTrans = new CCashTrans(33, decodeDate(mTrans.transDate), mTrans.value, mTrans.remarks);
		cTrans.Units = mTrans.units;
		cTrans.MemberId = mTrans.memberId;
		mTrans.processed = true;
		aCashTrans.add(cTrans);
	}

	private void handle34(naicMemberTrans mTrans)throws Exception
	{
		CCashTrans cTrans = new CCashTrans(34, decodeDate(mTrans.transDate), mTrans.value, mTrans.remarks);
		cTrans.Units = mTrans.units;
		cTrans.MemberId = mTrans.memberId;
		mTrans.processed = true;
		aCashTrans.add(cTrans);
	}

	private void handle35(naicMemberTrans mTrans)throws Exception
	{
		CCashTrans cTrans = new CCashTrans(35, decodeDate(mTrans.transDate), mTrans.value, mTrans.remarks);
		cTrans.Units = mTrans.units;
		cTrans.MemberId = mTrans.memberId;
		mTrans.processed = true;
		aCashTrans.add(cTrans);
	}

	private void handle37(naicMemberTrans mTrans)throws Exception
	{
		CCashTrans cTrans = new CCashTrans(37, decodeDate(mTrans.transDate), mTrans.value, mTrans.remarks);
		cTrans.Units = mTrans.units;
		cTrans.MemberId = mTrans.memberId;
		mTrans.processed = true;
		aCashTrans.add(cTrans);
	}


	
	/**
	 * Reconciles group payments, fees and petty cash after import in four steps: mark leftover
	 * group records processed, fold negative member payment rows into their group, do the same for
	 * petty cash, then compare the file's payment totals per account with the booked member
	 * payments and add type 4 adjustment rows for the differences.
	 */
	private void updatePaymentFeePC()
	{
		for (int i = 0; i < aNaicCashTrans.size(); i++)
		{
			naicCashTrans cTrans = (naicCashTrans)aNaicCashTrans.get(i);
			if ((cTrans.transCode == 10) || (cTrans.transCode == 11) || (cTrans.transCode == 12))
			{
				if (cTrans.anyId == 0)
				{
					// Starting at i includes the record itself: each group record of the same code
					// and date still unprocessed is marked processed, which keeps them out of
					// checkRecords.
					for (int k = i; k < aNaicCashTrans.size(); k++)
					{
						naicCashTrans other = (naicCashTrans)aNaicCashTrans.get(k);
						if (other.transCode == cTrans.transCode && other.transDate == cTrans.transDate && !other.processed && other.anyId == 0)
						{
							other.processed = true;
						}
					}
				}
			}
		}

		for (int j = 0; j < aCashTrans.size(); j++)
		{
			CCashTrans cTrans = (CCashTrans)aCashTrans.get(j);
			// For each group payment row, type 10 without a member, negative member payment rows
			// of the same date under a different id are folded in.
			if ((cTrans.TypeNum == 10) && (cTrans.MemberId == 0))
			{
				for (int i = 0; i < aCashTrans.size(); i++)
				{
					CCashTrans dTrans = (CCashTrans)aCashTrans.get(i);
					// The scan passes over rows dated before the group and stops at the first row
					// dated after it.
					if (dTrans.TransDate >= cTrans.TransDate)
					{
						if ((dTrans.TransDate == cTrans.TransDate) && (dTrans.TransactionId != cTrans.TransactionId) && (dTrans.Amount < 0) && (dTrans.MemberId != 0) && 
							(dTrans.TypeNum == 10))
						{
							CCashTrans fTrans = null;
							for (int k = 0; k < aCashTrans.size(); k++)
							{
								CCashTrans eTrans = (CCashTrans)aCashTrans.get(k);
								// fTrans is this member's row inside the group, found by the
								// group's id and the member id.
								if ((eTrans.TransactionId == cTrans.TransactionId) && (eTrans.MemberId == dTrans.MemberId))
								{
									fTrans = eTrans;									
									break;
								}
							}

							if (fTrans != null)
							{
								// Example: group id 7 at 300 with member M at 100, plus a separate
								// M row of -40 under id 9: M's group row becomes 140 and the group
								// 340. The negative row itself stays.
								fTrans.Amount = fTrans.Amount + (-dTrans.Amount);
								fTrans.Remarks = fTrans.Remarks + (fTrans.Remarks.length() != 0 ? " " : "") + "(changed by upload)";
							}

							cTrans.Amount = cTrans.Amount + (-dTrans.Amount);
						}
						else if (dTrans.TransDate > cTrans.TransDate)
						{
							break;
						}
					}
				}
			}
		}

		// Same folding for petty cash groups, type 12, except that a member without a row in the
		// group gets a new one.
		for (int j = 0; j < aCashTrans.size(); j++)
		{
			CCashTrans cTrans = (CCashTrans)aCashTrans.get(j);
			if ((cTrans.TypeNum == 12) && (cTrans.MemberId == 0))
			{
				for (int i = 0; i < aCashTrans.size(); i++)
				{
					CCashTrans dTrans = (CCashTrans)aCashTrans.get(i);
					if (dTrans.TransDate >= cTrans.TransDate)
					{
						if ((dTrans.TransDate == cTrans.TransDate) && (dTrans.TransactionId != cTrans.TransactionId) && (dTrans.Amount < 0) && (dTrans.MemberId != 0) && 
							(dTrans.TypeNum == 12))
						{
							CCashTrans fTrans = null;
							for (int k = 0; k < aCashTrans.size(); k++)
							{
								CCashTrans eTrans = (CCashTrans)aCashTrans.get(k);
								if ((eTrans.TransactionId == cTrans.TransactionId) && (eTrans.MemberId == dTrans.MemberId))
								{
									fTrans = eTrans;									
									break;
								}
							}

							if (fTrans == null)
							{
								// The added row copies the group's date, id and account, with
								// units 0.
								fTrans = new CCashTrans(12, cTrans.TransDate, -dTrans.Amount, "Automatically added");
								fTrans.TransactionId = cTrans.TransactionId;
								fTrans.ToAccountId = cTrans.ToAccountId;
								fTrans.Units = 0;
								fTrans.MemberId = dTrans.MemberId;								
								aCashTrans.add(fTrans);
							}
							else
							{
								fTrans.Amount = fTrans.Amount + (-dTrans.Amount);
								fTrans.Remarks = fTrans.Remarks + (fTrans.Remarks.length() != 0 ? " " : "") + "(changed by upload)";
							}

							cTrans.Amount = cTrans.Amount + (-dTrans.Amount);
						}
						else if (dTrans.TransDate > cTrans.TransDate)
						{
							break;
						}
					}
				}
			}
		}

		// per distribution date, add an adjustment where the account totals differ
		naicMemberTrans mTrans = null;
		// Each time the date of member payment records changes from the previous record's date,
		// the file's group payment totals are compared per account with the booked member payment
		// rows. The arrays cover account ids 0 to 9.
		long prevDate = 0;
		for (int j = 0; j < aNaicMemTrans.size(); j++)
		{
			mTrans = (naicMemberTrans)aNaicMemTrans.get(j);
			if (mTrans.transCode == 10)
			{
				if (mTrans.transDate != prevDate)
				{
					prevDate = mTrans.transDate;

					int accounts = 10;
					double totalNaic[] = new double[accounts];
					double totalMain[] = new double[accounts];
					for (int i = 0; i < accounts; i++)
						totalNaic[i] = 0;
					for (int i = 0; i < accounts; i++)
						totalMain[i] = 0;

					//collect naic
					for (int i = 0; i < aNaicCashTrans.size(); i++)
					{
						naicCashTrans cTrans = (naicCashTrans)aNaicCashTrans.get(i);
						if (cTrans.transCode == 10 && cTrans.transDate == mTrans.transDate)
						{
							// Repaired records were built by handle10 from member payments, so
							// they are left out of the file side.
							if (!cTrans.remarks.equals("Repaired"))
								totalNaic[Integer.parseInt(getAccount(cTrans.account) + "")] += cTrans.value;
						}
					}

					//collect accounts
					for (int i = 0; i < aCashTrans.size(); i++)
					{
						CCashTrans cTrans = (CCashTrans)aCashTrans.get(i);
						// Output side: member payment rows of that date, summed by destination
						// account.
						if (cTrans.TransDate == decodeDate(mTrans.transDate) && cTrans.TypeNum == 10 && cTrans.MemberId != 0)
							totalMain[Integer.parseInt(cTrans.ToAccountId + "")] += cTrans.Amount;				
					}

					for (int i = 0; i < accounts; i++)
					{
						// Example: a file total of 500 for account id 2 against 480 booked adds a
						// type 4 row of 20 into account 2. A difference that CUtils.isZero accepts
						// at precision 2 adds nothing.
						if ((totalNaic[i] != 0 || totalMain[i] != 0) && totalNaic[i] != totalMain[i])
						{
							double adjustment = totalNaic[i] - totalMain[i];						
							if (!CUtils.isZero(adjustment, 2))
							{
								CCashTrans cTrans = new CCashTrans(4, decodeDate(mTrans.transDate), adjustment, "Adjusted, please check");
								System.out.println("Adjustment " + adjustment + " for account " + getAccountName(i) + " for date "+ CDate.dateToString(cTrans.TransDate) + " has been added.");
								fixedTransactions += "<br>Adjustment " + adjustment + " for account " + getAccountName(i) + " for date "+ CDate.dateToString(cTrans.TransDate) + " has been added.\n";
								// The index is already an output account id, so getAccount is not
								// applied.
								cTrans.ToAccountId = i;
								aCashTrans.add(cTrans);
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Links buy commissions (41) and buy fees (42) of the same date and security to the buy's (40)
	 * id; fees dated 2001 or later also take the buy's block. Then each cash buy row marked with
	 * adjValue gets the negated sum of the security rows sharing its id, and the marker is
	 * cleared.
	 */
	private void updateBuy()
	{
		for (int i = 0; i < aSecTrans.size(); i++)
		{
			CSecTrans sTrans = (CSecTrans)aSecTrans.get(i);
			if (sTrans.TypeNum == 40) 
			{
				for (int k = 0; k < aSecTrans.size(); k++)
				{
					CSecTrans other = (CSecTrans)aSecTrans.get(k);
					if (other.TransDate == sTrans.TransDate && other.SecurityId == sTrans.SecurityId)
					{
						if (other.TypeNum == 42 || other.TypeNum == 41)
							other.TransactionId = sTrans.TransactionId;

						if (other.TypeNum == 42 && CDate.getYear(other.TransDate) >= 2001)
							other.Block = sTrans.Block;
					}
				}
			}
		}

		for (int j = 0; j < aCashTrans.size(); j++)
		{
			CCashTrans cTrans = (CCashTrans)aCashTrans.get(j);
			if (cTrans.TypeNum == 40)
			{
				if (cTrans.Additions1.equals(adjValue))
				{
					double amount = 0;
					for (int i = 0; i < aSecTrans.size(); i++)
					{
						CSecTrans sTrans = (CSecTrans)aSecTrans.get(i);
						if (sTrans.TransactionId == cTrans.TransactionId)
						{
							amount += sTrans.Amount;
						}
					}	
					// Example: a buy of 1000 and a commission of 10 under one id set the
					// placeholder cash amount to -1010.
					cTrans.Amount = -amount;
					cTrans.Additions1 = "";
				}
			}		
		}

	}

	/**
	 * Links each reinvested income row to its fee and commission rows of the same date and
	 * security: 53 with 58 and 92, 54 with 59 and 93, 55 with 60 and 94, 99 with 101 and 100, 56
	 * with 61 and 95, 57 with 62 and 96.
	 */
	private void updateDiv()
	{
		for (int i = 0; i < aSecTrans.size(); i++)
		{
			CSecTrans sTrans = (CSecTrans)aSecTrans.get(i);
			if (sTrans.TypeNum == 53 || sTrans.TypeNum == 54 || sTrans.TypeNum == 99 || sTrans.TypeNum == 55 || sTrans.TypeNum == 56 || sTrans.TypeNum == 57) 
			{
				int nonResidentStatus = -1; 
				int handlingFee = -1;
				if (sTrans.TypeNum == 54) {nonResidentStatus = 59; handlingFee = 93;}
				if (sTrans.TypeNum == 53) {nonResidentStatus = 58; handlingFee = 92;}
				if (sTrans.TypeNum == 55) {nonResidentStatus = 60; handlingFee = 94;}
				if (sTrans.TypeNum == 99) {nonResidentStatus = 101; handlingFee = 100;}
				if (sTrans.TypeNum == 56) {nonResidentStatus = 61; handlingFee = 95;}
				if (sTrans.TypeNum == 57) {nonResidentStatus = 62; handlingFee = 96;}
				
				
				if (nonResidentStatus != -1 && handlingFee != -1)
				{
					for (int k = 0; k < aSecTrans.size(); k++)
					{
						CSecTrans other = (CSecTrans)aSecTrans.get(k);
						if (other.TransDate == sTrans.TransDate && other.SecurityId == sTrans.SecurityId)
						{
							if (other.TypeNum == nonResidentStatus || other.TypeNum == handlingFee)
								other.TransactionId = sTrans.TransactionId;
							
							// For code 53 income dated 2001 or later, rows of that date and
							// security that now share its id also take its block, the income row
							// itself included.
							if (nonResidentStatus == 58 && CDate.getYear(sTrans.TransDate) >= 2001 && other.TransactionId == sTrans.TransactionId)
								other.Block = sTrans.Block;
						}
					}
				}

			}
		}
	}

	/**
	 * Links sale expenses and gains (47, 45, 97, 46) of the same date and security to the sell's
	 * (43) id. The adjValue cash placeholder sharing that id then gets the sum of all sell rows
	 * and gain rows of that date and security, expenses excluded.
	 */
	private void updateSell()
	{
		long previousTransaction = 0;
		for (int i = 0; i < aSecTrans.size(); i++)
		{
			CSecTrans sTrans = (CSecTrans)aSecTrans.get(i);
			if (sTrans.TypeNum == 43) // the basic transaction (sell)
			{
				// Only the previous sell's id is remembered; handle43 gives consecutive sells of
				// one security and date one id, so such a run is summed once.
				if (sTrans.TransactionId != previousTransaction) 
				{
					previousTransaction = sTrans.TransactionId;
					double amount = 0;
					for (int k = 0; k < aSecTrans.size(); k++)
					{
						CSecTrans other = (CSecTrans)aSecTrans.get(k);
						if (other.TransDate == sTrans.TransDate && other.SecurityId == sTrans.SecurityId)
						{
							if (other.TypeNum == 47 || other.TypeNum == 45 || other.TypeNum == 97 || other.TypeNum == 46)
							{
								other.TransactionId = sTrans.TransactionId;	
								
								// Example: sells of 900, gains of 150 and an expense of 20 set the
								// placeholder to 1050.
								if (other.TypeNum != 47)
									amount += other.Amount;								
							}													

							if (other.TypeNum == 43)
							{
								amount += other.Amount;
							}
						}
					}

					for (int j = 0; j < aCashTrans.size(); j++)
					{
						CCashTrans cTrans = (CCashTrans)aCashTrans.get(j);
						if (cTrans.TransactionId == sTrans.TransactionId)
						{
							if (cTrans.Additions1.equalsIgnoreCase(adjValue))
							{
								cTrans.Additions1 = "";
								cTrans.Amount = amount;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Sets the entry date of every cash row, security row and valuation to its transaction date.
	 */
	private void updateAll()
	{
		for (int i = 0; i < aCashTrans.size(); i++)
		{
			CCashTrans cTrans = (CCashTrans)aCashTrans.get(i);
			cTrans.EnterDate = cTrans.TransDate;
		}

		for (int i = 0; i < aSecTrans.size(); i++)
		{
			CSecTrans sTrans = (CSecTrans)aSecTrans.get(i);
			sTrans.EnterDate = sTrans.TransDate;
		}

		for (int i = 0; i < aValuations.size(); i++)
		{
			CValuation mVal = (CValuation)aValuations.get(i);
			mVal.EnterDate = mVal.TransDate;
		}		
	}

	/**
	 * For each withdrawal row (13 to 17), rows of the same member and date take its id: cash rows
	 * of types 17, 28 to 35, 37 and 44, and security rows of type 44. When one member has several
	 * withdrawal rows on a date, the last in list order wins.
	 */
	private void updateWithdrawal()
	{
		for (int i = 0; i < aCashTrans.size(); i++)
		{
			CCashTrans cTrans = (CCashTrans)aCashTrans.get(i);
			if (cTrans.TypeNum == 13 || cTrans.TypeNum == 14 || cTrans.TypeNum == 15 || cTrans.TypeNum == 16 || cTrans.TypeNum == 17) 
			{
				for (int j = 0; j < aCashTrans.size(); j++)
				{
					CCashTrans eTrans = (CCashTrans)aCashTrans.get(j);
					if (eTrans.TransDate == cTrans.TransDate && eTrans.MemberId == cTrans.MemberId && (
						eTrans.TypeNum == 17 || eTrans.TypeNum == 28 || eTrans.TypeNum == 29 || eTrans.TypeNum == 30 ||
						eTrans.TypeNum == 31 || eTrans.TypeNum == 37 || eTrans.TypeNum == 32 || eTrans.TypeNum == 33 ||
						eTrans.TypeNum == 35 || eTrans.TypeNum == 34 || eTrans.TypeNum == 44))
						eTrans.TransactionId = cTrans.TransactionId;
				}

				// These are the security rows handle44 stamped with the member of a stock
				// withdrawal.
				for (int j = 0; j < aSecTrans.size(); j++)
				{
					CSecTrans eTrans = (CSecTrans)aSecTrans.get(j);

					if (eTrans.TransDate == cTrans.TransDate && eTrans.MemberId == cTrans.MemberId && eTrans.TypeNum == 44)
					{
						eTrans.TransactionId = cTrans.TransactionId;
					}
				}
			}
		}
	}

    /*
     * Links related rows of the uploaded lists by giving them a shared TransactionId. Rows are matched
     * by type number, date and security, and the transfer and merger steps treat 0 as not yet linked.
     */
    // =========================================================================
    private void updateTransfer() {
        // Pairs each transfer-from row (type 5) with the first not yet linked type 6 row of the
        // same date and amount, remarks equal ignoring case and a destination other than the
        // source account; the type 6 row takes the type 5 row's id. For example 200 from account 2
        // with remarks "move" pairs with 200 into account 1 with remarks "Move".
        for (int i = 0; i < aCashTrans.size(); i++) {
            CCashTrans transfer = (CCashTrans) aCashTrans.get(i);
            if (transfer.TypeNum == 5) {
                for (int j = 0; j < aCashTrans.size(); j++) {
                    CCashTrans trans = (CCashTrans) aCashTrans.get(j);
                    if (trans.TransDate == transfer.TransDate && trans.Amount == transfer.Amount && trans.TypeNum == 6 && trans.Remarks.equalsIgnoreCase(transfer.Remarks) && trans.ToAccountId != transfer.FromAccountId && trans.TransactionId == 0) {
                        trans.TransactionId = transfer.TransactionId;
                        break;
                    }
                }                
            }
        }
    }
    // =========================================================================
    private void updateForTax() {
        // Links dividend foreign tax rows (80) to the foreign tax row (77) of the same date and
        // security.
        for (int i = 0; i < aSecTrans.size(); i++) {
            CSecTrans tax = (CSecTrans) aSecTrans.get(i);
            if (tax.TypeNum == 77) {
                for (int j = 0; j < aSecTrans.size(); j++) {
                    CSecTrans trans = (CSecTrans) aSecTrans.get(j);
                    if (trans.TransDate == tax.TransDate && tax.SecurityId == trans.SecurityId && trans.TypeNum == 80) {
                        trans.TransactionId = tax.TransactionId;
                    }
                }
            }
        }
    }
    // =========================================================================
    private void updateSplit() {
        // seach for split
        for (int i = 0; i < aCashTrans.size(); i++) {
            // Each subscription row (type 116, made by handle64c with the security id as text in
            // Additions3) is linked to the split rows 63, 64, 103, 65 and 66 of that security and
            // date; gain rows 103, 65 and 66 are summed. If no type 64 row is among them, one is
            // added for the subscription.
            CCashTrans sub = (CCashTrans) aCashTrans.get(i);
            if (sub.TypeNum == 116) {
                long securityId = Long.parseLong(sub.Additions3);
                boolean found = false;
                boolean sub64 = false;
                double oldSplitValue = 0;
                for (int j = 0; j < aSecTrans.size(); j++) {
                    CSecTrans split = (CSecTrans) aSecTrans.get(j);
                    if (split.TransDate == sub.TransDate && split.SecurityId == securityId && (split.TypeNum == 63 || split.TypeNum == 64 || split.TypeNum == 103 || split.TypeNum == 65 || split.TypeNum == 66)) {
                        if (split.TypeNum == 64) {
                            sub64 = true;
                        }
                        if (split.TypeNum == 103 || split.TypeNum == 65 || split.TypeNum == 66) {
                            oldSplitValue += split.Amount;
                        }
                        split.TransactionId = sub.TransactionId;
                        found = true;
                    }
                }
                if (found) {
                    // Clearing Additions3 keeps updateSpinOff and updateMerger from matching this
                    // subscription again.
                    sub.Additions3 = "";
                    if (!sub64) {
                        double price = 0;
                        for (int j = 0; j < aValuations.size(); j++) {
                            CValuation rec = (CValuation) aValuations.get(j);
                            // The price is the first valuation in list order for that security
                            // dated on or after the subscription, or 0.
                            if (rec.TransDate >= sub.TransDate && rec.SecurityId == securityId) {
                                price = rec.Price;
                                break;
                            }
                        }
                        // Example: a subscription of 120, gain rows totalling 20 and a price of 10
                        // give a new type 64 row of 12 shares and amount 100. Without a price the
                        // shares are 0.
                        double shares =  (price != 0) ? sub.Amount / price: 0;
                        CSecTrans newSplit = new CSecTrans(64, sub.TransDate, securityId, shares, sub.Amount - oldSplitValue, 0, "Automatically added transaction");
                        newSplit.TransactionId = sub.TransactionId;
                        aSecTrans.add(newSplit);
                    }
                }
            }
        }
        // make sure that transfer transaction has the same transaction id
        for (int i = 0; i < aSecTrans.size(); i++) {
            CSecTrans split = (CSecTrans) aSecTrans.get(i);
            // Each split (63) then shares its id with the 64, 65, 103 and 66 rows of its date, for
            // any security.
            if (split.TypeNum == 63) {
                for (int j = 0; j < aSecTrans.size(); j++) {
                    CSecTrans trans = (CSecTrans) aSecTrans.get(j);
                    if (trans.TransDate == split.TransDate && (trans.TypeNum == 64 || trans.TypeNum == 65 || trans.TypeNum == 103 || trans.TypeNum == 66)) {
                        trans.TransactionId = split.TransactionId;
                    }
                }
            }
        }
    }
    // =========================================================================
    private void updateSpinOff() {
        // Spin-offs in three steps: give each old-security row (68) a fresh id and link its
        // new-security, cost and gain rows and type 117 cash rows; create a 68 row for each
        // new-security row (67) left without one; then turn matching subscriptions into type 117
        // cash rows and set or add the cost row's shares.
        boolean found;
        // search for spin-off and update transaction ids of related transactions
        for (int i = 0; i < aSecTrans.size(); i++) {
            CSecTrans spinOff = (CSecTrans) aSecTrans.get(i);
            if (spinOff.TypeNum == 68) {
                // The 68 row holds the new id at once, so the next call returns a higher one and
                // each spin-off gets its own id.
                spinOff.TransactionId = getNextTransId();
                for (int j = 0; j < aSecTrans.size(); j++) {
                    CSecTrans trans = (CSecTrans) aSecTrans.get(j);
                    if (trans.TransDate == spinOff.TransDate) {
                        // Rows of that date with codes 67, 69, 104, 70 and 71 take the id, for any
                        // security.
                        if (trans.TypeNum == 67 || trans.TypeNum == 69 || trans.TypeNum == 104 || trans.TypeNum == 70 || trans.TypeNum == 71) {
                            trans.TransactionId = spinOff.TransactionId;
                        }
                        // update "transfer" transactions with the block of the previous purchase (its date is in Additions1)
                        if (trans.TypeNum == 67) {
                            // Additions1 holds the purchase date that handle67 read from the
                            // remarks; the first purchase-type row of the old security on that
                            // date gives its block, stored in Additions2.
                            long date = Long.parseLong(trans.Additions1);
                            for (int k = 0; k < aSecTrans.size(); k++) {
                                CSecTrans original = (CSecTrans) aSecTrans.get(k);
                                if (original.TransDate == date && original.SecurityId == spinOff.SecurityId && (original.TypeNum == 40 || original.TypeNum == 4 || original.TypeNum == 53 || original.TypeNum == 54 || original.TypeNum == 56 || original.TypeNum == 99 || original.TypeNum == 55 || original.TypeNum == 57 || original.TypeNum == 108 || original.TypeNum == 72 || original.TypeNum == 67)) {
                                    trans.Additions2 = original.Block + "";
                                    break;
                                }
                            }
                        }
                    }
                }
                // search for CEO and if found update its transaction id
                for (int j = 0; j < aCashTrans.size(); j++) {
                    CCashTrans trans = (CCashTrans) aCashTrans.get(j);
                    // Cash rows of type 117 on that date take the spin-off's id.
                    if (trans.TransDate == spinOff.TransDate && trans.TypeNum == 117) {
                        trans.TransactionId = spinOff.TransactionId;
                    }
                }
            }
        }
        // Rows created in the second step are collected here and appended only after the scan, so
        // the loop does not treat them as input.
        ArrayList add = new ArrayList();
        // search for spin-off reinvest and add transaction if necessary
        for (int i = 0; i < aSecTrans.size(); i++) {
            CSecTrans reinvestSpinOff = (CSecTrans) aSecTrans.get(i);
            if (reinvestSpinOff.TypeNum == 67) {
                found = false;
                for (int j = 0; j < aSecTrans.size(); j++) {
                    CSecTrans trans = (CSecTrans) aSecTrans.get(j);
                    // A type 67 row counts as covered only when a type 68 row in aSecTrans, or one
                    // added below for an earlier type 67 row, shares both its date and its
                    // TransactionId.
                    if (trans.TransDate == reinvestSpinOff.TransDate && trans.TransactionId == reinvestSpinOff.TransactionId && trans.TypeNum == 68) {
                        found = true;
                        break;
                    }
                }
                // Also checks the 68 rows created earlier in this step; since all 67 rows of a
                // date take that row's id, they end up with one 68 row.
                for (int j = 0; !found && j < add.size(); j++) {
                    CSecTrans trans = (CSecTrans) add.get(j);
                    found = trans.TransDate == reinvestSpinOff.TransDate && trans.TransactionId == reinvestSpinOff.TransactionId && trans.TypeNum == 68;
                }
                if (!found) {
                    // get the security name from the remarks
                    String name = reinvestSpinOff.Remarks;
                    // The remarks start with the purchase date and a space, so the rest is taken
                    // as the name: "03/15/05 Beta Holdings" gives "Beta Holdings". Remarks without
                    // a space are used whole.
                    name = name.substring(name.indexOf(" ") + 1);
                    long securityId = getSecurityByName(name);                    
                    boolean newSecurity = false;
                    int newSecblock = 1;
                    // When no security name starts with that text, a placeholder security is
                    // created with an id one above the largest, at least 1; with ids 3 and 7 it
                    // gets 8.
                    if (securityId == -1) {
                        long maxSecID = 1;
                        for (int j = 0; j < aSecurities.size(); j++) {
                            CSecurity sec = (CSecurity) aSecurities.get(j);
                            if (sec.Id >= maxSecID) {
                                maxSecID = sec.Id + 1;
                            }
                        }
                        CSecurity newSec = addFakeSecurity(maxSecID);
                        newSec.Name = name;
                        securityId = maxSecID;
                        newSecurity = true;
                    }
                    CSecTrans spinOff = new CSecTrans(68, reinvestSpinOff.TransDate, securityId, 0, 0, 0, "Automatically added by upload");
                    // The 67 rows that take this id below are in aSecTrans, which keeps the next
                    // call from returning it again.
                    spinOff.TransactionId = getNextTransId();
                    double newSubSum = 0;
                    double oldSplitSum = 0;
                    // sum shares and values to calculate CEO
                    double distributionSum = 0;
                    ArrayList addShares = new ArrayList();
                    for (int j = 0; j < aSecTrans.size(); j++) {
                        CSecTrans trans = (CSecTrans) aSecTrans.get(j);
                        if (trans.TransDate == spinOff.TransDate) {
                            if (trans.TypeNum == 67 || trans.TypeNum == 69 || trans.TypeNum == 104 || trans.TypeNum == 70 || trans.TypeNum == 71) {
                                trans.TransactionId = spinOff.TransactionId;
                            }
                            // sum up values
                            if (trans.TypeNum == 69 || trans.TypeNum == 67) {
                                newSubSum += trans.Amount;
                                // For a placeholder security, each new-security row is copied as a
                                // type 4 buy into that security with blocks numbered from 1, so
                                // the new holding has purchase blocks.
                                if (trans.TypeNum == 67 && newSecurity) {
                                    // create new buy transactions so we can have blocks and other records in DB
                                    CSecTrans newBuy = new CSecTrans(4, reinvestSpinOff.TransDate, securityId, trans.Shares, trans.Amount, newSecblock++, "Automatically added by upload");
                                    addShares.add(newBuy);
                                    oldSplitSum += trans.Amount;
                                }
                            }
                            if (trans.TypeNum == 69) {
                                distributionSum += trans.Amount;
                            }
                        }
                    }
                    // The 68 row joins the list after the buys; its amount is still 0, so the
                    // spread below leaves it at 0.
                    addShares.add(spinOff);
                    // update distribution amount in each share according to its sum
                    if (addShares.size() != 0 && distributionSum != 0) {
                        for (int j = 0; j < addShares.size(); j++) {
                            CSecTrans trans = (CSecTrans) addShares.get(j);
                            // Each row gains a share of the cost rows' total in proportion to its
                            // amount over the copied 67 amounts: buys of 600 and 400 with 69 rows
                            // totalling 100 become 660 and 440.
                            trans.Amount += CUtils.round(trans.Amount * distributionSum / oldSplitSum);
                            
                        }
                    }
                    
                    add.addAll(addShares);
                    // The 68 row finally holds the sum of the 67 and 69 amounts of that date.
                    spinOff.Amount = newSubSum;
                    // search for CEO and if found update its transaction id
                    for (int j = 0; j < aCashTrans.size(); j++) {
                        CCashTrans trans = (CCashTrans) aCashTrans.get(j);
                        if (trans.TransDate == spinOff.TransDate && trans.TypeNum == 117) {
                            trans.TransactionId = spinOff.TransactionId;
                        }
                    }
                }
            }
        }
        aSecTrans.addAll(add);
        // Third step: a subscription (type 116) matching a new-security row by date and security
        // becomes a type 117 row under that row's id, and its Additions3 is cleared.
        for (int i = 0; i < aSecTrans.size(); i++) {
            CSecTrans spinOff = (CSecTrans) aSecTrans.get(i);
            if (spinOff.TypeNum == 67) {
                for (int j = 0; j < aCashTrans.size(); j++) {
                    CCashTrans sub = (CCashTrans) aCashTrans.get(j);
                    if (sub.TypeNum == 116 && sub.TransDate == spinOff.TransDate && sub.Additions3.equalsIgnoreCase(spinOff.SecurityId + "")) {
                        sub.TypeNum = 117;
                        sub.TransactionId = spinOff.TransactionId;
                        sub.Additions3 = "";
                        // if the subscription was entered but shares for this subscription are missing
                        // please add cost transfer shares to compansate it
                        // get the first security price on or after the transaction date

                        double price = 0;
                        for (int k = 0; k < aValuations.size(); k++) {
                            CValuation rec = (CValuation) aValuations.get(k);
                            if (rec.TransDate >= spinOff.TransDate && rec.SecurityId == spinOff.SecurityId) {
                                price = rec.Price;
                                break;
                            }
                        }
                        
                        // Shares bought by the subscription: its amount over the first valuation
                        // price on or after the date, or 0 without a price; 120 at a price of 10
                        // gives 12.
                        double shares =  (price != 0) ? sub.Amount / price : 0;
                        CSecTrans costTransferShare = null;
                        // The first cost row (69) with the same id takes these shares; if there is
                        // none, a 69 row with the subscription amount is added.
                        for (int k = 0; k < aSecTrans.size(); k++) {
                            CSecTrans rec = (CSecTrans) aSecTrans.get(k);
                            if (rec.TransactionId == spinOff.TransactionId && rec.TypeNum == 69) {
                                rec.Shares = shares;
                                costTransferShare = rec;
                                break;
                            }
                        }
                        if (costTransferShare == null) {
                            CSecTrans newCostTransfer = new CSecTrans(69, spinOff.TransDate, spinOff.SecurityId, shares, sub.Amount, 0, "Automatically added transaction");
                            newCostTransfer.TransactionId = spinOff.TransactionId;
                            aSecTrans.add(newCostTransfer);
                        }
                    }
                }
            }
        }
    }
    // =========================================================================
    private boolean updateMerger() {
        // search for merger and link its related transactions
        long transId = 0;
        // First step: for each merger close (73) not yet linked, a new id is issued and the
        // unlinked rows of that date are surveyed: this security's closes are counted and summed,
        // other securities with closes are collected, and securities with merger add rows (72) are
        // collected, each without duplicates.
        for (int i = 0; i < aSecTrans.size(); i++) {
            CSecTrans merg = (CSecTrans) aSecTrans.get(i);
            if (merg.TypeNum == 73 && merg.TransactionId == 0) {
                int mergerSize = 0;
                double mergerVal = 0;
                // No row holds transId yet; the rows linked below take it, which keeps later calls
                // from reusing it.
                transId = getNextTransId();
                long[] mergerFromSecIds = new long[0];
                long[] mergerToSecIds = new long[0];
                for (int j = 0; j < aSecTrans.size(); j++) {
                    CSecTrans trans = (CSecTrans) aSecTrans.get(j);
                    if (trans.TransDate == merg.TransDate && trans.TransactionId == 0) {
                        // count merger transactions of this security and sum their amounts
                        if (trans.TypeNum == 73 && trans.SecurityId == merg.SecurityId) {
                            mergerSize++;
                            mergerVal += trans.Amount;
                        }
                        // collect the other securities merged on this date
                        if (trans.TypeNum == 73 && trans.SecurityId != merg.SecurityId) {
                            boolean sameSec = false;
                            for (int k = 0; k < mergerFromSecIds.length; k++) {
                                if (mergerFromSecIds[k] == trans.SecurityId) {
                                    sameSec = true;
                                    break; 
                                }
                            }
                            if (!sameSec) {
                                long[] newArray = new long[mergerFromSecIds.length + 1];
                                System.arraycopy(mergerFromSecIds, 0, newArray, 0, mergerFromSecIds.length);
                                newArray[mergerFromSecIds.length] = trans.SecurityId;
                                mergerFromSecIds = newArray;
                            }
                        }
                        if (trans.TypeNum == 72) {
                            boolean alreadyAddedSec = false;
                            // it is possible that to one security there are several Tranfered in
                            for (int k = 0; k < mergerToSecIds.length; k++) {
                                if (mergerToSecIds[k] == trans.SecurityId) {
                                    alreadyAddedSec = true;
                                    break;
                                }
                            }
                            if (!alreadyAddedSec) {
                                long[] newArray = new long[mergerToSecIds.length + 1];
                                System.arraycopy(mergerToSecIds, 0, newArray, 0, mergerToSecIds.length);
                                newArray[mergerToSecIds.length] = trans.SecurityId;
                                mergerToSecIds = newArray;
                            }
                        }
                    }
                }
                // A close with no other security closing on that date is left for the second step.
                if (mergerFromSecIds.length != 0) {
                    // if merger has only one other merged security and only one transferred-in security
                    if (mergerFromSecIds.length == 1 && mergerToSecIds.length == 1) {
                        // One other closing security and one target: this security's closes take
                        // transId and the other's take transId + 1, each paired with an unlinked
                        // 72 row of the target with equal amount, whose Additions2 gets the
                        // close's block. transId + 1 is used without getNextTransId; once rows
                        // hold it, later calls return higher ids.
                        long mergerMaxId = transId + 1;
                        for (int j = 0; j < aSecTrans.size(); j++) {
                            CSecTrans trans = (CSecTrans) aSecTrans.get(j);
                            if (trans.TransactionId == 0) {
                                if (trans.TypeNum == 73 && trans.TransDate == merg.TransDate && trans.SecurityId == merg.SecurityId) {
                                    trans.TransactionId = transId;
                                    // search for transfer merge
                                    boolean found = false;
                                    for (int k = 0; k < aSecTrans.size(); k++) {
                                        CSecTrans trans2 = (CSecTrans) aSecTrans.get(k);
                                        if (trans2.TransactionId == 0 && trans2.TransDate == trans.TransDate && trans2.SecurityId == mergerToSecIds[0] && trans2.Amount == trans.Amount && trans2.TypeNum == 72) {
                                            trans2.TransactionId = trans.TransactionId;
                                            trans2.Additions2 = trans.Block + "";
                                            found = true;
                                            break;
                                        }
                                    }
                                    // A close without an equal-amount 72 row fails the whole
                                    // import with a message for the user.
                                    if (!found) {
                                        failReasons += "On " + CDate.dateToString(merg.TransDate) + " a merger transactions found. Please delete these transactions re-upload database and enter deleted transactions in NCA 2<br>\n";
                                        CUtils.logMessage(logFile, "merger reason #3");
                                        corrupted = true;
                                        return false;
                                    }
                                }
                                if (trans.TypeNum == 73 && trans.TransDate == merg.TransDate && trans.SecurityId == mergerFromSecIds[0]) {
                                    trans.TransactionId = mergerMaxId;
                                    // search for transfer merge
                                    boolean found = false;
                                    for (int k = 0; k < aSecTrans.size(); k++) {
                                        CSecTrans trans2 = (CSecTrans) aSecTrans.get(k);
                                        if (trans2.TransactionId == 0 && trans2.TransDate == trans.TransDate && trans2.SecurityId == mergerToSecIds[0] && trans2.Amount == trans.Amount && trans2.TypeNum == 72) {
                                            trans2.TransactionId = trans.TransactionId;
                                            trans2.Additions2 = trans.Block + "";
                                            found = true;
                                            break;
                                        }
                                    }
                                    if (!found) {
                                        failReasons += "On " + CDate.dateToString(merg.TransDate) + " a merger transactions found. Please delete these transactions re-upload database and enter deleted transactions in NCA 2<br>\n";
                                        CUtils.logMessage(logFile, "merger reason #3");
                                        corrupted = true;
                                        return false;
                                    }
                                }
                            }
                        }
                    } else {
                        // Otherwise there must be exactly one more target than other closing
                        // securities: A and B closing into C and D passes, A and B into C alone
                        // fails.
                        if ((mergerFromSecIds.length + 1) != mergerToSecIds.length) {
                            failReasons += "On " + CDate.dateToString(merg.TransDate) + " a merger transactions found. Please delete these transactions re-upload database and enter deleted transactions in NCA 2<br>\n";
                            CUtils.logMessage(logFile, "merger reason #1");
                            corrupted = true;
                            return false;
                        } else {                            
                            boolean mergerFound = false;
                            // search for merger
                            for (int k = 0; k < mergerToSecIds.length; k++) {
                                int mergerToSize = 0;
                                double mergerToVal = 0;
                                // For each target, its 72 rows of that date are counted and
                                // summed, linked or not.
                                for (int j = 0; j < aSecTrans.size(); j++) {
                                    CSecTrans trans = (CSecTrans) aSecTrans.get(j);
                                    if (trans.TransDate == merg.TransDate && trans.TypeNum == 72 && trans.SecurityId == mergerToSecIds[k]) {
                                        mergerToSize++;
                                        mergerToVal += trans.Amount;
                                    }
                                }
                                // A target whose row count equals this security's close count, and
                                // whose total differs by an amount CUtils.isZero accepts at
                                // precision 4, is this security's target; its 72, 74, 75, 105 and
                                // 76 rows and this security's closes take transId. Two closes
                                // totalling 1000 match a target with two 72 rows totalling 1000.
                                if (mergerToSize == mergerSize && CUtils.isZero(mergerToVal - mergerVal, 4)) {
                                    mergerFound = true;
                                    for (int j = 0; j < aSecTrans.size(); j++) {
                                        CSecTrans trans = (CSecTrans) aSecTrans.get(j);
                                        if (trans.TransDate == merg.TransDate) {
                                            if (trans.TypeNum == 73 && trans.SecurityId == merg.SecurityId) {
                                                trans.TransactionId = transId;
                                            }
                                            if ((trans.TypeNum == 72 || trans.TypeNum == 74 || trans.TypeNum == 75 || trans.TypeNum == 105 || trans.TypeNum == 76) && trans.SecurityId == mergerToSecIds[k]) {
                                                trans.TransactionId = transId;
                                            }
                                        }
                                    }
                                    // Unlinked type 118 cash rows of that date join this merger.
                                    for (int j = 0; j < aCashTrans.size(); j++) {
                                        CCashTrans trans = (CCashTrans) aCashTrans.get(j);
                                        if (trans.TransDate == merg.TransDate && trans.TypeNum == 118 && trans.TransactionId == 0) {
                                            trans.TransactionId = transId;
                                        }
                                    }
                                }
                            }
                            // No target matched, so the import fails.
                            if (!mergerFound) {                                
                                failReasons += "On " + CDate.dateToString(merg.TransDate) + " a merger transactions found. Please delete these transactions re-upload database and enter deleted transactions in NCA 2<br>\n";
                                CUtils.logMessage(logFile, "merger reason #2");
                                corrupted = true;
                                return false;
                            }
                        }
                    }
                }
            }
        }
        // Second step, for closes still unlinked: a close whose date differs from the last one
        // handled here gets a new id, shared by that security's closes and the unlinked 72, 74,
        // 75, 105 and 76 rows of the date.
        long currTransDate = 0;
        for (int i = 0; i < aSecTrans.size(); i++) {
            CSecTrans merg = (CSecTrans) aSecTrans.get(i);
            // do not check on transactions that were already set, becuse one meger might bring several Tranfered in
            if (merg.TypeNum == 73 && currTransDate != merg.TransDate && merg.TransactionId == 0) {
                // Only the last handled date is remembered, so another security's unlinked close
                // on that date, met before any other date, stays unlinked.
                currTransDate = merg.TransDate;
                merg.TransactionId = getNextTransId();
                for (int j = 0; j < aSecTrans.size(); j++) {
                    CSecTrans trans = (CSecTrans) aSecTrans.get(j);
                    if (trans.TransDate == merg.TransDate) {
                        if (trans.SecurityId == merg.SecurityId && trans.TypeNum == 73) {
                            trans.TransactionId = merg.TransactionId;
                            continue;
                        }
                        // update "transfer" transactions with the block of the previous purchase (its date is in Additions1)
                        if (trans.TypeNum == 72) {
                            // Additions1 holds the purchase date from handle72; the block of a
                            // matching purchase of the closing security goes to Additions2, and
                            // with several matches the last in list order wins.
                            long date = Long.parseLong(trans.Additions1);
                            for (int k = 0; k < aSecTrans.size(); k++) {
                                CSecTrans original = (CSecTrans) aSecTrans.get(k);
                                if (original.TransDate == date && original.SecurityId == merg.SecurityId && (original.TypeNum == 40 || original.TypeNum == 4 || original.TypeNum == 53 || original.TypeNum == 54 || original.TypeNum == 56 || original.TypeNum == 99 || original.TypeNum == 55 || original.TypeNum == 57 || original.TypeNum == 108 || original.TypeNum == 72 || original.TypeNum == 67)) {
                                    trans.Additions2 = original.Block + "";
                                }
                            }
                        }
                        if (trans.TransactionId == 0 && (trans.TypeNum == 72 || trans.TypeNum == 74 || trans.TypeNum == 75 || trans.TypeNum == 105 || trans.TypeNum == 76)) {
                            trans.TransactionId = merg.TransactionId;
                        }
                    }
                }
                // search for CEO and if found update its transaction id
                for (int j = 0; j < aCashTrans.size(); j++) {
                    CCashTrans trans = (CCashTrans) aCashTrans.get(j);
                    // Type 118 cash rows of that date take the id even if already linked.
                    if (trans.TransDate == merg.TransDate && trans.TypeNum == 118) {
                        trans.TransactionId = merg.TransactionId;
                    }
                }
            }
        }
        // make sure that subscriptions of transferred-in securities have the same transaction id
        for (int i = 0; i < aSecTrans.size(); i++) {
            CSecTrans transferIn = (CSecTrans) aSecTrans.get(i);
            // Subscriptions (116) with the date and security of a merger add row become type 118
            // rows under that row's id.
            if (transferIn.TypeNum == 72) {
                for (int j = 0; j < aCashTrans.size(); j++) {
                    CCashTrans sub = (CCashTrans) aCashTrans.get(j);
                    if (sub.TypeNum == 116 && sub.TransDate == transferIn.TransDate && sub.Additions3.equalsIgnoreCase(transferIn.SecurityId + "")) {
                        sub.TypeNum = 118;
                        sub.TransactionId = transferIn.TransactionId;
                    }
                }
            }
        }
        return true;
    }


    //
    // A cash 40 record hands over to the matching security 40 record.
    //
    private void handle40c( naicCashTrans rec )
        throws Exception
    {
        naicSecTrans naic;
        int i;

        // handle40 calls getNextTransId again and, since no row holds this value yet, gets the
        // same id.
        getNextTransId();
        // The first security buy of the same date and security is handed to handle40 whether or
        // not it was processed. If none exists, this cash record stays unprocessed, and
        // checkRecords leaves code 40 alone.
        for (i = 0; i < this.aNaicSecTrans.size(); i++) {
            naic = (naicSecTrans) aNaicSecTrans.get(i);
            // Check for the security part of the 40 transaction
            if (naic.transCode == 40 && naic.transDate == rec.transDate
                    && naic.secId == rec.anyId)  {
                handle40(naic);
                break;
            }
        }
    }
    //
    // Pairs a security 40 record with its cash part, adding a zero cash
    // record when none exists, and records both transactions.
    //
    private void handle40( naicSecTrans rec )
        throws Exception
    {
        naicCashTrans naic = null;
        CCashTrans trans;
        CSecTrans secTrans;
        boolean found = false;
        int i;

        // One id for the cash row and the security row.
        getNextTransId();

        // The cash part is the first code 40 record of the same date and security, processed or
        // not.
        for (i = 0; i < this.aNaicCashTrans.size(); i++) {
            naic = (naicCashTrans) aNaicCashTrans.get(i);
            // Check for cash part
            if (naic.transCode == 40 && naic.transDate == rec.transDate
                    && naic.anyId == rec.secId) {
                naic.processed = true;
                found = true;
                break;
            }
        }
        // Without one, a processed zero-value cash record on the broker account stands in, and the
        // cash row is marked with adjValue so updateBuy replaces its amount with the negated total
        // of the buy's rows.
        if (!found) {
            naic = new naicCashTrans();
            naic.account = AC_BROKER;
            naic.anyId = rec.secId;
            naic.processed = true;
            naic.remarks = "Automatically added by upload";
            naic.transCode = 40;
            naic.transDate = rec.transDate;
            naic.value = 0.00;
            this.aNaicCashTrans.add(naic);
        }

        trans = new CCashTrans(40, decodeDate(naic.transDate), naic.value,
            naic.remarks);

        // The cash leaves the record's account, and the security row below is held in the same
        // account.
        trans.FromAccountId = getAccount(naic.account);
        trans.TransactionId = getTransId();

        if (!found) trans.Additions1 = adjValue;
        aCashTrans.add(trans);

        // Now enter the security portion of the transaction
        secTrans = new CSecTrans(40, decodeDate(rec.transDate), rec.secId,
            rec.units, rec.value, rec.blockNo, rec.remarks);

        secTrans.AccountId = getAccount(naic.account);
        secTrans.TransactionId = getTransId();
        // Price per share is amount over shares, 0 when shares are 0: 1000 for 50 shares gives 20.
        secTrans.Price = (secTrans.Shares != 0.00) ? secTrans.Amount / secTrans.Shares : 0.00;

        rec.processed = true;
        aSecTrans.add(secTrans);
    }
    //
    private void handle41 (naicSecTrans rec)
        throws Exception
    {
        // Buy commission. It needs the buy's cash part on the same date and security; without it
        // the record is reported, the upload marked corrupted and nothing booked. updateBuy sets
        // its id later.
        CSecTrans trans;
        int i;
        naicCashTrans naic = null;
        boolean found = false;

        // Find and mark the cash part
        for (i = 0; i < this.aNaicCashTrans.size(); i++) {
            naic = (naicCashTrans) aNaicCashTrans.get(i);
            // Check for 40 transactions
            if (naic.transCode == 40 && naic.transDate == rec.transDate
                    && naic.anyId == rec.secId) {
                naic.processed = true;
                found = true;
                break;
            }
        }
        if (!found) {
            this.addToLog(friendlyTrans(rec));
            notifyAboutCorruption(friendlyTrans(rec));
            corrupted = true;
            return;
        }

        // Now enter the security portion of the transaction
        trans = new CSecTrans(41, decodeDate(rec.transDate), rec.secId,
                rec.units, rec.value, rec.blockNo, rec.remarks);

        trans.AccountId = getAccount(naic.account);
        rec.processed = true;
        aSecTrans.add(trans);
    }
    //
    private void handle42 ( naicSecTrans rec )
        throws Exception
    {
        CSecTrans trans;
        int i;
        naicCashTrans naic=null;
        boolean found = false;

        // Buy fee. A zero fee is marked processed and only logged.
        if (rec.value == 0.0) {
            rec.processed = true;
            this.addToLog("Skipping zero fee: " + this.friendlyTrans(rec));
            return;
        }
        // Find and mark the cash part
        for (i = 0; i < this.aNaicCashTrans.size(); i++) {
            // Same cash-part search as in handle41.
            naic = (naicCashTrans) aNaicCashTrans.get(i);
            // Check for 40 transactions
            if (naic.transCode == 40 && naic.transDate == rec.transDate
                    && naic.anyId == rec.secId) {
                naic.processed = true;
                found = true;
                break;
            }
        }

        if (!found) {
            // Accept a cash part one day on either side and take its date;
            // otherwise drop the record from the transfer.
            int adjacentFound = 0;
            for (i=0; i < this.aNaicCashTrans.size(); i++) {
                naic = (naicCashTrans) aNaicCashTrans.get(i);
                // Adjacency is tested on the packed date, so for a fee on the 15th, cash parts on
                // the 14th or 16th of the same month count. The fee then takes the cash date and
                // its remarks are replaced.
                if ((naic.transDate == rec.transDate - 1
                        || naic.transDate == rec.transDate + 1)
                        && naic.transCode == 40 && naic.anyId == rec.secId) {
                    adjacentFound = 1;
                    rec.transDate = naic.transDate;
                    rec.remarks = "Date adjusted by upload. Please check.";
                    break;
                }
            }
            // With no cash part at all, the fee is logged as removed and stays unprocessed;
            // checkRecords does not look at security records, so nothing else books it.
            if (adjacentFound == 0) {
                this.addToLog("Reflecting records for " + this.friendlyTrans(rec) + " not found. Removed.");
                return;
            }
        }

        // Now enter the security portion of the transaction
        trans = new CSecTrans(42, decodeDate(rec.transDate), rec.secId,
                rec.units, rec.value, rec.blockNo, rec.remarks);

        trans.AccountId = getAccount(naic.account);

        // Fees dated 2001 or later get Additions1 "1".
        if (CDate.getYear(trans.TransDate) >= 2001) {
            // Maintenance fee.
            trans.Additions1 = "1";
        }
        aSecTrans.add(trans);
        //
        rec.processed = true;
    }
    //
    private void handle44 (naicSecTrans rec, int memberId)
        throws Exception
    {
        // Stock withdrawn by a member, stored with the member and a price per share.
        CSecTrans trans;
        int i = 0;
        double pps = 0.00;

        // Search back through the valuations for the latest pps of this
        // security on or before the transaction date.
        i = this.aNaicValuations.size();
        // Scanning from the end makes the first hit the last valuation in list order for this
        // security dated on or before the transaction. With valuations of 10, 12 and 15 at rising
        // dates and a withdrawal between the second and third dates, pps is 12; no hit leaves it
        // 0.
        while (i > 0) {
            naicValuation val = (naicValuation) this.aNaicValuations.get(i - 1);
            if ( val.secId==rec.secId && val.transDate <= rec.transDate){
                pps = val.pps;
                break;
            }
            i --;
        }

        trans = new CSecTrans(44, decodeDate(rec.transDate), rec.secId,
                rec.units, rec.value, rec.blockNo, rec.remarks);

        trans.Price = pps;
        // memberId is stored as the member of the transaction.
        trans.MemberId = memberId;
        rec.processed = true;
        aSecTrans.add(trans);
    }
    //
    private void handle100(naicSecTrans rec)
    	throws Exception {
    	
    	// Booked as is, without an id; updateDiv links it to a code 99 row of the same date and
    	// security. handle101 does the same.
    	CSecTrans trans;

    	trans = new CSecTrans( 100, decodeDate( rec.transDate), rec.secId, rec.units, 
    		rec.value, rec.blockNo, rec.remarks );

    	rec.processed = true;
    	aSecTrans.add( trans );
    }
    //
    private void handle101(naicSecTrans rec)
    	throws Exception {
    	
    	CSecTrans trans;

    	trans = new CSecTrans( 101, decodeDate( rec.transDate), rec.secId, rec.units, 
    		rec.value, rec.blockNo, rec.remarks );

    	rec.processed = true;
    	aSecTrans.add( trans );
    }
    //
    private void handle103(naicSecTrans rec)
	    throws Exception {
		  // Stored with zero shares and block 0; updateSplit links it to its split.
		  CSecTrans trans;
			trans = new CSecTrans( 103, decodeDate( rec.transDate), rec.secId, 0, 
				rec.value, 0, rec.remarks );
    	 rec.processed = true;
			 aSecTrans.add( trans );
    }
    //
    //
    private void handle104(naicSecTrans rec)
	    throws Exception
    {
			// Zero shares and block 0. An amount CUtils.isZero accepts at precision 2 is dropped,
			// although the record is still marked processed; handle70 and handle71 do the same.
			CSecTrans trans;
			trans = new CSecTrans( 104, decodeDate( rec.transDate), rec.secId, 0, 
				rec.value, 0, rec.remarks );
    	rec.processed = true;
    	if (!CUtils.isZero(trans.Amount, 2)) aSecTrans.add(trans);
    }
    //
    //
    private void handle105(naicSecTrans rec)
	    throws Exception
    {
			CSecTrans trans;
			trans = new CSecTrans( 105, decodeDate( rec.transDate), rec.secId, 0, 
				rec.value, 0, rec.remarks );
    	 rec.processed = true;
    	 aSecTrans.add( trans );
    }
    //
    //
    private void handle98c ( naicCashTrans cash )
	    throws Exception {
	    //
			CSecTrans trans;
			// Cash pass for code 98: the first security record of code 98 with the same value,
			// date and security is marked processed, processed or not. The security row is then
			// built from the cash record's values and account, booked even when no security record
			// matched.
			int i;
			naicSecTrans naic=null;
			//
			// Find and mark the 98 transaction
			//
			for (i = 0; i < this.aNaicSecTrans.size(); i++) {
				naic = (naicSecTrans) aNaicSecTrans.get(i);
			  if (naic.transCode == 98 && naic.value == cash.value && naic.transDate == cash.transDate
			    && naic.secId == cash.anyId) {
			  	 naic.processed = true;
			     break;
			     }
			}
			//
			trans = new CSecTrans( 98, decodeDate( cash.transDate), cash.anyId, 0, 
				cash.value, 0, cash.remarks );
			//
			trans.AccountId=this.getAccount(cash.account);
    	cash.processed = true;
			 aSecTrans.add( trans );
    }
    //
    //
    private void handle64c(naicCashTrans caTrans)
    	throws Exception {
    	
    	// Cash code 64 becomes a subscription row of type 116 with its own id. The security id
    	// goes in Additions3 so updateSplit, updateSpinOff or updateMerger can attach the row to a
    	// split, spin-off or merger of that security and date.
    	CCashTrans trans;

    	trans = new CCashTrans( 116, decodeDate( caTrans.transDate),
    		caTrans.value, caTrans.remarks );

        trans.ToAccountId = getAccount(caTrans.account);
        trans.TransactionId = getNextTransId();
        trans.Additions3 = "" + caTrans.anyId;
    	caTrans.processed = true;
    	aCashTrans.add( trans );
    }
    //
    private void handle96(naicSecTrans rec)
        throws Exception
    {
	  // Booked as is, without an id; updateDiv links it to its income row. handle95 matches.
	  CSecTrans trans = new CSecTrans(96, decodeDate(rec.transDate),
			  rec.secId, rec.units, rec.value, rec.blockNo, rec.remarks);

    	rec.processed = true;
    	aSecTrans.add( trans );
    }
    //
    private void handle95(naicSecTrans rec)
        throws Exception
    {
	  CSecTrans trans = new CSecTrans(95, decodeDate(rec.transDate),
			  rec.secId, rec.units, rec.value, rec.blockNo, rec.remarks);

    	rec.processed = true;
    	aSecTrans.add( trans );
    }
    //
    private void handle94( naicSecTrans rec )
	    throws Exception {
		CSecTrans	trans;
		trans = new CSecTrans( 94, decodeDate( rec.transDate), rec.secId, rec.units,
			rec.value, rec.blockNo, rec.remarks );
        // Takes whatever id was issued last; updateDiv replaces it when an income row of the same
        // date and security exists. getTransId throws if no id has been issued yet, which fails
        // the whole transaction import. handle92 and handle93 match.
        trans.TransactionId = getTransId();
        rec.processed = true;
        aSecTrans.add( trans );
    }
    //
    private void handle92( naicSecTrans rec )
	    throws Exception {
		CSecTrans	trans;
		trans = new CSecTrans(92, decodeDate( rec.transDate), rec.secId, rec.units,
			rec.value, rec.blockNo, rec.remarks );
        trans.TransactionId = getTransId();
        rec.processed = true;
        aSecTrans.add( trans );
    }
    //
    private void handle93( naicSecTrans rec )
	    throws Exception {
		CSecTrans	trans;
		trans = new CSecTrans(93, decodeDate( rec.transDate), rec.secId, rec.units,
			rec.value, rec.blockNo, rec.remarks );
        trans.TransactionId = getTransId();
        rec.processed = true;
        aSecTrans.add( trans );
    }
    //
    // Recorded as a transaction 4
    //
    private void handle79( naicSecTrans rec )
	    throws Exception {
		    CSecTrans	trans;
		  //
 		  trans = new CSecTrans(4, decodeDate( rec.transDate), rec.secId, rec.units,
			rec.value, rec.blockNo, rec.remarks );
      trans.Price = (trans.Shares != 0) ? trans.Amount / trans.Shares : 0.00;
      rec.processed = true;
      aSecTrans.add( trans );
    }
    //
    private void handle78( naicSecTrans rec )
	    throws Exception {
		CSecTrans	trans;
		// Zero shares and block 0.
		trans = new CSecTrans(78, decodeDate( rec.transDate), rec.secId, 0,
			rec.value, 0, rec.remarks );
        rec.processed = true;
        aSecTrans.add( trans );
    }
    //
    private void handle77( naicSecTrans rec )
	    throws Exception {
		CSecTrans	trans;

		trans = new CSecTrans( 77, decodeDate( rec.transDate), rec.secId, rec.units,
			rec.value, rec.blockNo, rec.remarks );
        // Own id; updateForTax gives the matching code 80 rows the same id.
        trans.TransactionId = getNextTransId();
        rec.processed = true;
        aSecTrans.add( trans );
    }
    //
    // Code 97 is kept only for 1997; other years are recorded as 46
    private void handle97( naicSecTrans rec)
	    throws Exception
    {
		CSecTrans	trans;

		// Example: a record dated in 1997 keeps code 97, one dated in 1998 is stored as 46.
		trans = new CSecTrans( (CDate.getYear(decodeDate(rec.transDate)) == 1997) ? 97 : 46,
			decodeDate(rec.transDate), rec.secId, rec.units,
			rec.value, rec.blockNo, rec.remarks );
        rec.processed = true;
        aSecTrans.add( trans );
    }
    //
    private void handle99(naicSecTrans rec)
	    throws Exception
    {
	    CSecTrans trans;
  //
      trans = new CSecTrans(99, decodeDate( rec.transDate), rec.secId, rec.units,
			rec.value, rec.blockNo, rec.remarks );
      trans.Price = (trans.Shares != 0) ? trans.Amount / trans.Shares : 0.00;
      // Own id; updateDiv links its fee and commission rows (101 and 100).
      trans.TransactionId = this.getNextTransId();
      rec.processed = true;
      aSecTrans.add( trans );
    }
    //
    // Without a matching cash record the remarks are marked as corrected
    // and the first account is used.
    //
    private void handle98( naicSecTrans rec )
	    throws Exception {
		//
		CSecTrans trans;
		int i = 0;
		naicCashTrans naic = null;
		boolean found = false;

		// Find and mark the matching cash transaction
		for (i = 0; i < this.aNaicCashTrans.size(); i++) {
			// Cash records of code 98, 50 or 51 with the same value, date and security count as
			// the match, processed or not.
			naic = (naicCashTrans) aNaicCashTrans.get(i);
			// Check for 98/50/51 transactions
			if ((naic.transCode == 98 || naic.transCode == 50 || naic.transCode == 51)
			    && naic.value == rec.value
			    && naic.transDate == rec.transDate
			    && naic.anyId == rec.secId) {
				    naic.processed = true;
				    found = true;
				    break;
			}
		}
        // Now enter the security portion of the transaction
        trans = new CSecTrans(98, decodeDate( rec.transDate), rec.secId, 0,
                rec.value, 0, rec.remarks + ((found) ? "" : " (corrected by upload)"));

		trans.AccountId = this.getAccount(((found) ? naic.account : AC_BROKER));
        rec.processed = true;
        aSecTrans.add( trans );
    }
    //
    private void handle80( naicSecTrans rec )
	    throws Exception {
		CSecTrans	trans;
		trans = new CSecTrans(80, decodeDate( rec.transDate), rec.secId, rec.units,
			rec.value, rec.blockNo, rec.remarks );
        rec.processed = true;
        aSecTrans.add( trans );
    }
    //
    private void handle76( naicSecTrans rec )
	    throws Exception {
		CSecTrans	trans;

		trans = new CSecTrans(76, decodeDate( rec.transDate), rec.secId, 0,
			rec.value, 0, rec.remarks );
        rec.processed = true;
        aSecTrans.add( trans );
    }
    //
    private void handle75( naicSecTrans rec )
	    throws Exception 	{
	    CSecTrans trans;
        trans = new CSecTrans(75, decodeDate( rec.transDate), rec.secId, 0,
			rec.value, 0, rec.remarks );
        rec.processed = true;
        aSecTrans.add( trans );
    }
    //
    private void handle74( naicSecTrans rec )
	    throws Exception {
	    CSecTrans trans;
	    naicValuation naic=null;
		boolean found = false;
	    int i;

		// Find the valuation for this security and date
		for (i=0; i < this.aNaicValuations.size(); i++) {
			// The price comes from a valuation of exactly this security and date, else 0.
			naic = (naicValuation) aNaicValuations.get(i);
			if (naic.secId==rec.secId && naic.transDate==rec.transDate){
				found = true;
				break;
			}
		}
		// No valuation record: use a zero pps
		if (!found){
			naic = new naicValuation();
			naic.pps = 0.00;
		}
        trans = new CSecTrans(74, decodeDate( rec.transDate), rec.secId, rec.units,
                rec.value, rec.blockNo, rec.remarks );
        trans.Price = naic.pps;
        rec.processed = true;
        aSecTrans.add( trans );
    }
    //
    private void handle70( naicSecTrans rec )
	    throws Exception {
	    CSecTrans	trans;

	    trans = new CSecTrans(70, decodeDate( rec.transDate), rec.secId, 0,
			rec.value, 0, rec.remarks );
        rec.processed = true;
        if (!CUtils.isZero(trans.Amount, 2)) {
			aSecTrans.add(trans);
		}
    }
    //
    private void handle71( naicSecTrans rec )
	    throws Exception {
	    CSecTrans	trans;

	    trans = new CSecTrans(71, decodeDate( rec.transDate), rec.secId, 0,
			rec.value, 0, rec.remarks );
        rec.processed = true;
        if (!CUtils.isZero(trans.Amount, 2)) {
			aSecTrans.add(trans);
		}
    }
    //
    private void handle72( naicSecTrans rec )
	    throws Exception {
	    CSecTrans trans;
	    CCashTrans cTrans;
	    naicCashTrans cfNaic = null;
	    naicValuation naic=null;
		boolean found = false;
	    int i;

		// The matching unprocessed cash 74 record is recorded as a 118 transfer.
		for (i = 0; i < this.aNaicCashTrans.size(); i++) {
			cfNaic = (naicCashTrans) aNaicCashTrans.get( i );
			if (cfNaic.processed || cfNaic.transCode != 74
					|| cfNaic.transDate != rec.transDate
					|| cfNaic.anyId != rec.secId) {
			      continue;
			}
		    // The cash row has no id yet; updateMerger later links type 118 rows dated on the
		    // merger.
		    cTrans = new CCashTrans(118, decodeDate(cfNaic.transDate), cfNaic.value, cfNaic.remarks);
			cTrans.ToAccountId=this.getAccount(cfNaic.account);
		    cTrans.Additions3 = "" + cfNaic.anyId;
		    cfNaic.processed = true;
		    aCashTrans.add(cTrans);
		    break;
	    }
	    //
		for (i=0; i < this.aNaicValuations.size(); i++) {
			// Exact-date valuation; if none exists, a zero-price CValuation is added for that date
			// and the row's price is 0.
			naic = (naicValuation) aNaicValuations.get(i);
			if (naic.secId==rec.secId && naic.transDate==rec.transDate){
				found = true;
				break;
			}
		}
		// No valuation record: use a zero pps
		if (!found) {
			naic = new naicValuation();
			naic.pps = 0.00;
			// Add this transaction with zero amount to the aValuations database
			CValuation v = new CValuation(decodeDate(rec.transDate), rec.secId, 0.00);
			this.aValuations.add(v);
		}

		String remarksDate, purchaseDate;
		int yr;
		// The date is taken from the start of the remarks;
		// two-digit years below 40 are taken as 20xx
		remarksDate = rec.remarks.substring(0,8);
		// For example, remarks starting "03/15/05" give yr 5, then 105, so purchaseDate is "03/15/2005".
		// Remarks starting "03/15/98" give 1998. Remarks shorter than 8 characters, or with
		// non-digits at positions 6-7, throw before anything is added.
		yr = Integer.parseInt(remarksDate.substring(6));
		yr += (yr<40)?100:0;
		purchaseDate = remarksDate.substring(0, 6) + (yr + 1900);

        trans = new CSecTrans(72, decodeDate( rec.transDate), rec.secId, rec.units,
                rec.value, rec.blockNo, rec.remarks );
        trans.Price = naic.pps;
		// Additions1 keeps the purchase date, which updateMerger parses with Long.parseLong to
		// find the purchase block; Additions2 stays "0" until then.
		trans.Additions1 = "" + CDate.stringToDate(purchaseDate);
		trans.Additions2 = "0";
        rec.processed = true;
        aSecTrans.add( trans );
    }
    //
    private void handle73( naicSecTrans rec )
	    throws Exception {
	    CSecTrans trans;
	    CCashTrans cTrans;
	    naicCashTrans cfNaic = null;
	    boolean found = false;
	    int i;

		// The matching unprocessed cash 74 record is recorded as a 118 transfer.
		for (i = 0; i < this.aNaicCashTrans.size(); i++) {
			// Same cash pickup as handle72; the close gets no id here, and updateMerger links it.
			cfNaic = (naicCashTrans) aNaicCashTrans.get( i );
			if (cfNaic.processed || cfNaic.transCode != 74
					|| cfNaic.transDate != rec.transDate
					|| cfNaic.anyId != rec.secId) {
			      continue;
			}
		    cTrans = new CCashTrans(118, decodeDate(cfNaic.transDate),
		      cfNaic.value, cfNaic.remarks);
			cTrans.ToAccountId=this.getAccount(cfNaic.account);
		    cTrans.Additions3 = "" + cfNaic.anyId;
		    cfNaic.processed = true;
		    aCashTrans.add(cTrans);
		    found = true;
		    break;
	    }

        trans = new CSecTrans(73, decodeDate( rec.transDate), rec.secId, rec.units,
                rec.value, rec.blockNo, rec.remarks );
        aSecTrans.add( trans );
        rec.processed = true;
    }  // handle73
    //
    private void handle49( naicSecTrans rec )
	    throws Exception
    {
	    CSecTrans trans;
	    int i;
		boolean found = false;
		naicCashTrans naic = null;

		// Find and mark the unprocessed cash 49 record
		for (i = 0; i < this.aNaicCashTrans.size(); i++) {
			// The first unprocessed cash record of code 49 on that date and security is consumed;
			// its account is used, or the broker account without one.
			naic = (naicCashTrans) aNaicCashTrans.get(i);
			if (!naic.processed && naic.transCode == 49 && naic.transDate == rec.transDate
					   && naic.anyId == rec.secId) {
			    naic.processed = true;
			    found = true;
			    break;
			}
		}
        trans = new CSecTrans(49, decodeDate(rec.transDate), rec.secId, 0,
                rec.value, 0, rec.remarks);
		trans.AccountId = getAccount((found)?naic.account:AC_BROKER);

        aSecTrans.add(trans);
        rec.processed = true;
    }
    //
    private void handle48 (naicCashTrans caTrans)
	    throws Exception {
	    CSecTrans trans;
		int i;
		naicSecTrans naic=null;

		// Find and mark the security part
		for (i = 0; i < this.aNaicSecTrans.size(); i++) {
			// Cash pass for code 48: marks the first unprocessed security record of code 48 on
			// that date and security, then books one security row from the cash record's values
			// and account. The security pass has no branch for code 48, so such records are
			// consumed only here.
			naic = (naicSecTrans) aNaicSecTrans.get(i);
			if (!naic.processed && naic.transCode == 48 && naic.transDate == caTrans.transDate
				&& naic.secId == caTrans.anyId) {
			     naic.processed = true;
			     break;
			}
		}

        // Now enter the security portion of the transaction
		trans = new CSecTrans(48, decodeDate( caTrans.transDate), caTrans.anyId, 0,
		    caTrans.value, 0, caTrans.remarks );
		    trans.AccountId=this.getAccount(caTrans.account);

        aSecTrans.add( trans );
        caTrans.processed = true;
    }
    //
    private void handle47( naicSecTrans rec )
	    throws Exception 	{
	    CSecTrans	trans;

	    // Booked as is; updateSell gives it the sell's id. handle45 and handle46 match.
	    trans = new CSecTrans( 47, decodeDate( rec.transDate), rec.secId, rec.units,
			rec.value, rec.blockNo, rec.remarks );
        rec.processed = true;
        aSecTrans.add( trans );
    }
    //
    private void handle46( naicSecTrans rec )
	    throws Exception 	{
			CSecTrans	trans;

			trans = new CSecTrans( 46, decodeDate( rec.transDate), rec.secId, rec.units,
				rec.value, rec.blockNo, rec.remarks );
		    rec.processed = true;
		    aSecTrans.add( trans );
    }
    //
    private void handle45( naicSecTrans rec )
	    throws Exception 	{
			CSecTrans	trans;

			trans = new CSecTrans( 45, decodeDate( rec.transDate), rec.secId, rec.units,
				rec.value, rec.blockNo, rec.remarks );
		    rec.processed = true;
		    aSecTrans.add( trans );
    }

  private void handle43(naicSecTrans trans) throws Exception {

    // Consecutive sells of one security on one date share an id; a new date or security issues a
    // new one.
    if (sellDate != trans.transDate || sellSecId != trans.secId) {
      getNextTransId();
      sellDate = trans.transDate;
      sellSecId = trans.secId;
    }

    double curPrice = 0;
    for (int i = 0; i < aNaicSecTrans.size(); i++) {
      naicSecTrans sec = (naicSecTrans) aNaicSecTrans.get(i);
      if (sec.transDate == trans.transDate && sec.transCode == 47 && sec.secId == trans.secId) {
        curPrice += sec.value;
      }
    }
    boolean found = false;
    // Default account id when no cash record supplies one.
    long accId = CAccount.ACC_BROKER;
    for (int i = 0; i < aNaicCashTrans.size(); i++) {
      naicCashTrans ct = (naicCashTrans) aNaicCashTrans.get(i);
      // The first cash sell record of that date and security, processed or not.
      if (ct.transCode == 43 && ct.transDate == trans.transDate && ct.anyId == trans.secId) {
        // An unprocessed one is booked as the cash side and its account is used; a processed one,
        // such as the placeholder added below for an earlier sell, counts as found and adds no
        // second cash row.
        if (!ct.processed) {

          CCashTrans ca =
                  new CCashTrans(43, decodeDate(trans.transDate), ct.value, ct.remarks);
          accId = getAccount(ct.account);
          ca.ToAccountId = accId;
          ca.TransactionId = getTransId();
          aCashTrans.add(ca);
          ct.processed = true;
        }
        found = true;
        break;
      }
    }

    // No matching cash transaction: add an empty one so both sides stay paired
    if (!found) {
      // No cash record: a zero cash row marked with adjValue, filled in later by updateSell, plus
      // a processed placeholder record so the next sell of this security and date finds it.
      CCashTrans ca =
              new CCashTrans(43, decodeDate(trans.transDate), 0, "Automatically added");
      ca.ToAccountId = accId;
      ca.TransactionId = getTransId();
      ca.Additions1 = adjValue;
      aCashTrans.add(ca);

      naicCashTrans ctNew = new naicCashTrans();
      ctNew.transCode = 43;
      ctNew.transDate = trans.transDate;
      ctNew.anyId = trans.secId;
      ctNew.account = (int) accId;
      ctNew.processed = true;
      aNaicCashTrans.add(ctNew);

    }


    CSecTrans secTrans =
            new CSecTrans(43, decodeDate(trans.transDate), trans.secId, trans.units,
            trans.value, trans.blockNo, trans.remarks);
    // The security row shares the cash row's id.
    secTrans.TransactionId = getTransId();
    secTrans.Price = (secTrans.Shares != 0 ? secTrans.Amount / secTrans.Shares : 0);
    secTrans.AccountId = accId;
    trans.processed = true;

    aSecTrans.add(secTrans);
  }

  /**
   * Sale gain, code 50. The cash side is an unprocessed code 50 or 45 record of the same date and
   * security, first one whose value CUtils.isZero at precision 2 treats as equal, then any value.
   * Without one the record is reported, the upload marked corrupted and nothing booked.
   */
  private void handle50(naicSecTrans trans) throws Exception {
    boolean found = false;
    naicCashTrans ct = null;
    for (int i = 0; i < aNaicCashTrans.size(); i++) {
      ct = (naicCashTrans) aNaicCashTrans.get(i);
      if (ct.processed || (ct.transCode != 50 && ct.transCode != 45) || ct.transDate != trans.transDate) {
        continue;
      }
      if (!CUtils.isZero(ct.value - trans.value, 2)) {
        continue;
      }
      if (ct.anyId == trans.secId) {
        ct.processed = true;
        found = true;
        break;
      }
    }

    // Fall back to a match without comparing the amounts
    if (!found) {
      for (int i = 0; i < aNaicCashTrans.size(); i++) {
        ct = (naicCashTrans) aNaicCashTrans.get(i);
        if (ct.processed || (ct.transCode != 50 && ct.transCode != 45) || ct.transDate != trans.transDate) {
          continue;
        }
        if (ct.anyId == trans.secId) {
          ct.processed = true;
          found = true;
          break;
        }
      }
    }

    if (!found) {
      addToLog(friendlyTrans(trans));
      this.notifyAboutCorruption(friendlyTrans(trans));
      corrupted = true;
      return;
    }


    CSecTrans secTrans =
            new CSecTrans(50, decodeDate(trans.transDate), trans.secId, 0, trans.value,
            0, trans.remarks);

    secTrans.AccountId = getAccount(ct.account);
    aSecTrans.add(secTrans);
    trans.processed = true;

  }

  private void handle51(naicSecTrans trans) throws Exception {
    boolean found = false;

    naicCashTrans ct = null;
    for (int i = 0; i < aNaicCashTrans.size(); i++) {

      ct = (naicCashTrans) aNaicCashTrans.get(i);
      // Code 51 takes its cash side from code 51 or 46 records, with no value comparison; without
      // one it is reported like handle50.
      if (ct.processed || (ct.transCode != 51 && ct.transCode != 46) || ct.transDate != trans.transDate) {
        continue;
      }

      if (ct.anyId == trans.secId) {
        ct.processed = true;
        found = true;
        break;
      }
    }
    if (!found) {
      addToLog(friendlyTrans(trans));
      notifyAboutCorruption(friendlyTrans(trans));
      corrupted = true;
      return;


    }

    CSecTrans secTrans =
            new CSecTrans(51, decodeDate(trans.transDate), trans.secId, 0, trans.value,
            0, trans.remarks);

    secTrans.AccountId = getAccount(ct.account);
    aSecTrans.add(secTrans);
    trans.processed = true;

  }

  private void handle52(naicSecTrans trans) throws Exception {
    boolean found = false;
    naicCashTrans ct = null;

    // This account is used when no code 52 cash entry matches. Without a match, ct would be the
    // last scanned entry, so found decides.
    int accId = AC_BROKER;
    for (int i = 0; i < aNaicCashTrans.size(); i++) {

      ct = (naicCashTrans) aNaicCashTrans.get(i);
      if (ct.processed || (ct.transCode != 52) || ct.transDate != trans.transDate) {
        continue;
      }

      if (ct.anyId == trans.secId) {
        found = true;
        ct.processed = true;
        break;
      }
    }
    CSecTrans secTrans =
            new CSecTrans(52, decodeDate(trans.transDate), trans.secId, 0, trans.value,
            0, trans.remarks);

    secTrans.AccountId = getAccount(found ? ct.account : accId);
    aSecTrans.add(secTrans);
    trans.processed = true;

  }

  /**
   * Reinvested income with price per share and its own id; updateDiv links its fee and commission
   * rows. handle54 to handle57 work the same way.
   */
  private void handle53(naicSecTrans trans) throws Exception {



    CSecTrans secTrans =
            new CSecTrans(53, decodeDate(trans.transDate), trans.secId, trans.units,
            trans.value, trans.blockNo, trans.remarks);

    secTrans.Price = (secTrans.Shares != 0 ? secTrans.Amount / secTrans.Shares : 0);
    secTrans.TransactionId = getNextTransId();
    aSecTrans.add(secTrans);
    trans.processed = true;
  }

  private void handle54(naicSecTrans trans) throws Exception {


    CSecTrans secTrans =
            new CSecTrans(54, decodeDate(trans.transDate), trans.secId, trans.units,
            trans.value, trans.blockNo, trans.remarks);

    secTrans.Price = (secTrans.Shares != 0 ? secTrans.Amount / secTrans.Shares : 0);
    secTrans.TransactionId = getNextTransId();
    aSecTrans.add(secTrans);
    trans.processed = true;
  }

  private void handle55(naicSecTrans trans) throws Exception {

    CSecTrans secTrans =
            new CSecTrans(55, decodeDate(trans.transDate), trans.secId, trans.units,
            trans.value, trans.blockNo, trans.remarks);


    secTrans.Price = (secTrans.Shares != 0 ? secTrans.Amount / secTrans.Shares : 0);
    secTrans.TransactionId = getNextTransId();
    aSecTrans.add(secTrans);
    trans.processed = true;
  }

  private void handle56(naicSecTrans trans) throws Exception {

    CSecTrans secTrans =
            new CSecTrans(56, decodeDate(trans.transDate), trans.secId, trans.units,
            trans.value, trans.blockNo, trans.remarks);


    secTrans.Price = (secTrans.Shares != 0 ? secTrans.Amount / secTrans.Shares : 0);
    secTrans.TransactionId = getNextTransId();
    aSecTrans.add(secTrans);
    trans.processed = true;
  }

  private void handle57(naicSecTrans trans) throws Exception {

    CSecTrans secTrans =
            new CSecTrans(57, decodeDate(trans.transDate), trans.secId, trans.units,
            trans.value, trans.blockNo, trans.remarks);


    secTrans.Price = (secTrans.Shares != 0 ? secTrans.Amount / secTrans.Shares : 0);
    secTrans.TransactionId = getNextTransId();

    aSecTrans.add(secTrans);
    trans.processed = true;
  }

  /**
   * Fee rows 58 to 62 are booked without an id, which updateDiv sets; from 2001 on they get
   * Additions1 "1".
   */
  private void handle58(naicSecTrans trans) throws Exception {

    CSecTrans secTrans =
            new CSecTrans(58, decodeDate(trans.transDate), trans.secId, trans.units,
            trans.value, trans.blockNo, trans.remarks);

    if (CDate.getYear(secTrans.TransDate) >= 2001) {
      secTrans.Additions1 = "1";
    }

    aSecTrans.add(secTrans);
    trans.processed = true;
  }

  private void handle59(naicSecTrans trans) throws Exception {

    CSecTrans secTrans =
            new CSecTrans(59, decodeDate(trans.transDate), trans.secId, trans.units, trans.value,
            trans.blockNo, trans.remarks);

    if (CDate.getYear(secTrans.TransDate) >= 2001) {
      secTrans.Additions1 = "1";
    }


    aSecTrans.add(secTrans);
    trans.processed = true;
  }

  private void handle60(naicSecTrans trans) throws Exception {

    CSecTrans secTrans =
            new CSecTrans(60, decodeDate(trans.transDate), trans.secId, trans.units, trans.value,
            trans.blockNo, trans.remarks);

    if (CDate.getYear(secTrans.TransDate) >= 2001) {
      secTrans.Additions1 = "1";
    }


    aSecTrans.add(secTrans);
    trans.processed = true;
  }

  private void handle61(naicSecTrans trans) throws Exception {

    CSecTrans secTrans =
            new CSecTrans(61, decodeDate(trans.transDate), trans.secId, trans.units, trans.value,
            trans.blockNo, trans.remarks);

    if (CDate.getYear(secTrans.TransDate) >= 2001) {
      secTrans.Additions1 = "1";
    }


    aSecTrans.add(secTrans);
    trans.processed = true;
  }

  private void handle62(naicSecTrans trans) throws Exception {

    CSecTrans secTrans =
            new CSecTrans(62, decodeDate(trans.transDate), trans.secId, trans.units, trans.value,
            trans.blockNo, trans.remarks);

    if (CDate.getYear(secTrans.TransDate) >= 2001) {
      secTrans.Additions1 = "1";
    }


    aSecTrans.add(secTrans);
    trans.processed = true;
  }

  private void handle63(naicSecTrans trans) throws Exception {

    CSecTrans secTrans =
            new CSecTrans(63, decodeDate(trans.transDate), trans.secId, trans.units, trans.value,
            0, trans.remarks);


    // Each split gets its own id; updateSplit links the fractional-share rows to it.
    secTrans.TransactionId = getNextTransId();
    aSecTrans.add(secTrans);
    trans.processed = true;
  }

  /**
   * The price comes from a valuation of exactly this security and date, else 0.
   */
  private void handle64(naicSecTrans trans) throws Exception {

    boolean found = false;
    naicValuation val = null;

    for (int i = 0; i < aNaicValuations.size(); i++) {
      val = (naicValuation) aNaicValuations.get(i);
      if (val.secId == trans.secId && val.transDate == trans.transDate) {
        found = true;
        break;
      }
    }

    CSecTrans secTrans =
            new CSecTrans(64, decodeDate(trans.transDate), trans.secId, trans.units, trans.value,
            0, trans.remarks);
    secTrans.Price = (found ? val.pps : 0);
    aSecTrans.add(secTrans);
    trans.processed = true;
  }

  /**
   * Zero shares and block 0; handle66 matches.
   */
  private void handle65(naicSecTrans trans) throws Exception {

    CSecTrans secTrans =
            new CSecTrans(65, decodeDate(trans.transDate), trans.secId, 0, trans.value, 0,
            trans.remarks);
    aSecTrans.add(secTrans);
    trans.processed = true;
  }

  private void handle66(naicSecTrans trans) throws Exception {

    CSecTrans secTrans =
            new CSecTrans(66, decodeDate(trans.transDate), trans.secId, 0, trans.value, 0,
            trans.remarks);
    aSecTrans.add(secTrans);
    trans.processed = true;
  }

  private void handle67(naicSecTrans trans) throws Exception {
    String purchaseDate = "";

    // The remarks start with a date whose two-digit year is widened to four digits
    if (trans.remarks != null && trans.remarks.trim().length() > 0) {

      try {
        // Characters 6 and 7 hold a two-digit year, widened to four digits. 98 becomes 1998, and
        // 05 becomes 2005, because years under 40 count as 20xx. Remarks shorter than 8
        // characters, or with a non-numeric year, throw here and leave purchaseDate empty.
        String remarksDate = trans.remarks.substring(0, 8);

        int nY;
        String d = remarksDate.substring(6);
        nY = Integer.parseInt(d);
        if (nY < 40) {
          nY += 100;
        }
        nY += 1900;
        purchaseDate = remarksDate.substring(0, 6) + nY;
      } catch (Exception ne) {
        ne.printStackTrace();
        System.out.println("Wrong comment `" + trans.remarks + "`");
        purchaseDate = "";
      }
    }
    double price;
    boolean found = false;
    price = 0.;
    // price ends as the price of the last valuation in list order dated on or before the
    // transaction. If a valuation exists on the exact date, no new one is added.
    for (int i = 0; i < aNaicValuations.size(); i++) {
      naicValuation val = (naicValuation) aNaicValuations.get(i);
      if (val.transDate <= trans.transDate && val.secId == trans.secId) {
        price = val.pps;
      }

      if (val.secId == trans.secId && val.transDate == trans.transDate) {
        found = true;
        break;
      }
    }
    if (!found) {
      CValuation val = new CValuation(decodeDate(trans.transDate), trans.secId, price);
      aValuations.add(val);

    }


    CSecTrans secTrans =
            new CSecTrans(67, decodeDate(trans.transDate), trans.secId, trans.units, trans.value,
            trans.blockNo, trans.remarks);
    // Additions1 keeps the purchase date, which updateSpinOff parses with Long.parseLong;
    // Additions2 stays "0" until updateSpinOff sets the block.
    secTrans.Additions1 = "" + CDate.stringToDate(purchaseDate);
    secTrans.Additions2 = "0";
    trans.processed = true;
    aSecTrans.add(secTrans);

  }

  private void handle68(naicSecTrans trans) throws Exception {
    boolean found = false;
    double value = 0;
    naicValuation val = null;

    for (int i = 0; i < aNaicValuations.size(); i++) {
      val = (naicValuation) aNaicValuations.get(i);
      if (val.secId == trans.secId && val.transDate == trans.transDate) {
        found = true;
        break;
      }

      // value follows this security's valuations dated strictly earlier, in list order, until an
      // exact-date match ends the scan; only when no exact match exists is a valuation added at
      // that last earlier price.
      if (val.transDate < trans.transDate && val.secId == trans.secId) {
        value = val.pps;

      }

    }

    if (!found) {
      CValuation newVal = new CValuation(decodeDate(trans.transDate), trans.secId, value);
      aValuations.add(newVal);
    }

    naicCashTrans ct = null;

    // Every unprocessed cash record of code 69 on that date, for any security, becomes a type 117
    // cash row; updateSpinOff gives them the spin-off's id.
    for (int i = 0; i < aNaicCashTrans.size(); i++) {
      ct = (naicCashTrans) aNaicCashTrans.get(i);
      if (ct.processed || ct.transCode != 69 || ct.transDate != trans.transDate) {
        continue;
      }

      CCashTrans ca =
              new CCashTrans(117, decodeDate(trans.transDate), ct.value, ct.remarks);
      ca.ToAccountId = getAccount(ct.account);
      ct.processed = true;
      aCashTrans.add(ca);
    }

    CSecTrans secTrans =
            new CSecTrans(68, decodeDate(trans.transDate), trans.secId, trans.units, trans.value,
            trans.blockNo, trans.remarks);

    trans.processed = true;
    aSecTrans.add(secTrans);

  }

  /**
   * Booked as is; updateSpinOff links it and may set its shares from a subscription.
   */
  private void handle69(naicSecTrans trans) throws Exception {
    CSecTrans secTrans =
            new CSecTrans(69, decodeDate(trans.transDate), trans.secId, trans.units, trans.value,
            trans.blockNo, trans.remarks);

    trans.processed = true;
    aSecTrans.add(secTrans);
  }

  /**
   * Creates a new instance of class iNCADATA
   */
  public iNCADATA(byte[] file) {
    // Only stores the bytes; nothing is parsed until valid or decode is called.
    init();
    databaseFile = file;


  }

  /** The file is accepted when its first decoded line mentions "Members". */
  public boolean valid() {
    int nLine = 0;
    String s = "";

    try {

      for (int nPos = 0; nPos < databaseFile.length; nPos++) {
        int nOldPos = nPos;

        // Same line splitting as decodeNCADATA, but only the first line is decoded; the others are
        // only checked for a terminating newline.
        while (nPos < databaseFile.length && databaseFile[nPos] != '\n') {
          nPos++;
        }
        // For a last line without a newline, nPos equals the length and this read throws, which
        // the catch turns into false.
        if (databaseFile[nPos] != '\n') {
          throw new Exception("Not an NCADATA.DAT format");
        }

        byte[] value = new byte[nPos - nOldPos];
        for (int f = 0; f < value.length; f++) {
          value[f] = databaseFile[f + nOldPos];
        }

        // Drops a trailing carriage return (byte 13) before the first line is decoded.
        value = new byte[nPos - nOldPos - (databaseFile[nPos - 1] == 13 ? 1 : 0)];

        for (int f = 0; f < value.length; f++) {
          value[f] = databaseFile[f + nOldPos];
        }



        if (nLine++ == 0) {
          s = new String(decodeString(value));
        }



      }

    } catch (Exception e) {
      return false;
    }
    // An empty file leaves s empty and returns false.
    return s.indexOf("Members") != -1;
  }

  /**
   * Fill the assets lists to be decoded
   */
  public boolean decode(CClub club, ArrayList members, ArrayList securities, ArrayList accounts,
          ArrayList cashTrans, ArrayList secTrans, ArrayList valuations) {
    // Entry point after construction: setClubId first if messages should carry the id. Stores the
    // caller's lists as outputs, splits and decodes the file, parses the sections, adds default
    // accounts, then imports, returning false at the first failing stage with the lists possibly
    // partly filled. getFailReason and getFixedTransactions then describe problems and
    // adjustments.
    aClub = club;
    aMembers = members;
    aSecurities = securities;
    aAccounts = accounts;
    aSecTrans = secTrans;
    aCashTrans = cashTrans;
    aValuations = valuations;
    if (!decodeNCADATA(databaseFile)) {
      return false;
    }
    if (!convertData()) {
      return false;
    }
    // Default accounts are added before the import so getAccountName can name accounts in
    // adjustment messages.
    CAccount.getDefaultAccounts(aAccounts);
    if (!importData()) {
      return false;
    }
    return true;
  }

  /**
   * Sets the id attached to log messages.
   */
  public void setClubId(String id) {
    clubId = id;
  }

  /**
   * Writing a file back is not supported: the call is logged and false returned.
   */
  public boolean encode() {
    CUtils.logMessage(logFile, "Illegal call to iNCADATA.encode");
    return false;
  }

  /**
   * Name of the output account with that id, or "" when there is none.
   */
  private String getAccountName(long id) {

    for (int i = 0; i < aAccounts.size(); i++) {
      CAccount acc = (CAccount) aAccounts.get(i);
      if (acc.Id == id) {
        return acc.Name;
      }
    }

    return "";
  }

}
