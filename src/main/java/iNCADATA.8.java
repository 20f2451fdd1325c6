import java.util.ArrayList;

public final class iNCADATA {


  private String clubId;
  private ArrayList aNaicSecTrans;
  private ArrayList aNaicCashTrans;
  private ArrayList aNaicValuations;
  private ArrayList aMembers;
  private CClub aClub;
  private ArrayList aSecurities;
  private ArrayList aAccounts;
  private ArrayList aValuations;
  private ArrayList aSecTrans;
  private ArrayList aCashTrans;

  /**
   * Parts of one sale with the same date and security share a transaction id; getNextTransId runs
   * only when either one changes.
   */
  private void handle43(naicSecTrans trans) throws Exception {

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
    boolean f = false;
    // Stays 2 unless an unprocessed matching cash entry is found. A match that was already
    // processed still counts as found but keeps account 2.
    long accId = 2;
    for (int i = 0; i < aNaicCashTrans.size(); i++) {
      naicCashTrans ct = (naicCashTrans) aNaicCashTrans.get(i);
      // Only the first cash entry with code 43, the same date and the same security is used,
      // because of the break below.
      if (ct.transCode == 43 && ct.transDate == trans.transDate && ct.anyId == trans.secId) {
        if (!ct.processed) {

          CCashTrans ca =
                  new CCashTrans(43, decodeDate(trans.transDate), ct.value, ct.remarks);
          accId = getAccount(ct.account);
          ca.ToAccountId = accId;
          ca.TransactionId = getTransId();
          aCashTrans.add(ca);
          ct.processed = true;
        }
        f = true;
        break;
      }
    }

    // No matching cash transaction: add an empty one so both sides stay paired
    if (!f) {
      CCashTrans ca =
              new CCashTrans(43, decodeDate(trans.transDate), 0, "Automatically added");
      ca.ToAccountId = accId;
      ca.TransactionId = getTransId();
      ca.Additions1 = "AdjValue";
      aCashTrans.add(ca);

      // Marked processed and added to the source list so that a later sale of the same security on
      // the same date finds it and does not add a second empty cash entry.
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
    secTrans.TransactionId = getTransId();
    // With zero shares the price is 0 rather than a division by zero. Example: an amount of 1000
    // over 40 shares gives 25.
    secTrans.Price = (secTrans.Shares != 0 ? secTrans.Amount / secTrans.Shares : 0);
    secTrans.AccountId = accId;
    trans.processed = true;

    aSecTrans.add(secTrans);
  }

  private void handle50(naicSecTrans trans) throws Exception {
    boolean f = false;
    naicCashTrans ct = null;
    // The first pass accepts codes 50 or 45 on the same date and security only when CUtils.isZero,
    // with 2 as its second argument, accepts the difference in amounts.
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
        f = true;
        break;
      }
    }

    // Fall back to a match without comparing the amounts
    if (!f) {
      for (int i = 0; i < aNaicCashTrans.size(); i++) {
        ct = (naicCashTrans) aNaicCashTrans.get(i);
        if (ct.processed || (ct.transCode != 50 && ct.transCode != 45) || ct.transDate != trans.transDate) {
          continue;
        }
        if (ct.anyId == trans.secId) {
          ct.processed = true;
          f = true;
          break;
        }
      }
    }

    // With no match, the transaction is logged and reported, the import is flagged corrupted, and
    // no security record is added. The transaction also stays unprocessed.
    if (!f) {
      addToLog(friendlyTrans(trans));
      this.notifyAboutCorruption(friendlyTrans(trans));
      corrupted = true;
      return;
    }


    CSecTrans secTrans =
            new CSecTrans(50, decodeDate(trans.transDate), trans.secId, 0, trans.value,
            0, trans.remarks);

    // ct is the matched entry here, because both loops break on a match.
    secTrans.AccountId = getAccount(ct.account);
    aSecTrans.add(secTrans);
    trans.processed = true;

  }

  private void handle51(naicSecTrans trans) throws Exception {
    boolean f = false;

    naicCashTrans ct = null;
    // Codes 51 or 46 match on date and security alone. Amounts are not compared.
    for (int i = 0; i < aNaicCashTrans.size(); i++) {

      ct = (naicCashTrans) aNaicCashTrans.get(i);
      if (ct.processed || (ct.transCode != 51 && ct.transCode != 46) || ct.transDate != trans.transDate) {
        continue;
      }

      if (ct.anyId == trans.secId) {
        ct.processed = true;
        f = true;
        break;
      }
    }
    if (!f) {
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
    boolean f = false;
    naicCashTrans ct = null;

    // This account is used when no code 52 cash entry matches. Without a match, ct would be the
    // last scanned entry, so f decides.
    int accId = 1;
    for (int i = 0; i < aNaicCashTrans.size(); i++) {

      ct = (naicCashTrans) aNaicCashTrans.get(i);
      if (ct.processed || (ct.transCode != 52) || ct.transDate != trans.transDate) {
        continue;
      }

      if (ct.anyId == trans.secId) {
        f = true;
        ct.processed = true;
        break;
      }
    }
    CSecTrans secTrans =
            new CSecTrans(52, decodeDate(trans.transDate), trans.secId, 0, trans.value,
            0, trans.remarks);

    secTrans.AccountId = getAccount(f ? ct.account : accId);
    aSecTrans.add(secTrans);
    trans.processed = true;

  }

  private void handle53(naicSecTrans trans) throws Exception {



    CSecTrans secTrans =
            new CSecTrans(53, decodeDate(trans.transDate), trans.secId, trans.units,
            trans.value, trans.blockNo, trans.remarks);

    secTrans.Price = (secTrans.Shares != 0 ? secTrans.Amount / secTrans.Shares : 0);
    // Codes 53 to 57 each take a fresh transaction id and are never paired with a cash entry.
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

  private void handle58(naicSecTrans trans) throws Exception {

    CSecTrans secTrans =
            new CSecTrans(58, decodeDate(trans.transDate), trans.secId, trans.units,
            trans.value, trans.blockNo, trans.remarks);

    // Codes 58 to 62 set Additions1 to "1" only for dates in 2001 or later.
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


    secTrans.TransactionId = getNextTransId();
    aSecTrans.add(secTrans);
    trans.processed = true;
  }

  private void handle64(naicSecTrans trans) throws Exception {

    boolean f = false;
    naicValuation val = null;

    // Without a valuation for the same security and date the price is 0. val would otherwise hold
    // the last list entry.
    for (int i = 0; i < aNaicValuations.size(); i++) {
      val = (naicValuation) aNaicValuations.get(i);
      if (val.secId == trans.secId && val.transDate == trans.transDate) {
        f = true;
        break;
      }
    }

    CSecTrans secTrans =
            new CSecTrans(64, decodeDate(trans.transDate), trans.secId, trans.units, trans.value,
            0, trans.remarks);
    secTrans.Price = (f ? val.pps : 0);
    aSecTrans.add(secTrans);
    trans.processed = true;
  }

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
    String adative = "";

    // The remarks start with a date whose two-digit year is widened to four digits
    if (trans.remarks != null && trans.remarks.trim().length() > 0) {

      try {
        // Characters 6 and 7 hold a two-digit year, widened to four digits. 98 becomes 1998, and
        // 05 becomes 2005, because years under 40 count as 20xx. Remarks shorter than 8
        // characters, or with a non-numeric year, throw here and leave adative empty.
        String year = trans.remarks.substring(0, 8);

        int nY;
        String d = year.substring(6);
        nY = Integer.parseInt(d);
        if (nY < 40) {
          nY += 100;
        }
        nY += 1900;
        adative = year.substring(0, 6) + nY;
      } catch (Exception ne) {
        ne.printStackTrace();
        System.out.println("Wrong comment `" + trans.remarks + "`");
        adative = "";
      }
    }
    double value2;
    boolean f = false;
    value2 = 0.;
    // value2 ends as the price of the last valuation in list order dated on or before the
    // transaction. If a valuation exists on the exact date, no new one is added.
    for (int i = 0; i < aNaicValuations.size(); i++) {
      naicValuation val = (naicValuation) aNaicValuations.get(i);
      if (val.transDate <= trans.transDate && val.secId == trans.secId) {
        value2 = val.pps;
      }

      if (val.secId == trans.secId && val.transDate == trans.transDate) {
        f = true;
        break;
      }
    }
    if (!f) {
      CValuation val = new CValuation(decodeDate(trans.transDate), trans.secId, value2);
      // The new valuation goes only to the output list, not to aNaicValuations, so later lookups
      // in this class do not see it.
      aValuations.add(val);

    }


    CSecTrans secTrans =
            new CSecTrans(67, decodeDate(trans.transDate), trans.secId, trans.units, trans.value,
            trans.blockNo, trans.remarks);
    secTrans.Additions1 = "" + CDate.stringToDate(adative);
    secTrans.Additions2 = "0";
    trans.processed = true;
    aSecTrans.add(secTrans);

  }

  private void handle68(naicSecTrans trans) throws Exception {
    boolean f = false;
    double value = 0;
    naicValuation val = null;

    // The scan stops at a valuation on the exact date. Otherwise value is the price of the last
    // earlier valuation in list order, or 0.
    for (int i = 0; i < aNaicValuations.size(); i++) {
      val = (naicValuation) aNaicValuations.get(i);
      if (val.secId == trans.secId && val.transDate == trans.transDate) {
        f = true;
        break;
      }

      if (val.transDate < trans.transDate && val.secId == trans.secId) {
        value = val.pps;

      }

    }

    if (!f) {
      CValuation newVal = new CValuation(decodeDate(trans.transDate), trans.secId, value);
      aValuations.add(newVal);
    }

    naicCashTrans ct = null;

    // Every unprocessed code 69 cash entry on this date becomes a code 117 cash transaction,
    // whatever its security. There is no break.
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

  private void handle69(naicSecTrans trans) throws Exception {
    CSecTrans secTrans =
            new CSecTrans(69, decodeDate(trans.transDate), trans.secId, trans.units, trans.value,
            trans.blockNo, trans.remarks);

    trans.processed = true;
    aSecTrans.add(secTrans);
  }
  private boolean corrupted;
  /** Security id and date of the last sale that got a new transaction id */
  private int sellSecId = 0,  sellDate = 0;

  /**
   * Creates a new instance of class iNCADATA
   */
  public iNCADATA(byte[] file) {
    init();
    databaseFile = file;


  }

  /** The file is accepted when its first decoded line mentions "Members". */
  public boolean valid() {
    int nLine = 0;
    String s = "";

    try {

      // The file must end with '\n'. Otherwise the last check indexes past the end and the
      // exception makes valid() return false. An empty file also returns false.
      for (int nPos = 0; nPos < databaseFile.length; nPos++) {
        int nOldPos = nPos;

        while (nPos < databaseFile.length && databaseFile[nPos] != '\n') {
          nPos++;
        }
        if (databaseFile[nPos] != '\n') {
          throw new Exception("Not an NCADATA.DAT format");
        }

        byte[] value = new byte[nPos - nOldPos];
        for (int f = 0; f < value.length; f++) {
          value[f] = databaseFile[f + nOldPos];
        }

        // A trailing carriage return (13) is dropped, so CRLF and LF lines decode alike. An empty
        // first line reads index -1 and is rejected.
        value = new byte[nPos - nOldPos - (databaseFile[nPos - 1] == 13 ? 1 : 0)];

        for (int f = 0; f < value.length; f++) {
          value[f] = databaseFile[f + nOldPos];
        }



        // Only the first line is decoded, but every line is still scanned, so a malformed later
        // line also rejects the file.
        if (nLine++ == 0) {
          s = new String(decodeString(value));
        }



      }

    } catch (Exception e) {
      return false;
    }
    return s.indexOf("Members") != -1;
  }
  private byte[] databaseFile;

  /**
   * Fill the assets lists to be decoded
   */
  public boolean decode(CClub club, ArrayList members, ArrayList securities, ArrayList accounts,
          ArrayList cashTrans, ArrayList secTrans, ArrayList valuations) {
    // The lists are stored before decoding because the handlers append straight into them.
    aClub = club;
    aMembers = members;
    aSecurities = securities;
    aAccounts = accounts;
    aSecTrans = secTrans;
    aCashTrans = cashTrans;
    aValuations = valuations;
    // Each step runs only if the previous one succeeded. Default accounts are added after
    // conversion and before importData.
    if (!decodeNCADATA(databaseFile)) {
      return false;
    }
    if (!convertData()) {
      return false;
    }
    CAccount.getDefaultAccounts(aAccounts);
    if (!importData()) {
      return false;
    }
    return true;
  }

  public void setClubId(String id) {
    clubId = id;
  }

  public boolean encode() {
    // This class only imports, so encode always fails.
    CUtils.logMessage("iNCADATA", "Illegal call to iNCADATA.encode");
    return false;
  }

  private String getAccountName(long id) {

    for (int i = 0; i < aAccounts.size(); i++) {
      CAccount acc = (CAccount) aAccounts.get(i);
      if (acc.Id == id) {
        return acc.Name;
      }
    }

    // An empty name is returned when no account has this id.
    return "";
  }
}
