/**
 * Interface-like class for ClubAccounting related operations.
 */

public abstract class ClubAccountingAPI {
	// Transaction types
	public static final int TRN_BUY_SECURITY             = 1;
	/**
	 * Transaction codes are not contiguous. 4, 5, 9, 13 and 20 have no constant here, so code must
	 * not assume a dense range or use these values as array indexes.
	 */
	public static final int TRN_SELL_SECURITY            = 2;
	public static final int TRN_DEPOSIT_CASH             = 3;
	public static final int TRN_SPLIT                    = 6;
	public static final int TRN_CHARITY                  = 7;
	public static final int TRN_CASH_TRANSFER            = 8;
	public static final int TRN_RETURN_OF_CAPITAL        = 10;
	public static final int TRN_SPINOFF                  = 11;
	public static final int TRN_MERGER                   = 12;
	public static final int TRN_DRIP_BUY                 = 14;
	public static final int TRN_EXPENSE                  = 15;
	public static final int TRN_ACCOUNT_INCOME           = 16;
	public static final int TRN_SECURITY_INCOME          = 17;
	public static final int TRN_DEPOSIT_MEMBER_FEE       = 18;
	public static final int TRN_POST_EARNINGS            = 19;
	public static final int TRN_EXPENSE_PETTY_CASH       = 21;
	public static final int TRN_DEPOSIT_PETTY_CASH       = 22;
	public static final int TRN_OPENING_BALANCE_MEMBER   = 23;
	public static final int TRN_OPENING_BALANCE_SECURITY = 24;
	public static final int TRN_OPENING_BALANCE_CASH     = 25;
	public static final int TRN_OPENING_BALANCE_EARNINGS = 26;
	public static final int TRN_WITHDRAWAL               = 27;
	public static final int TRN_WITHDRAWAL_VALUE         = 28;
	public static final int TRN_WITHDRAWAL_PAYMENT       = 29;
	public static final int TRN_CHARGES_PAID             = 30;
	public static final int TRN_FOREIGN_TAX              = 31;
	public static final int TRN_CASHBACK_FOR_FRACTION    = 32;

	// debit and credit indicators
	public static final int DEBIT  = 1;
	/**
	 * The two indicators are +1 and -1, exact negations of each other.
	 */
	public static final int CREDIT = -1;

	// Account types for income distribution
	public static final int CASH_ON_DEPOSIT = 0;
	/**
	 * Account type codes skip 1 and 3. No constant here has either value.
	 */
	public static final int INVESTMENTS = 2;
	public static final int PAID_IN_BY_MEMBERS = 4;
	public static final int DIVIDENDS_RECEIVED = 5;
	public static final int GAIN_ON_SALE = 6;
	public static final int SURPLUS = 7;
	public static final int REINVESTMENT_SUSPENSE_ACCOUNT = 8;
	public static final int MISCELLANEOUS_INCOME = 9;

	// Secutity income types
	public static final int DIST_BASIS_ADJUSTMENT       = 0;
	public static final int DIST_DIVIDEND               = 1;
	public static final int DIST_RETURN_OF_CAPITAL      = 2;
	public static final int DIST_INTEREST               = 3;
	public static final int DIST_QDIVIDEND              = 4;
	public static final int DIST_EXPENSE                = 5;
	public static final int DIST_FOREIGN_TAX            = 6;
	public static final int DIST_US_STCG                = 7;
	public static final int DIST_US_MTCG                = 8;
	public static final int DIST_US_LTCG                = 9;
	public static final int DIST_US_5YCG                = 10;
	public static final int DIST_MONEY_MARKET_DIVIDEND  = 11;
	/**
	 * This is an alias with the same value, 11, as DIST_MONEY_MARKET_DIVIDEND. A switch cannot
	 * list both as case labels, because Java rejects duplicate case values.
	 */
	public static final int DIST_MMDIVIDEND  = 11;
	public static final int DIST_INCOME                 = 12;
	public static final int DIST_TAX_FREE_INTEREST      = 13;
	public static final int DIST_CHARITY                = 14;
	public static final int DIST_EXPENSE_NODEDUCT       = 15;
	/**
	 * The two post-55 gain types take the last codes, 16 and 17, after the codes for the plain
	 * gain types.
	 */
	public static final int DIST_US_STCG_POST_55        = 16;
	public static final int DIST_US_LTCG_POST_55        = 17;

    // Distribution schemes
	public static final int SCHEME_TIME_BASED = 0;
	public static final int SCHEME_NAIC       = 1;

	// evaluation scheme
	public static final int DIST_SCHEME_BY_SHARE  = 0;
	public static final int DIST_SCHEME_BY_MEMBER = 1;

	// key types
	public static final int KEY_TAX_LOT             = 1;
	public static final int KEY_MEMBER              = 2;
	public static final int KEY_ACCOUNT             = 3;
	public static final int KEY_SECURITY            = 4;
	public static final int KEY_TRANSACTION         = 5;
	public static final int KEY_VALUATION_STATEMENT = 6;

	// deposit transaction types
	public static final int TRANSACTION_DEPOSIT_CASH       = 3;
	public static final int TRANSACTION_DEPOSIT_MEMBER_FEE = 18;
	
	// ====================================================== ClubAccounting
	
	/** Register uploading event for the monitoring. */
	public abstract long registerUpload(long uploader) throws AccountingException; 

	/**
	 * Registers error that occurred during the upload.
	 * @param rowNo row number in the uploaded file.
	 * @param dataType type of the data.
	 * @param message error message.
	 * @param uploadTime upload time.
	 * @param memberId member ID (if applicable)
	 * @param securityId security ID (if applicable)
	 * @param accountId account ID (if applicable)
	 */
	public abstract void uploadError(int rowNo, int dataType, String message, java.util.Calendar uploadTime,
			Long memberId, Long securityId, Long accountId)  throws AccountingException; 
	
	/**
	 * Set distribution scheme to be used when distributing
	 * earnings to the members.
	 */
	public abstract void Set_Distribution_Scheme(int scheme) throws AccountingException;

	/** Set initial unit value. */
	public abstract void Set_Initial_Unit_Value(double value) throws AccountingException;

	/**
	 * Get ID of a tax lot.
	 */
	public abstract long Get_Tax_Lot_ID(String name) throws AccountingException;

	/**
	 * Check existence of a security and return its ID
	 * if already exists.
	 */
	public abstract long Get_Security_For_Symbol(String symbol) throws AccountingException;
	
	/**
	 * Returns ID of the first brokerage cash account.
	 */
	public abstract long Get_Brokerage_Account() throws AccountingException;
	
	/** Create new security and return ID.
	 * @param external_security_id - external security ID.
	 * @param quote_id_text - quote ID.
	 * @param symbol - current NYSE or NASDAQ symbol.
	 * @param name - long name.
	 * @param security_type - general security type.
	 * @param description - description.
	 * @param is_tax_free security is tax free.
	 * @param participates_in_drip security is DRIP.
	 * @param uses_average_cost_method security uses the average cost method.
	 * @param put_in_no_load put in no load.
	 * @param ticker_symbol ticker symbol.
	 * @param subtype security sub type.
	 */
	public abstract long Create_Security(long external_security_id, String quote_id_text, String symbol, String name,
			String security_type, String description,
			boolean is_tax_free, boolean participates_in_drip, boolean uses_average_cost_method, boolean put_in_no_load, String ticker_symbol, String subtype) throws AccountingException;
	
	/** Update security sub type. */
	public abstract long Update_Security_Sub_Type(long id, String sub_type)  throws AccountingException;
	
	/**
	 * Opening balance for a cash account.
	 * @param accountId account ID.
	 * @param date transaction date.
	 * @param amount amount of the opening balance.
	 * @param comment transaction comment.
	 * @return newly created transaction ID as the result of the operation.
	 * @throws AccountingException
	 */
	public abstract long Cash_Open(java.util.Calendar date, long accountId, double amount, String comment) throws AccountingException;
	
	/**
	 * Opening balance for a position.
	 */
	public abstract long Security_Lot_Open(java.util.Calendar trans_date, java.util.Calendar lot_date, long security_id, double number_shares, double cost_basis, String trans_note, String tax_lot_key) throws AccountingException;
	
	/**
	 * Opening balance for a member account.
	 * @param memberId member ID.
	 * @param date transaction date.
	 * @param amount member paid-in amount in dollars.
	 * @param earnings member earnings.
	 * @param units number of units.
	 * @param comment transaction comment.
	 * @return newly created transaction ID as the result of the operation.
	 */
	public abstract long Member_Open(java.util.Calendar date, long memberId, double amount, 
			double earnings, double units, String comment) throws AccountingException; 
	
	/**
	 * Sell security using average-cost basis.
	 * @param date transaction date.
	 * @param shares number of shares.
	 * @param cash_account account ID to receive the proceeds.
	 * @param price proceeds per share.
	 * @param fees brokerage fees.
	 * @param comment transaction comment.
	 * @return newly created transaction ID as the result of the operation.
	 * @throws AccountingException
	 */
	public abstract long Sell_By_Average_Cost(java.util.Calendar date,
			long security_id, double shares, long cash_account, double price, double fees,
			String comment) throws AccountingException; 
	
	/**
	 * Sell security shares.
	 * @param date transaction date.
	 * @param shares number of shares.
	 * @param cash_account account ID to receive the proceeds.
	 * @param price proceeds per share.
	 * @param fees brokerage fees.
	 * @param comment transaction comment.
	 * @return newly created transaction ID as the result of the operation.
	 * @throws AccountingException
	 */
	public abstract long Sell_Security_Shares(java.util.Calendar date,
			long security_id, double shares, long cash_account, double price, double fees,
			String comment) throws AccountingException;

	/** Sell specified lots.
	 * @param date transaction date.
	 * @param lots lots to sell.
	 * @param price proceeds per share.
	 * @param fees brokerage fees.
	 * @param account ID of pre-defined account to receive proceeds.
	 * @param comment transaction comment.
	 * @return newly created transaction ID as the result of the operation.
	 */
	public abstract long Sell_Security_Lots(java.util.Calendar date, 
	    long security_id, java.util.Vector lots, double price, double fees, long account, String comment) 
	    throws AccountingException;
	
	/** Buy security. */
	public abstract long Buy_Security_Lot(java.util.Calendar date, long security_id,
			double number_shares, long cash_account, double purchase_price, double commission, double service_charge,
			String tax_lot_key, String comment) throws AccountingException;

	/** Buy security via DRIP. */
	public abstract long Buy_Security_Lot_DRIP(java.util.Calendar date, long security_id,
			double number_shares, double commission, double service_charge, double dividend_amount, int dividend_income_type, 
			double tax_free_amount, String tax_lot_key, String comment) throws AccountingException;
	
	/**
	 * Split position.
	 */
	public abstract long Split_Security(java.util.Calendar date, long security_id,
			double number_of_shares_received, double cash_received, long cash_account, String comment) throws AccountingException; 
	
    /** Spinoff. */ 
	public abstract long Spinoff_Security(java.util.Calendar date, 
			long security_id, double parents_price_per_share, java.util.Vector spinoffs, double cash_received, long cash_account, boolean is_merger, String comment) 
			throws AccountingException;
	
	/** Pay security income.
	 * @param date transaction date.
	 * @param security_id income security ID.
	 * @param type income type.
	 * @param amount total amount distributed.
	 * @param account account ID.
	 * @param comment transaction comment.
	 */
	public abstract long Security_Income(java.util.Calendar date, long security_id, int type, double amount, 
				long account, String comment) throws AccountingException;

	/** Create valuation statements. */
	public abstract void Create_Valuation_Statement(java.util.Calendar date, boolean is_official) throws AccountingException;
			
	/**
	 * Set security value. 
	 * @param date (not including time portion).
	 */
	public abstract void Set_Security_Value(long security_id, java.util.Calendar date, double value) throws AccountingException;

	/** Set security values vector. */
	public abstract void Set_Security_Values(java.util.Vector values) throws AccountingException;
	
	/**
	 * Deposit cash.
	 */
	public abstract long Deposit_Multiple(java.util.Calendar date, int member_deposit_type, java.util.Vector deposits, long account, String user_remarks, int auto_buy_type) throws AccountingException;

	/**
	 * Deposit member fees.
	 */
	public abstract long Deposit_Member_Fee(java.util.Calendar date, long member, double amount, long ref_account, String comment) throws AccountingException; 

	/** Deposit for a member. */
    public abstract long Member_Deposit(java.util.Calendar date, long member_id, double amount, long account, String comment, boolean create_valuation_statement) throws AccountingException;
    
    /** Withdrawal. */
    public abstract long Member_Withdrawal(java.util.Calendar date, long member_id, 
    		long account, double amount, java.util.Vector security_blocks, double penalty_fraction, double flat_penalty, String comment, boolean full_member_withdrawal,
    		boolean create_valuation_statement, boolean affect_cash_only, double units_withdrawn) throws AccountingException;

    /** Create new distribution. */
    public abstract long New_Distribution_To_Members(java.util.Calendar date, String comment) throws AccountingException;

	/** Post members earnings for specified earnings transaction. 
	 * @param transaction_id earnings transaction ID.
	 * @param year tax year.
	 * @param new_unit_allocation vector of unit adjustments.
	 */
	public abstract void Post_Earnings(long transaction_id, int year, java.util.Vector new_unit_allocation) throws AccountingException;

	/** Attach distributions to the 'potential' transaction. */
	public abstract void Attach_Distributions(long id, java.util.Calendar date_stamp, java.util.Vector distributions) throws AccountingException;
	
    /** Create cash account. Returns account ID. */
	public abstract long Create_Cash_Account(String brief_name, String full_name, boolean is_petty_cash) throws AccountingException;

	/** Create Petty Cash account. Returns account ID. */
	public abstract long Create_Petty_Cash_Account() throws AccountingException;

    /** Cash transfer between accounts. */
	public abstract long Cash_Transfer(java.util.Calendar date, long from_account, long to_account,
			double amount, String user_remarks) throws AccountingException;
	
	/** Expense. */
	public abstract long Expense(java.util.Calendar date, double amount, long account, 
			int distribution_type, boolean is_deductible, String user_remarks) throws AccountingException;
	
	/** Account income. */
	public abstract long Account_Income(java.util.Calendar date, int income_type, boolean non_ql_dividend_income, double amount, 
			long account, String user_remarks) throws AccountingException;
	
    /** Deposit to petty cash. */
	public abstract long Deposit_Petty_Cash(java.util.Calendar date, long member_id, double amount, String user_remarks) 
	  throws AccountingException;
	
	/** Expense from petty cash. */
	public abstract long Expense_Petty_Cash(java.util.Calendar date, double amount, String user_remarks) 
	  throws AccountingException;
	
	/** Add NOCA login entry. */
	public abstract void Add_NOCA_Login(String clubName, long member_id, String password) 
	  throws AccountingException;
	
	/** 
	 * Adds external key.
	 */
	public abstract void Set_External_Key(String external_db, int type, String external_key, long value)
	 throws AccountingException;
	
	/** Retrieves ID value based on external account. */
	public abstract long Get_Val_From_Key(String external_db, int type, String external_key) throws AccountingException;

	/** Retrieves account number for specified ID. */
	public abstract String Get_Key_From_Val(String external_db, int type, long value) throws AccountingException;

	// -------------------------------------------------------------- Mapping support

	/** Set mapped lot. */
	public abstract void mapLot(long external, long local);
	/** Returns external lot name. */
	public abstract String localizeExternalLot(long external);
	/** Returns local lot ID. */
	public abstract long localizeLot(long external);
	/** Returns local security ID. */
	public abstract long localizeSecurity(long external);
	/** Map security ID. */
	public abstract void mapSecurity(long external, long local);
	/** Returns local member ID. */
	public abstract long localizeMember(long external);
	/** Map member ID. */
	public abstract void mapMember(long external, long member);
    /** Returns true if account exists. */
	public abstract boolean accountExists(long external) throws AccountingException;
    /** Map account ID. */
	public abstract void mapAccount(long external, long local);
	/** Returns local account ID. */
	public abstract long localizeAccount(long external);
    /** Add new account. */
	public abstract long addAccount(long external, String name, String full_name, boolean isPettyCash) throws AccountingException;
	
	// Other support methods
	/** Clear the club accounts. */
	public abstract void clearClubAccounts() throws AccountingException;
	/** Returns the lot of the specified transaction. */
	public abstract long getTransactionsLot(long transaction) throws AccountingException;
	/** Fix the fractional shares. */
	public abstract void Fix_NCA_Fractional_Shares() throws AccountingException;
	
}
