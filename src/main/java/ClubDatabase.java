/*
 * Builds an in-memory set of accounting records for an investment club, then writes them out. Each
 * add method takes the next local transaction number from transactionId, and taxLotId where it
 * makes a tax lot. It appends a Transaction and its detail rows to the shared Vectors: cash
 * entries, per-lot security ledger rows, member unit rows, incomes, trades and the like. Several
 * add methods read earlier security ledger rows through the sum helpers to split an amount across
 * lots, so the order of add calls changes the results. writeTransactionsToDatabase inserts
 * everything through JDBC, and writeTransactionsToDatabaseNCA3 writes one file per table; both
 * first merge duplicate security ledger rows with consolidateRecords.
 */
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

public class ClubDatabase
{
	/**
	 * Rounds d half-up to prec decimal places by scaling with a power of ten from pow10, e.g.
	 * round(1.23456, 3): 1234.56 rounds to 1235, divided by 1000 gives 1.235. prec must be 0 to 9,
	 * the range pow10 covers; any other value throws ArrayIndexOutOfBoundsException.
	 */
	static public double round(double d, int prec)
	{
		double p = pow10[prec];
		return ((double)Math.round(d*p)/p);
	}

	/**
	 * Powers of ten from 10^0 to 10^9, indexed by the number of decimal places that round asks
	 * for.
	 */
	private static long[] pow10 = new long[] { 
						   1,
						   10,
						   100,
						   1000,
						   10000,
						   100000,
						   1000000,
						   10000000,
						   100000000, 
						   1000000000 };

	/**
	 * The value is rounded, then formatted with exactly places fraction digits
	 * and parsed back. Locale.US and no grouping keep the text in the form Double.parseDouble
	 * accepts. Example: roundToPlaces(1.23456, 4) = 1.2346.
	 */
	static public double roundToPlaces(double d, int places)
	{
		d = round(d, places);

		NumberFormat nf = NumberFormat.getInstance(Locale.US);
		nf.setGroupingUsed(false);
		nf.setMaximumFractionDigits(places);
		nf.setMinimumFractionDigits(places);

		return Double.parseDouble(nf.format(d));
	}

	/**
	 * Sums a member's units over every unit ledger row added so far, whatever its date, so the
	 * result depends on which add calls came first. Each row is rounded to 6 places before
	 * summing, e.g. 1.0000004 and 2.0000004 add to 3.0, not 3.0000008. addDistributions and
	 * addWithdrawal use it to read the member's current balance.
	 */
	public double getMemberUnits(long MemberID)
	{
		Enumeration e = valuationUnitLedgers.elements();
		double units = 0;

		while(e.hasMoreElements())
		{
			ValuationUnitLedger vul = (ValuationUnitLedger) e.nextElement();
			if(vul.Member != MemberID) continue;
			units += roundToPlaces(vul.Units, 6);
		}

		return units;
	}

	/**
	 * Sums the unrounded cost basis of every unit ledger row of the member, of any date;
	 * addWithdrawal negates it to close out a member in full.
	 */
	public double getMemberCostBasis(long MemberID)
	{
		Enumeration e = valuationUnitLedgers.elements();
		double costbasis = 0;

		while(e.hasMoreElements())
		{
			ValuationUnitLedger vul = (ValuationUnitLedger) e.nextElement();
			if(vul.Member != MemberID) continue;
			costbasis += vul.CostBasis;
		}

		return costbasis;
	}

	/**
	 * Sums the cost basis of every security ledger row on the lot, of any date. A SecurityID of 0
	 * disables the security filter, so rows of any security on that lot count.
	 */
	public double getBlockCostBasis(long TaxLotID, long SecurityID)
	{
		Enumeration e = securityLedgers.elements();
		double costbasis = 0;

		while(e.hasMoreElements())
		{
			SecurityLedger sl = (SecurityLedger) e.nextElement();
			// A zero SecurityID acts as a wildcard; any other value must match the row's security.
			if((SecurityID != 0) && (SecurityID != sl.Security)) continue;
			if(sl.TaxLot != TaxLotID) continue;
			costbasis += sl.CostBasis;
		}

		return costbasis;
	}

	/**
	 * Total cost basis of a security across all lots, used as the denominator when addSplit and
	 * the spinoff branch of addSpinoffMerger compute each lot's share of basis.
	 */
	public double getSecurityCostBasis(long SecurityID)
	{
		Enumeration e = securityLedgers.elements();
		double costbasis = 0;

		while(e.hasMoreElements())
		{
			SecurityLedger sl = (SecurityLedger) e.nextElement();
			if(sl.Security != SecurityID) continue;
			// Rows with lot 0 carry no lot, since lot numbers start at 1, and are left out of
			// security totals.
			if(sl.TaxLot == 0) continue;
			costbasis += sl.CostBasis;
		}

		return costbasis;
	}

	/**
	 * Net shares on one lot, summing signed Shares so that sales and other removals reduce it;
	 * SecurityID 0 again matches any security.
	 */
	public double getBlockShares(long TaxLotID, long SecurityID)
	{
		Enumeration e = securityLedgers.elements();
		double shares = 0;

		while(e.hasMoreElements())
		{
			SecurityLedger sl = (SecurityLedger) e.nextElement();
			if((SecurityID != 0) && (SecurityID != sl.Security)) continue;
			if(sl.TaxLot != TaxLotID) continue;
			shares += sl.Shares;
		}

		return shares;
	}

	/**
	 * Net shares of a security over all real lots and all dates; addSplit divides each lot's
	 * shares by this to get its share fraction.
	 */
	public double getSecurityShares(long SecurityID)
	{
		Enumeration e = securityLedgers.elements();
		double shares = 0;

		while(e.hasMoreElements())
		{
			SecurityLedger sl = (SecurityLedger) e.nextElement();
			if(sl.Security != SecurityID) continue;
			if(sl.TaxLot == 0) continue;
			shares += sl.Shares;
		}

		return shares;
	}

	/**
	 * Header record of one local transaction; every ledger and detail row refers back to it
	 * through ID, and the writers translate ID into a database key or write it as is.
	 */
	private class Transaction
	{
		long ID;
		int TypeEnum;
		Calendar DateStamp;
		String UserRemarks;
		Calendar DateEntered;
		Calendar DateModified;
		String Description;
		
		/**
		 * DateEntered and DateModified are set to the same Calendar object as DateStamp, so
		 * changing that Calendar later changes all three dates.
		 */
		Transaction(long newID, int newTypeEnum, Calendar newDateStamp, String newUserRemarks)
		{
			ID = newID;
			TypeEnum = newTypeEnum;
			DateStamp = newDateStamp;
			DateEntered = newDateStamp;
			DateModified = newDateStamp;
			UserRemarks = newUserRemarks;
			Description = "";
		}
		
		/**
		 * Same as the four-argument constructor but with a Description; addWithdrawal uses it to
		 * mark padding withdrawals with "oldstyle".
		 */
		Transaction(long newID, int newTypeEnum, Calendar newDateStamp, String newUserRemarks, String newDescription)
		{
			ID = newID;
			TypeEnum = newTypeEnum;
			DateStamp = newDateStamp;
			DateEntered = newDateStamp;
			DateModified = newDateStamp;
			UserRemarks = newUserRemarks;
			Description = newDescription;
		}
	}

	/**
	 * ExternalKey ties a lot to keys sent with later sales,
	 * withdrawals and contributions. It must not be null, since lookups call equals on it.
	 */
	private class TaxLot
	{
		long ID;
		long Transaction;
		Calendar TaxDate;
		long Security;
		long Block;
		String ExternalKey;

		TaxLot(long newID, long newTransaction, Calendar newTaxDate,
				long newSecurity, long newBlock, String newExternalKey)
		{
			ID = newID;
			Transaction = newTransaction;
			TaxDate = newTaxDate;
			Security = newSecurity;
			Block = newBlock;
			ExternalKey = newExternalKey;
		}
	}

	/**
	 * One cash movement on an account for a transaction. Amount is signed: deposits and income are
	 * positive, expenses and payments negative, and a transfer writes one of each. Entries with an
	 * account id of 0 or less are skipped by both writers.
	 */
	private class TAccountEntry
	{
		long Transaction;
		long TAccountID;
		double Amount;
		Calendar DateStamp;

		TAccountEntry(long newTransaction, long newTAccountID,double newAmount, Calendar newDateStamp)
		{
			Transaction = newTransaction;
			TAccountID = newTAccountID;
			Amount = newAmount;
			DateStamp = newDateStamp;
		}
	}

	/**
	 * Amount owed to or by a member for a withdrawal that is valued on one date and paid on
	 * another; addWithdrawal writes a negative amount at valuation and the opposite amount at
	 * payment, so the pair nets to zero.
	 */
	private class LiabilityLedger
	{
		long Transaction;
		long MemberID;
		double Amount;
		Calendar DateStamp;

		LiabilityLedger(long newTransaction, long newMemberID,double newAmount, Calendar newDateStamp)
		{
			Transaction = newTransaction;
			MemberID = newMemberID;
			Amount = newAmount;
			DateStamp = newDateStamp;
		}
	}
	
	/**
	 * One movement of a security on a single tax lot. This type is what the lot and security sum
	 * helpers read, what consolidateRecords merges and what most add methods append to.
	 */
	private class SecurityLedger
	{
		long Transaction;
		int TransactionType;
		long Security;
		Calendar DateStamp;
		/**
		 * Signed share count: positive for buys, splits and opening balances, negative for sales,
		 * withdrawals, donations and fractional cash-backs.
		 */
		double Shares;
		/**
		 * Local lot number from taxLotId; the database writer maps it to a database lot key, so
		 * every value used here needs a matching TaxLot.
		 */
		long TaxLot;
		/**
		 * Signed basis change; return-of-capital and spinoff rows change basis with zero shares.
		 */
		double CostBasis;
		long CashAccount;
		/**
		 * Proceeds booked against the lot when shares leave, such as sale proceeds less a prorated
		 * commission or cash paid for a fraction.
		 */
		double SaleBasis;

		SecurityLedger(long newTransaction,
					   int newTransactionType,
					   long newSecurity,
					   Calendar newDateStamp,
					   double newShares,
					   long newTaxLot,
					   double newCostBasis,
					   long newCashAccount,
					   double newSaleBasis)
		{
			Transaction = newTransaction;
			TransactionType = newTransactionType;
			Security = newSecurity;
			DateStamp = newDateStamp;
			Shares = newShares;
			TaxLot = newTaxLot;
			CostBasis = newCostBasis;
			CashAccount = newCashAccount;
			SaleBasis = newSaleBasis;
		}
	}

	/**
	 * Transaction type codes, stored in Transaction.TypeEnum and used as indexes into arrTrans;
	 * codes that are not listed keep the empty name.
	 */
	public static final int TRN_BUY_SECURITY = 1;
	public static final int TRN_SELL_SECURITY = 2;
	public static final int TRN_DEPOSIT_CASH = 3;
	public static final int TRN_SPLIT = 6;
	public static final int TRN_CHARITY = 7;
	public static final int TRN_CASH_TRANSFER = 8;
	public static final int TRN_RETURN_OF_CAPITAL = 10;
	public static final int TRN_SPINOFF = 11;
	public static final int TRN_MERGER = 12;
	public static final int TRN_DRIP_BUY = 14;
	public static final int TRN_EXPENSE = 15;
	public static final int TRN_ACCOUNT_INCOME = 16;
	public static final int TRN_SECURITY_INCOME = 17;
	public static final int TRN_DEPOSIT_MEMBER_FEE = 18;
	public static final int TRN_POST_EARNINGS = 19;
	public static final int TRN_EXPENSE_PETTY_CASH = 21;
	public static final int TRN_DEPOSIT_PETTY_CASH = 22;

	public static final int TRN_OPENING_BALANCE_MEMBER = 23;
	public static final int TRN_OPENING_BALANCE_SECURITY = 24;
	public static final int TRN_OPENING_BALANCE_CASH = 25;
	public static final int TRN_OPENING_BALANCE_EARNINGS = 26;
	public static final int TRN_WITHDRAWAL = 27;
	public static final int TRN_WITHDRAWAL_VALUE = 28;
	public static final int TRN_WITHDRAWAL_PAYMENT = 29;
	public static final int TRN_CHARGES_PAID = 30;
	public static final int TRN_FOREIGN_TAX = 31;
	public static final int TRN_CASHBACK_FOR_FRACTION = 32;

	/**
	 * Unit ledger rows of this type are the only ones encode_UL_type maps to 1.
	 */
	public static final int TRN_BASIS_ADJ = 36;

	public static final int TRN_CHARITY_EQUALLY_ALLOCATED = 34;
	public static final int TRN_EXPENSE_EQUALLY_ALLOCATED = 35;

	/**
	 * Distribution type codes, used as indexes into arrDistr, so each must stay below its length
	 * of 20.
	 */
	public static final int DIST_BASIS_ADJUSTMENT = 0;
	public static final int DIST_DIVIDEND = 1;
	public static final int DIST_RETURN_OF_CAPITAL = 2;
	public static final int DIST_INTEREST = 3;
	public static final int DIST_QDIVIDEND = 4;
	public static final int DIST_EXPENSE = 5;
	public static final int DIST_FOREIGN_TAX = 6;
	public static final int DIST_US_STCG = 7;
	public static final int DIST_US_MTCG = 8;
	public static final int DIST_US_LTCG = 9;
	public static final int DIST_US_5YCG = 10;
	public static final int DIST_MMDIVIDEND = 11;
	/**
	 * Both money market names share code 11, so either constant selects the same arrDistr entry.
	 */
	public static final int DIST_MONEY_MARKET_DIVIDEND = 11;

	public static final int DIST_INCOME = 12;
	public static final int DIST_TAX_FREE_INTEREST = 13;
	public static final int DIST_CHARITY = 14;

	public static final int DIST_EXPENSE_NODEDUCT = 15;
	public static final int DIST_US_STCG_POST_55 = 16;
	public static final int DIST_US_LTCG_POST_55 = 17;

	/**
	 * Expense distribution schemes. addCharity writes per-member unit rows only for
	 * DIST_SCHEME_BY_MEMBER, and the scheme is written to the expense table as is.
	 */
	public static final int DIST_SCHEME_BY_SHARE = 0;
	public static final int DIST_SCHEME_BY_MEMBER = 1;

	/**
	 * One change to a member's units and cost basis for a transaction; getMemberUnits and
	 * getMemberCostBasis sum these rows, and the writers store Units, CostBasis and
	 * UseValuationStatement per row.
	 */
	private class ValuationUnitLedger
	{
		long Transaction;
		int TransactionType;
		long Member;
		Calendar DateStamp;
		double Units;
		long CashAccount;
		double CostBasis;
		boolean UseValuationStatement;

		ValuationUnitLedger(long newTransaction,
					  		int newTransactionType,
					  		long newMember,
					 		Calendar newDateStamp,
					 		double newUnits,
							long newCashAccount,
							double newCostBasis,
							boolean newUseValuationStatement)
		{
			Transaction = newTransaction;
			TransactionType = newTransactionType;
			Member = newMember;
			DateStamp = newDateStamp;
			Units = newUnits;
			CashAccount = newCashAccount;
			CostBasis = newCostBasis;
			UseValuationStatement = newUseValuationStatement;
		}
	}

	private class Distribution
	{
		long ID;
		long Security;
		double Amount;
		int Type;
		long CashAccount;
		Calendar DateStamp;
		long TaxLot;

		Distribution()
		{
		}
	}		

	/**
	 * Split detail; SharesReceived holds the share count after the split, pre-split shares plus
	 * new shares.
	 */
	private class Split
	{
		long Transaction;
		long Security;
		double SharesReceived;

		Split(long newTransaction, long newSecurity, double newSharesReceived)
		{
			Transaction = newTransaction;
			Security = newSecurity;
			SharesReceived = newSharesReceived;
		}
	}

	/**
	 * Trade detail for buys, reinvestments and sales. Price holds the total price rather than a
	 * per-share price, e.g. addSell stores price_per_share times total shares, and OldStyle is
	 * written out as the service-charge flag.
	 */
	private class Trade
	{
		long Transaction;
		double Price;
		double Commission;
		double ServiceCharge;
		double Shares;
		boolean UseAverageCost;
		boolean OldStyle;
		Calendar date_stamp;

		Trade(long newTransaction, double newPrice, double newCommission, double newServiceCharge, double newShares, boolean newUseAverageCost, boolean newOldStyle, Calendar newDate)
		{
			Transaction = newTransaction;
			Price = newPrice;
			Commission = newCommission;
			ServiceCharge = newServiceCharge;
			Shares = newShares;
			UseAverageCost = newUseAverageCost;
			OldStyle = newOldStyle;
			date_stamp = newDate;
		}
	}

	/**
	 * Spinoff or merger detail per new security received. ParentsPricePerShare carries the
	 * caller's new_security_value, and the writers cap CostBasisFraction at 1 before output.
	 */
	private class Spinoff
	{
		long Transaction;
		long SourceSecurity;
		long SpunOffSecurity;
		double CostBasisFraction;
		double SharesReceived;
		double PricePerShare;
		double ParentsPricePerShare;
		Calendar date_stamp;

		Spinoff(long newTransaction,
			   	long newSourceSecurity,
			   	long newSpunOffSecurity,
			   	double newCostBasisFraction,
			   	double newSharesReceived,
				double newPricePerShare,
				double newParentsPricePerShare, Calendar newDate)
		{
			Transaction = newTransaction;
			SourceSecurity = newSourceSecurity;
			SpunOffSecurity = newSpunOffSecurity;
			CostBasisFraction = newCostBasisFraction;
			SharesReceived = newSharesReceived;
			PricePerShare = newPricePerShare;
			ParentsPricePerShare = newParentsPricePerShare;
			date_stamp = newDate;
		}
	}

	/**
	 * Deposit by a member into a petty cash account; the same amount is also booked as a cash
	 * entry on that account.
	 */
	private class PettyCashDeposit
	{
		long Transaction;
		long Member;
		double Amount;
		Calendar date_stamp;
		long cash_account_id;

		PettyCashDeposit(long newTransaction,
						 long newMember,
						 double newAmount, 
						 Calendar newDate,
						 long new_cash_account_id)
		{
			Transaction = newTransaction;
			Member = newMember;
			Amount = newAmount;
			date_stamp = newDate;
			cash_account_id = new_cash_account_id;
		}
	}

	/**
	 * Amount of one distribution type credited to a member; the writers store Type directly as the
	 * distribution code.
	 */
	private class DistributionToMember
	{
		long Transaction;
		long Member;
		double Amount;
		int Type;
		Calendar DateStamp;

		DistributionToMember(long newTransaction,
							 long newMember,
							 double newAmount,
							 int newType,
							 Calendar newDateStamp)
		{
			Transaction = newTransaction;
			Member = newMember;
			Amount = newAmount;
			Type = newType;
			DateStamp = newDateStamp;
		}
	}

	/**
	 * Income received on a security or on an account. Security 0 marks account income and
	 * CashAccount 0 marks income with no cash movement; the database writer stores either as NULL.
	 */
	private class Income
	{
		long Transaction;
		int Type;
		long Security;
		double Amount;
		long CashAccount;
		Calendar DateStamp;
		Calendar ExDivDate;

		Income(long newTransaction,
			   int newType,
			   long newSecurity,
			   double newAmount,
			   long newCashAccount,
			   Calendar newDateStamp)
		{
			Transaction = newTransaction;
			Type = newType;
			Security = newSecurity;
			Amount = newAmount;
			CashAccount = newCashAccount;
			DateStamp = newDateStamp;
			// With no separate ex-dividend date the payment date is used, so the ex-dividend
			// column is never empty.
			ExDivDate = newDateStamp;
		}

		Income(long newTransaction,
			   int newType,
			   long newSecurity,
			   double newAmount,
			   long newCashAccount,
			   Calendar newDateStamp,
			   Calendar newExDivDate)
		{
			Transaction = newTransaction;
			Type = newType;
			Security = newSecurity;
			Amount = newAmount;
			CashAccount = newCashAccount;
			DateStamp = newDateStamp;
			ExDivDate = newExDivDate;
		}
	}

	/**
	 * Expense or charitable gift record; DistributionScheme is written as the by-member flag and
	 * IsDeductable as 0 or 1.
	 */
	private class Expense
	{
		long Transaction;
		int DistributionScheme;
		boolean IsDeductable;
		Calendar DateStamp;
		double Amount;
		long CashAccount;

		Expense(long newTransaction,
				int newDistributionScheme,
				boolean newIsDeductable,
				Calendar newDateStamp,
				double newAmount,
				long newCashAccount)
		{
			Transaction = newTransaction;
			DistributionScheme = newDistributionScheme;
			IsDeductable = newIsDeductable;
			DateStamp = newDateStamp;
			Amount = newAmount;
			CashAccount = newCashAccount;
		}
	}

	/**
	 * Withdrawal header. PaymentTransaction is the local id of the payment transaction, the
	 * withdrawal's own id when valued and paid together, or 0 when no payment date was given.
	 */
	private class Withdrawal
	{
		long Transaction;
		long MemberID;
		long PaymentTransaction;
		double ValueWithdrawn;
		double CashAmount;
		double FlatFee;
		boolean IsFullWithdrawal;
		Calendar date_stamp;

		Withdrawal(long newTransaction,
				    long newPaymentTransaction, 
					double newValueWithdrawn,
					double newCashAmount, 
					double newFlatFee,
					boolean newIsFullWithdrawal,
					long newMemberID,
					Calendar new_date_stamp)
		{
			Transaction = newTransaction;
			MemberID = newMemberID;
			PaymentTransaction = newPaymentTransaction;
			ValueWithdrawn = newValueWithdrawn;
			CashAmount = newCashAmount;
			FlatFee = newFlatFee;
			IsFullWithdrawal = newIsFullWithdrawal;
			date_stamp = new_date_stamp;
		}
	}

	/**
	 * Rows collected by the add methods, each tagged with a local transaction number and written
	 * out in Vector order, except securityLedgers, which consolidateRecords rebuilds in Hashtable
	 * order.
	 */
	Vector transactions = new Vector();
	Vector taxLots = new Vector();
	Vector tAccountEntries = new Vector();
	Vector securityLedgers = new Vector();
	Vector valuationUnitLedgers = new Vector();
	Vector trades = new Vector();
	Vector incomes = new Vector();
	Vector splits = new Vector();
	Vector spinoffs = new Vector();
	Vector expenses = new Vector();
	Vector withdrawals = new Vector();
	Vector pettyCashDeposits = new Vector();
	Vector distributionToMembers = new Vector();
	Vector liabilityLedgers = new Vector();

	/**
	 * Counters for local ids. They are pre-incremented, so the first id is 1 and 0 can serve as
	 * the "no lot found" sentinel in the lot lookups.
	 */
	long transactionId;
	long taxLotId;

	public ClubDatabase()
	{
		transactionId = 0;
		taxLotId = 0;
	}

	/**
	 * Describes the row being written; each writer sets it before a row is stored and resets it
	 * after the ledger phases, so after an exception it names the row that failed.
	 */
	public String UploadError = "";
	/**
	 * Display names keyed by id as a String (id + ""), read by the name helpers for UploadError
	 * messages; callers must use string keys for lookups to hit.
	 */
	public Hashtable SecurityName = new Hashtable();
	public Hashtable MemberName = new Hashtable();
	public Hashtable AccountName = new Hashtable();
	/**
	 * Transaction type names indexed by TRN_ code; the array has 50 slots, so codes of 50 or more
	 * fall outside it.
	 */
	public static String[] arrTrans = new String[50];
	public static String[] arrDistr;

	static {
		// Filling with "" first makes unnamed codes read as an empty string instead of null in
		// UploadError text.
		java.util.Arrays.fill(arrTrans, "");
		arrDistr = new String[20];
		java.util.Arrays.fill(arrDistr, "");
		arrTrans[TRN_BUY_SECURITY]="Buy security";
		arrTrans[TRN_SELL_SECURITY]="Sell security";
		arrTrans[TRN_DEPOSIT_CASH]="Deposit cash";
		arrTrans[TRN_SPLIT]="Split security";
		arrTrans[TRN_CASH_TRANSFER]="Cash transfer";
		arrTrans[TRN_RETURN_OF_CAPITAL]="Return of Capital";
		arrTrans[TRN_SPINOFF]="Spinoff";
		arrTrans[TRN_MERGER]="Merger";
		arrTrans[TRN_DRIP_BUY]="Reinvestment";
		arrTrans[TRN_EXPENSE]="Expense";
		arrTrans[TRN_ACCOUNT_INCOME]="Account income";
		arrTrans[TRN_SECURITY_INCOME]="Security income";
		arrTrans[TRN_DEPOSIT_MEMBER_FEE]="Member fee";
		arrTrans[TRN_POST_EARNINGS]="Distributed earnings";
		arrTrans[TRN_CASHBACK_FOR_FRACTION]="Sale of fractional share";
		arrTrans[TRN_OPENING_BALANCE_MEMBER] = "BBal Member";
		arrTrans[TRN_OPENING_BALANCE_EARNINGS] = "BBal Earnings";
		arrTrans[TRN_OPENING_BALANCE_SECURITY] = "BBal Security";
		arrTrans[TRN_OPENING_BALANCE_CASH] = "BBal Cash";
		arrTrans[TRN_EXPENSE_PETTY_CASH] = "Petty cash account expense";
		arrTrans[TRN_DEPOSIT_PETTY_CASH] = "Petty cash account deposit";
		arrTrans[TRN_WITHDRAWAL] = "Withdrawal";
		arrTrans[TRN_WITHDRAWAL_VALUE] = "Withdrawal announced/valued";
		arrTrans[TRN_WITHDRAWAL_PAYMENT] = "Withdrawal paid";
		arrTrans[TRN_CHARGES_PAID] = "Charges paid";
		arrTrans[TRN_FOREIGN_TAX] = "Foreign tax";  
		arrTrans[TRN_CHARITY] = "Charitable Donation";  
		arrTrans[TRN_CHARITY_EQUALLY_ALLOCATED] = "Charitable Donation (by member)";
		arrTrans[TRN_EXPENSE_EQUALLY_ALLOCATED] = "Expense (by member)";  
		arrTrans[TRN_BASIS_ADJ] = "Realized Gain"; 

		arrDistr[DIST_BASIS_ADJUSTMENT] = "Year-end Basis Adjustment"; 
		arrDistr[DIST_DIVIDEND] = "Dividend";
		arrDistr[DIST_QDIVIDEND] = "Qualifying Dividend";  
		arrDistr[DIST_RETURN_OF_CAPITAL] = "Return of Capital";
		arrDistr[DIST_INTEREST] = "Interest";
		arrDistr[DIST_EXPENSE] = "Expense";
		arrDistr[DIST_EXPENSE_NODEDUCT] = "Nondeductable Expense";
		arrDistr[DIST_FOREIGN_TAX] = "Foreign Tax";
		arrDistr[DIST_US_STCG] = "Short Term Capital Gain";
		arrDistr[DIST_US_STCG_POST_55] ="Post May-5 Short Term Capital Gain";
		arrDistr[DIST_US_MTCG] = "Medium Term Capital Gain";
		arrDistr[DIST_US_LTCG] = "Long Term Capital Gain";  
		arrDistr[DIST_US_LTCG_POST_55] = "Post May-5 Long Term Capital Gain";
		arrDistr[DIST_US_5YCG] = "5 Year Capital Gain";
		arrDistr[DIST_MONEY_MARKET_DIVIDEND] = "Money Market Dividend";
		arrDistr[DIST_INCOME] = "Income";  
		arrDistr[DIST_TAX_FREE_INTEREST] = "Tax-free Interest";
		arrDistr[DIST_CHARITY] = "Charitable Donation";
	}

	/**
	 * Returns the mapped name, else "Account #id", or "" for ids of 0 or less, which the ledgers
	 * use to mean no account.
	 */
	private String getAccountName(long id)
	{
		if (AccountName.containsKey(id + ""))
		{
			return (String) AccountName.get(id + ""); 
		}
		else
		{
			// Ids of 0 or less have no account, so the message gets an empty name.
			if (id <= 0) return ""; 

			return "Account #" + id;
		}
	}
	
	private String getSecurityName(long id)
	{
		if (SecurityName.containsKey(id + ""))
		{
			return (String) SecurityName.get(id + ""); 
		}
		else
		{
			if (id <= 0) return ""; 

			return "Security #" + id;
		}
	}

	private String getMemberName(long id)
	{
		if (MemberName.containsKey(id + ""))
		{
			return (String) MemberName.get(id + ""); 
		}
		else
		{
			if (id <= 0) return ""; 

			return "Member #" + id;
		}
	}

	/**
	 * An index outside arrTrans throws ArrayIndexOutOfBoundsException, which is caught and turned
	 * into "", so a bad code never stops an upload while building messages.
	 */
	private String getTransactionName(int id)
	{
		String result = "";

		try 
		{
			result = arrTrans[id];
		}
		catch (Exception e)
		{
			result = "";
		}

		return result;
	}

	/**
	 * Same as getTransactionName, over arrDistr's 20 slots.
	 */
	private String getDistributionName(int id)
	{
		String result = "";

		try 
		{
			result = arrDistr[id];
		}
		catch (Exception e)
		{
			result = "";
		}

		return result;
	}


	/**
	 * Merges security ledger rows that share transaction, security, lot, encoded type and date
	 * text, adding Shares, CostBasis and SaleBasis into the first row found. Because
	 * encode_SL_type maps most types to 0, a sell and a buy row with the same key merge, and the
	 * merged row keeps the first row's TransactionType. The Vector is refilled from the Hashtable,
	 * so row order afterwards is unspecified; every DateStamp must be non-null or toString throws.
	 */
	private void consolidateRecords()
	{
		Enumeration e = securityLedgers.elements();
		Hashtable h = new Hashtable();

		while(e.hasMoreElements())
		{
			SecurityLedger sl = (SecurityLedger) e.nextElement();

			// Calendar.toString includes the time and other fields, so rows only merge when their
			// Calendars print identically, not merely fall on the same day.
			String Key = sl.Transaction + "_" + sl.Security + "_" +
				     sl.TaxLot + "_" + encode_SL_type(sl.TransactionType) + "_" + sl.DateStamp.toString();

                        if( h.containsKey(Key))
			{
				System.out.println("Consolidating record with key = " + Key);
				SecurityLedger foundSl = (SecurityLedger) h.get(Key);
				foundSl.Shares += sl.Shares;
				foundSl.CostBasis += sl.CostBasis;
				foundSl.SaleBasis += sl.SaleBasis;
			}
			else
			{
				h.put(Key, sl);
			}
		}

		// Clearing and refilling keeps the same Vector object while dropping the rows merged away.
		securityLedgers.clear();

		Enumeration e2 = h.elements();

		while(e2.hasMoreElements())
		{
			SecurityLedger sl = (SecurityLedger) e2.nextElement();
			securityLedgers.add(sl);
		}
	}

	/**
	 * Records a purchase as one transaction with a new tax lot, a trade, a cash entry and a
	 * security ledger row on that lot. The cash entry uses the CostBasis argument with its sign as
	 * given, while the lot's basis is computed from price and charges. Returns the new transaction
	 * number.
	 */
	public long addBuy(Calendar DateStamp,
						long Security,
						double Shares,
						long CashAccount,
						double price_per_share,
						double Commission,
				  		double ServiceCharge,
						long Block,
						String ExternalKey,
						double price,
						double CostBasis, 
						String user_remarks, boolean oldStyle)
	{
		// Both counters advance, so this transaction and its lot get fresh ids that no earlier row
		// uses.
		transactionId++;
		taxLotId++;

		transactions.add(new Transaction(transactionId, TRN_BUY_SECURITY, DateStamp, user_remarks));
		taxLots.add(new TaxLot(taxLotId, transactionId, DateStamp, Security, Block, ExternalKey));
		trades.add(new Trade(transactionId, price, Commission, ServiceCharge, Shares, false, oldStyle, DateStamp));
		// The cash entry carries CostBasis exactly as passed; no sign is applied here.
		tAccountEntries.add(new TAccountEntry(transactionId, CashAccount, CostBasis, DateStamp));
		// Basis is the total price plus commission, plus the service charge for non-old-style
		// trades dated 2001 or later; e.g. 1000 + 10 + 2 = 1012 for a 2005 trade but 1010 for a
		// 2000 trade or when oldStyle is set.
		double dCostBasis =  price + Commission;
		if (!oldStyle && DateStamp.get(DateStamp.YEAR) >= 2001)
			dCostBasis += ServiceCharge;

		securityLedgers.add(new SecurityLedger(transactionId, TRN_BUY_SECURITY, Security, DateStamp, Shares, taxLotId, dCostBasis, CashAccount, 0));

		return transactionId;
	}

	/**
	 * Records a dividend reinvestment: a new lot, a trade, an income row worth the full
	 * reinvestment, and a ledger row adding the shares. When the income is a return of capital,
	 * the reinvested basis is also taken off the security's other lots dated on or before the
	 * reinvestment. No cash entry is made.
	 */
	public long addBuyDRIP(Calendar DateStamp, 
						   Calendar ExDivDate, 
						   long Security, 
						   double Shares, 
						   double Commission, 
						   double ServiceCharge, 
						   int IncomeType, 
						   double price, 
						   long Block, 
						   String ExternalKey,
						   String user_remarks, boolean oldStyle)
	{
		transactionId++;
		taxLotId++;

		// Account 0 means the income row has no cash account and is written as NULL.
		long cash_account_id = 0;

		transactions.add(new Transaction(transactionId, TRN_DRIP_BUY, DateStamp, user_remarks));
		taxLots.add(new TaxLot(taxLotId, transactionId, DateStamp, Security, Block, ExternalKey));
		trades.add(new Trade(transactionId, price, Commission, ServiceCharge, Shares, false, oldStyle, DateStamp));
		// The income amount always includes the service charge, whatever the date or oldStyle,
		// unlike the lot basis below.
		incomes.add(new Income(transactionId, IncomeType, Security, price + Commission + ServiceCharge, cash_account_id, DateStamp,ExDivDate));

		double dCostBasis = price + Commission;
		if (!oldStyle && DateStamp.get(DateStamp.YEAR) >= 2001)
			dCostBasis += ServiceCharge;

		// Return of capital: sum each earlier lot's net shares in h, then give each lot with
		// non-zero shares a negative basis row for its part of dCostBasis.
		if (IncomeType == DIST_RETURN_OF_CAPITAL) 
		{
			Hashtable h = new Hashtable();
			double total = 0;

			for (int i = 0; i < securityLedgers.size(); i++)
			{
				SecurityLedger sl = (SecurityLedger) securityLedgers.get(i);
				if (sl.Security != Security) continue;
				// Skip rows without a lot and the lot just created; its row is only added after
				// this block, so excluding it here keeps it out of the split.
				if ((sl.TaxLot == 0) || (sl.TaxLot == taxLotId)) continue;
				// Rows dated later than the reinvestment are ignored, so lots bought afterwards
				// get no part of the reduction.
				if (sl.DateStamp.getTime().getTime() > DateStamp.getTime().getTime()) continue;

				if (!h.containsKey(sl.TaxLot + ""))
					h.put(sl.TaxLot + "", sl.Shares + "");				
				else
				{
					double shares = Double.parseDouble(h.get(sl.TaxLot + "") + "");
	

					shares += sl.Shares;

					h.remove(sl.TaxLot + ""); 				
					h.put(sl.TaxLot + "", shares + "");
				}

				total += sl.Shares;
			}

			double sum_of_basis = 0;

			for (Enumeration e = h.keys(); e.hasMoreElements(); )
			{
				String key = e.nextElement().toString();

				double shares = Double.parseDouble(h.get(key) + "");

				// Lots whose net shares are within 1e-7 of zero count as closed and take no share.
				if (Math.abs(shares) < 0.0000001) continue;
				sum_of_basis +=  getBlockCostBasis(Long.parseLong(key), Security);
			}	

			for (Enumeration e = h.keys(); e.hasMoreElements(); )
			{
				String key = e.nextElement().toString();

				double shares = Double.parseDouble(h.get(key) + "");
	
				if (Math.abs(shares) < 0.0000001) continue;

				double ratio = 0;

				// Up to 2003 the split follows lot basis, where getBlockCostBasis counts all rows
				// of the lot whatever their date. E.g. bases 3000 and 1000 with a 400 reinvestment
				// give -300 and -100.
				if (!(Math.abs(sum_of_basis) < 0.0000001))
					ratio = getBlockCostBasis(Long.parseLong(key), Security)/sum_of_basis;

				// From 2004 the split follows shares instead: 100 and 50 shares give 2/3 and 1/3
				// of 400, about -266.67 and -133.33. When total is near zero the basis ratio is
				// kept.
				if (DateStamp.get(Calendar.YEAR) >= 2004 && Math.abs(total) > 0.0000001)
					ratio = shares/total;

				// Zero-share row that only lowers the lot's basis; its RoC type encodes to 2 in
				// the written ledger.
				securityLedgers.add(new SecurityLedger(transactionId, 
                                    				   TRN_RETURN_OF_CAPITAL,
                                    				   Security,
                                    				   DateStamp,
                                    				   0,
                                    				   Long.parseLong(key),
                                    				   -(dCostBasis) * ratio,
                                    				   0,
                                    			       0));
			}

		}

		// Added last so the return-of-capital scan above never sees the new lot's own shares.
		securityLedgers.add(new SecurityLedger(transactionId, 
											   TRN_DRIP_BUY,
											   Security,
											   DateStamp,
											   Shares,
											   taxLotId,
											   dCostBasis,
											   0,
											   0));
		return transactionId;
	}

	/**
	 * Records a year-end basis adjustment for one member: a distribution of type
	 * DIST_BASIS_ADJUSTMENT and a zero-unit ledger row of type TRN_BASIS_ADJ, both with the
	 * absolute value of CostBasis, so the caller's sign is dropped.
	 */
	public long addYearEndAdj(Calendar DateStamp, long Member, double CostBasis, String user_remarks)
	{
		transactionId++;
		transactions.add(new Transaction(transactionId, TRN_POST_EARNINGS, DateStamp, user_remarks));
	
		// Math.abs makes -250 and 250 produce the same positive adjustment.
		distributionToMembers.add(new DistributionToMember(transactionId, Member,Math.abs(CostBasis), DIST_BASIS_ADJUSTMENT, DateStamp));
		valuationUnitLedgers.add(new ValuationUnitLedger(transactionId, TRN_BASIS_ADJ, Member, DateStamp,0,0,Math.abs(CostBasis), true));
		
		return transactionId;
	}

	/**
	 * Records a sale spread over the caller's SaleLot2 items: one trade and one cash entry for the
	 * whole sale, then per item a ledger row removing its shares and basis from the lot found by
	 * external key. A lot is created when no key matches. Nothing is returned, although a
	 * transaction number is used.
	 */
	public void addSell(Calendar DateStamp,
						long Security,
						Vector SaleLots, //kollektsija SaleLot2
						double price_per_share,
                      	double Commission,
						long CashAccount,
						String user_remarks)
	{
		transactionId++;

		double total_shares = 0;
		for (int i = 0; i < SaleLots.size(); i++)
			total_shares += ((SaleLot2) SaleLots.elementAt(i)).number_of_shares;

		// Net proceeds, e.g. 100 shares at 20 with 10 commission give 1990; this goes to the cash
		// entry.
		double CostBasis = price_per_share * total_shares - Commission; // v proceede
		transactions.add(new Transaction(transactionId, TRN_SELL_SECURITY, DateStamp, user_remarks));

		// The trade's Price field gets the gross total, 2000 in that example, not the per-share
		// price.
		trades.add(new Trade(transactionId, price_per_share * total_shares, Commission, 0, total_shares, false, false, DateStamp));
		tAccountEntries.add(new TAccountEntry(transactionId, CashAccount, CostBasis, DateStamp));

		for (int i = 0; i < SaleLots.size(); i++)
		{
			// Per lot, sale basis is its gross proceeds less its share of commission, e.g. 40 of
			// 100 shares at 20 with 10 commission give 800 - 4 = 796; the lot's basis falls by the
			// caller's amount.
			SaleLot2 sl = (SaleLot2) SaleLots.elementAt(i);
			String external_key = sl.external_key;
			double number_of_shares = sl.number_of_shares;
			double amount = sl.amount; 

			// szytajem ID
			long Block = 0;

			// The first lot whose key equals the item's key wins; an empty key never matches, so
			// items without a key always get a new lot.
			for (int j = 0; j < taxLots.size(); j++)
			{
				TaxLot lot = (TaxLot) taxLots.get(j);
				// lot.ExternalKey must be non-null here, while a null external_key simply fails to
				// match.
				if ( lot.ExternalKey.equals(external_key))
					if ( external_key.length() > 0)
					{
						Block = lot.ID;
						break;
					}
			}

			// A lot created here has an empty key, so later lookups by key cannot find it again.
			// Items with zero shares still reach this step, but no ledger row is written for them.
			if (Block == 0)
			{
				// takogo bloka net. dobavljaem novyj blok
				taxLotId++;
				taxLots.add(new TaxLot(taxLotId, transactionId, DateStamp, Security, 0, ""));
				Block = taxLotId;
			}

			// dobavljaem zapis security ledger
			if ( number_of_shares != 0 )
				securityLedgers.add(new SecurityLedger(transactionId,
							TRN_SELL_SECURITY,
						   	Security,
						   	DateStamp,
						   	-number_of_shares,
						   	Block,
					  		-(amount),
						   	CashAccount,
						   	number_of_shares * price_per_share - (Commission * number_of_shares / total_shares)));
		}
	}

	/**
	 * Records a split for all lots of a security. For each lot it adds a TRN_SPLIT row of
	 * post-split shares and a TRN_CASHBACK_FOR_FRACTION row taking back NewShares in the same
	 * proportion, with basis and sale basis spread by the lot's cost fraction. The last lot takes
	 * the remainders so the rows add up to exactly TotalShares + NewShares and NewShares.
	 */
	public long addSplit(Calendar DateStamp,
		long Security,
		double TotalShares, // kolichestvo akcij do splita
		double Price,
		double NewShares,
		double CostBasis,
		long CashAccount,
		String user_remarks)
	{
		transactionId++;

		transactions.add(new Transaction(transactionId, TRN_SPLIT, DateStamp, user_remarks));
		// The split record stores the post-split count, pre-split shares plus new shares.
		splits.add(new Split(transactionId, Security, TotalShares + NewShares));
		// Cash received for the split is booked at Price on CashAccount; the same Price is spread
		// as sale basis below.
		tAccountEntries.add(new TAccountEntry(transactionId, CashAccount, Price, DateStamp));

		Vector v = new Vector();
		Vector frs = new Vector();
		Vector fcbs = new Vector();

		// Totals are taken before any split rows are added, so fractions reflect holdings just
		// before this call, including rows of any date.
		double total_amount_shares = getSecurityShares(Security);
		double total_amount_cost = getSecurityCostBasis(Security);

		for(Enumeration e = securityLedgers.elements(); e.hasMoreElements(); )
		{
			SecurityLedger sl = (SecurityLedger) e.nextElement();
			if (sl.Security != Security) continue;
			if (sl.TaxLot == 0) continue;
			// v, frs and fcbs are parallel lists: index i holds a lot, its share fraction and its
			// cost fraction, filled once per distinct lot in ledger order.
			if (v.contains(sl.TaxLot + "")) continue;
			v.add(sl.TaxLot + "");

			// With no net shares in the security every fraction is 0, so all lots but the last get
			// nothing and the last takes the whole count through the remainder step.
			if ( total_amount_shares != 0 )
			{
				double shares = getBlockShares(sl.TaxLot, Security);
				frs.add((shares/total_amount_shares) + "");
			}
			else
			{
				frs.add("0");
			}

			if ( total_amount_cost != 0 )
			{
				double cost_basis = getBlockCostBasis(sl.TaxLot, Security);
				fcbs.add((cost_basis/total_amount_cost) + "");
			}
			else
			{
				fcbs.add("0");
			}
		}
		
		// obrabatyvaem najdennye bloki
		double share_prev = TotalShares + NewShares;
		// share_prev and share_altered count down what is still unassigned, which the last lot
		// receives.
		double share_altered = NewShares;

		for (int i = 0; i < v.size(); i++)
		{
			long lTaxLot = Long.parseLong(v.get(i) + "");
			double share_fraction = Double.parseDouble(frs.get(i) + "");; // dolja kolichestva akcij, prishedsh'ejsja dla etogo bloka posle splita
			double cost_basis_fract = Double.parseDouble(fcbs.get(i) + "");;

			// Each lot's part comes from CUtils.round at 6 places; e.g. fractions 0.6 and 0.4 with
			// 100 + 100 shares give the first lot +120 and -60.
			double share_added_fract = CUtils.round((TotalShares + NewShares) * share_fraction, 6);
			double share_added_fract2 = CUtils.round(NewShares * share_fraction, 6);

			// The last lot gets exactly what remains, e.g. 200 - 120 = 80 and 100 - 60 = 40, so
			// rounding never leaves shares unassigned.
			if ( i == v.size()-1)
			{
				// obrabotka poslednego bloka
				share_added_fract = share_prev;
				share_added_fract2 = share_altered;
			}

			// The post-split shares row carries no basis; basis moves only through the cash-back
			// row.
			securityLedgers.add(new SecurityLedger(transactionId, TRN_SPLIT, Security, DateStamp, share_added_fract, lTaxLot, 0, 0, 0));
			// The cash-back row removes the lot's part of NewShares and CostBasis times its cost
			// fraction, with Price times the same fraction as sale basis.
			securityLedgers.add(new SecurityLedger(transactionId, TRN_CASHBACK_FOR_FRACTION, Security, DateStamp, -share_added_fract2, lTaxLot, -(CostBasis * cost_basis_fract), CashAccount, Price * cost_basis_fract));
			share_prev = share_prev - share_added_fract;
			share_altered = share_altered - share_added_fract2;
		}
		
		return transactionId;
	}

	/**
	 * Records a spinoff or merger on a source security and spreads the received securities over
	 * lots. A merger removes the caller's sold lots from the source security; a spinoff lowers
	 * each open source lot's basis by its part of CostBasis. Then each contribution adds shares
	 * and basis to a lot of the received security. Any fractional share is paid out in cash
	 * through a matching cash-back row.
	 */
	public long addSpinoffMerger(Calendar DateStamp,
								 long Security,
								 double new_security_value,
								 Vector spin_offs,
								 Vector contributions,
								 Vector sold_contributions,
								 Vector fractional_contributions,
					  			 double CostBasis,
								 double cash_contribution,
								 long CashAccount,
								 boolean isMerger,
								 String user_remarks)
	{
		transactionId++;

		int TransactionType = TRN_SPINOFF;
		if (isMerger) TransactionType = TRN_MERGER;

		transactions.add(new Transaction(transactionId, TransactionType, DateStamp, user_remarks));
		// The whole cash paid for fractions is booked once; below it is spread as sale basis over
		// the cash-back rows.
		tAccountEntries.add(new TAccountEntry(transactionId, CashAccount, cash_contribution, DateStamp));

		double total_new_security_value = 0; // obshchaja rynochnaja kotirovka new security

		// For each received security a Spinoff row is stored, and total_new_security_value adds
		// its price times the fractional shares of every matching FrCost; e.g. price 20 and 0.4
		// fractional shares give 8.
		for (int i = 0; i < spin_offs.size(); i++)
		{
			SpinOff so = (SpinOff) spin_offs.elementAt(i);
			// 1. dobavlenie v spinoffs
			spinoffs.add(new Spinoff(transactionId, Security, so.securityId, so.costBasisFraction, so.shares, so.pricePerShare, new_security_value, DateStamp));

			// 2. schitaem total_new_security_value
			// nuzhno dlja distribucii cennosti vstrechnyh balov sredi novyh akcij

			for (int j = 0; j < fractional_contributions.size(); j++)
			{
				FrCost fc = (FrCost) fractional_contributions.get(j);
				if (fc.securityId == so.securityId)
					total_new_security_value += so.pricePerShare * fc.shares;	
			}
		}

		// Per received security id, the totals of contributed shares and amounts, used as
		// denominators when a fraction is spread over several contributions of the same security.
		Hashtable hAllSharesLots = new Hashtable();
		Hashtable hAllMoneyLots = new Hashtable();

		for (int i = 0; i < contributions.size(); i++)
		{
			SpinOff2 so;
			so = (SpinOff2) contributions.elementAt(i);	
			if (!hAllSharesLots.containsKey(so.securityId + ""))
				hAllSharesLots.put(so.securityId + "", so.shares + "");
			else
			{
				double shares = Double.parseDouble(hAllSharesLots.get(so.securityId + "") + "");
				shares += so.shares;

				hAllSharesLots.remove(so.securityId + "");
				hAllSharesLots.put(so.securityId + "", shares + "");
			}

			if (!hAllMoneyLots.containsKey(so.securityId + ""))
				hAllMoneyLots.put(so.securityId + "", so.amount + "");
			else
			{
				double amount = Double.parseDouble(hAllMoneyLots.get(so.securityId + "") + "");
				amount += so.amount;

				hAllMoneyLots.remove(so.securityId + "");
				hAllMoneyLots.put(so.securityId + "", amount + "");
			}
		}

		// Merger: each sold lot is found by key and gets a row removing its shares and amount from
		// the source security.
		if (isMerger)
		{
			for (int i = 0; i < sold_contributions.size(); i++)
			{
				TaxLot taxLot;
				MergerCls mrg = (MergerCls) sold_contributions.elementAt(i);

				long lTaxLot = 0;
				// No break here, so the last lot with a matching non-empty key is used.
				for (int j = 0; j < taxLots.size(); j++)
				{
					taxLot = (TaxLot) taxLots.get(j);
					if (taxLot.ExternalKey.equals(mrg.externalKey))
						if (taxLot.ExternalKey.length() > 0)
							lTaxLot = taxLot.ID;
				}

				// With no matching key a new empty-key lot is made for the source security, so the
				// removal still has a lot to sit on.
				if ( lTaxLot == 0)
				{
					System.out.println("!!!!!Blia, net podhodiaschego bloka dlia merger");
					// net podhodiaschego bloka
					taxLotId++;
					taxLots.add(new TaxLot(taxLotId, transactionId, DateStamp, Security, 0, ""));
					lTaxLot = taxLotId;
				}

				SecurityLedger sl = new SecurityLedger(transactionId, TransactionType, Security, DateStamp, -mrg.shares, lTaxLot, -mrg.amount, 0, 0);
				securityLedgers.add(sl);
			}
		}
		else
		{
			// Spinoff: lots keep their shares and only lose basis in proportion to their part of
			// the source security's total basis.
			Hashtable	hCostBasisFract = new Hashtable();
			Hashtable   hTaxLotShares = new Hashtable();

			// v statuse Spinoff. obshchaja baza razdelena po TaxLot proraspredeniju

			double total_cost_amount = getSecurityCostBasis(Security);
			
			for (int i = 0; i < securityLedgers.size(); i++)
			{
				SecurityLedger sl = (SecurityLedger) securityLedgers.get(i);
				if (sl.Security != Security) continue;
				if (sl.TaxLot == 0) continue;
				// Only rows dated strictly before the event count, so rows added by this same call
				// are ignored.
				if (sl.DateStamp.getTime().getTime() >= DateStamp.getTime().getTime()) continue;
				if (!hTaxLotShares.containsKey(sl.TaxLot + ""))
				{
					// dobavljaem novoe znachenie
					hTaxLotShares.put(sl.TaxLot + "", sl.Shares + "");
					// A lot's cost fraction is taken when it is first seen, e.g. a 4000 basis out
					// of 10000 gives 0.4; with no total basis the fraction is 0.
					if ( total_cost_amount != 0 )
					{
						double cost_amount_fract = getBlockCostBasis(sl.TaxLot, Security) / total_cost_amount;
						hCostBasisFract.put(sl.TaxLot + "", cost_amount_fract + "");
					}
					else
						hCostBasisFract.put(sl.TaxLot + "", "0");
				}
				else
				{
					double shares = Double.parseDouble(hTaxLotShares.get(sl.TaxLot + "") + "");
					shares += sl.Shares;

					hTaxLotShares.remove(sl.TaxLot + "");
					hTaxLotShares.put(sl.TaxLot + "", shares + ""); 
				}
			}

			Enumeration e = hTaxLotShares.keys();

			while(e.hasMoreElements())
			{
				String	TaxLot = e.nextElement().toString();

				double shares = Double.parseDouble(hTaxLotShares.get(TaxLot) + "");
				// Lots already sold down to exactly zero shares get no basis reduction.
				if (shares == 0) continue;

				long TaxLotLong = Long.parseLong(TaxLot);
				double cost_basis_frac = Double.parseDouble(hCostBasisFract.get(TaxLot) + "");

				// Zero-share row cutting the lot's basis, e.g. 0.4 of a 2500 CostBasis gives
				// -1000.
				SecurityLedger sl = new SecurityLedger(transactionId, TransactionType, Security, DateStamp, 0, TaxLotLong, -CostBasis * cost_basis_frac, 0, 0);
				securityLedgers.add(sl);
			}
		}

		// Each contribution goes on the lot with its external key that is not yet used for the
		// same receiving security, so repeated keys spread over distinct lots. hTaxLotsDone holds
		// the "securityId-lotId" pairs already used. A lot created here records the source
		// Security, not the receiving one.
		Hashtable hTaxLotsDone = new Hashtable();
		for (int i = 0; i < contributions.size(); i++)
		{
			long lTaxLot = 0;
			TaxLot taxLot;
			SpinOff2 so = (SpinOff2) contributions.elementAt(i); 
			for (int j = 0; j < taxLots.size(); j++)
			{
				taxLot = (TaxLot) taxLots.get(j);
				if (taxLot.ExternalKey.equals(so.externalKey))
					if (taxLot.ExternalKey.length() > 0)
						if (!hTaxLotsDone.containsKey(so.securityId + "-" + taxLot.ID))
							lTaxLot = taxLot.ID;
			}

			if ( lTaxLot == 0 )
			{
				System.out.println("!!!!!!!!Blia, net podhodiaschego bloka dlia spinoff");
				// ne najden takoj blok dobavljaem
				taxLotId++;
				taxLots.add(new TaxLot(taxLotId, transactionId, DateStamp, Security, 0, ""));
				lTaxLot = taxLotId;
			}

			// Totals for the contribution's security; every contribution has an entry because the
			// maps were filled from the same list.
			double all_shares_on_lot = Double.parseDouble(hAllSharesLots.get(so.securityId + "") + "");
			double all_money_on_lot = Double.parseDouble(hAllMoneyLots.get(so.securityId + "") + "");

			double ma_share_raspredelenie = 0;
			double cost_basis_ma_raspredelenie = 0;
			double share_raspredelenie = 0;

			// Share ratio of this contribution within its security, e.g. 30 and 10 shares give
			// 0.75 and 0.25; it stays 0 when the total is 0.
			if (all_shares_on_lot != 0)
				share_raspredelenie = so.shares / all_shares_on_lot;

			if (all_money_on_lot != 0)
				ma_share_raspredelenie = so.amount / all_money_on_lot;

			double fr_amount = 0;
			double fr_shares = 0;

			// When several FrCost items match the security, the last one's amount and shares are
			// used.
			for (int j = 0; j < fractional_contributions.size(); j++)
			{
				FrCost fr = (FrCost) fractional_contributions.get(j);
				if (fr.securityId == so.securityId)
				{
					fr_amount = fr.amount;
					fr_shares = fr.shares;
				}
			}

			hTaxLotsDone.put(so.securityId + "-" + lTaxLot, "1");

			// With no money ratio the full fractional amount is given to this contribution instead
			// of a share of it.
			if (ma_share_raspredelenie != 0)
				cost_basis_ma_raspredelenie = ma_share_raspredelenie;
			else
				cost_basis_ma_raspredelenie = 1;

			// Adds the contribution plus its part of the fraction, e.g. 30 + 0.4 x 0.75 = 30.3
			// shares, with its amount plus its part of the fractional amount as basis.
			SecurityLedger sl = new SecurityLedger(transactionId, TransactionType, so.securityId, DateStamp, so.shares + fr_shares * share_raspredelenie, lTaxLot, so.amount + fr_amount * cost_basis_ma_raspredelenie, 0, 0);
			securityLedgers.add(sl);

			// Takes that fractional part back out for cash. Sale basis is the cash times this
			// part's value over total_new_security_value, e.g. 12 x (0.3 x 20 / 8) = 9 and 12 x
			// (0.1 x 20 / 8) = 3, which adds up to 12.
			sl = new SecurityLedger(transactionId, TRN_CASHBACK_FOR_FRACTION, so.securityId, DateStamp, -fr_shares * share_raspredelenie, lTaxLot, -fr_amount * cost_basis_ma_raspredelenie, CashAccount, total_new_security_value != 0 ? cash_contribution * (fr_shares * share_raspredelenie * so.pricePerShare / total_new_security_value) : 0);
			securityLedgers.add(sl);
		}

		return transactionId;
	}

	/**
	 * Moves cash between two accounts as one transaction with a negative entry on the source and a
	 * positive one on the target, so the pair nets to zero.
	 */
	public long addCashTransfer(Calendar DateStamp,
								long FromAccount,
						    	long ToAccount,
						    	double Amount,
						    	String user_remarks)
	{
		// A transfer to the same account records nothing and returns 0, which is never a real
		// transaction number.
		if (FromAccount == ToAccount) return 0;
		transactionId++;

		transactions.add(new Transaction(transactionId, TRN_CASH_TRANSFER, DateStamp, user_remarks));

		tAccountEntries.add(new TAccountEntry(transactionId, FromAccount, -Amount, DateStamp));
		tAccountEntries.add(new TAccountEntry(transactionId, ToAccount, Amount, DateStamp));

		return transactionId;
	}

	/**
	 * Records income from a security with an income row and a positive cash entry. For return of
	 * capital it also lowers the basis of the security's lots dated on or before the payment. Any
	 * amount above their combined basis is booked as sale basis instead.
	 */
	public long addSecurityIncome(Calendar DateStamp,
								  Calendar ExDivDate,
								  long Security,
								  int IncomeType,
								  double amount,
								  long CashAccount,
								  String user_remarks)
	{
		transactionId++;
		taxLotId++;

		transactions.add(new Transaction(transactionId, TRN_SECURITY_INCOME, DateStamp, user_remarks));
		incomes.add(new Income(transactionId, IncomeType, Security, amount, CashAccount, DateStamp, ExDivDate));
		tAccountEntries.add(new TAccountEntry(transactionId, CashAccount, amount, DateStamp));

		// Same lot aggregation as in addBuyDRIP, except no lot is excluded, since this call
		// creates no lot row.
		if (IncomeType == DIST_RETURN_OF_CAPITAL)
		{
			Hashtable h = new Hashtable();
			double total = 0;

			for (int i = 0; i < securityLedgers.size(); i++)
			{
				SecurityLedger sl = (SecurityLedger) securityLedgers.get(i);
				if (sl.Security != Security) continue;
				if (sl.TaxLot == 0) continue;

				// Lots with rows dated after the payment are left out of the share sums.
				if (sl.DateStamp.getTime().getTime() > DateStamp.getTime().getTime()) continue;

                if (!h.containsKey(sl.TaxLot + ""))
					h.put(sl.TaxLot + "", sl.Shares + "");				
				else
				{
					double shares = Double.parseDouble(h.get(sl.TaxLot + "") + "");
					shares += sl.Shares;

					h.remove(sl.TaxLot + ""); 				
					h.put(sl.TaxLot + "", shares + "");
				}

				total += sl.Shares;
			}

			double sum_of_basis = 0;

			for (Enumeration e = h.keys(); e.hasMoreElements(); )
			{
				String key = e.nextElement().toString();
				double shares = Double.parseDouble(h.get(key) + "");

				if (Math.abs(shares) < 0.0000001) continue;
				sum_of_basis += getBlockCostBasis(Long.parseLong(key), Security);
			}

			double post_amount = 0;

			// Cap at the open basis: a 800 return against 500 of basis lowers basis by 500 and
			// leaves 300 as post_amount. The income and cash rows above already hold the full 800.
			if (amount > sum_of_basis)
			{
				post_amount = amount - sum_of_basis;
				amount = sum_of_basis;
			}

			for (Enumeration e = h.keys(); e.hasMoreElements(); )
			{
				String key = e.nextElement().toString();
				double shares = Double.parseDouble(h.get(key) + "");

				if (Math.abs(shares) < 0.0000001) continue;
				double ratio = 0;
				if (!(Math.abs(sum_of_basis) < 0.0000001))
					ratio =  getBlockCostBasis(Long.parseLong(key), Security)/sum_of_basis;

				// Ratios follow lot basis before 2004 and lot shares from 2004, as in addBuyDRIP.
				if (DateStamp.get(Calendar.YEAR) >= 2004 && Math.abs(total) > 0.0000001)
					ratio = shares/total;

				// Each lot loses its part of the capped amount and gets the same part of the
				// excess as sale basis.
				securityLedgers.add(new SecurityLedger(transactionId, TRN_RETURN_OF_CAPITAL, Security, DateStamp, 0, Long.parseLong(key), -(amount) * ratio, 0, post_amount * ratio));
			}

		}

		return transactionId;
	}

	/**
	 * Records foreign tax as an income row only, with cash account 0, so no cash entry is made and
	 * the database column is NULL.
	 */
	public long addForeignTax(Calendar DateStamp,
							  Calendar ExDivDate,
							  long Security,
							  double Amount, 
							  String user_remarks)
	{
		transactionId++;
		transactions.add(new Transaction(transactionId, TRN_FOREIGN_TAX, DateStamp, user_remarks));
		incomes.add(new Income(transactionId, DIST_FOREIGN_TAX, Security, Amount, 0, DateStamp, ExDivDate));

		return transactionId;
	}

	/**
	 * Records a member's opening balance as one unit row holding the units and the sum of cost
	 * basis and earnings.
	 */
	public long addBegBalMember(Calendar DateStamp,
								long MemberID,
								double CostBasis,
								double Earnings,
								double Units,
								String user_remarks)
	{
		transactionId++;
		
		int trnType = TRN_OPENING_BALANCE_MEMBER;
		// Any non-zero Earnings switches the type to the earnings opening balance, for both the
		// transaction and the unit row.
		if (Earnings != 0) trnType = TRN_OPENING_BALANCE_EARNINGS;

		transactions.add(new Transaction(transactionId, trnType, DateStamp, user_remarks));
		valuationUnitLedgers.add(new ValuationUnitLedger(transactionId, trnType, MemberID, DateStamp, Units, 0, CostBasis + Earnings, true));
		return transactionId;
	}


	/**
	 * Records an opening security holding on the lot with the given external key, making the lot
	 * with TaxDate as its tax date when no key matches. Returns the transaction number.
	 */
	public long AddBegBalSecurity(Calendar DateStamp,
								  Calendar TaxDate,
								  long Security,
								  double Shares,
								  double CostBasis,
								  String user_remarks, String external_key, long account_id)
	{
		transactionId++;
		transactions.add(new Transaction(transactionId, TRN_OPENING_BALANCE_SECURITY, DateStamp, user_remarks));

		// nahodim ispol'zuemyj blok
		long	TaxLot = 0;

		// The first lot with an equal key is used; unlike addSell there is no length check, so an
		// empty key matches the first lot that also has an empty key.
		for (int i = 0; i < taxLots.size(); i++)
		{
			TaxLot lot = (TaxLot) taxLots.get(i);
			if (lot.ExternalKey.equals(external_key))
			{
				TaxLot = lot.ID;
				break;
			}
		}
		// The new lot keeps external_key, so later sales, withdrawals and contributions can find
		// it by that key.
		if (TaxLot == 0)
		{
			taxLotId++;
			taxLots.add(new TaxLot(taxLotId, transactionId, TaxDate, Security, 0, external_key));
			TaxLot = taxLotId;
		}
		securityLedgers.add(new SecurityLedger(transactionId, TRN_OPENING_BALANCE_SECURITY, Security, DateStamp, Shares, TaxLot, CostBasis, 0, 0));
		return transactionId;
	}

	/**
	 * Opening cash balance, booked as a cash entry of Amount on AccountID.
	 */
	public long addBegBalCash(Calendar DateStamp,
							long AccountID,
							double Amount,
							String user_remarks)
	{
		transactionId++;
		transactions.add(new Transaction(transactionId, TRN_OPENING_BALANCE_CASH, DateStamp, user_remarks));
		tAccountEntries.add(new TAccountEntry(transactionId, AccountID, Amount, DateStamp));
		
		return transactionId;
	}

	/**
	 * Records an expense as an expense row and a negative cash entry of Amount on CashAccount.
	 */
	public long addExpense(Calendar DateStamp,
							double Amount,
							long CashAccount,
				   			int DistributionScheme,
							boolean IsDeductable,
				   			String user_remarks)
	{
		transactionId++;

		transactions.add(new Transaction(transactionId, TRN_EXPENSE, DateStamp, user_remarks));

		expenses.add(new Expense(transactionId, DistributionScheme, IsDeductable, DateStamp, Amount, CashAccount));
		tAccountEntries.add(new TAccountEntry(transactionId, CashAccount, -(Amount), DateStamp));

		return transactionId;
	}

	/**
	 * Records an expense like addExpense and also charges it to the listed members in units: each
	 * gets -Amount / (member_count * total_weight). E.g. 90 over 3 members with weight 1 gives -30
	 * each.
	 */
	public long addExpenseEA(Calendar DateStamp,
							double Amount,
							long CashAccount,
				   			int DistributionScheme,
							double total_weight,
							Vector v,
				   			String user_remarks, boolean IsDeductable)
	{
		transactionId++;

		transactions.add(new Transaction(transactionId, TRN_EXPENSE, DateStamp, user_remarks));

		expenses.add(new Expense(transactionId, DistributionScheme, IsDeductable, DateStamp, Amount, CashAccount));
		tAccountEntries.add(new TAccountEntry(transactionId, CashAccount, -(Amount), DateStamp));

			Enumeration e = v.elements();
			int member_count = v.size();
			long MemberID = 0;
			
			for (int i = 0; i < v.size(); i++)
			{
				// With no members or a zero weight no unit rows are written, avoiding a division
				// by zero.
				if (member_count == 0 || total_weight == 0) continue;
				MemberID = Long.parseLong(e.nextElement() + "");
				System.out.println("- Adding deposit for member " + MemberID);

				// Each element of v is turned into a member id by parsing its string form, so it
				// must print as a whole number.
				valuationUnitLedgers.add(new ValuationUnitLedger(transactionId,
																 TRN_EXPENSE,
																 MemberID,
																 DateStamp,
																 -(Amount) / (member_count * total_weight),
																 CashAccount, 0, true));
			}

		return transactionId;
	}

	/**
	 * Records a charitable gift: a non-deductible expense row and a negative cash entry. By-member
	 * gifts also get unit rows, and the donated blocks are taken off their lots with sale basis at
	 * the given price.
	 */
	public long addCharity(Calendar DateStamp,
							double Amount,
							long CashAccount,
				   			int distribution_scheme,
							double total_weight,
							Vector members,
							Vector blocks,
							String user_remarks, double post_amount)
	{
		transactionId++;

		transactions.add(new Transaction(transactionId, TRN_CHARITY, DateStamp, user_remarks));

		// Gifts are always stored as non-deductible expenses.
		boolean IsDeductable = false;
		expenses.add(new Expense(transactionId, distribution_scheme, IsDeductable, DateStamp, Amount, CashAccount));
		tAccountEntries.add(new TAccountEntry(transactionId, CashAccount, -(Amount), DateStamp));

		// Units per member are -(Amount + post_amount) / (member_count * total_weight), e.g. 100 +
		// 20 over 4 members at weight 1 gives -30 each.
		if ( distribution_scheme == DIST_SCHEME_BY_MEMBER )
		{
			Enumeration e = members.elements();
			int member_count = members.size();
			long MemberID = 0;
			
			for (int i = 0; i < members.size(); i++)
			{
				if (member_count == 0 || total_weight == 0) continue;
				MemberID = Long.parseLong(e.nextElement() + "");
				System.out.println("- Adding charity for member " + MemberID);

				valuationUnitLedgers.add(new ValuationUnitLedger(transactionId,
																 TRN_CHARITY,
																 MemberID,
																 DateStamp,
																 -(Amount + post_amount) / (member_count * total_weight),
																 CashAccount, 0, true));
			}
		}

		// Each donated block is found by external key; the first equal key wins and an empty key
		// can match, as in AddBegBalSecurity.
		for (int i = 0; i < blocks.size(); i++)
		{
			WithdrawalBlock2 wb = (WithdrawalBlock2) blocks.elementAt(i);
			long lTaxLot = 0;

			for (int j = 0; j < taxLots.size(); j++)
			{
				TaxLot lot = (TaxLot) taxLots.get(j);
				if (lot.ExternalKey.equals(wb.external_key))
				{
					lTaxLot = lot.ID;
					break;
				}
			}

			// A block with no matching lot gets a new empty-key lot for its security dated at the
			// gift.
			if ( lTaxLot == 0 )
			{
				taxLotId++;
				taxLots.add(new TaxLot(taxLotId, transactionId, DateStamp, wb.security_id, 0, ""));
				lTaxLot = taxLotId;
			}

			// Removes the donated shares and the caller's basis amount from the lot, with shares
			// times price as sale basis.
			securityLedgers.add(new SecurityLedger(transactionId, 
						 						   TRN_CHARITY, 
                         							wb.security_id,
                         							DateStamp,
                         							-wb.number_of_shares,
                         							lTaxLot,
                         							-(wb.amount),
                         							CashAccount,
                         							wb.number_of_shares * wb.price_per_share)
                   		);
		}

		return transactionId;
	}	

	/**
	 * Petty cash spending, booked only as a negative cash entry on the petty cash account.
	 */
	public long addExpensePettyCash(Calendar DateStamp,
									double Amount,
									long PettyCashAccount,
									String user_remarks)
	{
		transactionId++;

		transactions.add(new Transaction(transactionId, TRN_EXPENSE_PETTY_CASH, DateStamp, user_remarks));
		tAccountEntries.add(new TAccountEntry(transactionId, PettyCashAccount, -(Amount), DateStamp));

		return transactionId;
	}

	/**
	 * Income on an account rather than a security: security 0 marks it as account income and the
	 * same amount is deposited to CashAccount.
	 */
	public long addAccountIncome(Calendar DateStamp,
								int incomeType,
								boolean isPettyCash,
								double Amount,
								long CashAccount,
								String user_remarks)
	{
		transactionId++;

		transactions.add(new Transaction(transactionId, TRN_ACCOUNT_INCOME, DateStamp, user_remarks));
		incomes.add(new Income(transactionId, incomeType, 0, Amount, CashAccount, DateStamp));
		tAccountEntries.add(new TAccountEntry(transactionId, CashAccount, Amount, DateStamp));

		return transactionId;
	}

	/**
	 * Records a member's petty cash deposit both as a deposit row and as a positive cash entry on
	 * the account.
	 */
	public long Deposit_Petty_Cash(Calendar DateStamp,
								   long Member, 
								   double Amount, 
								   long CashAccount, 
								   String user_remarks)
	{
		transactionId++;
		transactions.add(new Transaction(transactionId, TRN_DEPOSIT_PETTY_CASH, DateStamp, user_remarks));
		pettyCashDeposits.add(new PettyCashDeposit(transactionId, Member, Amount, DateStamp, CashAccount));
		tAccountEntries.add(new TAccountEntry(transactionId, CashAccount, Amount, DateStamp));
		return transactionId;
	}

	/**
	 * Records several member deposits as one transaction of the caller's type. Each member gets a
	 * unit row with its units and amount. The account gets one cash entry for the total, e.g.
	 * deposits of 50 and 75 give a single entry of 125.
	 */
	public long addDepositMultiple(Calendar DateStamp,
								  int deposit_type,
								   Vector vec, // vector of deposits
								   long CashAccount,
								   String user_remarks,
								   int valuation_statements)
	{
		transactionId++;
		transactions.add(new Transaction(transactionId, deposit_type, DateStamp, user_remarks));

		double Total = 0;
		// pribavljaem novye valuation unity
		
		Enumeration e = vec.elements();

		for(int i = 0; i < vec.size(); i++)
		{
			Deposit dep = (Deposit) e.nextElement();
		
			valuationUnitLedgers.add(new ValuationUnitLedger(transactionId,
															 deposit_type,
															 dep.member,
															 DateStamp,
															 dep.units,
															 CashAccount,
															 dep.amount, valuation_statements == 1));
			// Only the amounts are totalled; units go to each member's unit row alone.
			Total += dep.amount;
		}

		tAccountEntries.add(new TAccountEntry(transactionId, CashAccount, Total, DateStamp));

		return transactionId;
	}

	/**
	 * Records distributed earnings. Each Distribution2 becomes a DistributionToMember row, and
	 * post-May-5 parts of capital gains become extra rows. For each DIST_DIVIDEND item the member
	 * also gets a unit row holding the totals of all that member's items.
	 */
	public long addDistributions(Calendar DateStamp, Vector Distributions,
								String user_remarks)
	{
		transactionId++;

		transactions.add(new Transaction(transactionId, TRN_POST_EARNINGS, DateStamp, user_remarks));

		Enumeration e = Distributions.elements();

		while(e.hasMoreElements())
		{
			Distribution2 d = (Distribution2) e.nextElement();
	
			double amount = d.amount;

			// A dividend row also absorbs the member's qualifying dividends, e.g. 100 dividend and
			// 40 qualifying give a 140 dividend row while the qualifying row stays at 40.
			if (d.type == DIST_DIVIDEND) // qualifying dividends of the same member are added to the dividend
			{
			  	Enumeration em = Distributions.elements();
				while(em.hasMoreElements())
				{
					Distribution2 dm = (Distribution2) em.nextElement(); 
					if ( dm.type != DIST_QDIVIDEND) continue;
					if ( dm.member_id != d.member_id) continue;
					amount += dm.amount;
				}
			}

			distributionToMembers.add(new DistributionToMember(transactionId,
												 d.member_id,
												 amount,
												 d.type,
												 DateStamp));

			// A non-zero post_amount on a short- or long-term gain adds a second row of the
			// post-May-5 type beside the main one.
			if ( d.type == DIST_US_STCG && d.post_amount != 0)
			{
				distributionToMembers.add(new DistributionToMember(transactionId,
												 d.member_id,
												 d.post_amount,
												 DIST_US_STCG_POST_55,
												 DateStamp));
			}			

			if ( d.type == DIST_US_LTCG && d.post_amount != 0)
			{
				distributionToMembers.add(new DistributionToMember(transactionId,
												 d.member_id,
												 d.post_amount,
												 DIST_US_LTCG_POST_55,
												 DateStamp));
			}			

			// Sums the amounts and units of every item of the member; e.g. 100 dividend, 40
			// qualifying and 60 long-term gain give 200 of cost basis. A member with two dividend
			// items gets two such rows, each with the full totals.
			if ( d.type == DIST_DIVIDEND)
			{
			  	double acum_amount = 0;
			  	double acum_units = 0;

			  	Enumeration em = Distributions.elements();
				while(em.hasMoreElements())
				{
					Distribution2 dm = (Distribution2) em.nextElement(); 
					if ( dm.member_id != d.member_id) continue;

					acum_amount += dm.amount; 
					acum_units += dm.units;
				}

				// Read before this row is added: a member who currently has no units gets the
				// earnings as basis only, with 0 units.
				if (getMemberUnits(d.member_id) == 0) acum_units = 0;
				
				valuationUnitLedgers.add(new ValuationUnitLedger(transactionId, TRN_POST_EARNINGS, d.member_id,	DateStamp, acum_units, 0, acum_amount, true));
			}				
		}
		
	
		return transactionId;
	}

	/**
	 * Records a member withdrawal, either valued and paid together or valued on DateStamp and paid
	 * on paymentDate as a second transaction. It books any shares handed out, a Withdrawal header,
	 * the member's unit and basis change, liability rows for a separate payment, the cash paid and
	 * the member's distribution rows. Returns the last transaction number used, which is the
	 * payment transaction when one is made.
	 */
	public long addWithdrawal(Calendar DateStamp,
							  long MemberID,
							  long CashAccount,
							  double ValueWithdrawn,
							  Vector blocks, Vector Distributions,
							  double penalty, double flat_fee,
							  String user_remarks, boolean isNCAIWithdrawal,
							  boolean PenaltyAffectsCash, boolean withdrawalValued,
							  double withdrawalUnits,
							  boolean withdrawalUsesPadding,
							  double costbasisOffset,
							  double unitsOffset,
							  Calendar paymentDate)
	{
		// Valuation and payment are separate unless paymentDate is non-null and equals DateStamp
		// (Calendar.equals, so time and settings must match too); a null paymentDate counts as
		// separate.
		boolean hasSeparatePayment = !(paymentDate != null && paymentDate.equals(DateStamp));

		transactionId++;

		long transactionId1 = transactionId;
		long transactionId2 = transactionId;

		transactions.add(new Transaction(transactionId, 
										 hasSeparatePayment ? TRN_WITHDRAWAL_VALUE : TRN_WITHDRAWAL, 
										 DateStamp, 
										 user_remarks, withdrawalUsesPadding ? "oldstyle" : ""));

		// The payment transaction exists only when a payment date is given; otherwise
		// transactionId2 stays equal to the valuation transaction.
		if (hasSeparatePayment && paymentDate != null)
		{
			transactionId++;
			transactionId2 = transactionId;
			transactions.add(new Transaction(transactionId2, 
											 TRN_WITHDRAWAL_PAYMENT,
											 paymentDate, 
											 user_remarks,
											 ""));
		}

		double pos_ss_value = 0.0;
		double pos_sold_shares = 0.0;
		long lTaxLot = 0;

		Enumeration e = blocks.elements();

		// vstrechnye bloki
		while(e.hasMoreElements())
		{
			WithdrawalBlock2 wb = (WithdrawalBlock2) e.nextElement();
			lTaxLot = 0;
			// The first lot whose key equals the block's key is used; an empty key can match.
			for (int j = 0; j < taxLots.size(); j++)
			{
				TaxLot lot = (TaxLot) taxLots.get(j);
				if (lot.ExternalKey.equals(wb.external_key))
				{
					lTaxLot = lot.ID;
					break;
				}
			}

			// New lots and the share rows are dated paymentDate, so it must be non-null when
			// blocks are given, or consolidateRecords fails on the null date.
			if ( lTaxLot == 0 )
			{
				taxLotId++;
				taxLots.add(new TaxLot(taxLotId, transactionId2, paymentDate, wb.security_id, 0, ""));
				lTaxLot = taxLotId;
			}

			// Shares handed out leave their lot on the payment transaction, with shares times
			// price as sale basis.
			securityLedgers.add(new SecurityLedger(transactionId2, 
												   TRN_WITHDRAWAL,
												   wb.security_id,
												   paymentDate,
												   -wb.number_of_shares,
												   lTaxLot,
												   -(wb.amount),
												   CashAccount,
									  			   wb.number_of_shares * wb.price_per_share));

			// pos_ss_value totals the basis of the shares handed out; pos_sold_shares totals their
			// market value, shares times price.
			pos_ss_value += wb.amount;
			pos_sold_shares += wb.number_of_shares * wb.price_per_share;
		}

		// Constructor order puts 0 into ValueWithdrawn and the withdrawn value into CashAmount,
		// the field the writers store.
		withdrawals.add(new Withdrawal(transactionId1,
				hasSeparatePayment 
						? (paymentDate != null 
								? transactionId2 
								: 0) 
						: transactionId1,
				0,
											ValueWithdrawn,
				flat_fee, isNCAIWithdrawal, MemberID, DateStamp));

		// obrabotka v ledgerah
        // valuation ledger
		double distribSum = 0;
        	// By default the caller's unit count is booked as given.
        	double unitsA = withdrawalUnits; // kolichestvo otactnyh yunitov

		System.out.println("OK, Withdrawal, units=" + withdrawalUnits);

		// A full withdrawal removes all units: -(current units) - unitsOffset, e.g. 120 units with
		// offset 0 gives -120.
		if (isNCAIWithdrawal)
		{
			unitsA = -getMemberUnits(MemberID) - unitsOffset; 

			System.out.println("             newUnits=" + unitsA);
		}

		for (Enumeration en = Distributions.elements(); en.hasMoreElements(); )
		{
			Distribution2 d = (Distribution2) en.nextElement();
			if (d.type != DIST_US_STCG_POST_55 && d.type != DIST_US_LTCG_POST_55)
			{
				// Amounts beyond 1e9 in size are zeroed on the caller's object, so the
				// distribution rows below also use 0; post-May-5 items are left out of the sum.
				if ( Math.abs(d.amount) > 1000000000) d.amount = 0;
				distribSum += d.amount;
			}
		}

		// Basis change is the member's whole basis for a full withdrawal, else distributions minus
		// cash minus share basis; e.g. 50 - 1000 - 400 = -1350.
		valuationUnitLedgers.add(new ValuationUnitLedger(transactionId1,
														 TRN_WITHDRAWAL,
														 MemberID,
														 DateStamp,
														 unitsA,
														 CashAccount,
											 			 isNCAIWithdrawal ? -getMemberCostBasis(MemberID) - costbasisOffset : distribSum - ValueWithdrawn - pos_ss_value, 
														 true));

		// A separate payment is carried as a liability: -(cash + share value) at valuation,
		// cleared by the opposite amount at payment.
		if ( hasSeparatePayment )
		{
			liabilityLedgers.add(new LiabilityLedger(transactionId1, 
													 MemberID,
													 -(ValueWithdrawn) -pos_sold_shares,
													 DateStamp));

			// The zero-unit row ties the member to the payment transaction in the unit ledger.
			if (paymentDate != null)
			{
				valuationUnitLedgers.add(new ValuationUnitLedger(transactionId2,
														 TRN_WITHDRAWAL,
														 MemberID,
														 paymentDate,
														 0,
														 CashAccount, 0, true));

				liabilityLedgers.add(new LiabilityLedger(transactionId2, 
													 MemberID,
													 ValueWithdrawn + pos_sold_shares,
													 paymentDate));

				tAccountEntries.add(new TAccountEntry(transactionId2,
													  CashAccount,
													  -(ValueWithdrawn),
													  paymentDate));
			}
		}
		else
		{
			// Valued and paid together: the cash leaves on the single transaction, where
			// paymentDate equals DateStamp.
			tAccountEntries.add(new TAccountEntry(transactionId2,
												  CashAccount,
												  -(ValueWithdrawn),
												  paymentDate));
		}


		double  postMemberBooksAmount = 0;
        	double  memberFenixUnits = 0;
		long lastMemberID = 0;

		// rasprostranenie raspredelenij

		e = Distributions.elements();

		while(e.hasMoreElements())
		{
			Distribution2 d = (Distribution2) e.nextElement();
			// raspredelenie v svjazi s vyvodom akcij
	
			double amount = d.amount;

			// A dividend row absorbs the member's qualifying dividends, as in addDistributions.
			if ( d.type == DIST_DIVIDEND)
			{
				// QD togo zhe chlena dobavljaetsja k DIVT raspredeleniju
				Enumeration em = Distributions.elements();
				while(em.hasMoreElements())
				{
					Distribution2 dm = (Distribution2) em.nextElement(); 
					if ( dm.type != DIST_QDIVIDEND) continue;
					if ( dm.member_id != d.member_id) continue;
					amount += dm.amount;
				}
			}

			// A qualifying dividend with no dividend item for the member gets an extra dividend
			// row of the same amount, e.g. qualifying 40 alone gives a dividend row of 40 and a
			// qualifying row of 40.
			if ( d.type == DIST_QDIVIDEND)
			{
				// esli net DIVT raspredelenija, to DIVT delat' odinakovym s QD
				Enumeration em = Distributions.elements();
				boolean found = false;
				while(em.hasMoreElements())
				{
					Distribution2 dm = (Distribution2) em.nextElement(); 
					if ( dm.type != DIST_DIVIDEND) continue;
					if ( dm.member_id != d.member_id) continue;
					found = true;
				}

				if (!found)
				{
					distributionToMembers.add(new DistributionToMember(transactionId1, 
										 d.member_id, 
										 amount, 
										 DIST_DIVIDEND, 
										 DateStamp));
				}
			}

			// Every distribution item, post-May-5 ones included, is recorded on the valuation
			// transaction.
			distributionToMembers.add(new DistributionToMember(transactionId1, 
											 d.member_id, 
											 amount, 
											 d.type, 
											 DateStamp));

			lastMemberID = d.member_id;
			memberFenixUnits += d.units;
		}

		return transactionId;
	}

	/**
	 * Records a charge on a security as a dividend-type income row with no cash account. The
	 * charge is added as basis to the security's lots. Each lot's share follows its basis from
	 * rows of the same calendar year dated before the charge.
	 */
	public long addChargesPaid(Calendar DateStamp,
							   long Security, 
							   double ChargeAmount, 
							   String user_remarks)
	{
		transactionId++;
	
		transactions.add(new Transaction(transactionId, TRN_CHARGES_PAID, DateStamp, user_remarks));
		incomes.add(new Income(transactionId, DIST_DIVIDEND, Security, ChargeAmount, 0, DateStamp)); // no takogo tipa net, tipa ispol'zuem dividend

		Enumeration e = securityLedgers.elements();
		double total = 0;
		HashMap h = new HashMap();
		while (e.hasMoreElements())
		{
			SecurityLedger sl = (SecurityLedger) e.nextElement();
			// Basis is rounded to 4 places before any test, so tiny float leftovers count as zero.
			double rounded_cost_basis = roundToPlaces(sl.CostBasis, 4);

			if (sl.Security != Security) continue;
			// Only rows of the same year and strictly earlier dates count; later rows and earlier
			// years are ignored.
			if (sl.DateStamp.get(sl.DateStamp.YEAR) != DateStamp.get(DateStamp.YEAR)) continue;
			if (sl.DateStamp.getTime().getTime() >= DateStamp.getTime().getTime()) continue;
			// A buy or reinvestment row sets the lot's entry to its basis, replacing any earlier
			// value.
			if (sl.TransactionType == TRN_DRIP_BUY || sl.TransactionType == TRN_BUY_SECURITY)
			{
				h.put(sl.TaxLot + "", rounded_cost_basis + "");
				total += rounded_cost_basis;
			}
			else if (rounded_cost_basis != 0 && h.containsKey(sl.TaxLot + ""))
			{
				double basis = Double.parseDouble(h.get(sl.TaxLot + "") + "");
				h.remove(sl.TaxLot + "");

				total += rounded_cost_basis;
				basis += rounded_cost_basis;
				// Other rows only adjust lots already in the map, and a lot whose basis reaches
				// exactly 0 is dropped; total keeps every counted row, including those of dropped
				// lots.
				if (basis != 0) h.put(sl.TaxLot + "", basis + "");
			}

		}

		// total is the denominator for every lot's share of the charge.
		double basis = total;
		double sum = ChargeAmount;
		double cost_basis2 = 0;
		
		Iterator it = h.keySet().iterator();
		while (it.hasNext()) 
		{
			long lTaxLot = Long.parseLong(it.next() + "");
			// Example: a charge of 30 with lot bases 200 and 100 gives +20 and +10, rounded to 6
			// places by roundToPlaces.
			cost_basis2 = roundToPlaces(sum * Double.parseDouble(h.get(lTaxLot + "") + "")/basis, 6);
			
			securityLedgers.add(new SecurityLedger(transactionId, TRN_CHARGES_PAID, Security, DateStamp, 0, lTaxLot , cost_basis2, 0 , 0));
		}

		return transactionId;
	}

	/**
	 * Records a sale at average cost. Shares are taken from the security's lots in ascending lot
	 * number until Shares is reached. Each part gets basis in proportion to CostBasisInProceede
	 * and sale basis at the price net of commission. Shares must be non-zero, since both the price
	 * and the basis ratio divide by it.
	 */
	public long addSellByAverageCost(Calendar DateStamp,
									long Security,
									double Shares, 
									long CashAccount,
									double AverageCost,
                        			double Commission, 
									double CostBasisInProceede,
			   						String user_remarks)
	{
		transactionId++;

		// Net price per share, e.g. average 50 with 20 commission on 100 shares gives 49.8.
		double price_per_share = AverageCost - Commission/Shares; // cena uchitavaja chto eto sredniaja

		transactions.add(new Transaction(transactionId, TRN_SELL_SECURITY, DateStamp, user_remarks));

		trades.add(new Trade(transactionId, AverageCost * Shares, Commission, 0, Shares, true, false, DateStamp));
		// Cash received is gross less commission, 5000 - 20 = 4980 in that example.
		tAccountEntries.add(new TAccountEntry(transactionId, CashAccount, AverageCost * Shares - Commission, DateStamp));

		// CostBasis raspredeljaetsja ravnomerno
                // shchitaem vsego akcij
		Enumeration e = securityLedgers.elements();
		Hashtable h = new Hashtable();
		long lTaxLot = 0;

		for (int i = 0; i < securityLedgers.size(); i++)
		{
			SecurityLedger sl = (SecurityLedger) securityLedgers.get(i);
			if (sl.Security != Security) continue;
			if (sl.TaxLot == 0) continue;
			// Rows dated after the sale are ignored; rows on the sale date count.
			if (sl.DateStamp.getTime().getTime() > DateStamp.getTime().getTime()) continue;

			if ( !h.containsKey(sl.TaxLot + "") )
				h.put(sl.TaxLot + "", sl.Shares + "");
			else
			{
				double shares = Double.parseDouble(h.get(sl.TaxLot + "") + "");
				shares += sl.Shares;
				h.remove(sl.TaxLot + "");
				h.put(sl.TaxLot + "", shares + "");
			}
		}

		double OutstandingShares = Shares;
		e = h.keys();
		lTaxLot = 0;

		java.util.ArrayList arrLots = new java.util.ArrayList();

		while (e.hasMoreElements())
		{
			String TaxLot = e.nextElement().toString();
			arrLots.add(new Long(TaxLot));
		}

		// Lots are sorted as Long values, so lot 10 comes after lot 9; lower numbers were created
		// earlier.
		Collections.sort(arrLots);

		for (int i = 0; i < arrLots.size(); i++)
		{
			String TaxLot = arrLots.get(i).toString();

			double shares = Double.parseDouble(h.get(TaxLot) + "");
			if (shares == 0) continue;

			double ShareFrag = shares;
			// Each lot gives at most what is still to sell, e.g. lots of 60 and 70 shares selling
			// 100 give 60 and then 40.
			if (ShareFrag > OutstandingShares)
                ShareFrag = OutstandingShares;	

			// Basis per part is the proceeds basis times the part's share of the sale, e.g. 60 of
			// 100 shares takes 60% of CostBasisInProceede.
			double EtalonCostBasis = -CostBasisInProceede * ShareFrag / Shares;
			double SaleBasis = (price_per_share) * ShareFrag;
			lTaxLot = Long.parseLong(TaxLot);

			securityLedgers.add(new SecurityLedger(transactionId,
						TRN_SELL_SECURITY,
                                        	Security,
						DateStamp,
						-ShareFrag,
						lTaxLot,
						EtalonCostBasis,
						CashAccount,
						SaleBasis));
			OutstandingShares -= ShareFrag;

			// Stops once the sale is fully placed; if the lots hold fewer shares than sold, the
			// rest is simply not booked.
			if ( OutstandingShares == 0 )
				break;
		}

		return transactionId;
	}

	/**
	 * Formats a date as MM/dd/yyyy for file output and messages; SimpleDateFormat uses the JVM's
	 * default time zone, not the Calendar's own.
	 */
	private String dateToString(Calendar DateStamp)
	{
		// dobavljaem stroku soderzhash'uju datu
		SimpleDateFormat dt_fmt = new SimpleDateFormat("MM/dd/yyyy");
		return dt_fmt.format(DateStamp.getTime());
	}

	/**
	 * Converts a Calendar to java.sql.Date through its epoch milliseconds.
	 */
	private java.sql.Date dateToSqlDate(Calendar DateStamp)
	{
                return new java.sql.Date(DateStamp.getTimeInMillis());
	}

	/**
	 * Code stored for a security ledger row type: 1 for fractional cash-backs, 2 for return of
	 * capital, 0 for all others. consolidateRecords also uses it in its merge key.
	 */
	private int encode_SL_type(int type)
	{
		int result = 0;

		if (type == TRN_CASHBACK_FOR_FRACTION)
			result = 1;	
		else if (type == TRN_RETURN_OF_CAPITAL)
			result = 2;	

		return result;

	}

	/**
	 * Code stored for a unit ledger row type: 1 for year-end basis adjustments, 0 for all others.
	 */
	private int encode_UL_type(int type)
	{
		int result = 0;

		if (type == TRN_BASIS_ADJ)
			result = 1;	

		return result;

	}

	/**
	 * Writes every collected row to the database in a fixed order, reporting each phase to m out
	 * of 13 steps. Transactions and tax lots are written first. Their generated keys go into h and
	 * h_tax_lots, and every later row looks up its local transaction or lot there. A row whose
	 * local number has no entry turns into parsing "null" and throws NumberFormatException.
	 */
	public void writeTransactionsToDatabase(long ClubID, Connection dbcon, UploadStatusMonitor m)
	throws Exception
	{
		int upd_count = 0;
		m.update(UploadStatusMonitor.TRANSACTION_IMPORT_PHASE_WRITE,upd_count,13);
		// Merging runs before any insert, so the security ledger written out differs from the rows
		// the add methods built.
		consolidateRecords();

		String q = "INSERT INTO ICA_Transaction(ctx_club, ctx_type, ctx_date,"
						+" ctx_user_remarks, ctx_date_entered, "
						+"ctx_date_modified, ctx_reconciled)"
						+"VALUES ("
							+" ?,"
							+" ?,"
							+" ?,"
							+" ?,"
							+" ?,"
							+" ?," 
							+"0); select scope_identity();";

		// The statement ends with a select of SCOPE_IDENTITY(), so each executeQuery returns the
		// new row's key as its first column.
		PreparedStatement trn_q = dbcon.prepareStatement(q);

		Hashtable h = new Hashtable();
		Hashtable h_tax_lots = new Hashtable();

		Enumeration e = transactions.elements();
		long lTransactionId = 0;
		while(e.hasMoreElements())
		{
			Transaction t = (Transaction) e.nextElement();

			trn_q.setLong(1, ClubID);
			trn_q.setInt(2, t.TypeEnum);
			trn_q.setDate(3, dateToSqlDate(t.DateStamp), t.DateStamp);
			trn_q.setString(4, t.UserRemarks);
			trn_q.setDate(5, dateToSqlDate(t.DateEntered), t.DateEntered);
			trn_q.setDate(6, dateToSqlDate(t.DateModified), t.DateModified);

			// Each transaction is inserted on its own so its new key can be read straight away.
			ResultSet rs = trn_q.executeQuery();
			rs.next();

			lTransactionId = rs.getLong(1);
			// Maps the local transaction number, as a string, to the database key for all later
			// tables.
			h.put(t.ID + "", new Long(lTransactionId));
		}

		trn_q.executeBatch();
		trn_q.close();

		upd_count++;
		m.update(UploadStatusMonitor.TRANSACTION_IMPORT_PHASE_WRITE,upd_count,13);

		q = "INSERT INTO ICA_Tax_Lot(ctl_club)"
			+" VALUES (?);"
			+ "select scope_identity();";

		// One database lot is created per local lot; only the club is stored, not the lot's key,
		// security or dates.
		PreparedStatement tx_q = dbcon.prepareStatement(q);

		e = taxLots.elements();

		while(e.hasMoreElements())
		{
			TaxLot tx = (TaxLot) e.nextElement();
			
			tx_q.setLong(1, ClubID);

			ResultSet rs = tx_q.executeQuery();
			rs.next();

			long TaxLotId = rs.getLong(1);
	
			// Maps the local lot number to the database key used for csl_tax_lot.
			h_tax_lots.put(tx.ID + "", new Long(TaxLotId));
		}

		tx_q.close();

		m.update(UploadStatusMonitor.TRANSACTION_IMPORT_PHASE_WRITE,upd_count,13);

		q = "INSERT INTO ICA_LIABILITY_LEDGER(cll_club, cll_transaction, cll_member, "
				     			 +"cll_amount, cll_date, cll_balance)"
				     			 +"VALUES ("
							 +" ?,"
							 +" ?,"
							 +" ?,"
							 +" ?,"
							 +" ?,"
							 +"0)";

		PreparedStatement ll_q = dbcon.prepareStatement(q);
		e = liabilityLedgers.elements();
		while(e.hasMoreElements())
		{
			LiabilityLedger ll = (LiabilityLedger) e.nextElement();
			// Rows without a positive member id are skipped.
			if (ll.MemberID <= 0) continue;

			ll_q.setLong(1, ClubID);
			ll_q.setLong(2, Long.parseLong(h.get(ll.Transaction + "")+""));
			ll_q.setLong(3, ll.MemberID);
			ll_q.setDouble(4, ll.Amount);
			ll_q.setDate(5, dateToSqlDate(ll.DateStamp), ll.DateStamp);

			// Set before execute so that, if the insert throws, UploadError describes this row.
			UploadError = "AccountID=LiabilityLedger, Member=" + getMemberName(ll.MemberID) +
				", Date=" +	dateToString(ll.DateStamp) + ", Amount=" + ll.Amount;
			ll_q.execute();
		}
		ll_q.close();

		upd_count++;
		m.update(UploadStatusMonitor.TRANSACTION_IMPORT_PHASE_WRITE,upd_count,13);

		q = "INSERT INTO ICA_CASH_LEDGER(ccl_club, ccl_transaction, ccl_cash_account, "
				     			+"ccl_amount, ccl_date, ccl_balance)"
				     			+"VALUES ("
							+" ?,"
							+" ?,"
							+" ?,"
							+" ?,"
							+" ?,"
							+"0)";

		PreparedStatement cl_q = dbcon.prepareStatement(q);
		e = tAccountEntries.elements();
		while(e.hasMoreElements())
		{
			TAccountEntry tae = (TAccountEntry) e.nextElement();
			// Cash entries with no real account, id 0 or less, are not written, e.g. reinvestments
			// and foreign tax.
			if (tae.TAccountID <= 0) continue;

			cl_q.setLong(1, ClubID);
			cl_q.setLong(2, Long.parseLong(h.get(tae.Transaction + "") + ""));
			cl_q.setLong(3, tae.TAccountID);
			cl_q.setDouble(4, tae.Amount);
			cl_q.setDate(5, dateToSqlDate(tae.DateStamp), tae.DateStamp);

			UploadError = "AccountID=" + getAccountName(tae.TAccountID) + 
				", Date=" +	dateToString(tae.DateStamp) + ", Amount=" + tae.Amount;
			cl_q.execute();
		}
		cl_q.close();

		upd_count++;
		m.update(UploadStatusMonitor.TRANSACTION_IMPORT_PHASE_WRITE,upd_count,13);

		q = "INSERT INTO ICA_Security_Ledger(csl_club, csl_transaction,"
				    		+" csl_type, csl_security, csl_tax_lot, csl_cash_account,"
				    		+" csl_shares, csl_cost_basis, csl_sale_basis, csl_date,csl_security_balance,csl_tax_lot_balance)"
				    		+"VALUES ("
						+" ?,"
						+" ?,"
						+" ?,"
						+" ?,"
						+" ?,"
						+" ?,"
						+" ?,"
						+" ?,"
						+" ?,"
						+" ?,"
						+"0,0)";

		PreparedStatement sl_q = dbcon.prepareStatement(q);
		e = securityLedgers.elements();

		while(e.hasMoreElements())
		{
			SecurityLedger sl = (SecurityLedger) e.nextElement();
			sl_q.setLong(1, ClubID);
			sl_q.setLong(2, Long.parseLong(h.get(sl.Transaction + "") + ""));
			sl_q.setInt(3, encode_SL_type(sl.TransactionType));
			sl_q.setLong(4, sl.Security);
 			// Every ledger row's lot must have been created through taxLots, or this lookup fails.
 			sl_q.setLong(5, Long.parseLong(h_tax_lots.get(sl.TaxLot + "") + ""));
			// An account of 0 or less is stored as NULL, not as 0.
			if(sl.CashAccount <= 0)
				sl_q.setNull(6, java.sql.Types.NUMERIC);
			else
				sl_q.setLong(6, sl.CashAccount);
			sl_q.setDouble(7, sl.Shares);
			sl_q.setDouble(8, sl.CostBasis);
			sl_q.setDouble(9, sl.SaleBasis);
			sl_q.setDate(10, dateToSqlDate(sl.DateStamp), sl.DateStamp);

			// Message uses display names so a failure shows readable security and account names.
			UploadError = "Security=" + getSecurityName(sl.Security) + ", Transaction Type=" +
					getTransactionName(sl.TransactionType) +
					", TaxLot=" + sl.TaxLot + ", Account=" + 
					getAccountName(sl.CashAccount) + ", Shares=" + sl.Shares + ", CostBasis=" +
					sl.CostBasis + ", SaleBasic=" + sl.SaleBasis + ", Date=" +
					dateToString(sl.DateStamp);

			sl_q.execute();
		}
		sl_q.close();

		upd_count++;
		m.update(UploadStatusMonitor.TRANSACTION_IMPORT_PHASE_WRITE,upd_count,13);

		q = "INSERT INTO ICA_Unit_Ledger(cul_club, cul_transaction,"
					 +" cul_type, cul_member, cul_cash_account, cul_units,"
					 +" cul_cost_basis, cul_use_valuation_statement, cul_date,cul_balance)"
					 +"VALUES ("
					 +" ?,"
					 +" ?,"
					 +" ?,"
					 +" ?,"
					 +" ?,"
					 +" ?,"
					 +" ?,"
					 +" ?,"
					 +" ?,"
					 +"0)";

		PreparedStatement ul_q = dbcon.prepareStatement(q);

		e = valuationUnitLedgers.elements();
		
		while(e.hasMoreElements())
		{
			ValuationUnitLedger vul = (ValuationUnitLedger) e.nextElement();
			ul_q.setLong(1, ClubID);
			ul_q.setLong(2, Long.parseLong(h.get(vul.Transaction + "")+""));
			// Only the encoded type is stored, 1 for basis adjustments and 0 otherwise.
			ul_q.setInt(3, encode_UL_type(vul.TransactionType));
			ul_q.setLong(4, vul.Member);
			if(vul.CashAccount <= 0)
				ul_q.setNull(5, java.sql.Types.NUMERIC);
			else
				ul_q.setLong(5, vul.CashAccount);
			ul_q.setDouble(6, vul.Units);
			ul_q.setDouble(7, vul.CostBasis);
			ul_q.setInt(8, (vul.UseValuationStatement ? 1 : 0));
			ul_q.setDate(9, dateToSqlDate(vul.DateStamp), vul.DateStamp);

			UploadError = "Member=" + getMemberName(vul.Member) + ", Transaction Type=" +
				getTransactionName(vul.TransactionType) + ", Units=" + vul.Units + ", Amount=" +
				vul.CostBasis + ", Date=" + dateToString(vul.DateStamp);
			ul_q.execute();
		}

		ul_q.close();

		// Reset once the ledger phases succeed so a later failure in batched tables does not show
		// a stale row.
		UploadError = "";

		upd_count++;
		m.update(UploadStatusMonitor.TRANSACTION_IMPORT_PHASE_WRITE,upd_count,13);

		q = "INSERT INTO ICA_Petty_Cash_Deposit(cpc_club, cpc_transaction,"
						+" cpc_member, cpc_amount, cpc_date)"
				     			+"VALUES ("
							+" ?,"
							+" ?,"
							+" ?,"
							+" ?,"
							+" ?)";

		PreparedStatement pc_q = dbcon.prepareStatement(q);

		e = pettyCashDeposits.elements();

		while(e.hasMoreElements())
		{
			PettyCashDeposit pc = (PettyCashDeposit) e.nextElement();
			pc_q.setLong(1, ClubID);
			pc_q.setLong(2, Long.parseLong(h.get(pc.Transaction + "") + ""));
			pc_q.setLong(3, pc.Member);
			pc_q.setDouble(4, pc.Amount);
			pc_q.setDate(5, dateToSqlDate(pc.date_stamp), pc.date_stamp);

			// Batched rather than executed per row, so UploadError is not set for these tables.
			pc_q.addBatch();
		}

		pc_q.executeBatch();

		pc_q.close();

		upd_count++;
		m.update(UploadStatusMonitor.TRANSACTION_IMPORT_PHASE_WRITE,upd_count,13);

		q = "INSERT INTO ICA_Spinoff(cso_Club, cso_Transaction, cso_Source_Security,"
						+" cso_SpunOff_Security, cso_Cost_Basis_Fraction,"
						+" cso_Shares_Received, cso_Price_Per_Share,"
						+" cso_Parent_Price_Per_Share,cso_date)"
				     			+"VALUES ("
							+" ?,"
							+" ?,"
							+" ?,"
							+" ?,"
							+" ?,"
							+" ?,"
							+" ?,"
							+" ?,"
							+" ?)";

		PreparedStatement so_q = dbcon.prepareStatement(q);

		e = spinoffs.elements();

		while(e.hasMoreElements())
		{
			Spinoff so = (Spinoff) e.nextElement();
			// Fractions above 1 are capped on the stored object before writing.
			if ( so.CostBasisFraction > 1) 
				so.CostBasisFraction = 1;

			so_q.setLong(1, ClubID);
			so_q.setLong(2, Long.parseLong(h.get(so.Transaction + "") + ""));
			so_q.setLong(3, so.SourceSecurity);
			so_q.setLong(4, so.SpunOffSecurity);
			so_q.setDouble(5, so.CostBasisFraction);
			so_q.setDouble(6, so.SharesReceived);
			so_q.setDouble(7, so.PricePerShare);
			so_q.setDouble(8, so.ParentsPricePerShare);
			so_q.setDate(9, dateToSqlDate(so.date_stamp), so.date_stamp);

			so_q.addBatch();
		}

		so_q.executeBatch();

		so_q.close();

		upd_count++;
		m.update(UploadStatusMonitor.TRANSACTION_IMPORT_PHASE_WRITE,upd_count,13);

		q = "INSERT INTO ICA_Trade(ctr_Club, ctr_Transaction, ctr_Shares,"
					+" ctr_Price, ctr_Commission, ctr_Service_Charge,"
					+" ctr_Uses_Average_Cost, ctr_service_charge_is_expense,ctr_date)"
					+"VALUES ("
					+" ?,"
					+" ?,"
					+" ?,"
					+" ?,"
					+" ?,"
					+" ?,"
					+" ?,"
					+" ?,"
					+" ?)";

		PreparedStatement tr_q = dbcon.prepareStatement(q);

		e = trades.elements();
		
		while(e.hasMoreElements())
		{
			Trade tr = (Trade) e.nextElement();
			tr_q.setLong(1, ClubID);
			tr_q.setLong(2, Long.parseLong(h.get(tr.Transaction + "") + ""));
			tr_q.setDouble(3, tr.Shares);
			tr_q.setDouble(4, tr.Price);
			tr_q.setDouble(5, tr.Commission);
			tr_q.setDouble(6, tr.ServiceCharge);
			tr_q.setInt(7, (tr.UseAverageCost ? 1 : 0));
			// The OldStyle flag goes into the service charge expense column.
			tr_q.setInt(8, (tr.OldStyle ? 1 : 0));
			tr_q.setDate(9, dateToSqlDate(tr.date_stamp), tr.date_stamp);

			tr_q.addBatch();
		}

		tr_q.executeBatch();
		tr_q.close();

		upd_count++;
		m.update(UploadStatusMonitor.TRANSACTION_IMPORT_PHASE_WRITE,upd_count,13);

		q = "INSERT INTO ICA_Distribution_To_Member(cdm_Club, cdm_Transaction,"
					+" cdm_Member, cdm_Amount, cdm_Type, cdm_Date)"
					+"VALUES ("
					+"?,"
					+"?,"
					+"?,"
					+"?,"
					+"?,"
					+"?)";

		PreparedStatement dtm_q = dbcon.prepareStatement(q);

		e = distributionToMembers.elements();

		while(e.hasMoreElements())
		{
			DistributionToMember dtm = (DistributionToMember) e.nextElement();
			dtm_q.setLong(1, ClubID);
			dtm_q.setLong(2, Long.parseLong(h.get(dtm.Transaction + "") + ""));
			dtm_q.setLong(3, dtm.Member);
			dtm_q.setDouble(4, dtm.Amount);
			dtm_q.setInt(5, dtm.Type);
			dtm_q.setDate(6, dateToSqlDate(dtm.DateStamp), dtm.DateStamp);

			// Message uses the distribution name so a failure shows a readable type.
			UploadError = "Transaction=Distribution To Member, Member=" +
				getMemberName(dtm.Member) + ", DistType=" +
				getDistributionName(dtm.Type) + ", Date=" + dateToString(dtm.DateStamp);

			dtm_q.execute();
		}

		dtm_q.close();

		UploadError = "";

		upd_count++;
		m.update(UploadStatusMonitor.TRANSACTION_IMPORT_PHASE_WRITE,upd_count,13);

		q = "INSERT INTO ICA_Income(cin_Club, cin_Transaction, cin_Type, cin_Security," 
				  +" cin_Amount, cin_Cash_Account, cin_Ex_Div_Date, cin_date)"
				  +"VALUES ("
				  +" ?,"
				  +" ?,"
				  +" ?,"
				  +" ?,"
				  +" ?,"
				  +" ?,"
				  +" ?,"
				  +" ?)";

		PreparedStatement in_q = dbcon.prepareStatement(q);

		e = incomes.elements();

		while(e.hasMoreElements())
		{
			Income in = (Income) e.nextElement();
			in_q.setLong(1, ClubID);
			in_q.setLong(2, Long.parseLong(h.get(in.Transaction + "") + ""));
			in_q.setInt(3, in.Type);
			// Security 0 or less, as for account income, is stored as NULL.
			if(in.Security <= 0)
				in_q.setNull(4, java.sql.Types.NUMERIC);
			else
				in_q.setLong(4, in.Security);
			in_q.setDouble(5, in.Amount);
			if(in.CashAccount <= 0)
				in_q.setNull(6, java.sql.Types.NUMERIC);
			else
				in_q.setLong(6, in.CashAccount);
			in_q.setDate(7, dateToSqlDate(in.ExDivDate), in.ExDivDate);
			in_q.setDate(8, dateToSqlDate(in.DateStamp), in.DateStamp);

			in_q.addBatch();
		}

		in_q.executeBatch();

		in_q.close();

		upd_count++;
		m.update(UploadStatusMonitor.TRANSACTION_IMPORT_PHASE_WRITE,upd_count,13);

		q = "INSERT INTO ICA_Expense(cex_Club, cex_Transaction, cex_does_distribute_by_member,"
			+" cex_Is_Deductable, cex_Amount, cex_Cash_Account, cex_date)"
			+"VALUES ("
			+" ?,"
			+" ?,"
			+" ?,"
			+" ?,"
			+" ?,"
			+" ?,"
			+" ?)";

		PreparedStatement ex_q = dbcon.prepareStatement(q);

		e = expenses.elements();

		while(e.hasMoreElements())
		{
			Expense ex = (Expense) e.nextElement();
			ex_q.setLong(1, ClubID);
			ex_q.setLong(2, Long.parseLong(h.get(ex.Transaction + "") + ""));
			ex_q.setInt(3, ex.DistributionScheme);
			ex_q.setInt(4, (ex.IsDeductable ? 1 : 0));
			ex_q.setDouble(5, ex.Amount);
			if(ex.CashAccount <= 0)
				ex_q.setNull(6, java.sql.Types.NUMERIC);
			else
				ex_q.setLong(6, ex.CashAccount);
			ex_q.setDate(7, dateToSqlDate(ex.DateStamp), ex.DateStamp);

			ex_q.addBatch();
		}

		ex_q.executeBatch();

		ex_q.close();

		upd_count++;
		m.update(UploadStatusMonitor.TRANSACTION_IMPORT_PHASE_WRITE,upd_count,13);

		q = "INSERT INTO ICA_Withdrawal(cwd_Club, cwd_Transaction, "
					+"cwd_Payment_Transaction, "
					+"cwd_Cash_Amount, cwd_Flat_Fee, cwd_Is_Full_Withdrawal,"
					+"cwd_cash_percent_penalty,cwd_penalty_affects_cash, cwd_is_nca1_withdrawal, cwd_member, cwd_date)"
					+"VALUES ("
					+"?,"
					+"?,"
					+"?,"
					+"?,"
					+"?,"
					+"?,"
					+"0,0,0,"
					+"?,"
					+"?)";

		PreparedStatement wt_q = dbcon.prepareStatement(q);

		e = withdrawals.elements();

		while(e.hasMoreElements())
		{
			Withdrawal wt = (Withdrawal) e.nextElement();

			wt_q.setLong(1, ClubID);
			wt_q.setLong(2, Long.parseLong(h.get(wt.Transaction + "") + ""));
			// A withdrawal with no payment transaction, 0, gets NULL; otherwise its local payment
			// number is mapped to a database key.
			if(wt.PaymentTransaction == 0)
				wt_q.setNull(3, java.sql.Types.NUMERIC);
			else
				wt_q.setLong(3, Long.parseLong(h.get(wt.PaymentTransaction + "") + ""));
			wt_q.setDouble(4, wt.CashAmount);
			wt_q.setDouble(5, wt.FlatFee);
			wt_q.setInt(6, (wt.IsFullWithdrawal ? 1 : 0));
			wt_q.setLong(7, wt.MemberID);
			wt_q.setDate(8, dateToSqlDate(wt.date_stamp), wt.date_stamp);

			wt_q.addBatch();
		}

		wt_q.executeBatch();
		wt_q.close();
		
		// Final report jumps straight to 13 of 13.
		m.update(UploadStatusMonitor.TRANSACTION_IMPORT_PHASE_WRITE,13,13);
	}

	/**
	 * Writes the same rows as writeTransactionsToDatabase to files, one per table, named Pathway +
	 * ClubID + a table suffix. It keeps local transaction and lot numbers instead of database keys
	 * and passes numbers through CUtils.trunc at 6 places. Each FileWriter replaces any existing
	 * file of that name.
	 */
	public void writeTransactionsToDatabaseNCA3(long ClubID, String Pathway)
	throws Exception
	{
		consolidateRecords();

		// Pathway is joined to the club id with no separator added, so it must already end with
		// one if a directory is meant.
		BufferedWriter trn_q = new BufferedWriter(new FileWriter(Pathway + ClubID + "_transactions"));

		Enumeration e = transactions.elements();
		while(e.hasMoreElements())
		{
			Transaction t = (Transaction) e.nextElement();

			ArrayList ar = new ArrayList();
			// Local ids are written, so the files keep the links between tables without a key
			// mapping.
			ar.add(t.ID + "");
			ar.add(t.TypeEnum + "");
			ar.add(dateToString(t.DateStamp));
			ar.add(t.UserRemarks);
			ar.add(dateToString(t.DateEntered));
			ar.add(dateToString(t.DateModified));
			CUtils.writeLine(trn_q, ar);
		}

		trn_q.close();

		BufferedWriter tx_q = new BufferedWriter(new FileWriter(Pathway + ClubID + "_tax_lots"));

		e = taxLots.elements();

		while(e.hasMoreElements())
		{
			TaxLot tx = (TaxLot) e.nextElement();

			ArrayList ar = new ArrayList();
			// Only the lot number is written for each lot.
			ar.add(tx.ID + "");
			CUtils.writeLine(tx_q, ar);
		}

		tx_q.close();

		BufferedWriter ll_q = new BufferedWriter(new FileWriter(Pathway + ClubID + "_liability_ledger"));
		e = liabilityLedgers.elements();
		while(e.hasMoreElements())
		{
			LiabilityLedger ll = (LiabilityLedger) e.nextElement();
			if (ll.MemberID <= 0) continue;

			ArrayList ar = new ArrayList();
			ar.add(ll.Transaction + "");
			ar.add(ll.MemberID + "");
			ar.add(CUtils.trunc(ll.Amount, 6));
			ar.add(dateToString(ll.DateStamp));
			CUtils.writeLine(ll_q, ar);

			UploadError = "AccountID=LiabilityLedger, Member=" + getMemberName(ll.MemberID) +
				", Date=" +	dateToString(ll.DateStamp) + ", Amount=" + ll.Amount;
		}
		ll_q.close();

		BufferedWriter cl_q = new BufferedWriter(new FileWriter(Pathway + ClubID + "_cash_ledger"));
		e = tAccountEntries.elements();
		while(e.hasMoreElements())
		{
			TAccountEntry tae = (TAccountEntry) e.nextElement();
			if (tae.TAccountID <= 0) continue;

			ArrayList ar = new ArrayList();
			ar.add(tae.Transaction + "");
			ar.add(tae.TAccountID + "");
			ar.add(CUtils.trunc(tae.Amount,6));
			ar.add(dateToString(tae.DateStamp));
			CUtils.writeLine(cl_q, ar);

			UploadError = "AccountID=" + getAccountName(tae.TAccountID) + 
				", Date=" +	dateToString(tae.DateStamp) + ", Amount=" + tae.Amount;
		}
		cl_q.close();

		BufferedWriter sl_q = new BufferedWriter(new FileWriter(Pathway + ClubID + "_security_ledger"));
		e = securityLedgers.elements();

		while(e.hasMoreElements())
		{
			SecurityLedger sl = (SecurityLedger) e.nextElement();

			ArrayList ar = new ArrayList();
			ar.add(sl.Transaction + "");
			ar.add(encode_SL_type(sl.TransactionType) + "");
			ar.add(sl.Security + "");
			ar.add(sl.TaxLot + "");
			// Unlike the database writer, an account of 0 is written as 0 rather than NULL.
			ar.add(sl.CashAccount + "");
			ar.add(CUtils.trunc(sl.Shares,6));
			ar.add(CUtils.trunc(sl.CostBasis,6));
			ar.add(CUtils.trunc(sl.SaleBasis,6));
			ar.add(dateToString(sl.DateStamp));
			CUtils.writeLine(sl_q, ar);

			UploadError = "Security=" + getSecurityName(sl.Security) + ", Transaction Type=" +
					getTransactionName(sl.TransactionType) +
					", TaxLot=" + sl.TaxLot + ", Account=" + 
					getAccountName(sl.CashAccount) + ", Shares=" + sl.Shares + ", CostBasis=" +
					sl.CostBasis + ", SaleBasic=" + sl.SaleBasis + ", Date=" +
					dateToString(sl.DateStamp);
		}
		sl_q.close();

		BufferedWriter ul_q = new BufferedWriter(new FileWriter(Pathway + ClubID + "_unit_ledger"));

		e = valuationUnitLedgers.elements();
		
		while(e.hasMoreElements())
		{
			ValuationUnitLedger vul = (ValuationUnitLedger) e.nextElement();

			ArrayList ar = new ArrayList();

			ar.add(vul.Transaction + "");
			ar.add(encode_UL_type(vul.TransactionType) + "");
			ar.add(vul.Member + "");
			ar.add(vul.CashAccount + "");

			ar.add(CUtils.trunc(vul.Units,6));
			ar.add(CUtils.trunc(vul.CostBasis,6));
			ar.add(vul.UseValuationStatement ? "1" : "0");
			ar.add(dateToString(vul.DateStamp));
			CUtils.writeLine(ul_q, ar);

			UploadError = "Member=" + getMemberName(vul.Member) + ", Transaction Type=" +
				getTransactionName(vul.TransactionType) + ", Units=" + vul.Units + ", Amount=" +
				vul.CostBasis + ", Date=" + dateToString(vul.DateStamp);
		}

		ul_q.close();

		UploadError = "";

		BufferedWriter pc_q = new BufferedWriter(new FileWriter(Pathway + ClubID + "_petty_cash_deposit"));

		e = pettyCashDeposits.elements();

		while(e.hasMoreElements())
		{
			PettyCashDeposit pc = (PettyCashDeposit) e.nextElement();

			ArrayList ar = new ArrayList();
			ar.add(pc.Transaction + "");
			ar.add(pc.Member + "");
			ar.add(CUtils.trunc(pc.Amount,6));
			ar.add(dateToString(pc.date_stamp));
			CUtils.writeLine(pc_q, ar);
		}

		pc_q.close();

		BufferedWriter so_q = new BufferedWriter(new FileWriter(Pathway + ClubID + "_spinoff"));

		e = spinoffs.elements();

		while(e.hasMoreElements())
		{
			Spinoff so = (Spinoff) e.nextElement();
			// Same cap at 1 as the database writer; it changes the stored Spinoff row too.
			if ( so.CostBasisFraction > 1) 
				so.CostBasisFraction = 1;

			ArrayList ar = new ArrayList();
			ar.add(so.Transaction + "");
			ar.add(so.SourceSecurity + "");
			ar.add(so.SpunOffSecurity + "");
			ar.add(CUtils.trunc(so.CostBasisFraction,6));
			ar.add(CUtils.trunc(so.SharesReceived,6));
			ar.add(CUtils.trunc(so.PricePerShare,6));
			ar.add(CUtils.trunc(so.ParentsPricePerShare,6));
			ar.add(dateToString(so.date_stamp));
			CUtils.writeLine(so_q, ar);
		}

		so_q.close();

		BufferedWriter tr_q = new BufferedWriter(new FileWriter(Pathway + ClubID + "_trade"));

		e = trades.elements();
		
		while(e.hasMoreElements())
		{
			Trade tr = (Trade) e.nextElement();

			ArrayList ar = new ArrayList();
			ar.add(tr.Transaction + "");
			ar.add(CUtils.trunc(tr.Shares,6));
			ar.add(CUtils.trunc(tr.Price,6));
			ar.add(CUtils.trunc(tr.Commission,6));
			ar.add(CUtils.trunc(tr.ServiceCharge,6));
			ar.add(tr.UseAverageCost ? "1" : "0");
			ar.add(tr.OldStyle ? "1" : "0");
			ar.add(dateToString(tr.date_stamp));

			CUtils.writeLine(tr_q, ar);
		}

		tr_q.close();

		BufferedWriter dtm_q = new BufferedWriter(new FileWriter(Pathway + ClubID + "_distribution_to_member"));

		e = distributionToMembers.elements();

		while(e.hasMoreElements())
		{
			DistributionToMember dtm = (DistributionToMember) e.nextElement();

			ArrayList ar = new ArrayList();
			ar.add(dtm.Transaction + "");
			ar.add(dtm.Member + "");
			ar.add(CUtils.trunc(dtm.Amount,6));
			ar.add(dtm.Type + "");
			ar.add(dateToString(dtm.DateStamp));
			CUtils.writeLine(dtm_q, ar);

			UploadError = "Transaction=Distribution To Member, Member=" +
				getMemberName(dtm.Member) + ", DistType=" +
				getDistributionName(dtm.Type) + ", Date=" + dateToString(dtm.DateStamp);
		}

		dtm_q.close();

		UploadError = "";

		BufferedWriter in_q = new BufferedWriter(new FileWriter(Pathway + ClubID + "_income"));

		e = incomes.elements();

		while(e.hasMoreElements())
		{
			Income in = (Income) e.nextElement();

			ArrayList ar = new ArrayList();
			ar.add(in.Transaction + "");
			ar.add(in.Type + "");
			ar.add(in.Security + "");
			ar.add(CUtils.trunc(in.Amount,6));
			ar.add(in.CashAccount + "");
			ar.add(dateToString(in.ExDivDate));
			ar.add(dateToString(in.DateStamp));

			CUtils.writeLine(in_q, ar);
		}

		in_q.close();

		BufferedWriter ex_q = new BufferedWriter(new FileWriter(Pathway + ClubID + "_expense"));

		e = expenses.elements();

		while(e.hasMoreElements())
		{
			Expense ex = (Expense) e.nextElement();

			ArrayList ar = new ArrayList();
			ar.add(ex.Transaction + "");
			ar.add(ex.DistributionScheme + "");
			ar.add((ex.IsDeductable ? "1" : "0"));
			ar.add(CUtils.trunc(ex.Amount,6));
			ar.add(ex.CashAccount + "");
			ar.add(dateToString(ex.DateStamp));

			CUtils.writeLine(ex_q, ar);
		}

		ex_q.close();

		BufferedWriter wt_q = new BufferedWriter(new FileWriter(Pathway + ClubID + "_withdrawal"));

		e = withdrawals.elements();

		while(e.hasMoreElements())
		{
			Withdrawal wt = (Withdrawal) e.nextElement();

			ArrayList ar = new ArrayList();

			ar.add(wt.Transaction + "");
			// A withdrawal without a payment transaction is written with 0 here instead of NULL.
			ar.add(wt.PaymentTransaction + "");
			ar.add(CUtils.trunc(wt.CashAmount,6));
			ar.add(CUtils.trunc(wt.FlatFee,6));
			ar.add(wt.IsFullWithdrawal ? "1" : "0");
			ar.add(wt.MemberID + "");
			ar.add(dateToString(wt.date_stamp));
			
			CUtils.writeLine(wt_q, ar);
		}

		wt_q.close();
	}
}
