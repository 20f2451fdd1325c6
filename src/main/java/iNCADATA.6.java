import java.util.ArrayList;

/**
 * Links related rows of the uploaded lists by giving them a shared TransactionId. Rows are matched
 * by type number, date and security, and the transfer and merger steps treat 0 as not yet linked.
 */
public final class iNCADATA {
    private ArrayList aSecurities, aValuations, aSecTrans, aCashTrans;
    private boolean corrupted = false;
    /**
     * Gets one HTML line ending in <br> per failed merger check and is always set together with
     * corrupted.
     */
    private String failReasons = "";
    // =========================================================================
    private void updateTransfer() {
        // This pairs each type 5 cash row with the first type 6 row of equal date, amount and
        // remarks whose ToAccountId differs from its FromAccountId.
        for (int i = 0; i < aCashTrans.size(); i++) {
            CCashTrans transfer = (CCashTrans) aCashTrans.get(i);
            if (transfer.TypeNum == 5) {
                for (int j = 0; j < aCashTrans.size(); j++) {
                    CCashTrans trans = (CCashTrans) aCashTrans.get(j);
                    // The TransactionId == 0 test and the break let each type 6 row take only one
                    // type 5 row. Two identical transfers on one day therefore claim two different
                    // type 6 rows in list order. Amounts must be exactly equal, and every type 6
                    // row needs non-null Remarks.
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
        for (int i = 0; i < aSecTrans.size(); i++) {
            CSecTrans tax = (CSecTrans) aSecTrans.get(i);
            if (tax.TypeNum == 77) {
                for (int j = 0; j < aSecTrans.size(); j++) {
                    CSecTrans trans = (CSecTrans) aSecTrans.get(j);
                    // There is no break, so when several type 77 rows share a date and security,
                    // the last one in list order wins.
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
            CCashTrans sub = (CCashTrans) aCashTrans.get(i);
            if (sub.TypeNum == 116) {
                // Additions3 must hold a security id as digits; an empty or non-numeric value
                // throws NumberFormatException. Matched rows stay type 116 with Additions3
                // cleared, so a second run over the same rows would throw.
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
                    // Clearing Additions3 stops the spin-off and merger steps, which match type
                    // 116 rows by Additions3, from claiming this subscription again.
                    sub.Additions3 = "";
                    if (!sub64) {
                        double price = 0;
                        for (int j = 0; j < aValuations.size(); j++) {
                            CValuation rec = (CValuation) aValuations.get(j);
                            // This takes the first valuation in list order dated on or after the
                            // subscription. It is the earliest such valuation only if aValuations
                            // is sorted by date.
                            if (rec.TransDate >= sub.TransDate && rec.SecurityId == securityId) {
                                price = rec.Price;
                                break;
                            }
                        }
                        // For example, an Amount of 1000 at a price of 25 gives 40 shares. With no
                        // valuation found, shares stay 0 instead of dividing by zero.
                        double shares =  (price != 0) ? sub.Amount / price: 0;
                        // The added type 64 row covers what the type 103, 65 and 66 rows do not:
                        // 1000 minus an oldSplitValue of 300 gives 700.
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
            if (split.TypeNum == 63) {
                for (int j = 0; j < aSecTrans.size(); j++) {
                    CSecTrans trans = (CSecTrans) aSecTrans.get(j);
                    // This matches by date alone, not by security, so with two type 63 rows on one
                    // date every matching row ends up with the later one's id.
                    if (trans.TransDate == split.TransDate && (trans.TypeNum == 64 || trans.TypeNum == 65 || trans.TypeNum == 103 || trans.TypeNum == 66)) {
                        trans.TransactionId = split.TransactionId;
                    }
                }
            }
        }
    }
    // =========================================================================
    private void updateSpinOff() {
        boolean found;
        // search for spin-off and update transaction ids of related transactions
        for (int i = 0; i < aSecTrans.size(); i++) {
            CSecTrans spinOff = (CSecTrans) aSecTrans.get(i);
            if (spinOff.TypeNum == 68) {
                // Every type 68 row gets a fresh id even if it already had one. Same-date rows are
                // then relinked to it by date alone, whatever their security.
                spinOff.TransactionId = getNextTransId();
                for (int j = 0; j < aSecTrans.size(); j++) {
                    CSecTrans trans = (CSecTrans) aSecTrans.get(j);
                    if (trans.TransDate == spinOff.TransDate) {
                        if (trans.TypeNum == 67 || trans.TypeNum == 69 || trans.TypeNum == 104 || trans.TypeNum == 70 || trans.TypeNum == 71) {
                            trans.TransactionId = spinOff.TransactionId;
                        }
                        // update "transfer" transactions with the block of the previous purchase (its date is in Additions1)
                        if (trans.TypeNum == 67) {
                            // A non-numeric Additions1 throws NumberFormatException. The lookup
                            // uses the spin-off's SecurityId, not the type 67 row's, and stops at
                            // the first match.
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
                    if (trans.TransDate == spinOff.TransDate && trans.TypeNum == 117) {
                        trans.TransactionId = spinOff.TransactionId;
                    }
                }
            }
        }
        // New rows collect here and are appended to aSecTrans only after the scan below finishes.
        ArrayList add = new ArrayList();
        // search for spin-off reinvest and add transaction if necessary
        for (int i = 0; i < aSecTrans.size(); i++) {
            CSecTrans reinvestSpinOff = (CSecTrans) aSecTrans.get(i);
            if (reinvestSpinOff.TypeNum == 67) {
                found = false;
                for (int j = 0; j < aSecTrans.size(); j++) {
                    CSecTrans trans = (CSecTrans) aSecTrans.get(j);
                    // A type 67 row counts as covered only when a type 68 row already in aSecTrans
                    // shares both its date and its TransactionId.
                    if (trans.TransDate == reinvestSpinOff.TransDate && trans.TransactionId == reinvestSpinOff.TransactionId && trans.TypeNum == 68) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    // get the security name from the remarks
                    String name = reinvestSpinOff.Remarks;
                    // The name is everything after the first space; with no space, indexOf gives
                    // -1 and the whole remark is used.
                    name = name.substring(name.indexOf(" ") + 1);
                    long securityId = getSecurityByName(name);                    
                    boolean newSecurity = false;
                    int newSecblock = 1;
                    if (securityId == -1) {
                        // The new id is one above the largest existing Id and never below 1: ids 3
                        // and 7 give 8, and an empty list gives 1.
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
                    addShares.add(spinOff);
                    // update distribution amount in each share according to its sum
                    if (addShares.size() != 0 && distributionSum != 0) {
                        for (int j = 0; j < addShares.size(); j++) {
                            CSecTrans trans = (CSecTrans) addShares.get(j);
                            // The spin-off row's Amount is still 0 here and is replaced by
                            // newSubSum right after, so only the buy rows keep this share. When no
                            // buys exist, oldSplitSum is 0 and the result falls only on that
                            // replaced row.
                            trans.Amount += CUtils.round(trans.Amount * distributionSum / oldSplitSum);
                            
                        }
                    }
                    
                    add.addAll(addShares);
                    // newSubSum totals every type 67 and 69 amount on the date, whatever the
                    // security.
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
        for (int i = 0; i < aSecTrans.size(); i++) {
            CSecTrans spinOff = (CSecTrans) aSecTrans.get(i);
            if (spinOff.TypeNum == 67) {
                for (int j = 0; j < aCashTrans.size(); j++) {
                    CCashTrans sub = (CCashTrans) aCashTrans.get(j);
                    // Additions3 is compared as text with the security id, so it must be non-null
                    // on every type 116 row and hold the id without leading zeros. Converting the
                    // row to 117 and clearing Additions3 keeps the split and merger scans from
                    // matching it again.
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
                        
                        // Pricing works as in updateSplit: the first valuation on or after the
                        // date in list order, and 0 shares when none is found.
                        double shares =  (price != 0) ? sub.Amount / price : 0;
                        CSecTrans costTransferShare = null;
                        for (int k = 0; k < aSecTrans.size(); k++) {
                            CSecTrans rec = (CSecTrans) aSecTrans.get(k);
                            // An existing type 69 row only has its Shares reset and keeps its own
                            // Amount. A newly added one takes the subscription amount instead.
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
        // Returns false on the first merger it cannot resolve, after adding an HTML line to
        // failReasons and setting corrupted; rows linked before that point keep their new ids.
        for (int i = 0; i < aSecTrans.size(); i++) {
            CSecTrans merg = (CSecTrans) aSecTrans.get(i);
            if (merg.TypeNum == 73 && merg.TransactionId == 0) {
                int mergerSize = 0;
                double mergerVal = 0;
                transId = getNextTransId();
                long[] mergereFromShares = new long[0];
                long[] mergereToShares = new long[0];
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
                            for (int k = 0; k < mergereFromShares.length; k++) {
                                if (mergereFromShares[k] == trans.SecurityId) {
                                    sameSec = true;
                                    break; 
                                }
                            }
                            if (!sameSec) {
                                long[] newArray = new long[mergereFromShares.length + 1];
                                System.arraycopy(mergereFromShares, 0, newArray, 0, mergereFromShares.length);
                                newArray[mergereFromShares.length] = trans.SecurityId;
                                mergereFromShares = newArray;
                            }
                        }
                        if (trans.TypeNum == 72) {
                            boolean alreadyAddedSec = false;
                            // it is possible that to one security there are several Tranfered in
                            for (int k = 0; k < mergereToShares.length; k++) {
                                if (mergereToShares[k] == trans.SecurityId) {
                                    alreadyAddedSec = true;
                                    break;
                                }
                            }
                            if (!alreadyAddedSec) {
                                long[] newArray = new long[mergereToShares.length + 1];
                                System.arraycopy(mergereToShares, 0, newArray, 0, mergereToShares.length);
                                newArray[mergereToShares.length] = trans.SecurityId;
                                mergereToShares = newArray;
                            }
                        }
                    }
                }
                // Rows linked here drop out of later scans through the TransactionId == 0 test, so
                // each date's list of merging securities shrinks as the loop goes on. With no
                // other merging security, nothing is linked here and the row waits at 0 for the
                // second pass below.
                if (mergereFromShares.length != 0) {
                    // if merger has only one other merged security and only one transferred-in security
                    if (mergereFromShares.length == 1 && mergereToShares.length == 1) {
                        // The other security's rows take transId + 1 directly rather than a number
                        // from getNextTransId.
                        long mergereMaxId = transId + 1;
                        for (int j = 0; j < aSecTrans.size(); j++) {
                            CSecTrans trans = (CSecTrans) aSecTrans.get(j);
                            if (trans.TransactionId == 0) {
                                if (trans.TypeNum == 73 && trans.TransDate == merg.TransDate && trans.SecurityId == merg.SecurityId) {
                                    trans.TransactionId = transId;
                                    // search for transfer merge
                                    boolean found = false;
                                    for (int k = 0; k < aSecTrans.size(); k++) {
                                        CSecTrans trans2 = (CSecTrans) aSecTrans.get(k);
                                        // Each type 73 row needs its own unlinked type 72 row of
                                        // the transferred-in security with an exactly equal
                                        // amount. Linking sets that row's id, so it cannot be
                                        // matched twice.
                                        if (trans2.TransactionId == 0 && trans2.TransDate == trans.TransDate && trans2.SecurityId == mergereToShares[0] && trans2.Amount == trans.Amount && trans2.TypeNum == 72) {
                                            trans2.TransactionId = trans.TransactionId;
                                            trans2.Additions2 = trans.Block + "";
                                            found = true;
                                            break;
                                        }
                                    }
                                    if (!found) {
                                        failReasons += "On " + CDate.dateToString(merg.TransDate) + " a merger transactions found. Please delete these transactions re-upload database and enter deleted transactions in NCA 2<br>\n";
                                        CUtils.logMessage("iNCADATA", "merger reason #3");
                                        corrupted = true;
                                        return false;
                                    }
                                }
                                if (trans.TypeNum == 73 && trans.TransDate == merg.TransDate && trans.SecurityId == mergereFromShares[0]) {
                                    trans.TransactionId = mergereMaxId;
                                    // search for transfer merge
                                    boolean found = false;
                                    for (int k = 0; k < aSecTrans.size(); k++) {
                                        CSecTrans trans2 = (CSecTrans) aSecTrans.get(k);
                                        if (trans2.TransactionId == 0 && trans2.TransDate == trans.TransDate && trans2.SecurityId == mergereToShares[0] && trans2.Amount == trans.Amount && trans2.TypeNum == 72) {
                                            trans2.TransactionId = trans.TransactionId;
                                            trans2.Additions2 = trans.Block + "";
                                            found = true;
                                            break;
                                        }
                                    }
                                    if (!found) {
                                        failReasons += "On " + CDate.dateToString(merg.TransDate) + " a merger transactions found. Please delete these transactions re-upload database and enter deleted transactions in NCA 2<br>\n";
                                        CUtils.logMessage("iNCADATA", "merger reason #3");
                                        corrupted = true;
                                        return false;
                                    }
                                }
                            }
                        }
                    } else {
                        // With several securities, there must be exactly one more transferred-in
                        // security than other merging securities: 2 others need 3.
                        if ((mergereFromShares.length + 1) != mergereToShares.length) {
                            failReasons += "On " + CDate.dateToString(merg.TransDate) + " a merger transactions found. Please delete these transactions re-upload database and enter deleted transactions in NCA 2<br>\n";
                            CUtils.logMessage("iNCADATA", "merger reason #1");
                            corrupted = true;
                            return false;
                        } else {                            
                            boolean mergerFound = false;
                            // search for merger
                            for (int k = 0; k < mergereToShares.length; k++) {
                                int mergereToSize = 0;
                                double mergereToVal = 0;
                                for (int j = 0; j < aSecTrans.size(); j++) {
                                    CSecTrans trans = (CSecTrans) aSecTrans.get(j);
                                    // Counts every type 72 row of that security on the date,
                                    // whether already linked or not.
                                    if (trans.TransDate == merg.TransDate && trans.TypeNum == 72 && trans.SecurityId == mergereToShares[k]) {
                                        mergereToSize++;
                                        mergereToVal += trans.Amount;
                                    }
                                }
                                // A transferred-in security matches when its type 72 rows equal
                                // this security's type 73 rows in count and agree in total under
                                // CUtils.isZero with 4. For example, rows of 100, 200 and 300
                                // match three rows summing to 600. Every matching security is
                                // linked to transId, not only the first.
                                if (mergereToSize == mergerSize && CUtils.isZero(mergereToVal - mergerVal, 4)) {
                                    mergerFound = true;
                                    for (int j = 0; j < aSecTrans.size(); j++) {
                                        CSecTrans trans = (CSecTrans) aSecTrans.get(j);
                                        if (trans.TransDate == merg.TransDate) {
                                            if (trans.TypeNum == 73 && trans.SecurityId == merg.SecurityId) {
                                                trans.TransactionId = transId;
                                            }
                                            if ((trans.TypeNum == 72 || trans.TypeNum == 74 || trans.TypeNum == 75 || trans.TypeNum == 105 || trans.TypeNum == 76) && trans.SecurityId == mergereToShares[k]) {
                                                trans.TransactionId = transId;
                                            }
                                        }
                                    }
                                    for (int j = 0; j < aCashTrans.size(); j++) {
                                        CCashTrans trans = (CCashTrans) aCashTrans.get(j);
                                        if (trans.TransDate == merg.TransDate && trans.TypeNum == 118 && trans.TransactionId == 0) {
                                            trans.TransactionId = transId;
                                        }
                                    }
                                }
                            }
                            if (!mergerFound) {                                
                                failReasons += "On " + CDate.dateToString(merg.TransDate) + " a merger transactions found. Please delete these transactions re-upload database and enter deleted transactions in NCA 2<br>\n";
                                CUtils.logMessage("iNCADATA", "merger reason #2");
                                corrupted = true;
                                return false;
                            }
                        }
                    }
                }
            }
        }
        long currTransDate = 0;
        for (int i = 0; i < aSecTrans.size(); i++) {
            CSecTrans merg = (CSecTrans) aSecTrans.get(i);
            // do not check on transactions that were already set, becuse one meger might bring several Tranfered in
            if (merg.TypeNum == 73 && currTransDate != merg.TransDate && merg.TransactionId == 0) {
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
                            // Every type 72 row on the date, linked or not, needs a numeric
                            // Additions1. Unlike the spin-off lookup there is no break, so the
                            // last matching purchase-like row supplies the Block.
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
                    if (trans.TransDate == merg.TransDate && trans.TypeNum == 118) {
                        trans.TransactionId = merg.TransactionId;
                    }
                }
            }
        }
        // make sure that subscriptions of transferred-in securities have the same transaction id
        for (int i = 0; i < aSecTrans.size(); i++) {
            CSecTrans split = (CSecTrans) aSecTrans.get(i);
            if (split.TypeNum == 72) {
                for (int j = 0; j < aCashTrans.size(); j++) {
                    CCashTrans sub = (CCashTrans) aCashTrans.get(j);
                    // The subscription becomes type 118 and is linked here; Additions3 is left
                    // unchanged. This runs after the cash type 118 loop above, so converted rows
                    // are linked only by this step.
                    if (sub.TypeNum == 116 && sub.TransDate == split.TransDate && sub.Additions3.equalsIgnoreCase(split.SecurityId + "")) {
                        sub.TypeNum = 118;
                        sub.TransactionId = split.TransactionId;
                    }
                }
            }
        }
        return true;
    }
}
