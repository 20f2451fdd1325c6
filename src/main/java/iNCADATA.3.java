import java.util.ArrayList;

public final class iNCADATA
{
    private String clubId;

    private ArrayList aNaicMembers;
    private ArrayList aNaicMemTrans;
    private ArrayList aNaicSecurities;
    private ArrayList aNaicSecTrans;
    private ArrayList aNaicCashTrans;

    private ArrayList aSecTrans;
    private ArrayList aCashTrans;

    /**
     * Holds the last value returned by getNextTransId(); zero until it is first called.
     */
    private long transId;
    private boolean corrupted;

    /**
     * Cash entries are handled before member entries, and member entries before security entries.
     * The processed flag skips entries already consumed by a handler of an earlier list. Codes not
     * listed here are left unprocessed without any message.
     */
    private boolean importTransactions()
    {
        try
        {
            long transCount;

            // size() is read on every pass, so entries appended during the loop are visited too.
            for(transCount=0;transCount<aNaicCashTrans.size();transCount++)
            {
                naicCashTrans cTrans = (naicCashTrans) aNaicCashTrans.get((int) transCount);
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

            CUtils.logMessage("iNCADATA", "Unable to import transactions ("+clubId+"):" + e.getLocalizedMessage());
            return false;
       }
    }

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

            updateBuy();
            updateSell();
            updateWithdrawal();
            updateSplit();
            updateForTax();
            updateTransfer();
            updateDiv();
            updatePaymentFeePC();
            updateSpinOff();

            if(!updateMerger())
                return false;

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
     * Source account numbers are shifted by one, so account 0 becomes 1.
     */
    private long getAccount(int accountId)
    {
        return accountId + 1;
    }

    /**
     * The next id is one more than the highest TransactionId in either output list. With highest
     * ids 7 and 12 the result is 13; with both lists empty it is 2, because the search starts at
     * 1. Each call scans both lists and stores the result for getTransId().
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
     * Code 0 books from the account; codes 1 to 4 and 6 book to it. None of these receive a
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

    private long getTransId() throws Exception
    {
        // Zero means getNextTransId() has not run yet in this instance.
        if(transId == 0)
            throw new Exception("Internal error (0x00)");

        return transId;
    }

    /**
     * The amount is stored as a positive value regardless of its sign in the source. Unlike codes
     * 0 to 4 and 6, this entry gets its own TransactionId.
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

    private void handle10c(naicCashTrans cTrans) throws Exception
    {
        naicCashTrans matchTrans;
        CCashTrans cashTrans;

        // If any member payment with code 10 exists on the same date, this entry is left
        // unprocessed so that handle10, which runs later in the member loop, consumes it as the
        // group payment.
        if(cTrans.anyId == 0) // referenced to group
        {
            // member payments on the same date are booked by handle10
            for(int i=0;i<aNaicMemTrans.size();i++)
            {
                naicMemberTrans mTrans = (naicMemberTrans) aNaicMemTrans.get(i);
                if(mTrans.transCode == 10 && mTrans.transDate == cTrans.transDate)
                    return;
            }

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
            // A pair with the same date, account and code and opposite values cancels out, and
            // nothing is booked for either.
            if(matchTrans.transDate == cTrans.transDate &&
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
        String specimenRemarks;
        naicMemberTrans mTrans;

        specimenRemarks = cTrans.remarks; // default remarks

        // Only the first unprocessed code 10 member payment with the same date, value and member
        // is used; if none is found, units stay 0 and the cash remarks are kept.
        for(int i=0;i<aNaicMemTrans.size();i++)
        {
            mTrans = (naicMemberTrans) aNaicMemTrans.get(i);
            if(mTrans.processed || mTrans.transCode != 10 || mTrans.transDate != cTrans.transDate ||
                mTrans.value != cTrans.value || mTrans.memberId != cTrans.anyId)
                continue;

            units = mTrans.units;
            mTrans.processed = true;
            specimenRemarks = mTrans.remarks;
            break;
        }

        // add single cash transaction
        cashTrans = new CCashTrans(10, decodeDate(cTrans.transDate), cTrans.value, specimenRemarks);

        cashTrans.ToAccountId = getAccount(cTrans.account);
        cashTrans.Units = units;
        cashTrans.TransactionId = getNextTransId();
        cashTrans.MemberId = cTrans.anyId;

        cTrans.processed = true;
        aCashTrans.add(cashTrans);
    }

    private void handle10(naicMemberTrans mTrans) throws Exception
    {
        boolean found;

        found = false;
        naicCashTrans cTrans = null;
        int iFound = 0;
        for(int i=0;i<aNaicCashTrans.size();i++)
        {
            cTrans = (naicCashTrans) aNaicCashTrans.get(i);
            if(cTrans.processed == true)
                continue; // previously discovered match

            if(cTrans.transCode != 10 || cTrans.transDate != mTrans.transDate || cTrans.anyId != 0)
                continue; // not match

            // cTrans is a match
            found = true;
            cTrans.processed = true;
            iFound = i;
            break;
        }

        // Without an unprocessed group payment for the date, a cash entry is made for this member
        // alone; its anyId is non-zero, so the member branch below books it.
        if(found == false)
        {
            // no group payment found, add a repaired cash entry for this member
            cTrans = new naicCashTrans();
            // getAccount maps this to account 2.
            cTrans.account = 1;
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
        if(cTrans.anyId == 0) // referenced to group
        {
            // Called once so that every member row and the summary row below share the same
            // TransactionId through getTransId().
            getNextTransId(); // sets the id returned by getTransId()

            double totalValue = 0;
            double totalUnits = 0;
            int c = 0;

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

                // Exact double equality; amounts that differ only by rounding fall through to the
                // overflow check or keep adding members.
                if(totalValue == cTrans.value) // exact
                    break;

                // Compared by magnitude so negative group payments are split the same way as
                // positive ones.
                if(Math.abs(totalValue) > Math.abs(cTrans.value)) // overflow
                {
                    // Worked example: a group payment of 300 with member payments of 100, 150 and
                    // 120 reaches 370 on the third, so fract is 70, final_value is 50 and
                    // final_units is that member's units times 50/120.
                    double fract = totalValue - cTrans.value;

                    // book only the part that fits into the group payment, units pro rata
                    double final_value = mTrans1.value - fract;
                    double final_units = mTrans1.units * final_value / mTrans1.value; // pro rata

                    // so now, we revert the following
                    totalValue = totalValue - mTrans1.value + final_value;
                    totalUnits = totalUnits - mTrans1.units + final_units;

                    // The unbooked rest (70 in the example, with its remaining units) stays
                    // unprocessed, so a later group payment on the same date can pick it up.
                    mTrans1.processed = false; // revert
                    mTrans1.units -= final_units;
                    mTrans1.value -= final_value;

                    cashTrans.Units = final_units;
                    cashTrans.Amount = final_value;
                    break;
                }
            }

            // The summary carries the booked totals, which can fall short of the group value when
            // fewer member payments exist than the group payment covers.
            cashTrans = new CCashTrans(10, decodeDate(cTrans.transDate), totalValue, "Payment for "+c+" members");

            cashTrans.ToAccountId = getAccount(cTrans.account);
            cashTrans.Units = totalUnits;
            cashTrans.TransactionId = getTransId();

            cTrans.processed = true;
            aCashTrans.add(cashTrans);
        }
        else
        {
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
     * Returns the name of the first member whose id matches, or "N/A" if there is none.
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
     * Returns the name of the first security whose id matches, or "N/A" if there is none.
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

}
