import java.util.ArrayList;

/**
 * Turns the imported member, cash and security records into CCashTrans rows in aCashTrans. Each
 * source record's processed flag marks it as used, so later matching passes skip it and no record
 * produces two rows.
 */
public final class iNCADATA{

	private ArrayList aNaicMemTrans;
	private ArrayList aNaicCashTrans;
	private ArrayList aCashTrans;
	private ArrayList aNaicSecTrans;

	/**
	 * Maps a numeric transaction code to a display label. Codes in the gaps (7-9, 38-39, 81-91,
	 * 102, 106-149) and anything above 150 fall through to "N/A". Codes 2 and 49 share the label
	 * "Cash - Interest", so a label does not identify a single code.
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
	 * Each overload builds one HTML line (ending in <br>) naming the transaction as incorrect.
	 * Record fields are inserted as they are, without escaping.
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

	private String friendlyTrans(naicCashTrans t){
		String ret = "The ";
		ret += getTransName(t.transCode);
		ret += " on ";
		ret += CDate.dateToString(decodeDate(t.transDate));
		ret += ", ";
		// The mapped account id is cast to int and used as an array index, so it must fall within
		// CAccount.AccountType.
		ret += CAccount.AccountType[(int)getAccount(t.account)];
		ret += " account, remarks '";
		ret += t.remarks;
		ret += "' ";
		ret += "is incorrect.<br>";
		return ret;
	}

	/**
	 * Handles a cash fee (code 11) charged to a single member. Entries with anyId 0 are group
	 * fees, and handle11 takes care of those.
	 */
	private void handle11c(naicCashTrans naicCash)throws Exception{
		if(naicCash.anyId==0) return;
		String memIds = naicCash.remarks;
		for(int i=0;i<aNaicMemTrans.size();i++){
			naicMemberTrans memTrans = (naicMemberTrans) aNaicMemTrans.get(i);
			if(!memTrans.processed){
				if(memTrans.transCode==11 && memTrans.transDate==naicCash.transDate){
					if(memTrans.memberId==naicCash.anyId && memTrans.value==naicCash.value){
						memTrans.processed = true;
						memIds = memTrans.remarks;
						break;
					}else if(memTrans.memberId==naicCash.anyId && memTrans.value>naicCash.value){
						memIds = memTrans.remarks;
						memTrans.value -= naicCash.value;
					}
				}
			}
		}
		// A cash row is always added. If no member row matched, it keeps the cash entry's own
		// remarks.
		CCashTrans newTrans = new CCashTrans(11, decodeDate(naicCash.transDate), naicCash.value, memIds);
		newTrans.ToAccountId = getAccount(naicCash.account);
		newTrans.TransactionId = getNextTransId();
		newTrans.MemberId = naicCash.anyId;
		naicCash.processed = true;
		aCashTrans.add(newTrans);
		return;
	}

	/**
	 * Handles a member fee (code 11). It looks for an unprocessed group cash fee (anyId 0) on the
	 * same date.
	 */
	private void handle11(naicMemberTrans memTrans) throws Exception{
		naicCashTrans temp = null;
		int account = 0;
		for(int i=0;i<aNaicCashTrans.size();i++){
			temp = (naicCashTrans) aNaicCashTrans.get(i);
			if(!temp.processed){
				if(temp.transCode==11 && temp.transDate==memTrans.transDate){
					if(temp.anyId==0){
						temp.processed = true;
						account = temp.account;
						break;
					}
				}
			}
		}

		// temp is null only when there are no cash records. Without a break, it still holds the
		// last record scanned.
		if(temp==null || temp.anyId!=0){ //add general fee transaction
			CCashTrans newTrans = new CCashTrans(11, decodeDate(memTrans.transDate), memTrans.value, memTrans.remarks);
			newTrans.MemberId = memTrans.memberId;
			newTrans.ToAccountId = getAccount(account);
			newTrans.TransactionId = getNextTransId();
			memTrans.processed = true;
			aCashTrans.add(newTrans);
		}else if(temp!=null){
			// Advances the id once. Every row in this branch then reads it through getTransId(),
			// so the member rows and the group total are tied together.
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
						tempTrans.ToAccountId = getAccount(temp.account);
						tempTrans.TransactionId = getTransId();
						tempTrans.MemberId = mTrans.memberId;
						mTrans.processed = true;
						total += mTrans.value;
						aCashTrans.add(tempTrans);
					}
				}
			}
			//add the group transaction
			CCashTrans tempTrans = new CCashTrans(11, decodeDate(temp.transDate), total, new StringBuffer().append("Fee for ").append(numMems).append(" members").toString());
			tempTrans.ToAccountId= getAccount(temp.account);
			tempTrans.TransactionId = getTransId();
			temp.processed = true;
			aCashTrans.add(tempTrans);
		}
	}


	/**
	 * Unlike handle11c, this only consumes a member row on an exact match of date, amount and
	 * member. There is no partial reduction.
	 */
	private void handle12c(naicCashTrans naicCash)throws Exception{
		if(naicCash.anyId==0) return;
		String memIds = naicCash.remarks;
		for(int i=0;i<aNaicMemTrans.size();i++){
			naicMemberTrans memTrans = (naicMemberTrans) aNaicMemTrans.get(i);
			if(memTrans.processed) continue;
			if(memTrans.transCode==12 && memTrans.transDate==naicCash.transDate
					&& memTrans.value==naicCash.value && memTrans.memberId==naicCash.anyId){
				memTrans.processed = true;
				memIds = memTrans.remarks;
				break;
			}
		}
		CCashTrans newTrans = new CCashTrans(12, decodeDate(naicCash.transDate), naicCash.value, memIds);
		newTrans.ToAccountId = getAccount(naicCash.account);
		newTrans.TransactionId = getNextTransId();
		newTrans.MemberId = naicCash.anyId;
		naicCash.processed = true;
		aCashTrans.add(newTrans);


	}
	//handle petty cash contribution
	private void handle12(naicMemberTrans memTrans) throws Exception{
		boolean failed = false;
		naicCashTrans temp = null;
		for(int i=0;i<aNaicCashTrans.size();i++){
			temp = (naicCashTrans) aNaicCashTrans.get(i);
			if(!temp.processed){
				if(temp.transCode==12 && temp.transDate==memTrans.transDate){
					if(temp.anyId==0){
						failed = true;
						temp.processed = true;
						break;
					}
				}
			}
		}
		if(!failed){
			temp = new naicCashTrans();
			temp.account = 1;
			temp.anyId = memTrans.memberId;
			temp.processed = true;
			temp.remarks = "Repaired";

			memTrans.remarks = "Please check this transaction";

			temp.transCode = 12;
			temp.transDate = memTrans.transDate;
			temp.value = memTrans.value;
			aNaicCashTrans.add(temp);
		}

		if(temp.anyId!=0){// add general PC transaction
			CCashTrans newTrans = new CCashTrans(12, decodeDate(memTrans.transDate), memTrans.value, memTrans.remarks);
			newTrans.MemberId = memTrans.memberId;
			newTrans.ToAccountId = getAccount(temp.account);
			newTrans.TransactionId = getNextTransId();
			temp.processed = true;
			memTrans.processed = true;
			aCashTrans.add(newTrans);
		}else{
			// As in handle11, one id is advanced and then shared through getTransId() by every row
			// in the group.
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
						tempTrans.ToAccountId = getAccount(temp.account);
						tempTrans.TransactionId = getTransId();
						tempTrans.MemberId = mTrans.memberId;
						mTrans.processed = true;
						totAmount += mTrans.value;
						aCashTrans.add(tempTrans);

					}
				}
			}
			//add the group transaction
			CCashTrans tempTrans = new CCashTrans(12, decodeDate(temp.transDate), totAmount, new StringBuffer().append("PC Contr. for ").append(numPerson).append(" members").toString());
			tempTrans.ToAccountId = getAccount(temp.account);
			tempTrans.TransactionId = getTransId();
			temp.processed = true;
			aCashTrans.add(tempTrans);
		}
	}

	//handle withdraw cash(13 transactions)
	private void handle13(naicMemberTrans memTrans)throws Exception{
		// Finds the cash side of a full cash withdrawal. The cash record stores the amount
		// negated, so a member value of 500 matches a cash value of -500. The comparison is exact.
		boolean incomplete = false;
		naicCashTrans temp = null;
		for(int i=0;i<aNaicCashTrans.size();i++){
			temp = (naicCashTrans) aNaicCashTrans.get(i);
			if(!temp.processed){
				// The first pass prefers a cash entry for the same member.
				if( (temp.transCode==13 || temp.transCode==15) &&
						temp.value == -memTrans.value && temp.transDate==memTrans.transDate){
					if(temp.anyId==memTrans.memberId){
						incomplete = true;
						break;
					}
				}
			}
		}
		// The second pass accepts a cash entry of any member with the same amount and date.
		if(!incomplete){
			for(int i=0;i<aNaicCashTrans.size();i++){
				temp = (naicCashTrans) aNaicCashTrans.get(i);
				if(!temp.processed){
					if( (temp.transCode==13 || temp.transCode==15) &&
							temp.value == -memTrans.value && temp.transDate==memTrans.transDate){
						incomplete = true;
						break;
					}
				}
			}
		}

		// Nothing matched. A zero-value placeholder on account 0 is added so temp is usable below,
		// and the remarks are flagged for checking.
		if(!incomplete){
			temp = new naicCashTrans();
			temp.account = 0;
			temp.anyId = memTrans.memberId;
			temp.processed = true;
			temp.remarks = "";
			temp.transCode = 13;
			temp.transDate = memTrans.transDate;
			temp.value = 0;
			aNaicCashTrans.add(temp);
			memTrans.remarks = new StringBuffer().append(memTrans.remarks).append("(Please check account)").toString();
		}

		CCashTrans newTrans = new CCashTrans(13, decodeDate(memTrans.transDate), memTrans.value, memTrans.remarks);
		newTrans.FromAccountId = getAccount(temp.account);
		newTrans.Units = memTrans.units;
		newTrans.TransactionId = getNextTransId();
		newTrans.MemberId = memTrans.memberId;
		newTrans.Additions1 = "1";
		memTrans.processed = true;
		temp.processed = true;
		aCashTrans.add(newTrans);
	}

	//handle withdraw securities(14 transactions)
	private void handle14(naicMemberTrans memTrans)throws Exception{
		// One id is advanced for the whole withdrawal. handle44 and every row below use
		// getTransId().
		getNextTransId();
		/************************************************************************************/
		/* handle the securities part of this transaction								   	*/
		for(int i=0;i<aNaicSecTrans.size();i++){
			naicSecTrans secTrans = (naicSecTrans) aNaicSecTrans.get(i);
			if(!secTrans.processed){
				// This matches on date and code 44 only. Every open 44 on this date is attributed
				// to this member.
				if(secTrans.transDate==memTrans.transDate && secTrans.transCode==44){
					handle44(secTrans, memTrans.memberId);
				}
			}
		}

		/************************************************************************************/
		/* handle the moneys part of this transaction										*/
		CCashTrans newTrans = new CCashTrans(14, decodeDate(memTrans.transDate), memTrans.value, memTrans.remarks);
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
				if((naicCash.transCode==14 || naicCash.transCode==16)&&
						naicCash.transDate==memTrans.transDate){
					if(naicCash.anyId==memTrans.memberId){

						// Each matching cash entry of code 14 or 16 for this member and date
						// becomes its own row, coded 119.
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
	 * Unlike handle13, this matches on member and date only and ignores the amount.
	 */
	private void handle15(naicMemberTrans memTrans)throws Exception{
		/************************************************************************************/
		/* handle the moneys part of this transaction										*/
		boolean incomplete = false;
		naicCashTrans temp = null;
		for(int i=0;i<aNaicCashTrans.size();i++){
			temp = (naicCashTrans) aNaicCashTrans.get(i);
			if(!temp.processed){
				if( (temp.transCode==13 || temp.transCode==15) &&
						temp.transDate==memTrans.transDate){
					if(temp.anyId==memTrans.memberId){
						incomplete = true;
						break;
					}
				}
			}
		}
		CCashTrans newTrans = new CCashTrans(15, decodeDate(memTrans.transDate), memTrans.value,
				new StringBuffer().append(memTrans.remarks).append((!incomplete)?" (changed by upload)":"").toString());
		// With no matching cash entry, account 1 is used and the remarks note the change. temp is
		// read only when a match was found.
		newTrans.FromAccountId = (incomplete)? getAccount(temp.account):1L;
		newTrans.Units = memTrans.units;
		newTrans.TransactionId = getNextTransId();
		newTrans.MemberId = memTrans.memberId;
		newTrans.Additions1= "1";
		memTrans.processed = true;
		if(incomplete) temp.processed = true;
		aCashTrans.add(newTrans);
	}

	private void handle16(naicMemberTrans memTrans)throws Exception{
		// This follows handle14, but only cash code 16 is collected, and those rows are coded 120.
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

}
