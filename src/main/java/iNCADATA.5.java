import java.util.ArrayList;

public final class iNCADATA
{
	/**
	 * This holds the last distribution date that drew a new transaction id.
	 */
	private int distDate = 0;
	private ArrayList aNaicMemTrans;
	private ArrayList aNaicCashTrans;
	private ArrayList aCashTrans;
	private ArrayList aSecTrans;	
	private ArrayList aValuations;
	private String fixedTransactions = "";
		
	private void handle17(naicMemberTrans mTrans)throws Exception
	{
		CCashTrans cTrans = new CCashTrans(17, decodeDate(mTrans.transDate), mTrans.value, mTrans.remarks);
		cTrans.Units = mTrans.units;
		// Every type 17 draws its own id, unlike the distribution types, which share one per date.
		cTrans.TransactionId = getNextTransId();
		cTrans.MemberId = mTrans.memberId;
		mTrans.processed = true;
		aCashTrans.add(cTrans);
	}

	private void handle18(naicMemberTrans mTrans)
	{
		// No TransactionId is assigned here, and the same holds for types 19, 28–35, 37 and 150.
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


	private void handle20(naicMemberTrans mTrans)throws Exception
	{
		CCashTrans cTrans = new CCashTrans(20, decodeDate(mTrans.transDate), mTrans.value, mTrans.remarks);
		cTrans.Units = mTrans.units;
		cTrans.MemberId = mTrans.memberId;
		// Consecutive distributions on the same transDate share one id. A new id is drawn only
		// when the date changes, so input must be grouped by date. Dates 5,5,6,5 give ids
		// n,n,n+1,n+2, which splits the second run of 5. distDate starts at 0, so the first call
		// always draws a new id unless the date is 0.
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


	
	private void updatePaymentFeePC()
	{
		for (int i = 0; i < aNaicCashTrans.size(); i++)
		{
			naicCashTrans cTrans = (naicCashTrans)aNaicCashTrans.get(i);
			if ((cTrans.transCode == 10) || (cTrans.transCode == 11) || (cTrans.transCode == 12))
			{
				if (cTrans.anyId == 0)
				{
					// The scan starts at i, so only this entry and later matching ones are marked
					// processed. Earlier ones keep their state.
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
			if ((cTrans.TypeNum == 10) && (cTrans.MemberId == 0))
			{
				for (int i = 0; i < aCashTrans.size(); i++)
				{
					CCashTrans dTrans = (CCashTrans)aCashTrans.get(i);
					if (dTrans.TransDate >= cTrans.TransDate)
					{
						// Each negative member entry of type 10 on this date is moved into this
						// transaction. The entry with cTrans's TransactionId and dTrans's MemberId
						// gains -Amount, and so does the account-level cTrans. With cTrans 100 and
						// dTrans -20, both the member entry and cTrans gain 20, so cTrans becomes
						// 120.
						if ((dTrans.TransDate == cTrans.TransDate) && (dTrans.TransactionId != cTrans.TransactionId) && (dTrans.Amount < 0) && (dTrans.MemberId != 0) && 
							(dTrans.TypeNum == 10))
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

							if (fTrans != null)
							{
								fTrans.Amount = fTrans.Amount + (-dTrans.Amount);
								fTrans.Remarks = fTrans.Remarks + (fTrans.Remarks.length() != 0 ? " " : "(changed by upload)");
							}

							cTrans.Amount = cTrans.Amount + (-dTrans.Amount);
						}
						else if (dTrans.TransDate > cTrans.TransDate)
						{
							// This break assumes aCashTrans is sorted by TransDate ascending.
							// Unsorted, same-date entries after a later date are never folded in.
							// Earlier dates are skipped without breaking.
							break;
						}
					}
				}
			}
		}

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
								// Unlike the type 10 pass, a member with no entry in this
								// transaction gets one created for the moved amount.
								fTrans = new CCashTrans(12, cTrans.TransDate, -dTrans.Amount, "Automatically added");
								fTrans.TransactionId = cTrans.TransactionId;
								fTrans.ToAccountId = cTrans.ToAccountId;
								fTrans.Units = 0;
								fTrans.MemberId = dTrans.MemberId;								
								// Adding while iterating is safe because size() is read on each
								// pass. The new entry has a MemberId and a positive amount, so it
								// is never picked up as cTrans or dTrans.
								aCashTrans.add(fTrans);
							}
							else
							{
								fTrans.Amount = fTrans.Amount + (-dTrans.Amount);
								fTrans.Remarks = fTrans.Remarks + (fTrans.Remarks.length() != 0 ? " " : "(changed by upload)");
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
		long prevDate = 0;
		for (int j = 0; j < aNaicMemTrans.size(); j++)
		{
			mTrans = (naicMemberTrans)aNaicMemTrans.get(j);
			if (mTrans.transCode == 10)
			{
				// Only consecutive member records are compared against prevDate. Each date's
				// totals are built once per run, so a date that reappears later is checked again
				// and can be adjusted twice.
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
							if (!cTrans.remarks.equals("Repaired"))
								totalNaic[Integer.parseInt(getAccount(cTrans.account) + "")] += cTrans.value;
						}
					}

					//collect accounts
					for (int i = 0; i < aCashTrans.size(); i++)
					{
						CCashTrans cTrans = (CCashTrans)aCashTrans.get(i);
						if (cTrans.TransDate == decodeDate(mTrans.transDate) && cTrans.TypeNum == 10 && cTrans.MemberId != 0)
							totalMain[Integer.parseInt(cTrans.ToAccountId + "")] += cTrans.Amount;				
					}

					for (int i = 0; i < accounts; i++)
					{
						if ((totalNaic[i] != 0 || totalMain[i] != 0) && totalNaic[i] != totalMain[i])
						{
							// If the upload totals 150.00 and the members total 149.50 for an
							// account, a type 4 entry of 0.50 is added to that account.
							// Differences that CUtils.isZero treats as zero at precision 2 are
							// skipped.
							double adjustment = totalNaic[i] - totalMain[i];						
							if (!CUtils.isZero(adjustment, 2))
							{
								CCashTrans cTrans = new CCashTrans(4, decodeDate(mTrans.transDate), adjustment, "Adjusted, please check");
								System.out.println("Adjustment " + adjustment + " for account " + getAccountName(i) + " for date "+ CDate.dateToString(cTrans.TransDate) + " has been added.");
								// This collects report lines for display, each prefixed with <br>.
								fixedTransactions += "<br>Adjustment " + adjustment + " for account " + getAccountName(i) + " for date "+ CDate.dateToString(cTrans.TransDate) + " has been added.\n";
								cTrans.ToAccountId = i;
								aCashTrans.add(cTrans);
							}
						}
					}
				}
			}
		}

	}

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

						// Block is copied only for type 42 from 2001 on.
						if (other.TypeNum == 42 && CDate.getYear(other.TransDate) >= 2001)
							other.Block = sTrans.Block;
					}
				}
			}
		}

		// This must run after the linking loop above, so that 41 and 42 entries already carry the
		// buy's id and are included in the sum.
		for (int j = 0; j < aCashTrans.size(); j++)
		{
			CCashTrans cTrans = (CCashTrans)aCashTrans.get(j);
			if (cTrans.TypeNum == 40)
			{
				if (cTrans.Additions1.equals("AdjValue"))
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
					cTrans.Amount = -amount;
					// Clearing the marker keeps a second run from recomputing the amount.
					cTrans.Additions1 = "";
				}
			}		
		}

	}

	private void updateDiv()
	{
		for (int i = 0; i < aSecTrans.size(); i++)
		{
			CSecTrans sTrans = (CSecTrans)aSecTrans.get(i);
			if (sTrans.TypeNum == 53 || sTrans.TypeNum == 54 || sTrans.TypeNum == 99 || sTrans.TypeNum == 55 || sTrans.TypeNum == 56 || sTrans.TypeNum == 57) 
			{
				int nonResidentStatus = -1; 
				int handlingFee = -1;
				// Each dividend type maps to its own non-resident and handling-fee types. For
				// example, 54 maps to 59 and 93.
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
							
							// This runs after the retagging, so entries just linked also get the
							// Block. sTrans itself matches too.
							if (nonResidentStatus == 58 && CDate.getYear(sTrans.TransDate) >= 2001 && other.TransactionId == sTrans.TransactionId)
								other.Block = sTrans.Block;
						}
					}
				}

			}
		}
	}

	private void updateSell()
	{
		long previousTransaction = 0;
		for (int i = 0; i < aSecTrans.size(); i++)
		{
			CSecTrans sTrans = (CSecTrans)aSecTrans.get(i);
			if (sTrans.TypeNum == 43) // the basic transaction (sell)
			{
				// This guard skips only consecutive sells with the same id. A transaction id of 0
				// is never processed because previousTransaction starts at 0.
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
								
								// Type 47 is linked to the sell but left out of the amount. Every
								// type 43 on the same date and security is summed, including
								// sTrans itself.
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
							if (cTrans.Additions1.equalsIgnoreCase("AdjValue"))
							{
								cTrans.Additions1 = "";
								// A sell's cash amount is the positive sum. A buy uses the negated
								// sum, and buys match "AdjValue" case-sensitively.
								cTrans.Amount = amount;
							}
						}
					}
				}
			}
		}
	}

	private void updateAll()
	{
		for (int i = 0; i < aCashTrans.size(); i++)
		{
			CCashTrans mTrans = (CCashTrans)aCashTrans.get(i);
			// The entry date is set equal to the transaction date for every cash, security and
			// valuation record.
			mTrans.EnterDate = mTrans.TransDate;
		}

		for (int i = 0; i < aSecTrans.size(); i++)
		{
			CSecTrans mTrans = (CSecTrans)aSecTrans.get(i);
			mTrans.EnterDate = mTrans.TransDate;
		}

		for (int i = 0; i < aValuations.size(); i++)
		{
			CValuation mVal = (CValuation)aValuations.get(i);
			mVal.EnterDate = mVal.TransDate;
		}		
	}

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
					// Type 17 is both an anchor and a target. When several anchors share a date
					// and member, the last one in the list sets the id, replacing the fresh id
					// from handle17.
					if (eTrans.TransDate == cTrans.TransDate && eTrans.MemberId == cTrans.MemberId && (
						eTrans.TypeNum == 17 || eTrans.TypeNum == 28 || eTrans.TypeNum == 29 || eTrans.TypeNum == 30 ||
						eTrans.TypeNum == 31 || eTrans.TypeNum == 37 || eTrans.TypeNum == 32 || eTrans.TypeNum == 33 ||
						eTrans.TypeNum == 35 || eTrans.TypeNum == 34 || eTrans.TypeNum == 44))
						eTrans.TransactionId = cTrans.TransactionId;
				}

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
}
