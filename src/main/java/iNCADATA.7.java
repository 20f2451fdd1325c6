import java.util.ArrayList;

/**
 * Turns the naic input records into CSecTrans, CCashTrans and CValuation entries, with one handler
 * per transaction code. Security and cash halves are paired when they have the same code, the same
 * date, and secId equal to anyId.
 */
public final class iNCADATA {

    /**
     * Input records. Each handler sets processed on the records it consumes, and several searches
     * skip records already marked.
     */
    private ArrayList aNaicSecTrans, aNaicCashTrans, aNaicValuations;
    /**
     * Output lists that the handlers append to.
     */
    private ArrayList aValuations, aSecTrans, aCashTrans;
    /**
     * Set when a security 41 has no cash 40 part.
     */
    private boolean corrupted = false;
    //
    // A cash 40 record hands over to the matching security 40 record.
    //
    private void handle40c( naicCashTrans rec )
        throws Exception
    {
        naicSecTrans naic;
        int i;

        getNextTransId();
        // Only the first matching security 40 record is handled. If none matches, nothing is
        // recorded and this cash record is not marked here.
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

        getNextTransId();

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
        if (!found) {
            naic = new naicCashTrans();
            // The added record uses account 1 and is already marked processed.
            naic.account = 1;
            naic.anyId = rec.secId;
            naic.processed = true;
            naic.remarks = "Automatically added by upload";
            naic.transCode = 40;
            naic.transDate = rec.transDate;
            naic.value = 0.00;
            // The added record goes into the input list itself, so later searches of
            // aNaicCashTrans will find it.
            this.aNaicCashTrans.add(naic);
        }

        trans = new CCashTrans(40, decodeDate(naic.transDate), naic.value,
            naic.remarks);

        trans.FromAccountId = getAccount(naic.account);
        trans.TransactionId = getTransId();

        // Marks only the added zero-value cash part.
        if (!found) trans.Additions1 = "AdjValue";
        aCashTrans.add(trans);

        // Now enter the security portion of the transaction
        secTrans = new CSecTrans(40, decodeDate(rec.transDate), rec.secId,
            rec.units, rec.value, rec.blockNo, rec.remarks);

        secTrans.AccountId = getAccount(naic.account);
        secTrans.TransactionId = getTransId();
        // Price is the amount per share, e.g. 1500.00 / 100 shares = 15.00. Zero shares give a
        // price of 0.00 instead of a division by zero.
        secTrans.Price = (secTrans.Shares != 0.00) ? secTrans.Amount / secTrans.Shares : 0.00;

        rec.processed = true;
        aSecTrans.add(secTrans);
    }
    //
    private void handle41 (naicSecTrans rec)
        throws Exception
    {
        // Records a security 41 after finding a cash 40 part with the same date and id; that cash
        // record is marked processed.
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
        // Without a cash 40 part, nothing is added, rec stays unprocessed and the corrupted flag
        // is set.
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

        // Only an exact 0.0 counts as a zero fee; such a record is marked processed so it is not
        // picked up again.
        if (rec.value == 0.0) {
            rec.processed = true;
            this.addToLog("Skipping zero fee: " + this.friendlyTrans(rec));
            return;
        }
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
            // Accept a cash part one day on either side and take its date;
            // otherwise drop the record from the transfer.
            int i2 = 0;
            for (i=0; i < this.aNaicCashTrans.size(); i++) {
                naic = (naicCashTrans) aNaicCashTrans.get(i);
                // Matches a cash 40 record whose encoded transDate is one unit before or after
                // this record's date.
                if ((naic.transDate == rec.transDate - 1
                        || naic.transDate == rec.transDate + 1)
                        && naic.transCode == 40 && naic.anyId == rec.secId) {
                    i2 = 1;
                    // The date is overwritten before decodeDate below, so the security transaction
                    // takes the cash record's date. The remarks are replaced, not appended to.
                    rec.transDate = naic.transDate;
                    rec.remarks = "Date adjusted by upload. Please check.";
                    break;
                }
            }
            // With no cash part on either side, rec stays unprocessed and nothing is added.
            if (i2 == 0) {
                this.addToLog("Reflecting records for " + this.friendlyTrans(rec) + " not found. Removed.");
                return;
            }
        }

        // Now enter the security portion of the transaction
        trans = new CSecTrans(42, decodeDate(rec.transDate), rec.secId,
                rec.units, rec.value, rec.blockNo, rec.remarks);

        trans.AccountId = getAccount(naic.account);

        // The year comes from the possibly adjusted date.
        if (CDate.getYear(trans.TransDate) >= 2001) {
            // Maintenance fee.
            trans.Additions1 = "1";
        }
        aSecTrans.add(trans);
        //
        rec.processed = true;
    }
    //
    private void handle44 (naicSecTrans rec, int ghostId)
        throws Exception
    {
        CSecTrans trans;
        int i = 0;
        double pps = 0.00;

        // Search back through the valuations for the latest pps of this
        // security on or before the transaction date.
        i = this.aNaicValuations.size();
        // Walks from the end of the list, so the last matching entry in list order wins. That
        // entry is the latest only if the list is in date order.
        while (i > 0) {
            naicValuation val = (naicValuation) this.aNaicValuations.get(i - 1);
            // If no valuation is on or before the date, pps stays 0.00.
            if ( val.secId==rec.secId && val.transDate <= rec.transDate){
                pps = val.pps;
                break;
            }
            i --;
        }

        trans = new CSecTrans(44, decodeDate(rec.transDate), rec.secId,
                rec.units, rec.value, rec.blockNo, rec.remarks);

        trans.Price = pps;
        // ghostId is stored as the member of the transaction.
        trans.MemberId = ghostId;
        rec.processed = true;
        aSecTrans.add(trans);
    }
    //
    private void handle100(naicSecTrans rec)
    	throws Exception {
    	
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
		  CSecTrans trans;
			// Units and block number are passed as 0; only the value is carried.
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
			CSecTrans trans;
			trans = new CSecTrans( 104, decodeDate( rec.transDate), rec.secId, 0, 
				rec.value, 0, rec.remarks );
    	rec.processed = true;
    	// Marked processed even when the amount is zero to 2 decimals and not added, so it is not
    	// picked up again.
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
			int i;
			naicSecTrans naic=null;
			//
			// Find and mark the 98 transaction
			//
			for (i = 0; i < this.aNaicSecTrans.size(); i++) {
				naic = (naicSecTrans) aNaicSecTrans.get(i);
			  // Value is compared with exact double equality. The cash 98 is recorded whether or
			  // not a security 98 matched.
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
    	
    	CCashTrans trans;

    	// A cash 64 record is stored as a 116 transaction, with the security id kept as text in
    	// Additions3.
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
      // A code 79 record is stored as a code 4 transaction, with price per share and a guard
      // against zero shares.
      trans.Price = (trans.Shares != 0) ? trans.Amount / trans.Shares : 0.00;
      rec.processed = true;
      aSecTrans.add( trans );
    }
    //
    private void handle78( naicSecTrans rec )
	    throws Exception {
		CSecTrans	trans;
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

		// The year is taken from the decoded date, so the choice between 97 and 46 follows the
		// record's own date.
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

		// Falls back to account 1 when no cash record matched.
		trans.AccountId = this.getAccount(((found) ? naic.account : 1));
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
			naic = (naicValuation) aNaicValuations.get(i);
			// Needs an exact date match, unlike handle44, which accepts earlier dates.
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
        // A zero amount to 2 decimals is dropped, but the record still counts as processed.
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
			// Skipping processed records means each cash 74 record feeds at most one 72 or 73.
			// Only the first match becomes a 118 transfer.
			if (cfNaic.processed || cfNaic.transCode != 74
					|| cfNaic.transDate != rec.transDate
					|| cfNaic.anyId != rec.secId) {
			      continue;
			}
		    // The 118 transfer takes its date, value, remarks and account from the cash 74 record.
		    cTrans = new CCashTrans(118, decodeDate(cfNaic.transDate), cfNaic.value, cfNaic.remarks);
			cTrans.ToAccountId=this.getAccount(cfNaic.account);
		    cTrans.Additions3 = "" + cfNaic.anyId;
		    cfNaic.processed = true;
		    aCashTrans.add(cTrans);
		    break;
	    }
	    //
		for (i=0; i < this.aNaicValuations.size(); i++) {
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

		String frmDate, dte2;
		int yr;
		// The date is taken from the start of the remarks;
		// two-digit years below 40 are taken as 20xx
		frmDate = rec.remarks.substring(0,8);
		// For example, remarks starting "03/15/05" give yr 5, then 105, so dte2 is "03/15/2005".
		// Remarks starting "03/15/98" give 1998. Remarks shorter than 8 characters, or with
		// non-digits at positions 6-7, throw before anything is added.
		yr = Integer.parseInt(frmDate.substring(6));
		yr += (yr<40)?100:0;
		dte2 = frmDate.substring(0, 6) + (yr + 1900);

        trans = new CSecTrans(72, decodeDate( rec.transDate), rec.secId, rec.units,
                rec.value, rec.blockNo, rec.remarks );
        trans.Price = naic.pps;
		// Additions1 holds the date from the remarks with its year expanded to four digits.
		trans.Additions1 = "" + CDate.stringToDate(dte2);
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
			// Same pairing as in handle72. A 73 is recorded whether or not a cash 74 was found.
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
			naic = (naicCashTrans) aNaicCashTrans.get(i);
			// Only unprocessed cash 49 records count, so a second security 49 with the same date
			// and id cannot take the same cash record. Without a match, account 1 is used.
			if (!naic.processed && naic.transCode == 49 && naic.transDate == rec.transDate
					   && naic.anyId == rec.secId) {
			    naic.processed = true;
			    found = true;
			    break;
			}
		}
        trans = new CSecTrans(49, decodeDate(rec.transDate), rec.secId, 0,
                rec.value, 0, rec.remarks);
		trans.AccountId = getAccount((found)?naic.account:1);

        aSecTrans.add(trans);
        rec.processed = true;
    }
    //
    private void handle48 (naicCashTrans caTrans)
	    throws Exception {
	    CSecTrans trans;
		int i;
		naicSecTrans naic=null;
		long acc = 0;

		// Find and mark the security part
		for (i = 0; i < this.aNaicSecTrans.size(); i++) {
			naic = (naicSecTrans) aNaicSecTrans.get(i);
			// The matching security 48 is only marked. The entry added below takes its amount from
			// the cash record.
			if (!naic.processed && naic.transCode == 48 && naic.transDate == caTrans.transDate
				&& naic.secId == caTrans.anyId) {
			     naic.processed = true;
			     break;
			}
		}

		acc = this.getAccount(caTrans.account);

        // Now enter the security portion of the transaction
		trans = new CSecTrans(48, decodeDate( caTrans.transDate), caTrans.anyId, 0,
		    caTrans.value, 0, caTrans.remarks );
		    trans.AccountId=acc;

        aSecTrans.add( trans );
        caTrans.processed = true;
    }
    //
    private void handle47( naicSecTrans rec )
	    throws Exception 	{
	    CSecTrans	trans;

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

}
