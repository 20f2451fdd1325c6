/*
 * Builds a club's exported database file from its ledger tables. export calls the loaders in a
 * fixed order: club settings, accounts, securities, tax lots, members, valuations, transaction
 * lots, member distributions, then every transaction type. Each loader runs a query bound to the
 * club id and appends CAccount, CSecurity, CMember, CValuation, CCashTrans or CSecTrans objects to
 * instance lists. Map fields turn database ids into 1-based export indexes, and a lookup whose map
 * is not yet filled yields 0, so that call order must be kept. getICD numbers the entries,
 * serializes each list into a zip entry, encodes the zip with CCrypto and prefixes a fixed header.
 */
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Lists and maps are instance fields that the loaders fill and that later loaders and getICD read.
 * Nothing clears them, so running a loader twice on the same instance appends its rows a second
 * time and renumbers its map entries.
 */
public class ExportToICD {
    /**
     * Holds the zip bytes assembled by encode. getEncodedDatabase reads them, so encode must run
     * first; getICD calls the two in that order.
     */
    private byte[] databaseFile;
    /**
     * Set once by the static initializer; addHeader copies these bytes ahead of the encoded
     * payload.
     */
    private static final byte[] fileHeader;
    /**
     * Created in the constructor for this club. getClubSettings and getMembers take database-name
     * prefixes from its db_name method so they can join tables held in other databases. export
     * closes it in its finally block.
     */
    private iClubAPI iAPI = null;

    private static final String QUERY_Account =
                        "SELECT cca_id,                             " +
                        "       ISNULL(cca_brief_name, 'Undefined') AS brief_name,    " +
                        "       ISNULL(cca_full_name, 'Undefined') AS full_name,      " +
                        "       cca_is_petty_cash                   " +
                        " FROM  ICA_CASH_ACCOUNT                    " +
                        " WHERE (cca_club = ?)                      ";

    private static final String QUERY_Security =
                        "SELECT S.cse_id,                           " +
                        "       S.cse_symbol,                       " +
                        "       S.cse_name,                         " +
                        "       '' AS Exchange,                     " +
                        "       S.cse_quote_id,                     " +
                        "       S.cse_is_tax_free,                  " +
                        "       S.cse_is_drip,                      " +
                        "       S.cse_uses_average_cost_method,     " +
                        "       1 AS Active,                        " +
                        "       ST.csy_name AS type,                " +
                        "       ISNULL(SUM(SL.csl_shares), 0) AS ReallyActive," +
                        "       '' AS SubType                       " +
                        " FROM  ICA_SECURITY S INNER JOIN           " +
                        "       ICA_SECURITY_LEDGER SL ON S.cse_club = SL.csl_club AND S.cse_id = SL.csl_security INNER JOIN " +
                        "       ICA_SECURITY_TYPE ST ON S.cse_type = ST.csy_no AND S.cse_subtype = ST.csy_subtype_no " +
                        " WHERE (S.cse_club = ?)                    " +
                        " GROUP BY S.cse_id, S.cse_symbol, S.cse_name, S.cse_quote_id, S.cse_is_drip, S.cse_uses_average_cost_method, S.cse_type, ST.csy_name, " +
                        "          S.cse_is_tax_free                ";

    private static final String QUERY_TaxLots =
                        "SELECT TL.ctl_id AS TaxLot,                " +
                        "       SL.csl_security AS Security,        " +
                        "       TL.ctl_tax_date AS TaxDate          " +
                        " FROM  ICA_TAX_LOT_DATE TL INNER JOIN      " +
                        "       ICA_SECURITY_LEDGER SL ON TL.ctl_club = SL.csl_club AND TL.ctl_id = SL.csl_tax_lot " +
                        " WHERE (TL.ctl_club = ?)                   " +
                        " GROUP BY TL.ctl_id, SL.csl_security, TL.ctl_tax_date " +
                        " ORDER BY TL.ctl_tax_date                  ";

    private static final String QUERY_SecurityLots =
                        "SELECT SL.csl_transaction,                 " +
                        "       SL.csl_security,                    " +
                        "       T.ctx_type,                         " +
                        "       SL.csl_shares,                      " +
                        "       SL.csl_cost_basis,                  " +
                        "       SL.csl_tax_lot,                     " +
                        "       SL.csl_cash_account,                " +
                        "       SL.csl_sale_basis,                  " +
                        "       dbo.Get_Gain_Type(SL.csl_date, TL.ctl_tax_date, SL.csl_cost_basis + SL.csl_sale_basis) AS GainType," +
                        "       SL.csl_cost_basis + SL.csl_sale_basis AS Gain," +
                        "       TL.ctl_tax_date,                    " +
                        "       SL.csl_type                         " +
                        " FROM  ICA_SECURITY_LEDGER SL INNER JOIN   " +
                        "       ICA_TAX_LOT_DATE TL ON SL.csl_club = TL.ctl_club AND SL.csl_tax_lot = TL.ctl_id INNER JOIN " +
                        "       ICA_TRANSACTION T ON SL.csl_club = T.ctx_club AND SL.csl_transaction = T.ctx_id " +
                        " WHERE (SL.csl_club = ?)                   ";

    private static final String QUERY_DistributionsToMembers =
                        "SELECT cdm_transaction,                    " +
                        "       cdm_member,                         " +
                        "       cdm_type,                           " +
                        "       cdm_amount                          " +
                        " FROM  ICA_DISTRIBUTION_TO_MEMBER          " +
                        " WHERE (cdm_club = ?)                      " +
                        " ORDER BY cdm_transaction, cdm_member, cdm_type";



    /** Valuation dates <br> */
    private static final String QUERY_Valuation_Date =
                        "SELECT csv_date,                           " +
                        "       csv_security,                       " +
                        "       csv_value                           " +
                        " FROM ICA_SECURITY_VALUATION               " +
                        " WHERE (csv_club = ?)                      ";

    /** Buy security lot <br> */
    private static final String QUERY_Buy_Security_Lot =
                        "SELECT SL.csl_transaction AS TransactionID,\n" +
                        "       T.ctx_type AS TransactionType,      \n" +
                        "       SL.csl_date AS date_stamp,          \n" +
                        "       SL.csl_security AS security_id,     \n" +
                        "       TD.ctr_shares AS number_of_shares,  \n" +
                        "       SL.csl_cash_account AS cash_account,\n" +
                        "       ISNULL(TD.ctr_price / TD.ctr_shares, 0) AS price_per_share, \n" +
                        "       TD.ctr_commission AS comission,     \n" +
                        "       TD.ctr_service_charge AS service_charge, \n" +
                        "       SL.csl_tax_lot AS external_tax_lot, \n" +
                        "       T.ctx_user_remarks AS user_remarks, \n" +
                        "       TD.ctr_service_charge_is_expense AS EXPENSESERVICECHARGE     \n" +
                        "       FROM  ICA_SECURITY_LEDGER SL INNER JOIN \n" +
                        "             ICA_TRANSACTION T ON SL.csl_club = T.ctx_club AND SL.csl_transaction = T.ctx_id LEFT OUTER JOIN \n" +
                        "             ICA_TRADE TD ON SL.csl_club = TD.ctr_club AND SL.csl_transaction = TD.ctr_transaction\n" +
                        "       WHERE (T.ctx_type = 1) AND           \n" +
                        "             (SL.csl_club = ?)        ";

    /** Cash account transfers <br> */
    private static final String QUERY_Cash_Transfer =
                        "SELECT TN.ctx_id AS TransactionID,         \n" +
                        "       TN.ctx_type AS TransactionType,     \n" +
                        "       TN.ctx_date AS date_stamp,          \n" +
                        "       FromAccount.ccl_cash_account AS from_account, \n" +
                        "       ToAccount.ccl_cash_account AS to_account,  \n" +
                        "       ToAccount.ccl_amount AS dollar_amount,     \n" +
                        "       TN.ctx_user_remarks AS user_remarks        \n" +
                        " FROM  ICA_TRANSACTION TN INNER JOIN              \n" +
                        "       ICA_CASH_LEDGER FromAccount ON TN.ctx_club = FromAccount.ccl_club AND TN.ctx_id = FromAccount.ccl_transaction INNER JOIN\n" +
                        "       ICA_CASH_LEDGER ToAccount ON TN.ctx_club = ToAccount.ccl_club AND TN.ctx_id = ToAccount.ccl_transaction\n" +
                        " WHERE (FromAccount.ccl_amount < 0) AND \n" +
                        "       (ToAccount.ccl_amount > 0) AND      \n" +
                        "       (TN.ctx_type = 8) AND               \n" +
                        "       (TN.ctx_club = ?)            ";

    /** Buy security DRIP lot <br> */
    private static final String QUERY_Buy_Security_Lot_DRIP =
                        "SELECT TN.ctx_id AS TransactionID,        \n" +
                        "       TN.ctx_date AS date_stamp,         \n" +
                        "       SL.csl_security AS security_id,    \n" +
                        "       TR.ctr_shares AS number_of_shares, \n" +
                        "       TR.ctr_price AS price,             \n" +
                        "       TR.ctr_commission AS commission,   \n" +
                        "       TR.ctr_service_charge AS service_charge,  \n" +
                        "       I.cin_type AS income_type,         \n" +
                        "       I.cin_amount AS income_amount,     \n" +
                        "       SL.csl_tax_lot AS external_tax_lot,\n" +
                        "       TN.ctx_user_remarks AS user_remarks, \n" +
                        "       TR.ctr_service_charge_is_expense AS EXPENSESERVICECHARGE, \n" +
                        "       ISNULL(I.cin_ex_div_date, TN.ctx_date) AS ex_div_date \n" +
                        " FROM  ICA_SECURITY_LEDGER SL INNER JOIN  \n" +
                        "       ICA_TRANSACTION TN ON SL.csl_club = TN.ctx_club AND SL.csl_transaction = TN.ctx_id INNER JOIN\n" +
                        "       ICA_TRADE TR ON TN.ctx_club = TR.ctr_club AND TN.ctx_id = TR.ctr_transaction INNER JOIN\n" +
                        "       ICA_INCOME I ON TN.ctx_club = I.cin_club AND TN.ctx_id = I.cin_transaction \n" +
                        " WHERE (TN.ctx_type = 14) AND (SL.csl_type = 0) AND (TN.ctx_club = ?)";

    /** Club expense <br> */
    private static final String QUERY_Expense =
                        "SELECT TN.ctx_id AS TransactionID,        \n" +
                        "       TN.ctx_type AS TransactionType,    \n" +
                        "       TN.ctx_date AS date_stamp,         \n" +
                        "       EX.cex_amount AS dollar_amount,    \n" +
                        "       EX.cex_cash_account AS cash_account,\n" +
                        "       EX.cex_does_distribute_by_member AS type,\n" +
                        "       EX.cex_is_deductable AS is_deductible,  \n" +
                        "       TN.ctx_user_remarks AS user_remarks \n" +
                        " FROM  ICA_TRANSACTION TN INNER JOIN     \n" +
                        "       ICA_EXPENSE EX ON TN.ctx_club = EX.cex_club AND\n" +
                        "       TN.ctx_id = EX.cex_transaction    \n" +
                        " WHERE (TN.ctx_type = 15) AND            \n" +
                        "       (TN.ctx_club = ?)             ";

    /** Charitable distribution <br> */
    private static final String QUERY_Charity =
                        "SELECT TN.ctx_id AS TransactionID,        \n" +
                        "       TN.ctx_type AS TransactionType,    \n" +
                        "       TN.ctx_date AS date_stamp,         \n" +
                        "       EX.cex_amount AS dollar_amount,    \n" +
                        "       EX.cex_cash_account AS cash_account,\n" +
                        "       EX.cex_does_distribute_by_member AS type,\n" +
                        "       EX.cex_is_deductable AS is_deductible,  \n" +
                        "       TN.ctx_user_remarks AS user_remarks \n" +
                        " FROM  ICA_TRANSACTION TN INNER JOIN     \n" +
                        "       ICA_EXPENSE EX ON TN.ctx_club = EX.cex_club AND\n" +
                        "       TN.ctx_id = EX.cex_transaction    \n" +
                        " WHERE (TN.ctx_type = 7) AND            \n" +
                        "       (TN.ctx_club = ?)  ";

    /** Account income <br> */
    private static final String QUERY_Account_Income =
                        "SELECT TN.ctx_id AS TransactionID, \n" +
                        "       TN.ctx_type AS TransactionType, \n" +
                        "       TN.ctx_date AS date_stamp, \n" +
                        "       I.cin_type AS income_type, 0 AS is_tax_free,\n" +
                        "       I.cin_amount AS dollar_anount, \n" +
                        "       I.cin_cash_account AS cash_account, \n" +
                        "       TN.ctx_user_remarks AS user_remarks \n" +
                        " FROM  ICA_TRANSACTION TN INNER JOIN \n" +
                        "       ICA_INCOME I ON TN.ctx_club = I.cin_club AND TN.ctx_id = I.cin_transaction \n" +
                        " WHERE (TN.ctx_type = 16) AND \n" +
                        "       (TN.ctx_club = ?)";

    /** Security income <br> */
    private static final String QUERY_Security_Income =
                        "SELECT TN.ctx_id AS TransactionID,         \n" +
                        "       TN.ctx_type AS TransactionType,     \n" +
                        "       TN.ctx_date AS date_stamp,          \n" +
                        "       I.cin_security AS security_id,      \n" +
                        "       I.cin_type AS income_type,          \n" +
                        "       I.cin_amount AS cash_received,        \n" +
                        "       I.cin_cash_account AS cash_account, \n" +
                        "       TN.ctx_user_remarks AS user_remarks, \n" +
                        "       ISNULL(I.cin_ex_div_date, TN.ctx_date) AS ex_div_date \n" +
                        " FROM  ICA_TRANSACTION TN INNER JOIN      \n" +
                        "       ICA_INCOME I ON TN.ctx_club = I.cin_club AND TN.ctx_id = I.cin_transaction \n" +
                        " WHERE (TN.ctx_type IN (17, 31)) AND      \n" +
                        "       (TN.ctx_club = ?)        ";

    /** Petty cash deposit <br> */
    private static final String QUERY_Deposit_Petty_Cash =
                      "SELECT T.ctx_id AS TransactionID,        " +
                      "       T.ctx_type as TransactionType,    " +
                      "       T.ctx_date as date_stamp,         " +
                      "       PCD.cpc_member as member_id,       " +
                      "       PCD.cpc_amount as dollar_amount,   " +
                      "       T.ctx_user_remarks as user_remarks " +
                      "  FROM ICA_PETTY_CASH_DEPOSIT PCD INNER JOIN       " +
                      "       ICA_TRANSACTION T ON PCD.cpc_club = T.ctx_club AND PCD.cpc_transaction = T.ctx_id" +
                      " WHERE (T.ctx_type = 22) AND             \n" +
                      "       (T.ctx_club = ?)        ";

    /** Petty cash expenses <br> */
    private static final String QUERY_Expense_Petty_Cash =
                        "SELECT TN.ctx_id AS TransactionID,        \n" +
                        "       TN.ctx_type AS TransactionType,    \n" +
                        "       TN.ctx_date AS date_stamp,         \n" +
                        "       CL.ccl_amount AS dollar_amount,    \n" +
                        "       TN.ctx_user_remarks AS user_remarks \n" +
                        " FROM  ICA_TRANSACTION TN INNER JOIN     \n" +
                        "       ICA_CASH_LEDGER CL ON TN.ctx_club = CL.ccl_club AND TN.ctx_id = CL.ccl_transaction \n" +
                        " WHERE (TN.ctx_type = 21) AND            \n" +
                        "       (TN.ctx_club = ?)            ";

    /** Member opens account <br> */
    private static final String QUERY_Member_Open =
                        "SELECT TN.ctx_id AS TransactionID,  \n" +
                        "       TN.ctx_type AS TransactionType, \n" +
                        "       TN.ctx_date AS date_stamp, \n" +
                        "       UL.cul_member AS member_id, \n" +
                        "       UL.cul_cost_basis AS paid_in, \n" +
                        "       0 AS earnings,\n" +
                        "       UL.cul_units AS units, \n" +
                        "       TN.ctx_user_remarks AS user_remarks \n" +
                        " FROM  ICA_TRANSACTION TN INNER JOIN  \n" +
                        "       ICA_UNIT_LEDGER UL ON TN.ctx_club = UL.cul_club AND TN.ctx_id = UL.cul_transaction \n" +
                        " WHERE (TN.ctx_type IN (23,26)) AND \n" +
                        "       (TN.ctx_club = ?)";

    /** Security open <br> */
    private static final String QUERY_Security_Lot_Open =
                        "select TransactionID     = ctx_id,       \n" +
                        "       TransactionType   = ctx_type,       \n" +
                        "       date_stamp        = ctx_date,       \n" +
                        "       date_purchased    = ctl_tax_date,   \n" +
                        "       security_id       = csl_security,   \n" +
                        "       shares            = csl_shares,     \n" +
                        "       cost_basis        = csl_cost_basis, \n" +
                        "       user_remarks      = ctx_user_remarks, \n" +
                        "       external_tax_lot  = csl_tax_lot  \n" +
                        "  from ICA_TRANSACTION  \n" +
                        "  join ICA_SECURITY_LEDGER \n" +
                        "    on ctx_club = csl_club   \n" +
                        "   and ctx_date = csl_date   \n" +
                        "   and ctx_id   = csl_transaction  \n" +
                        "  join ICA_TAX_LOT_DATE TL \n" +
                        "    on csl_club    = ctl_club   \n" +
                        "   and csl_tax_lot = ctl_id  \n" +
                        "  where ctx_type = 24   \n" +
                        "   and ctx_club = ?";

    /** Cash open <br> */
    private static final String QUERY_Cash_Open =
                        "SELECT TN.ctx_id AS TransactionID,  \n" +
                        "       TN.ctx_type AS TransactionType,  \n" +
                        "       TN.ctx_date AS date_stamp,  \n" +
                        "       CL.ccl_cash_account AS cash_account, \n" +
                        "       CL.ccl_amount AS balance,  \n" +
                        "       TN.ctx_user_remarks AS user_remarks  \n" +
                        " FROM  ICA_TRANSACTION TN INNER JOIN  \n" +
                        "       ICA_CASH_LEDGER CL ON TN.ctx_club = CL.ccl_club AND TN.ctx_id = CL.ccl_transaction\n" +
                        " WHERE (TN.ctx_type = 25) AND (TN.ctx_club = ?)";

    /** Sell security lots <br> */
    private static final String QUERY_Sell_Security_Lots =
                        "SELECT SL.csl_transaction AS TransactionID,  \n" +
                        "       TN.ctx_type AS TransactionType,  \n" +
                        "       SL.csl_date AS date_stamp,  \n" +
                        "       SL.csl_security AS security_id, \n" +
                        "       ISNULL((TR.ctr_price - TR.ctr_commission) / TR.ctr_shares, 0) AS price_per_share,  \n" +
                        "       TR.ctr_commission AS commission,  \n" +
                        "       SL.csl_tax_lot AS tax_lot,  \n" +
                        "       ABS(SL.csl_shares) AS shares,  \n" +
                        "       SL.csl_cash_account AS cash_account,  \n" +
                        "       TN.ctx_user_remarks AS user_remarks,  \n" +
                        "       ISNULL(SL.csl_cost_basis + SL.csl_sale_basis, 0) AS gain_on_sale,  \n" +
                        "       dbo.Get_Gain_Type(SL.csl_date, TL.ctl_tax_date,  \n" +
                        "       SL.csl_cost_basis + SL.csl_sale_basis) AS gain_type \n" +
                        " FROM  ICA_TRANSACTION TN INNER JOIN \n" +
                        "       ICA_SECURITY_LEDGER SL ON TN.ctx_club = SL.csl_club AND TN.ctx_id = SL.csl_transaction INNER JOIN\n" +
                        "       ICA_TAX_LOT_DATE TL ON SL.csl_club = TL.ctl_club AND SL.csl_tax_lot = TL.ctl_id LEFT OUTER JOIN\n" +
                        "       ICA_TRADE TR ON SL.csl_club = TR.ctr_club AND SL.csl_transaction = TR.ctr_transaction\n" +
                        " WHERE (TN.ctx_type = 2) AND  \n" +
                        "       (TN.ctx_club = ?) order by csl_date, csl_transaction, csl_security, csl_tax_lot";


    /** Member withdrawal <br> */
    private static final String QUERY_Member_Withdrawal =
                        "SELECT TN.ctx_id AS TransactionID, \n" +
                        "       TN.ctx_type AS TransactionType, \n" +
                        "       TN.ctx_date AS date_stamp, \n" +
                        "       UL.cul_member AS member_id, \n" +
                        "       UL.cul_cash_account AS cash_account_id, \n" +
                        "       UL.cul_cost_basis AS cost_basis, \n" +
                        "       W.cwd_cash_amount AS cash_withdrawn,  \n" +
                        "       W.cwd_cash_percent_penalty AS percent_penalty, \n" +
                        "       W.cwd_flat_fee AS flat_fee, \n" +
                        "       TN.ctx_user_remarks AS user_remarks,  \n" +
                        "       W.cwd_is_full_withdrawal AS is_full_withdrawal, \n" +
                        "       UL.cul_use_valuation_statement AS use_valuation_statement,\n" +
                        "       W.cwd_penalty_affects_cash AS penalty_affects_only_cash, \n" +
                        "       UL.cul_units AS units, \n" +
                        "       UL.cul_type, \n" +
                        "       ISNULL(W.cwd_payment_transaction,0) AS payment_transaction, \n" +
                        "       ISNULL(T2.ctx_date,TN.ctx_date) as payment_transaction_date \n" +
                        " FROM  ICA_TRANSACTION TN INNER JOIN \n" +
                        "       ICA_UNIT_LEDGER UL ON TN.ctx_club = UL.cul_club AND TN.ctx_id = UL.cul_transaction INNER JOIN\n" +
                        "       ICA_WITHDRAWAL W ON TN.ctx_club = W.cwd_club AND TN.ctx_id = W.cwd_transaction LEFT OUTER JOIN " +
                        "       ICA_TRANSACTION T2 ON W.cwd_club = T2.ctx_club AND W.cwd_payment_transaction = T2.ctx_id " +
                        " WHERE (TN.ctx_type = 27 OR TN.ctx_type = 28) AND \n" +
                        "       (TN.ctx_club = ?)";

    /** Withdrawal distributions <br> */
    private static final String QUERY_WithdrawalDistributions =
                        "SELECT TN.ctx_id AS TransactionID,  \n" +
                        "       TN.ctx_type AS TransactionType,  \n" +
                        "       TN.ctx_date AS date_stamp,  \n" +
                        "       DATEPART(year, TN.ctx_date) AS tax_year, \n" +
                        "       UL.cul_member AS member_id,  \n" +
                        "       UL.cul_cost_basis AS amount,  \n" +
                        "       UL.cul_units AS units,  \n" +
                        "       TN.ctx_user_remarks AS user_remarks \n" +
                        " FROM  ICA_TRANSACTION TN INNER JOIN \n" +
                        "       ICA_UNIT_LEDGER UL ON TN.ctx_club = UL.cul_club AND TN.ctx_id = UL.cul_transaction\n" +
                        " WHERE (TN.ctx_type IN (4, 5)) AND \n" +
                        "       (TN.ctx_club = ?)";

    /** Deposit multiple <br> */
    private static final String QUERY_Deposit_Multiple =
                        "SELECT TN.ctx_id AS TransactionID,  \n" +
                        "       TN.ctx_type AS TransactionType,  \n" +
                        "       TN.ctx_date AS date_stamp,  \n" +
                        "       TN.ctx_type AS deposit_type,  \n" +
                        "       UL.cul_member AS member, \n" +
                        "       UL.cul_cost_basis AS amount,  \n" +
                        "       UL.cul_units AS units,  \n" +
                        "       UL.cul_cash_account AS cash_account,  \n" +
                        "       TN.ctx_user_remarks AS user_remarks,  \n" +
                        "       UL.cul_use_valuation_statement AS use_valuation_statement \n" +
                        " FROM  ICA_TRANSACTION TN INNER JOIN \n" +
                        "       ICA_UNIT_LEDGER UL ON TN.ctx_club = UL.cul_club AND TN.ctx_id = UL.cul_transaction\n" +
                        " WHERE (TN.ctx_type IN (3,18)) AND \n" +
                        "       (TN.ctx_club = ?)";


    /** Split security <br> */
    private static final String QUERY_Split_Security =
                        "SELECT TN.ctx_id AS TransactionID, \n" +
                        "       TN.ctx_type AS TransactionType, \n" +
                        "       TN.ctx_date AS date_stamp, \n" +
                        "       SL.csl_security AS security_id, \n" +
                        "       SUM(SL.csl_shares) \n" +
                        "       AS SharesReceived,  \n" +
                        "       ISNULL(CL.ccl_amount, 0) AS cash_received,  \n" +
                        "       ISNULL(CL.ccl_cash_account, 0) AS cash_account,  \n" +
                        "       TN.ctx_user_remarks AS user_remarks \n" +
                        " FROM  ICA_TRANSACTION TN INNER JOIN  \n" +
                        "       ICA_SECURITY_LEDGER SL ON TN.ctx_club = SL.csl_club AND TN.ctx_id = SL.csl_transaction LEFT OUTER JOIN \n" +
                        "       ICA_CASH_LEDGER CL ON TN.ctx_club = CL.ccl_club AND TN.ctx_id = CL.ccl_transaction \n" +
                        " WHERE (TN.ctx_type = 6) AND (TN.ctx_club = ?) \n" +
                        " GROUP BY TN.ctx_id, TN.ctx_type, TN.ctx_date, SL.csl_security, CL.ccl_amount, CL.ccl_cash_account, TN.ctx_user_remarks";

    /** Spinoff security source<br> */
    private static final String QUERY_Spinoff_Security =
                        "SELECT TN.ctx_id AS TransactionID, \n" +
                        "       TN.ctx_type AS TransactionType, \n" +
                        "       TN.ctx_date AS date_stamp, \n" +
                        "       SP.cso_source_security AS parent_security_id, \n" +
                        "       SP.cso_parent_price_per_share AS parent_price_per_shares,\n" +
                        "       SP.cso_spunoff_security AS child_security_id,  \n" +
                        "       SP.cso_shares_received AS shares_received, \n" +
                        "       SP.cso_cost_basis_fraction AS cost_basis_fraction,  \n" +
                        "       SP.cso_price_per_share AS child_price_per_share, \n" +
                        "       ISNULL(CL.ccl_amount, 0) AS cash_received, \n" +
                        "       ISNULL(CL.ccl_cash_account, 0) AS cash_account_id, \n" +
                        "       TN.ctx_user_remarks AS user_remarks \n" +
                        " FROM  ICA_TRANSACTION TN INNER JOIN \n" +
                        "       ICA_SPINOFF SP ON TN.ctx_club = SP.cso_club AND TN.ctx_id = SP.cso_transaction LEFT OUTER JOIN \n" +
                        "       ICA_CASH_LEDGER CL ON TN.ctx_club = CL.ccl_club AND TN.ctx_id = CL.ccl_transaction \n" +
                        " WHERE (TN.ctx_type IN (11,12)) AND \n" +
                        "       (TN.ctx_club = ?)";


    /** Year-end distributions <br> */
    private static final String QUERY_YearEndDistributions =
                        "SELECT TN.ctx_id AS TransactionID, \n" +
                        "       TN.ctx_type AS TransactionType, \n" +
                        "       TN.ctx_date AS date_stamp, \n" +
                        "       DATEPART(year, TN.ctx_date) AS tax_year,  \n" +
                        "       UL.cul_member AS member_id, \n" +
                        "       UL.cul_cost_basis AS amount, \n" +
                        "       UL.cul_units AS units, \n" +
                        "       TN.ctx_user_remarks AS user_remarks \n" +
                        " FROM  ICA_TRANSACTION TN INNER JOIN \n" +
                        "       ICA_UNIT_LEDGER UL ON TN.ctx_club = UL.cul_club AND TN.ctx_id = UL.cul_transaction \n" +
                        " WHERE (TN.ctx_type = 19) AND (TN.ctx_club = ?)";

    /** Charges Paid <br> */
    private static final String QUERY_Charges_Paid =
                        "SELECT TN.ctx_id AS TransactionID, \n" +
                        "       TN.ctx_date AS TransactionType, \n" +
                        "       TN.ctx_user_remarks AS user_remarks, \n" +
                        "       I.cin_security AS security_id,  \n" +
                        "       I.cin_amount AS amount \n" +
                        " FROM  ICA_TRANSACTION TN INNER JOIN \n" +
                        "       ICA_INCOME I ON TN.ctx_club = I.cin_club AND TN.ctx_id = I.cin_transaction \n" +
                        " WHERE (TN.ctx_type = 30) AND \n" +
                        "       (TN.ctx_club = ?)        ";

    /**
     * The single JDBC connection, opened by the constructor and shared by every loader. Each
     * loader closes its own statement after reading its rows, and export closes the connection
     * when the export ends or fails.
     */
    Connection connection;
    /**
     * Database id of the club. It is bound as the only parameter of every query, so all rows come
     * from this one club, and it is also passed to iClubAPI.
     */
    long ClubID;

    /**
     * Maps a database cash account id (Long) to the 1-based position of its CAccount in aAccounts.
     * getAccounts fills it in query row order, and translateAccount returns 0 for any id not in
     * it.
     */
    HashMap AccountMap;
    /**
     * Maps a database member id (Long) to the CMember Id that getMembers assigns, numbered from 1
     * in query order. getDistributionsToMembers and the member-based transaction sections
     * translate through it.
     */
    HashMap MemberMap;
    /**
     * Maps a database security id (Long) to the CSecurity Id that getSecurities assigns.
     * getTaxLots needs it filled, and translateTaxLot passes through it before reaching TaxLotMap.
     */
    HashMap SecurityMap;
    /**
     * Filled by getTaxLots. For example, the third security in export order with database lot 1502
     * is stored under the key -3,1502; a value of 2 means it was that security's second lot by tax
     * date.
     */
    HashMap TaxLotMap; /* key="-"+security index+","+tax lot id, value=block number within the security */
    /**
     * getTransactionLots fills it with SecurityLot objects in query row order. The charity, split,
     * spinoff and withdrawal sections of getTransactions read it, so it must be loaded before
     * them.
     */
    HashMap TransactionLots; /* key=TransactionID, value=tax lots Vector */
    /**
     * getDistributionsToMembers fills it with DistributionToMember objects, kept in member and
     * type order within each transaction. The withdrawal and year-end sections of getTransactions
     * turn them into cash entries.
     */
    HashMap TransactionDistributions; /* key=TransactionID, value=distributions to members Vector */

    /**
     * Club header written as club.dat. getClubSettings sets its name, tax id, distribution flag
     * and initial unit price, and getAccounts sets PettyCash when a petty cash account exists.
     */
    CClub aClub;
    /**
     * Tax record written as tax.dat; only WebClubId is set in this class.
     */
    CTax aTax;
    /**
     * Export lists that encode writes to zip entries. Members, accounts and securities get their
     * Ids as they are loaded. Cash entries, security entries and valuations are numbered by list
     * position only in getICD.
     */
    ArrayList aMembers;
    ArrayList aAccounts;
    ArrayList aSecurities;
    /**
     * Cash-side entries from every section of getTransactions. Several sections find and change
     * earlier entries here by TransactionId, MemberId and TypeNum, so insertion order decides
     * which entry a scan hits first.
     */
    ArrayList aCashTrans;
    /**
     * Security-side entries. The sell and spinoff sections look up earlier entries of the same
     * transaction here, so gains and totals accumulate in one entry instead of being duplicated.
     */
    ArrayList aSecTrans;
    /**
     * Valuations from getValuationDates, plus the two per spinoff row that getTransactions adds.
     */
    ArrayList aValuations;
    ArrayList aVote;

    static {
        // Converted once through ExportUtils.getBytes. The bytes of this fixed line are what
        // addHeader places at the start of every exported file.
        fileHeader = ExportUtils.getBytes(
							"assets = capital + liabilities;\n");
    }

    /**
     * One distribution row of a transaction. member is already the export index from MemberMap, or
     * 0 if unknown. type is the raw database code that getTransactions maps to a cash TypeNum, and
     * amount is the sum distributed.
     */
    private class DistributionToMember {
        int member;
        int type;
        double amount;

        public DistributionToMember(int member, int type, double amount) {
            this.member = member;
            this.type = type;
            this.amount = amount;
        }
    }

    /**
     * One security ledger row, kept for later sections. subTransactionType holds the transaction
     * type, replaced by 32 or 10 for ledger types 1 and 2. value holds the ledger sale basis and
     * amount holds cost basis plus sale basis. block is the lot's per-security number from
     * TaxLotMap, and born_date is the lot's tax date as text.
     */
    private class SecurityLot {
        int subTransactionType;
        int securityID;
        double shares;
        double costBasis;
        long iclub_tax_lot;
        int block;
        int account;
        double value;
        int gainType;
        double amount;
        String born_date;

        SecurityLot( int securityID, int subTransactionType, double shares, double costBasis, long iclub_tax_lot, int block,
                     int account, double value, int gainType, double amount, String born_date) {
            this.securityID = securityID;
            this.subTransactionType = subTransactionType;
            this.shares = shares;
            this.costBasis = costBasis;
            this.iclub_tax_lot = iclub_tax_lot;
            this.block = block;
            this.account = account;
            this.value = value;
            this.gainType = gainType;
            this.amount = amount;
            this.born_date = born_date;
        }

        public String toString() {
            return "";
        }
    }

    /**
     * Loads the driver class by name, opens the JDBC connection from CConfig.get_db_conn, then
     * creates every map and list empty. Any failure in that block, such as a missing driver class
     * or a refused connection, surfaces as an AccountingException that carries only the
     * exception's text.
     */
    ExportToICD(long clubId) throws AccountingException {
        ClubID = clubId;
		iAPI = new iClubAPI(clubId);
        try {
            // Load driver.
            Class.forName("com.microsoft.jdbc.sqlserver.SQLServerDriver");

            // Create a connection to the database
            connection = DriverManager.getConnection(CConfig.get_db_conn());

            AccountMap = new HashMap();
            MemberMap = new HashMap();
            SecurityMap = new HashMap();
            TaxLotMap = new HashMap();
            TransactionLots = new HashMap();
            TransactionDistributions = new HashMap();

            aClub = new CClub();
            aTax = new CTax();
            aMembers = new ArrayList();
            aAccounts = new ArrayList();
            aSecurities = new ArrayList();
            aSecurities = new ArrayList();
            aSecTrans = new ArrayList();
            aCashTrans = new ArrayList();
            aValuations = new ArrayList();
            aVote = new ArrayList();
        } catch (Exception ex) {
            throw new AccountingException(ex.toString());
        }
    }

    /**
     * Parses a compact yyyyMMddHHmmss string by fixed offsets. It needs at least 14 characters, or
     * substring throws, and digits in every slot, or parseInt throws NumberFormatException. Only
     * year, month and day reach the result, so the time of day is dropped.
     */
    private long translateDate(final String dateString) throws AccountingException {
        int year, month, day, hour, minute, second;
        long result;
        year = Integer.parseInt(dateString.substring(0, 4));
        month = Integer.parseInt(dateString.substring(4, 6));
        day = Integer.parseInt(dateString.substring(6, 8));
        hour = Integer.parseInt(dateString.substring(8, 10));
        minute = Integer.parseInt(dateString.substring(10, 12));
        second = Integer.parseInt(dateString.substring(12, 14));
        result = 0;
        // Month is reduced by one so that it matches the zero-based month the Date overload passes
        // straight from Calendar.MONTH to the same CDate.makeDate call.
        return CDate.makeDate(month - 1, day, year);
    }

    /**
     * Reads year, month and day through a Calendar in the default time zone and drops the time.
     * JDBC getDate returns null for SQL NULL, and a null Date makes setTime throw
     * NullPointerException; the ex-dividend reads in getTransactions catch that and keep the
     * posting date.
     */
    private long translateDate(Date aDate) throws AccountingException {
        Calendar cal = Calendar.getInstance();
        cal.setTime(aDate);
        int year = cal.get(cal.YEAR);
        int month = cal.get(cal.MONTH);
        int day = cal.get(cal.DAY_OF_MONTH);
        int hour = cal.get(cal.HOUR);
        int minute = cal.get(cal.MINUTE);
        int second = cal.get(cal.SECOND);
        long result = 0;
        return CDate.makeDate(month, day, year);
    }

    /**
     * Returns the 1-based aAccounts position for a database account id, or 0 when getAccounts has
     * not seen it. Callers store the result directly, so an unknown account exports as account 0.
     */
    public int translateAccount(long iclubID) throws AccountingException {
        Integer index = (Integer) AccountMap.get(new Long(iclubID));
        return index == null ? 0 : index.intValue();
    }

    /**
     * Returns the CMember Id for a database member id, or 0 when getMembers has not loaded it.
     * getDistributionsToMembers and the member-based sections store the result directly.
     */
    public int translateMember(long iclubID) {
        Integer index = (Integer) MemberMap.get(new Long(iclubID));
        return index == null ? 0 : index.intValue();
    }

    /**
     * Returns the CSecurity Id for a database security id, or 0 when it is unknown.
     * getValuationDates and the split and charge sections skip rows that get 0; other sections
     * keep 0 as the security id.
     */
    public int translateSecurity(long iclubID) {
        Integer index = (Integer) SecurityMap.get(new Long(iclubID));
        return index == null ? 0 : index.intValue();
    }

    /**
     * Resolves a lot number in two steps: database security id to export index, then the key built
     * from that index to the per-security lot number. For security index 2 and lot 77 the key is
     * -2,77. An unknown security leaves index null, string concatenation then gives -null,77, no
     * such key exists, and the result is 0, the same as for an unknown lot.
     */
    public int translateTaxLot(long securityID, long taxLotID) {
        Integer index = (Integer) SecurityMap.get(new Long(securityID));
        String mapkey = "-" + index + "," + taxLotID;
        index = (Integer) TaxLotMap.get(mapkey);
        return index == null ? 0 : index.intValue();
    }

    /**
     * Reads the club's name, tax id, distribution flag and initial unit value with one three-way
     * join across this database and two others, whose name prefixes come from iAPI.db_name.
     */
    public void getClubSettings() throws AccountingException {
        try {
            String clubName, ein;
            int earnDis;
            double initialUnitPrice;
            CallableStatement statement = connection.prepareCall(
								new StringBuffer().
								append("SELECT CCL.grp_name, ICL.ccb_ein, ICL.ccb_uses_naic_distributions, ICL.ccb_initial_unit_value \n").
								append(" FROM  ").append(iAPI.db_name("OCA")).append("OCA_CLUB OCL INNER JOIN \n").
								append(" ICA_CLUB ICL ON OCL.ocl_id = ICL.ccb_id INNER JOIN \n").
								append(" ").append(iAPI.db_name("ICLUB")).append("CRM_GROUP CCL ON OCL.ocl_sos_group = CCL.grp_id \n").
								append(" WHERE (ICL.ccb_id = ?)").
								toString());
			// ClubID is bound to the ccb_id condition, which is the statement's only parameter.
			statement.setLong(1, this.ClubID);
            statement.execute();
            ResultSet results = statement.getResultSet();
            // Only the first row is read, because the join is filtered on the club's own key.
            results.next();

            clubName = results.getString(1);
            ein = results.getString(2);
            earnDis = results.getInt(3);
            initialUnitPrice = results.getDouble(4);
            statement.close();
            aClub.Name = clubName;
            aClub.WebClubId = "";
            aClub.Tin = ein;
            // The stored flag is inverted: 0 becomes 1 and any other value becomes 0, both as
            // text.
            aClub.EarnDis = earnDis == 0 ? "1" : "0";
            aClub.InitialUnitPrice = initialUnitPrice;
            aTax.WebClubId = "";
        } catch (SQLException ex) {
            throw new AccountingException(ex.toString());
        }
    }

//CAccount
//Active true
//Id -
//Name -
//PettyCash, Bank, Suspense, Other
//Type - 4, 1, 3, 2
    public void getAccounts() throws AccountingException {
        try {
            CallableStatement statement = connection.
                                          prepareCall(QUERY_Account);
            statement.setLong(1, ClubID);
            statement.execute();
            ResultSet results = statement.getResultSet();
            boolean active, isPetty;
            long iclubId;
            // Ids start at 1, so the 0 that translateAccount returns for a miss never collides
            // with a real account.
            int id = 1;
            while (results.next()) {
                iclubId = results.getLong(1);
                String name = results.getString(2);
                active = true;
                // The flag is read as text and compared with 1 ignoring case, so only a value
                // whose text is exactly 1 marks petty cash.
                isPetty = results.getString(4).equalsIgnoreCase("1");
                CAccount ca = new CAccount();
                ca.Id = id;
                ca.Active = active;
                ca.Name = name;
                String s = name.toLowerCase();
                // Classification order matters. The petty cash flag wins; otherwise the lowercased
                // name is searched first for bank, then for suspense, and anything else becomes a
                // broker account. A name such as Bank Suspense Fund therefore becomes a bank
                // account.
                if (isPetty) {
                    ca.Type = CAccount.ACC_PETTYCASH;
                    // Petty cash accounts lose their database name and are exported under a fixed
                    // name. aClub.PettyCash records that at least one such account exists.
                    ca.Name = "Petty Cash";
					aClub.PettyCash = "1";
                } else if (s.indexOf("bank") != -1) {
                    ca.Type = CAccount.ACC_BANK;
                } else if (s.indexOf("suspense") != -1) {
                    ca.Type = CAccount.ACC_SUSPENSE;
                } else {
                    ca.Type = CAccount.ACC_BROKER;
                }
                aAccounts.add(ca);
                // The post-increment stores the current id and then advances it, so each map value
                // equals its CAccount.Id and its position plus one in aAccounts.
                AccountMap.put(new Long(iclubId), new Integer(id++));
            }
            statement.close();
        } catch (SQLException ex) {
            throw new AccountingException(ex.toString());
        }
    }
    /**
     * Groups every security ledger row of the club into Vectors in TransactionLots, keyed by
     * transaction id. Each row's security, lot and cash account are translated here, so
     * getSecurities, getTaxLots and getAccounts must already have run. A row whose security or lot
     * is unknown keeps 0 in those fields rather than being dropped.
     */
    public void getTransactionLots() throws AccountingException{
        Vector v;
        try{
            CallableStatement statement = connection.prepareCall(QUERY_SecurityLots);
            statement.setLong(1, ClubID);
            statement.execute();
            ResultSet results = statement.getResultSet();
            long CheckID, iclubId;
            long taxLot;
            while(results.next()){
                CheckID = results.getLong(1);
                // Gets or creates the transaction's Vector, so rows of one transaction end up
                // together even when the query returns them interleaved.
                Long oldId = new Long(CheckID);
                if (TransactionLots.containsKey(oldId)) {
                    v = (Vector) TransactionLots.get(oldId);
                } else {
                    v = new Vector();
                    TransactionLots.put(oldId, v);
                }
                iclubId = results.getLong(2);
                int securityID = translateSecurity(iclubId);
                taxLot = results.getLong(6);
                // Passes the raw database security id, not the export index, because
                // translateTaxLot does its own SecurityMap lookup.
                int block = translateTaxLot(iclubId, taxLot);
                int transactionType = results.getInt(3);
                // Ledger type overrides the transaction type: type 1 rows are tagged 32 and type 2
                // rows 10. The split and spinoff sections use subtype 32 to pick the lots whose
                // gains they total.
                int ledgerType = results.getInt(12);
                if(ledgerType == 1){
                    transactionType = 32;
                }else if(ledgerType == 2){
                    transactionType = 10;
                }
                // Stores the tax date as text via CDate.dateToString. The spinoff section turns it
                // back into CDate's numeric form with CDate.stringToDate for a child lot's
                // Additions1.
                String born_date = CDate.dateToString(translateDate(results.getDate(11)));
                // Arguments follow the SecurityLot constructor, which takes the security before
                // the subtype. The sale basis goes into value and the summed cost and sale basis
                // go into amount.
                SecurityLot sl = new SecurityLot( securityID, transactionType,
                        results.getDouble(4), /* shares */
                        results.getDouble(5), /* cost basis */
                        taxLot,
                        block,
                        translateAccount(results.getLong(7)), /* cash account */
                        results.getDouble(8), /* sale basis */
                        results.getInt(9), /* gain type */
                        results.getDouble(10), /* total gain */
                        born_date
                );
                v.add(sl);
            }
            statement.close();
        } catch (SQLException ex){
            throw new AccountingException(ex.toString());
        }
    }

    /**
     * Collects the club's member distributions per transaction id in TransactionDistributions.
     * Members are translated here, so getMembers must run first. The query orders rows by
     * transaction, member and type, so each Vector keeps that order; the withdrawal and year-end
     * sections rely on it when a later type adjusts an entry that an earlier type created.
     */
    public void getDistributionsToMembers() throws AccountingException {
        Vector v;
        try {
            CallableStatement statement = connection.prepareCall(QUERY_DistributionsToMembers);
            statement.setLong(1, ClubID);
            statement.execute();
            ResultSet results = statement.getResultSet();
            long CheckID;

            while (results.next()) {
                CheckID = results.getLong(1);
                Long oldId = new Long(CheckID);
                if (TransactionDistributions.containsKey(oldId)) {
                    v = (Vector) TransactionDistributions.get(oldId);
                } else {
                    v = new Vector();
                    TransactionDistributions.put(oldId, v);
                }
                DistributionToMember dm = new DistributionToMember(
                        translateMember(results.getLong(2)),
                        results.getInt(3),
                        results.getDouble(4)
                );
                v.add(dm);
            }
            statement.close();
        } catch (SQLException ex) {
            throw new AccountingException(ex.toString());
        }
    }


    /**
     * Builds one CSecurity per query row, numbered from 1, and records each database id to export
     * id pairing in SecurityMap. Only securities joined to at least one ledger row and a type row
     * come back, so any other security has no mapping and translates to 0.
     */
    public void getSecurities() throws AccountingException {
        try {
            CallableStatement statement = connection.prepareCall(QUERY_Security);
            statement.setLong(1, ClubID);
            statement.execute();
            ResultSet results = statement.getResultSet();
            boolean active;
            long iclubId;
            // Numbering from 1 keeps real securities apart from the 0 that translateSecurity
            // returns for a miss.
            int id = 1;
            while (results.next()) {
                iclubId = results.getLong(1);
                String tickerSymbol = results.getString(2);
                String name = results.getString(3);
				String exchange = results.getString(4);
                String quoteId = results.getString(5);
                boolean iclubTaxFree = results.getInt(6) != 0;
                boolean iclubDrip = results.getInt(7) != 0;
                boolean iclubAverage = results.getInt(8) != 0;
                // Active comes from the summed ledger shares. A magnitude under 0.000001 counts as
                // no holding, so a sum of 0.0000004 left by rounding is inactive while 0.01 is
                // active.
                active = Math.abs(results.getDouble(11)) < 0.000001 ? false : true;
                String securityType = results.getString(10);
                String securitySubtype = results.getString(12);
				// A null type name defaults to Stock before any string test runs.
				if(securityType == null) securityType = "Stock";
                // Subtype comes from the ending of the type name, tested case-sensitively, before
                // the type itself is normalised. For example, Mutual Fund - Other gets subtype
                // Other and then type Mutual Fund. Names ending in neither word keep the query's
                // subtype column.
                if (securityType.endsWith("Other")) securitySubtype = "Other";
				else if (securityType.endsWith("REIT")) securitySubtype = "REIT";
                // Prefix tests ignore case and collapse longer names to fixed labels. Names
                // matching none of the three prefixes pass through unchanged.
                if (securityType.toLowerCase().startsWith("fixed cash")) securityType = "Fixed Cash Inv";
				else if (securityType.toLowerCase().startsWith("mutual fund")) securityType = "Mutual Fund";
				else if (securityType.toLowerCase().startsWith("security")) securityType = "Stock";

                CSecurity cs = new CSecurity();
                cs.Id = id;
                cs.Name = name;
                cs.Ticker = tickerSymbol;
				cs.Exchange = exchange;
                // The quote id travels in the generic Additions1 slot.
                cs.Additions1 = quoteId;
                cs.Active = active ? 1 : 0;
                cs.AverageCost = iclubAverage ? 1 : 0;
                cs.Drp = iclubDrip ? 1 : 0;
                cs.TaxFree = iclubTaxFree ? 1 : 0;
                cs.Type = securityType;
				cs.SubType = securitySubtype;
                aSecurities.add(cs);
                SecurityMap.put(new Long(iclubId), new Integer(id++));
            }
            statement.close();
        } catch (SQLException ex) {
            throw new AccountingException(ex.toString());
        }
    }
    /**
     * Numbers each security's tax lots 1, 2, 3 in the query's tax-date order, counting per
     * security in the local taxmap. If security index 3 owns lots 900 and 905 in that order,
     * TaxLotMap gets -3,900 mapped to 1 and -3,905 mapped to 2. Lots sharing a date come in
     * whatever order the database returns. Every security named by a lot must already be in
     * SecurityMap, which getSecurities fills.
     */
    public void getTaxLots() throws AccountingException {
        try{
            int index, id;
            CallableStatement statement = connection.prepareCall(QUERY_TaxLots);
            statement.setLong(1, ClubID);
            statement.execute();
            ResultSet results = statement.getResultSet();
            long TaxLot;
            long SecurityID = 0;
            HashMap taxmap = new HashMap();
            String mapkey;
            while(results.next()){
                TaxLot = results.getLong(1);
                SecurityID = results.getLong(2);
                Integer intSecurityID = ((Integer)SecurityMap.get(new
                        Long(SecurityID)));
                index = intSecurityID.intValue();
                id = 1;
                //check if any tax lots exist for this security
                if (taxmap.containsKey(intSecurityID)) {
                    id = ((Integer) taxmap.get(intSecurityID)).intValue();
                }
                // The stored counter is the next number to hand out, so a security's first lot
                // gets 1 and moves the counter to 2.
                taxmap.put(intSecurityID, new Integer(id + 1));
                mapkey = "-" + index + "," + TaxLot;
                TaxLotMap.put(mapkey, new Integer(id));
            }
            statement.close();
        }catch(SQLException ex) {
            throw new AccountingException(ex.toString());
        }
    }

    /**
     * Loads members with their personal data through joins to person records in two other
     * databases, whose prefixes come from iAPI.db_name, and numbers them from 1 in query order.
     * The left join to the unit ledger, summed with ISNULL, gives a member without unit rows 0
     * units instead of dropping the member.
     */
    public void getMembers() throws AccountingException {
        try {
			PreparedStatement statement = connection.prepareStatement(
					new StringBuffer().
					append(" SELECT IM.cmb_id as ID, \n").
					append("        P.prs_create_date as DateJoined, \n").
					append("        P.prs_first_name  as FirstName, \n").
					append("        P.prs_last_name   as LastName, \n").
					append("        P.prs_ssn         as SSN, \n").
					append("        P.prs_email       as Email, \n").
					append("        P.prs_street1     as Address1, \n").
					append("        P.prs_street2     as Address2, \n").
					append("        P.prs_city        as City, \n").
					append("        P.prs_state       as State, \n").
					append("        P.prs_country     as Country, \n").
					append("        P.prs_zip         as ZipCode, \n").
					append("        ''                as Contact, \n").
					append("        P.prs_home_ph     as HomePhone, \n").
					append("        P.prs_work_ph     as WorkPhone, \n").
					append("        P.prs_fax         as Fax, \n").
					append("        P.prs_notes       as Bio, \n").
					append("        ISNULL(SUM(UL.cul_units), 0) AS Units \n").
					append(" FROM  ICA_MEMBER IM INNER JOIN \n").
					append("       ").append(iAPI.db_name("OCA")).append("OCA_MEMBER NM ON IM.cmb_club = NM.omr_club AND IM.cmb_id = NM.omr_id INNER JOIN \n").
					append("       ").append(iAPI.db_name("ICLUB")).append("CRM_PERSON P ON NM.omr_sos_person = P.prs_id LEFT OUTER JOIN \n").
					append("       ICA_UNIT_LEDGER UL ON IM.cmb_club = UL.cul_club AND IM.cmb_id = UL.cul_member \n").
					append(" WHERE (IM.cmb_club = ?) \n").
					append(" GROUP BY IM.cmb_id, P.prs_create_date, P.prs_first_name, P.prs_last_name, P.prs_ssn, P.prs_email, P.prs_street1, P.prs_street2, P.prs_city, P.prs_state, \n").
					append("           P.prs_country, P.prs_zip, P.prs_home_ph, P.prs_work_ph, P.prs_fax, P.prs_notes").
					toString());
			statement.setLong(1, this.ClubID);
            statement.execute();
            ResultSet results = statement.getResultSet();
            // Starting at 1 keeps every real member apart from the 0 that translateMember returns
            // for a miss.
            int id = 1;
            while (results.next()) {
                CMember cm = new CMember();
                cm.Id = id;
                // The join date comes from the person record's creation date.
                cm.DateJoined = translateDate(results.getDate("DateJoined"));
                cm.Active = 0;
                cm.FirstName = results.getString("FirstName");
                cm.LastName = results.getString("LastName");
                cm.Ssn = results.getString("SSN");
                cm.Email = results.getString("Email");
                cm.Address1 = results.getString("Address1");
                cm.Address2 = results.getString("Address2");
                cm.City = results.getString("City");
                cm.State = results.getString("State");
                cm.Country = results.getString("Country");
                cm.Zip = results.getString("ZipCode");
                cm.Contact = results.getString("Contact");
                cm.HomePhone = results.getString("HomePhone");
                cm.WorkPhone = results.getString("WorkPhone");
                cm.Fax = results.getString("Fax");
                // Replaces the Active value set above. A unit total whose magnitude is under
                // 0.0001 marks the member inactive, so 0.00005 units gives 0 and 2.5 units gives
                // 1.
                cm.Active = Math.abs(results.getDouble("Units")) < 0.0001 ? 0 : 1;
                cm.Remarks = results.getString("Bio");
                aMembers.add(cm);
                // Maps the database ID column to the export Id just assigned, before id is
                // advanced.
                MemberMap.put(new Long(results.getLong("ID")), new Integer((int)cm.Id));
                id++;
            }
			results.close();
            statement.close();
        } catch (SQLException ex) {
			// Unlike most loaders, passes the SQLException itself on rather than only its text.
			throw new AccountingException(ex);
        }
    }
    /**
     * Turns each stored security valuation into a CValuation dated by its day and flagged as not
     * daily. Rows whose security has no export id are dropped, so getSecurities must have run.
     */
    public void getValuationDates() throws AccountingException {
        try {
            CallableStatement statement = connection.prepareCall(QUERY_Valuation_Date);
            statement.setLong(1, ClubID);
            statement.execute();
            ResultSet results = statement.getResultSet();
            CValuation cv;
            long date_stamp = 0,securityID;
            double price;
            while(results.next()){
                date_stamp = translateDate(results.getDate(1));
                securityID = translateSecurity(results.getLong(2));
                if(securityID == 0){
                    continue;
                }
                price = results.getDouble(3);
                cv = new CValuation();
                cv.TransDate = date_stamp;
                cv.SecurityId = securityID;
                cv.Price = price;
                cv.Daily = false;
                aValuations.add(cv);
            }
            statement.close();
        }catch(SQLException ex){
            throw new AccountingException(ex.toString());
        }
    }


    /**
     * Runs one query per transaction type and appends the resulting cash and security entries.
     * Sections run in a fixed order, and several search aCashTrans or aSecTrans by TransactionId,
     * MemberId and TypeNum for earlier entries, so both section order and row order shape the
     * result. The sell and spinoff sections share lastTransactionID, and the deposit and year-end
     * sections share lastUnitTransactionID. Each pair relies on ids differing between its queries
     * to spot a transaction's first row.
     */
    public void getTransactions() throws AccountingException {
        boolean is_tax_free;
        boolean is_deductible;
        String userRemarks;
        long lastTransactionID, lastUnitTransactionID, CheckID, lastTransDate;
        int cashAccountID;
        lastTransactionID = lastUnitTransactionID = CheckID = lastTransDate = 0;
        cashAccountID = 0;

        try {
            // 15 - expenses by cash
            CallableStatement statement = connection.prepareCall(QUERY_Expense);
            statement.setLong(1, ClubID);
            statement.execute();
            ResultSet results = statement.getResultSet();
            long date_stamp;
            int from_account;
            CCashTrans cct;
            int cashTransType;
            double dollar_amount;
            int is_distributes;
            // Each expense paid in cash becomes one outgoing cash entry, with the stored amount
            // negated.
            while (results.next()) {
                CheckID = results.getLong(1);
                date_stamp = translateDate(results.getDate(3));
                dollar_amount = results.getDouble(4);
                from_account = translateAccount(results.getLong(5));
                is_deductible = results.getInt(7) != 0;
				userRemarks = results.getString(8);
                is_distributes = results.getInt(6);
                // The type code is 0 for a deductible expense and 125 otherwise, and 136 whenever
                // the expense is spread over members regardless of deductibility. A non-deductible
                // spread expense is therefore 136 and still carries the Non-Deductible note below.
                cashTransType = is_deductible ? 0 : 125;
                if (is_distributes == 1) {
                    cashTransType = 136;
                }
                cct = new CCashTrans();

                cct.TransDate = date_stamp;
                cct.Amount = -dollar_amount;
                cct.FromAccountId = from_account;
                cct.Remarks = userRemarks;
                cct.TypeNum = cashTransType;
                if (!is_deductible) {
					cct.Additions1 = "Non-Deductible";
				}
                aCashTrans.add(cct);
            }
            statement.close();
        } catch (SQLException ex) {
            throw new AccountingException(ex);
        }


        //Cash transaction for Club Donation
        try {
            CallableStatement statement = connection.prepareCall(QUERY_Charity);
            statement.setLong(1, ClubID);
            statement.execute();
            ResultSet results = statement.getResultSet();

            long date_stamp;
            int from_account;
            CCashTrans cct;
            double dollar_amount, transferredShares;
            int is_distributes, cashTransType, SecurityId,block,ctype;
            SecurityLot sl;
            // Each charity transaction yields a cash entry of type 133, or 135 when spread over
            // members. The amount is kept as stored, not negated as in the expense section.
            while (results.next()) {
                CheckID = results.getLong(1);
                date_stamp = translateDate(results.getDate(3));
                dollar_amount = results.getDouble(4);
                from_account = translateAccount(results.getLong(5));
                is_deductible = results.getInt(7) != 0;
                userRemarks = results.getString(8);
                is_distributes = results.getInt(6);
                cashTransType = 133;
                if (is_distributes == 1) {
                    cashTransType = 135;
                }
                cct = new CCashTrans();
                cct.TransDate = date_stamp;
                cct.Amount = dollar_amount;
                cct.FromAccountId = from_account;
                cct.Remarks = userRemarks;
                cct.TypeNum = cashTransType;
                cct.TransactionId = CheckID;
                aCashTrans.add(cct);
                Long oldId = new Long(CheckID);
                // Lots are looked up under the charity transaction's own id; a transaction without
                // lots exports cash only.
                if(TransactionLots.containsKey(oldId)){
                    Enumeration e = ((Vector) TransactionLots.get(oldId)).elements();
                    while(e.hasMoreElements()){
                        sl = (SecurityLot) e.nextElement();
                        SecurityId = sl.securityID;
                        block = sl.block;
                        // Lot shares are negated before use, and the price is the lot's sale basis
                        // divided by that figure. A lot with shares -10 and sale basis 500 gives
                        // 10 shares at 50 each, with the cost basis negated as well.
                        transferredShares = -sl.shares;
                        // The security entry's type follows the cash type: 134 goes with 133 and
                        // 137 with 135.
                        ctype = cashTransType == 133?134:137;
                        CSecTrans cst = new CSecTrans(ctype, date_stamp, SecurityId, transferredShares,
                           -sl.costBasis, block, userRemarks);
                        cst.TransactionId = CheckID;
                        cst.Price = sl.value / transferredShares;
                        aSecTrans.add(cst);
                    }
                }
            }
            statement.close();
        } catch (SQLException ex) {
            throw new AccountingException(ex);
        }

        // Cash dividend or Interest
        try {
            CallableStatement statement = connection.prepareCall(
                                          QUERY_Account_Income);
            statement.setLong(1, ClubID);
            statement.execute();
            ResultSet results = statement.getResultSet();
            long date_stamp;
            int to_account;
            CCashTrans cct;
            int incomeType;
            double dollar_amount;
            // Income received directly into a cash account, not tied to a security. ToAccountId is
            // set from the row and no TransactionId is assigned.
            while (results.next()) {
                CheckID = results.getLong(1);
                date_stamp = translateDate(results.getDate(3));
                incomeType = results.getInt(4);
                is_tax_free = results.getInt(5) != 0;
                dollar_amount = results.getDouble(6);
                to_account = translateAccount(results.getLong(7));
                userRemarks = results.getString(8);
                cct = new CCashTrans();
                cct.TransDate = date_stamp;
                cct.Amount = dollar_amount;
                cct.ToAccountId = to_account;
                cct.Remarks = userRemarks;
                if (incomeType == 3) {
                    cct.TypeNum = 2;
                } else if (incomeType == 12) {
                    cct.TypeNum = 1;
                } else if (incomeType == 11) {
                    cct.TypeNum = 3;
                } else {
                    // Any other income type is printed to standard output, and the entry is still
                    // added with TypeNum left as the constructor set it.
                    System.out.println("Unknown type of dividend: " + incomeType);
                }
                aCashTrans.add(cct);
            }
            statement.close();
        } catch (SQLException ex) {
            throw new AccountingException(ex);
        }


        // Interest, Dividend or Capital Gain(Stock)
        try {
            CallableStatement statement = connection.prepareCall(QUERY_Security_Income);
            statement.setLong(1, ClubID);
            statement.execute();
            ResultSet results = statement.getResultSet();
            long date_stamp;
            int SecurityId, to_account;
            double dollar_amount;
            int incomeType;
            CSecTrans cst;
            long ex_div_date = 0;
            while (results.next()) {
                CheckID = results.getLong(1);
                date_stamp = translateDate(results.getDate(3));
                SecurityId = translateSecurity(results.getLong(4));
                incomeType = results.getInt(5);
                dollar_amount = results.getDouble(6);
                to_account = translateAccount(results.getLong(7));
                userRemarks = results.getString(8);
                // The posting date is the fallback. The query already substitutes it for a missing
                // ex-dividend date, and a failure converting column 9 is printed and leaves the
                // fallback in place.
                ex_div_date = date_stamp;
                try{
                    ex_div_date = translateDate(results.getDate(9));
                }catch(Exception ex){
                    ex.printStackTrace();
                }
                // Built with the no-argument constructor and filled field by field, so shares and
                // block stay as that constructor sets them.
                cst = new CSecTrans();
                cst.TransDate = date_stamp;
                cst.SecurityId = SecurityId;
                cst.Amount = dollar_amount;
                cst.AccountId = to_account;
                cst.Remarks = userRemarks;
                cst.TransactionId = CheckID;
                // Only income types 1 and 11 carry an ex-dividend date; each other listed type
                // gets its own code. An unlisted type leaves TypeNum as constructed, and the entry
                // is still added.
                if (incomeType == 1 || incomeType == 11) {
                    cst.TypeNum = 48;
                    cst.ExDividendDate = ex_div_date;
                } else if (incomeType == 3) {
                    cst.TypeNum = 49;
                } else if (incomeType == 10) {
                    cst.TypeNum = 107;
                } else if (incomeType == 9) {
                    cst.TypeNum = 51;
                } else if (incomeType == 8) {
                    cst.TypeNum = 98;
                } else if (incomeType == 7) {
                    cst.TypeNum = 50;
                } else if (incomeType == 6) {
                    cst.TypeNum = 77;
                } else if (incomeType == 2) {
                    cst.TypeNum = 52;
                }
               aSecTrans.add(cst);
            }
            statement.close();
        } catch (SQLException ex) {
            throw new AccountingException(ex);
        }


        // Security Buy for cash
        try {
            CallableStatement statement = connection.prepareCall(QUERY_Buy_Security_Lot);
            statement.setLong(1, ClubID);
            statement.execute();
            ResultSet results = statement.getResultSet();
            long date_stamp, security_id, external_tax_lot, account_id;
            int SecurityId, block, from_account;
            CCashTrans cct;
            double number_of_shares, price_per_share, commission, service_charge;
            int serviceChargeIsExpense;
            // Each bought lot yields up to three security entries and one cash entry under the
            // same transaction id. With 10 shares at 25, commission 5 and service charge 2, the
            // lot entry (type 40) carries 250, the commission entry (41) carries 5 and the service
            // entry (42) carries 2, while the cash entry (40) takes -257 from the lot's account.
            while (results.next()) {
                CheckID = results.getLong(1);
                date_stamp = translateDate(results.getDate(3));
                security_id = results.getLong(4);
                SecurityId = translateSecurity(security_id);
                number_of_shares = results.getDouble(5);
                account_id = results.getLong(6);
                from_account = translateAccount(account_id);
                // The query computes price per share as trade price over trade shares. Without a
                // trade row the left join yields SQL NULL, which JDBC getDouble returns as 0, so
                // shares, commission and service charge are 0 as well.
                price_per_share = results.getDouble(7);
                commission = results.getDouble(8);
                service_charge = results.getDouble(9);
                external_tax_lot = results.getLong(10);
                block = translateTaxLot(security_id, external_tax_lot);
                userRemarks = results.getString(11);
                serviceChargeIsExpense = results.getInt(12);
                CSecTrans cst = new CSecTrans(40, date_stamp, SecurityId, number_of_shares,
                                              price_per_share * number_of_shares, block, userRemarks);
                cst.TransactionId = CheckID;
                cst.Price =  price_per_share;
                aSecTrans.add(cst);
                // A zero charge adds no entry of its own.
                if (service_charge != 0.0) {
                    CSecTrans cst2 = new CSecTrans(42, date_stamp, SecurityId, 0.0,
                                                   service_charge, block, userRemarks);
                    cst2.TransactionId = CheckID;
                    // Additions1 set to 1 marks a service charge that the trade record flags as an
                    // expense.
                    if(serviceChargeIsExpense == 1){
                        cst2.Additions1 = "1";
                    }
                    aSecTrans.add(cst2);
                }
                if (commission != 0.0) {
                    CSecTrans cst2 = new CSecTrans(41, date_stamp, SecurityId, 0.0,
                            commission, block, userRemarks);
                    cst2.TransactionId = CheckID;
                    aSecTrans.add(cst2);
                }
                // The cash outflow subtracts the full cost including both charges, whether or not
                // they got their own entries.
                cct = new CCashTrans(40, date_stamp, -(price_per_share * number_of_shares + commission + service_charge),
                        userRemarks);
                cct.FromAccountId = from_account;
                cct.TransactionId = CheckID;
                aCashTrans.add(cct);
            }
            statement.close();
        } catch (SQLException ex) {
            throw new AccountingException(ex);
        }


        // Security Buy drip
        try {
            CallableStatement statement = connection.prepareCall(QUERY_Buy_Security_Lot_DRIP);
            statement.setLong(1, ClubID);
            statement.execute();
            ResultSet results = statement.getResultSet();
            long date_stamp, security_id, external_tax_lot;
            int SecurityId,block;
            double shares, commission, service_charge;
            int serviceChargeIsExpense;
            double price, amount;
            // Each reinvested dividend becomes a purchase entry plus optional commission and
            // service charge entries. All three are created with type 0 and typed afterwards from
            // the dividend's income type.
            while (results.next()) {
                CheckID = results.getLong(1);
                date_stamp = translateDate(results.getDate(2));
                security_id = results.getLong(3);
                SecurityId = translateSecurity(security_id);
                shares = results.getDouble(4);
                price = results.getDouble(5);
                commission = results.getDouble(6);
                service_charge = results.getDouble(7);

                int incomeType = results.getInt(8);
                amount = results.getDouble(9); // The dividend's monetary value
                external_tax_lot = results.getLong(10);
                block = translateTaxLot(security_id, external_tax_lot);
                userRemarks = results.getString(11);
                serviceChargeIsExpense = results.getInt(12);
                // Falls back to the posting date; a failure converting the ex-dividend column is
                // ignored here without a message.
                long ex_div_date = date_stamp;
                try {
                    ex_div_date = translateDate(results.getDate(13));
                }catch(Exception ex){}

                // The trade's total price goes in as the entry amount, and Price below turns it
                // into a per-share figure: a total of 300 for 12 shares gives 25. With zero
                // shares, Price stays as the constructor set it.
                CSecTrans cst = new CSecTrans(0, date_stamp, SecurityId, shares, price,
                                              block, userRemarks);
                cst.TransactionId = CheckID;
                if (shares != 0.0) {
                    cst.Price = price / shares;
                }

                CSecTrans cst2 = new CSecTrans(0, date_stamp, SecurityId,
                                               0.0, commission, block, userRemarks);
                cst2.TransactionId = CheckID;
                CSecTrans cst3 = new CSecTrans(0, date_stamp, SecurityId,
                                               0.0, service_charge, block, userRemarks);
                cst3.TransactionId = CheckID;
                if (serviceChargeIsExpense == 1) {
                    cst3.Additions1 = "1";
                }
                // Each income type fixes a trio of codes for the purchase, commission and service
                // charge entries. An unlisted type leaves all three at 0.
                if (incomeType == 1 || incomeType == 11) {
                    cst.TypeNum = 53;
                    cst.ExDividendDate = ex_div_date;

                    cst2.TypeNum = 92;
                    cst3.TypeNum = 58;
                } else if (incomeType == 3) {
                    cst.TypeNum = 54;

                    cst2.TypeNum = 93;
                    cst3.TypeNum = 59;
                } else if (incomeType == 10) {
                    cst.TypeNum = 108;

                    cst2.TypeNum = 109;
                    cst3.TypeNum = 110;
                } else if (incomeType == 9) {
                    cst.TypeNum = 56;

                    cst2.TypeNum = 95;
                    cst3.TypeNum = 61;
                } else if (incomeType == 8) {
                    cst.TypeNum = 99;

                    cst2.TypeNum = 100;
                    cst3.TypeNum = 101;
                } else if (incomeType == 7) {
                    cst.TypeNum = 55;

                    cst2.TypeNum = 94;
                    cst3.TypeNum = 60;
                } else if (incomeType == 2) {
                    cst.TypeNum = 57;

                    cst2.TypeNum = 96;
                    cst3.TypeNum = 62;
                }
                // The purchase entry is added in every case; the charge entries are added only
                // when their amount is nonzero.
                aSecTrans.add(cst);
                if (cst2.Amount != 0.0) {
                    aSecTrans.add(cst2);
                }
                if (cst3.Amount != 0.0) {
                    aSecTrans.add(cst3);
                }
            }
            statement.close();
        } catch (SQLException ex) {
                    throw new AccountingException(ex);
        }

        // split - 6
        try {
            CallableStatement statement = connection.prepareCall(QUERY_Split_Security);
            statement.setLong(1, ClubID);
            statement.execute();
            ResultSet results = statement.getResultSet();
            long date_stamp, account_id;
            int SecurityId;
            CSecTrans cst;
            CCashTrans cct;
            double cost_basis, price_per_share, shares, cashReceived;
            int from_account;
            while (results.next()) {
                CheckID = results.getLong(1);
                date_stamp = translateDate(results.getDate(3));
                SecurityId = translateSecurity(results.getLong(4));
                // A split row whose security has no export id is skipped entirely.
                if (SecurityId == 0) {
                    continue;
                }
                results.getDouble(5);
                cashReceived = results.getDouble(6);
                account_id = results.getLong(7);
                from_account = translateAccount(account_id);
                userRemarks = results.getString(8);

                price_per_share = 0;
                cost_basis = 0.0;
                double shortTermGainsAmount = 0.0;
                double midTermGainsAmount = 0.0;
                double longTermGainsAmount = 0.0;
                double fiveYearGainsAmount = 0.0;
                shares = 0.0;
                // Share and gain totals come from the transaction's ledger lots, not from the
                // summed column in the query. Subtype 6 lots add shares, subtype 32 lots add their
                // summed gain to the bucket for gain type 7, 8, 9 or 10, and every lot subtracts
                // its cost basis from cost_basis.
                Vector v = (Vector) TransactionLots.get(new Long(CheckID));
                boolean hasSaleLot = false;
                // When the transaction has no lots, v is null and v.elements() throws. The catch
                // prints a message, and the split is exported with every total at 0.
                try{
                    Enumeration e = v.elements();
                    SecurityLot sl;
                    while(e.hasMoreElements()){
                        sl = (SecurityLot)e.nextElement();
                        if(sl.subTransactionType == 6){
                            shares += sl.shares;
                        }else if(sl.subTransactionType == 32 &&  sl.gainType == 7) {
                            shortTermGainsAmount += sl.amount;
                        }else if(sl.subTransactionType == 32 &&  sl.gainType == 8) {
                            midTermGainsAmount += sl.amount;
                        }else if(sl.subTransactionType == 32 &&  sl.gainType == 9) {
                            longTermGainsAmount += sl.amount;
                        }else if(sl.subTransactionType == 32 &&  sl.gainType == 10) {
                            fiveYearGainsAmount += sl.amount;
                        }
                        cost_basis -= sl.costBasis;
                        if(sl.subTransactionType == 32 && sl.shares != 0){
                            hasSaleLot = true;
                        }
                    }
                }catch(Exception ex){
                    System.out.println("No lots for transaction " + CheckID);
                }
                double shares2 = shares;
                double fraction = 0.0;
                // with cash for a sold lot, whole shares stay in the split and the rest is the fraction
                if(cashReceived != 0 && hasSaleLot){
                    // Example: lots totalling 10.4 shares with cash received give 10 whole shares
                    // for the split entry and 0.4 for the fractional entry. Without cash, or
                    // without a subtype 32 lot that moved shares, all shares stay with the split
                    // and the fraction is 0.
                    shares2 = Math.floor(shares2);
                    fraction = shares - shares2;
                }
                // The split entry carries shares only, with amount 0 and block 0.
                cst = new CSecTrans(63, date_stamp, SecurityId, shares2,
                                    0.0, 0, userRemarks);
                cst.TransactionId = CheckID;
                aSecTrans.add(cst);
                // Cash paid in a split produces a fractional-share entry (64) holding the
                // remainder and the negated total cost basis, a cash entry (116) into the row's
                // account, and one gain entry per nonzero gain bucket. With no cash, none of these
                // appear, so the split's gains are not exported.
                if (cashReceived != 0.0) {
                    int transactionTypeNum = 64;  // Splits - fractional shares
                    CSecTrans cst2 = new CSecTrans(transactionTypeNum, date_stamp, SecurityId,
                                                   fraction, cost_basis, 0, userRemarks);
                    cst2.Price = price_per_share;
                    cst2.TransactionId = CheckID;
                    aSecTrans.add(cst2);
                    cct = new CCashTrans(116, date_stamp,
                                         cashReceived, userRemarks);
                    cct.ToAccountId = from_account;
                    cct.TransactionId = CheckID;
                    aCashTrans.add(cct);

                    if (longTermGainsAmount != 0) {
                        cst2 = new CSecTrans(0, date_stamp, SecurityId,
                                             0.0, longTermGainsAmount, 0, userRemarks);
                        cst2.TypeNum = 66;
                        cst2.TransactionId = CheckID;
                        aSecTrans.add(cst2);
                    }
                    if (shortTermGainsAmount != 0) {
                        cst2 = new CSecTrans(0, date_stamp, SecurityId,
                                             0.0, shortTermGainsAmount, 0, userRemarks);
                        cst2.TypeNum = 65;
                        cst2.TransactionId = CheckID;
                        aSecTrans.add(cst2);
                    }
                    if (midTermGainsAmount != 0) {
                        cst2 = new CSecTrans(0, date_stamp, SecurityId,
                                             0.0, midTermGainsAmount, 0, userRemarks);
                        cst2.TypeNum = 103;
                        cst2.TransactionId = CheckID;
                        aSecTrans.add(cst2);
                    }
                    if (fiveYearGainsAmount != 0) {
                        cst2 = new CSecTrans(0, date_stamp, SecurityId,
                                             0.0, fiveYearGainsAmount, 0, userRemarks);
                        cst2.TypeNum = 111;
                        cst2.TransactionId = CheckID;
                        aSecTrans.add(cst2);
                    }
                }
            }
            statement.close();
        } catch (SQLException ex) {
            throw new AccountingException(ex);
        }


        // cash transfer - 5 ->6
        try {
            CallableStatement statement = connection.prepareCall(
                                          QUERY_Cash_Transfer);
            statement.setLong(1, ClubID);
            statement.execute();
            ResultSet results = statement.getResultSet();
            long date_stamp;
            int from_account, to_account;
            double dollar_amount;
            // The query pairs each negative cash ledger leg of a transfer with each positive leg,
            // so a two-leg transfer gives one row. Each row becomes an outgoing entry (type 5) on
            // the source account and an incoming entry (type 6) on the target account, both for
            // the positive leg's amount.
            while (results.next()) {
                CheckID = results.getLong(1);
                date_stamp = translateDate(results.getDate(3));
                from_account = translateAccount(results.getLong(4));
                to_account = translateAccount(results.getLong(5));
                dollar_amount = results.getDouble(6);
                userRemarks = results.getString(7);
                CCashTrans cct2 = new CCashTrans(5, date_stamp, dollar_amount, userRemarks);
                cct2.FromAccountId = from_account;
                cct2.TransactionId = CheckID;
                aCashTrans.add(cct2);
                CCashTrans cct3 = new CCashTrans(6, date_stamp, dollar_amount, userRemarks);
                cct3.ToAccountId = to_account;
                cct3.TransactionId = CheckID;
                aCashTrans.add(cct3);
            }
            statement.close();
        } catch (SQLException ex) {
            throw new AccountingException(ex);
        }

        //22 - deposit to petty cash
        try {
            CallableStatement statement = connection.prepareCall(
                                          QUERY_Deposit_Petty_Cash);
            statement.setLong(1, ClubID);
            statement.execute();
            ResultSet results = statement.getResultSet();
            long date_stamp;
            int account_id, member_id;
            CCashTrans cct;
            double dollar_amount;
            // Member deposits into petty cash become type 12 cash entries tagged with the member.
            while (results.next()) {
                CheckID = results.getLong(1);
                date_stamp = translateDate(results.getDate(3));
                member_id = translateMember(results.getLong(4));
                dollar_amount = results.getDouble(5);
                userRemarks = results.getString(6);
                cct = new CCashTrans(12, date_stamp, dollar_amount, userRemarks);

                // petty cash account, or the first account if there is none
                account_id = 0;
                // The scan is repeated for every row and keeps the last petty cash account when
                // there are several. Accounts 1 (bank) and 2 (petty cash) give 2, accounts 1
                // (bank) and 2 (broker) give 1, and no accounts at all leave 0.
                for (int i = 0; i < aAccounts.size(); i++) {
                    CAccount ca = (CAccount) aAccounts.get(i);
                    if(account_id == 0){
                        		account_id = (int) ca.Id;
                    }
                    if (ca.Type == CAccount.ACC_PETTYCASH) {
                        account_id = (int) ca.Id;
                    }
                }

                cct.ToAccountId = account_id;
                cct.MemberId = member_id;
                cct.TransactionId = CheckID;
                aCashTrans.add(cct);
            }
            statement.close();
        } catch (SQLException ex) {
            throw new AccountingException(ex);
        }

        //  Expenses out of petty cash - 21
        try {
            CallableStatement statement = connection.prepareCall(
                                          QUERY_Expense_Petty_Cash);
            statement.setLong(1, ClubID);
            statement.execute();
            ResultSet results = statement.getResultSet();
            long date_stamp;
            int account_id;
            CCashTrans cct;
            double dollar_amount;
            while (results.next()) {
                CheckID = results.getLong(1);
                date_stamp = translateDate(results.getDate(3));
                dollar_amount = results.getDouble(4);
                userRemarks = results.getString(5);
                // Petty cash expenses are exported as type 0 entries that use the cash ledger
                // amount as stored. They draw from the same petty-cash-or-first account choice
                // used for deposits.
                cct = new CCashTrans(0, date_stamp, dollar_amount, userRemarks);
                account_id = 0;
                for (int i = 0; i < aAccounts.size(); i++) {
                    CAccount ca = (CAccount) aAccounts.get(i);
                    if (account_id == 0) {
                        account_id = (int) ca.Id;
                    }
                    if (ca.Type == CAccount.ACC_PETTYCASH) {
                        account_id = (int) ca.Id;
                    }
                }
                cct.FromAccountId = account_id;
                cct.TransactionId = CheckID;
                aCashTrans.add(cct);
            }
            statement.close();
        } catch (SQLException ex) {
            throw new AccountingException(ex);
        }

        //23 - open account, 26 - vote2open
        try {
            CallableStatement statement = connection.prepareCall(QUERY_Member_Open);
            statement.setLong(1, ClubID);
            statement.execute();
            ResultSet results = statement.getResultSet();
            int transactionType;
            long date_stamp;
            double paidIn, earnings, units, total;
            int memberIndex;
            CCashTrans cct, cct2;
            while (results.next()) {
                CheckID = results.getLong(1);
                transactionType = results.getInt(2);
                date_stamp = translateDate(results.getDate(3));
                memberIndex = translateMember(results.getLong(4));
                paidIn = results.getDouble(5);
                earnings = paidIn;
                total = results.getDouble(5);
                units = results.getDouble(7);
                userRemarks = results.getString(8);
                // Type 26 rows export as cash type 19 and other opening rows as 18. The entry
                // carries the paid-in amount, units and member, but no TransactionId.
                cct = new CCashTrans(transactionType == 26 ? 19 : 18,
                                     date_stamp, paidIn, userRemarks);
                cct.Units = units;
                cct.MemberId = memberIndex;
                aCashTrans.add(cct);
                if ((total - earnings) != 0.0) {
                    cct2 = new CCashTrans(18, date_stamp,
                                          total - earnings, userRemarks);
                    cct2.MemberId = memberIndex;
                    aCashTrans.add(cct2);
                }
            }
            statement.close();
        } catch (SQLException ex) {
            throw new AccountingException(ex);
        }

        //24 - open security
        try {
            CallableStatement statement = connection.prepareCall(
                                          QUERY_Security_Lot_Open);
            statement.setLong(1, ClubID);
            statement.execute();
            ResultSet results = statement.getResultSet();

            CheckID = 0;
            long security_id, date_purchased, external_tax_lot, date_stamp;
            int transaction_tax_lot_id;
            CSecTrans cst;
            int security_id_int;
            double shares, cost_basis;
            while (results.next()) {
                CheckID = results.getLong(1);
                date_stamp = translateDate(results.getDate(3));
                date_purchased = translateDate(results.getDate(4));
                security_id = results.getLong(5);
                security_id_int = translateSecurity(security_id);
                shares = results.getDouble(6);
                cost_basis = results.getDouble(7);
                userRemarks = results.getString(8);
                external_tax_lot = results.getLong(9);
                transaction_tax_lot_id = translateTaxLot(security_id,
                                                         external_tax_lot);
                // The opening lot entry (type 4) is dated with the lot's tax date from column 4,
                // not the transaction date. It carries the lot's shares, cost basis and
                // per-security lot number.
                cst = new CSecTrans(4, date_purchased, security_id_int,
                                    shares, cost_basis, transaction_tax_lot_id,
                                    userRemarks);
                aSecTrans.add(cst);
            }
            statement.close();
        } catch (SQLException ex) {
            throw new AccountingException(ex);
        }

        //25 - open cash account
        try {
            CallableStatement statement = connection.prepareCall(
                                          QUERY_Cash_Open);
            statement.setLong(1, ClubID);
            statement.execute();
            ResultSet results = statement.getResultSet();

            CheckID = 0;
            long date_stamp;
            int to_account;
            CCashTrans cct;
            double balance;
            while (results.next()) {
                CheckID = results.getLong(1);
                date_stamp = translateDate(results.getDate(3));
                to_account = translateAccount(results.getLong(4));
                balance = results.getDouble(5);
                userRemarks = results.getString(6);
                // Records the opening balance of a cash account as a type 4 cash entry into that
                // account.
                cct = new CCashTrans(4, date_stamp, balance, userRemarks);
                cct.ToAccountId = to_account;
                aCashTrans.add(cct);
            }
            statement.close();
        } catch (SQLException ex) {
            throw new AccountingException(ex);
        }

        // pay charge -30
        try {
            int securityID;
            CallableStatement statement = connection.prepareCall(QUERY_Charges_Paid);
            statement.setLong(1, ClubID);
            statement.execute();
            ResultSet results = statement.getResultSet();
            long date_stamp;
            double amount;
            while (results.next()) {
                CheckID = results.getLong(1);
                // Column 2 of this query holds the transaction date despite its alias, so it is
                // read as a date.
                date_stamp = translateDate(results.getDate(2));
                userRemarks = results.getString(3);
                securityID = translateSecurity(results.getLong(4));
                amount = results.getDouble(5);
                // Charges on securities without an export id are skipped. The rest become type 78
                // entries with shares 0 and block 0.
                if(securityID == 0)
                    continue;
                CSecTrans cst = new CSecTrans(78,date_stamp, securityID, 0.0,amount,0,userRemarks);
                cst.TransactionId=CheckID;
                aSecTrans.add(cst);
            }
            statement.close();
        } catch (SQLException ex) {
            throw new AccountingException(ex);
        }

        // sell - 2
        try {
            CallableStatement statement = connection.prepareCall(QUERY_Sell_Security_Lots);
            statement.setLong(1, ClubID);
            statement.execute();
            ResultSet results = statement.getResultSet();
            long security_id = 0;
            int SecurityId = 0;
            double price_per_share = 0.0, commission, number_of_shares, gain_on_sale;
            // The query orders rows by date, transaction, security and lot, so all lots of a sale
            // are adjacent and the first-row test fires once per sale.
            while (results.next()) {
                // Remarks are read only on a sale's first row; later lot rows of the same sale
                // carry an empty string.
                String remarks = "";
                CheckID = results.getLong(1);
                // the first row of a sale creates the cash entry and the commission
                if (CheckID != lastTransactionID) {
                    // Per-sale values from the first row (date, security, net price, account and
                    // commission) are kept in method-level variables and reused by the sale's
                    // later lot rows.
                    lastTransactionID = CheckID;
                    lastTransDate = translateDate(results.getDate(3));
                    security_id = results.getLong(4);
                    SecurityId = translateSecurity(security_id);
                    // The query's price per share is net of commission: trade price minus
                    // commission, divided by trade shares, or 0 when unknown. A trade of 50 shares
                    // for 1010 with commission 10 gives 20.
                    price_per_share = results.getDouble(5);
                    cashAccountID = translateAccount(results.getLong(9));
                    commission = results.getDouble(6);
                    remarks = results.getString(10);
                    // The sale's cash entry starts at 0, and each lot row below adds to it.
                    CCashTrans cct = new CCashTrans(43, lastTransDate, 0.0, remarks);
                    cct.ToAccountId = cashAccountID;
                    cct.TransactionId = CheckID;
                    aCashTrans.add(cct);
                    if (commission != 0.0) {
                        CSecTrans cst = new CSecTrans(47, lastTransDate, SecurityId,
                                                      0.0, commission, 0,
                                                      remarks);
                        cst.TransactionId = CheckID;
                        aSecTrans.add(cst);
                    }
                }
                // Uses the security_id kept from the first row, so all lots of a sale resolve
                // against that security.
                int tax_lot = translateTaxLot(security_id, results.getLong(7));
                number_of_shares = results.getDouble(8);
                gain_on_sale = results.getDouble(11);
                int gain_type = results.getInt(12);
                // Shares are rounded to six decimals, so 12.3456789 becomes 12.345679. The amount
                // is proceeds minus gain, which leaves the lot's cost basis: 30 shares at 20 with
                // a gain of 150 gives 450.
                CSecTrans cst = new CSecTrans(43,
                                              lastTransDate, SecurityId, Math.rint(number_of_shares * 1000000.0) / 1000000.0,
                                              number_of_shares * price_per_share - gain_on_sale, tax_lot, remarks);
                cst.TransactionId = CheckID;
                aSecTrans.add(cst);

                // Adds this lot's proceeds to the first cash entry carrying the sale's id, which
                // is the entry made on the first row as long as no earlier section used that id.
                // Two lots of 30 and 20 shares at 20 bring it from 0 to 600 and then to 1000.
                for (int i = 0; i < aCashTrans.size(); i++) {
                    CCashTrans acct = (CCashTrans) aCashTrans.get(i);
                    if (acct.TransactionId == CheckID) {
                        acct.Amount += number_of_shares * price_per_share;
                        break;
                    }
                }
                CSecTrans shortTerm = null;
                CSecTrans midTerm = null;
                CSecTrans longTerm = null;
                CSecTrans fiveYear = null;
                // Finds any gain entries already made for this sale, so each gain type gets one
                // entry per sale: short 45, mid 97, long 46 and five-year 106.
                for (int i = 0; i < aSecTrans.size(); i++) {
                    CSecTrans acst = (CSecTrans) aSecTrans.get(i);
                    if (acst.TransactionId == CheckID) {
                        if (acst.TypeNum == 45) {
                            shortTerm = acst;
                        }
                        if(acst.TypeNum == 97){
                            midTerm = acst;
                        }
                        if (acst.TypeNum == 46) {
                            longTerm = acst;
                        }
                        if(acst.TypeNum == 106){
                            fiveYear = acst;
                        }
                    }
                }

                // Gain types 7 to 10 each add to their bucket or create it; any other gain type
                // adds no gain entry.
                if(gain_type == 7){
                    if (shortTerm != null) {
                        shortTerm.Amount += gain_on_sale;
                    }else{
                        CSecTrans cst2 = new CSecTrans(45, lastTransDate, SecurityId, 0.0,gain_on_sale, 0, remarks);
                        cst2.TransactionId = CheckID;
                        aSecTrans.add(cst2);
                    }
                }else if(gain_type == 8){
                    if (midTerm != null) {
                        midTerm.Amount += gain_on_sale;
                    }else{
                        CSecTrans cst2 = new CSecTrans(97, lastTransDate, SecurityId, 0.0, gain_on_sale, 0, remarks);
                        cst2.TransactionId = CheckID;
                        aSecTrans.add(cst2);
                    }
                }else if(gain_type == 9){
                    if (longTerm != null) {
                        longTerm.Amount += gain_on_sale;
                    }else{
                        CSecTrans cst2 = new CSecTrans(46, lastTransDate, SecurityId, 0.0,gain_on_sale, 0, remarks);
                        cst2.TransactionId = CheckID;
                        aSecTrans.add(cst2);
                    }
                }else if(gain_type == 10){
                    if (fiveYear != null) {
                        fiveYear.Amount += gain_on_sale;
                    }else{
                        CSecTrans cst2 = new CSecTrans(106, lastTransDate, SecurityId, 0.0,gain_on_sale, 0, remarks);
                        cst2.TransactionId = CheckID;
                        aSecTrans.add(cst2);
                    }
                }
            }
            statement.close();
        } catch (SQLException ex) {
            throw new AccountingException(ex);
        }

        // spinoff - 11, 12
        try {
            CallableStatement statement = connection.prepareCall(QUERY_Spinoff_Security);
            statement.setLong(1, ClubID);
            statement.execute();
            ResultSet results = statement.getResultSet();
            double parentPricePerShare = 0.0;
            long parentSecurityId = 0;
            long sourceLot = 0;
            while (results.next()) {
                CheckID = results.getLong(1);
                // Lots are handled only on a transaction's first row. Later rows of the same
                // transaction skip to the valuation step and reuse the date and parent values kept
                // from that first row.
                if (CheckID != lastTransactionID) {
                    lastTransactionID = CheckID;
                    lastTransDate = translateDate(results.getDate(3));
                    long parent_security_id = results.getLong(4);
                    parentSecurityId = translateSecurity(parent_security_id);
                    parentPricePerShare = results.getDouble(5);
                    // isType12 is true for every type other than 11, and this query returns only
                    // types 11 and 12.
                    boolean isType12 = results.getInt(2) != 11;
                    double cashReceived = results.getDouble(10);
                    cashAccountID = translateAccount(results.getLong(11));
                    userRemarks = results.getString(12);
                    // A transaction without lots is reported on standard error and skipped, along
                    // with its valuations.
                    Vector v = (Vector) TransactionLots.get(new Long(CheckID));
                    if (v == null) {
                        System.err.println("Transaction " + CheckID + " has no lots.");
                        continue;
                    }
                    Enumeration e = v.elements();
                    while (e.hasMoreElements()) {
                        SecurityLot sl = (SecurityLot) e.nextElement();
                        // The lot's number under the parent security, recorded in Additions2 of
                        // the child entries below.
                        int block = translateTaxLot(parent_security_id, sl.iclub_tax_lot);
                        int subType = sl.subTransactionType;
                        // lots of the parent security
                        if (parentSecurityId == sl.securityID) {
                            // Parent lots of subtype 11 fold into one type 68 entry per
                            // transaction, whose amount falls by each lot's cost basis. Each
                            // subtype 12 parent lot becomes its own type 73 entry with negated
                            // shares and cost basis. Parent lots of any other subtype are passed
                            // over by the continue below.
                            if (subType == 11) {
                                CSecTrans cst = null;
                                for (int i = 0; i < aSecTrans.size(); i++) {
                                    CSecTrans acst = (CSecTrans) aSecTrans.get(i);
                                    if (acst.TransactionId == CheckID && acst.TypeNum == 68) {
                                        cst = acst;
                                        break;
                                    }
                                }
                                if (cst == null) {
                                    cst = new CSecTrans(68, lastTransDate, parentSecurityId, 0.0, 0.0, 0, userRemarks);
                                    cst.TransactionId = CheckID;
                                    aSecTrans.add(cst);
                                }
                                // The amount falls by each parent lot's cost basis: lots with cost
                                // bases 300 and 200 leave the entry at -500.
                                cst.Amount -= sl.costBasis;
                            } else if (subType == 12) {
                                CSecTrans cst = new CSecTrans(73, lastTransDate, parentSecurityId, -sl.shares,
                                        -sl.costBasis, sl.block, userRemarks);
                                cst.TransactionId = CheckID;
                                aSecTrans.add(cst);
                            }
                            continue;
                        }
                        // Child lots of subtype 11 become type 67 entries. Additions1 takes
                        // sourceLot and Additions2 takes the parent lot number.
                        if (subType == 11) {
                            CSecTrans cst = new CSecTrans(67, lastTransDate, sl.securityID, sl.shares, sl.costBasis,
                                    sl.block, userRemarks);
                            cst.TransactionId = CheckID;
                            cst.Additions1 = sourceLot + "";
                            cst.Additions2 = block + "";
                            aSecTrans.add(cst);
                            continue;
                        }
                        if (subType == 12) {
                            CSecTrans cst = new CSecTrans(72, lastTransDate, sl.securityID, sl.shares, sl.costBasis,
                                    sl.block, userRemarks);
                            cst.TransactionId = CheckID;
                            // For subtype 12 child lots, Additions1 holds the lot's tax date
                            // converted back to CDate's numeric form and written as text.
                            cst.Additions1 = CDate.stringToDate(sl.born_date) + "";
                            cst.Additions2 = block + "";
                            aSecTrans.add(cst);
                            continue;
                        }
                        // Only subtype 32 child lots, the rows tagged from ledger type 1, reach
                        // the gain handling below.
                        if (subType != 32) {
                            continue;
                        }
                        // Type 12 path. The sold shares and cost go back into the type 72 entries
                        // with the same block, one aggregate type 74 entry collects the negated
                        // shares and cost, a single type 118 cash entry holds the cash received,
                        // and gains land in buckets 75, 105, 76 and 113.
                        if (isType12) {
                            for (int i = 0; i < aSecTrans.size(); i++) {
                                CSecTrans acst = (CSecTrans) aSecTrans.get(i);
                                // Matched on block only, not on security, so any type 72 entry of
                                // this transaction with the same lot number absorbs the lot's
                                // shares and cost.
                                if (acst.TransactionId == CheckID && acst.TypeNum == 72 && acst.Block == sl.block) {
                                    acst.Shares += sl.shares;
                                    acst.Amount += sl.costBasis;
                                }
                            }
                            CSecTrans cst = null;
                            for (int i = 0; i < aSecTrans.size(); i++) {
                                CSecTrans acst = (CSecTrans) aSecTrans.get(i);
                                if (acst.TransactionId == CheckID && acst.TypeNum == 74) {
                                    cst = acst;
                                    break;
                                }
                            }
                            // One aggregate entry per transaction, created from the first sold lot
                            // and updated by later ones.
                            if (cst == null) {
                                CSecTrans cst2 = new CSecTrans(74, lastTransDate, sl.securityID, -sl.shares,
                                        -sl.costBasis, 0, userRemarks);
                                cst2.TransactionId = CheckID;
                                aSecTrans.add(cst2);
                            } else {
                                cst.Shares -= sl.shares;
                                cst.Amount += -sl.costBasis;
                            }
                            CCashTrans cct = null;
                            for (int i = 0; i < aCashTrans.size(); i++) {
                                CCashTrans acct = (CCashTrans) aCashTrans.get(i);
                                if (acct.TransactionId == CheckID && acct.TypeNum == 118) {
                                    cct = acct;
                                    break;
                                }
                            }
                            if (cct == null) {
                                CCashTrans cct2 = new CCashTrans(118, lastTransDate, cashReceived, userRemarks);
                                cct2.ToAccountId = cashAccountID;
                                cct2.TransactionId = CheckID;
                                aCashTrans.add(cct2);
                            } else {
                                // The cash entry's amount is set rather than added, so repeated
                                // lots leave it equal to the transaction's cash received.
                                cct.Amount = cashReceived;
                            }
                            CSecTrans shortTerm = null;
                            CSecTrans midTerm = null;
                            CSecTrans longTerm = null;
                            CSecTrans fiveYear = null;
                            for (int i = 0; i < aSecTrans.size(); i++) {
                                CSecTrans acst = (CSecTrans) aSecTrans.get(i);
                                if (acst.TransactionId == CheckID) {
                                    if (acst.TypeNum == 75) {
                                        shortTerm = acst;
                                    }
                                    if (acst.TypeNum == 105) {
                                        midTerm = acst;
                                    }
                                    if (acst.TypeNum == 76) {
                                        longTerm = acst;
                                    }
                                    if (acst.TypeNum == 113) {
                                        fiveYear = acst;
                                    }
                                }
                            }
                            // Gain is sale basis plus cost basis, the same sum the query returns
                            // as the lot's gain; a sale basis of 120 with a cost basis of -100
                            // gives 20.
                            double gain = sl.value + sl.costBasis;
                            if (sl.gainType == 7) {
                                if (shortTerm != null) {
                                    shortTerm.Amount += gain;
                                } else {
                                    CSecTrans cst2 = new CSecTrans(75, lastTransDate, sl.securityID, 0.0, gain, 0, userRemarks);
                                    cst2.TransactionId = CheckID;
                                    aSecTrans.add(cst2);
                                }
                            } else if (sl.gainType == 8) {
                                if (midTerm != null) {
                                    midTerm.Amount += gain;
                                } else {
                                    CSecTrans cst2 = new CSecTrans(105, lastTransDate, sl.securityID, 0.0, gain, 0, userRemarks);
                                    cst2.TransactionId = CheckID;
                                    aSecTrans.add(cst2);
                                }
                            } else if (sl.gainType == 9) {
                                if (longTerm != null) {
                                    longTerm.Amount += gain;
                                } else {
                                    CSecTrans cst2 = new CSecTrans(76, lastTransDate, sl.securityID, 0.0, gain, 0, userRemarks);
                                    cst2.TransactionId = CheckID;
                                    aSecTrans.add(cst2);
                                }
                            } else if (sl.gainType == 10) {
                                if (fiveYear != null) {
                                    fiveYear.Amount += gain;
                                } else {
                                    CSecTrans cst2 = new CSecTrans(113, lastTransDate, sl.securityID, 0.0, gain, 0, userRemarks);
                                    cst2.TransactionId = CheckID;
                                    aSecTrans.add(cst2);
                                }
                            }
                            continue;
                        }
                        // Type 11 path, as for type 12 but keyed per child security. Type 67
                        // entries of the same security and block absorb the lot, type 69 collects
                        // the negated totals, cash goes to one type 117 entry, and gains use
                        // buckets 70, 104, 71 and 112.
                        for (int i = 0; i < aSecTrans.size(); i++) {
                            CSecTrans acst = (CSecTrans) aSecTrans.get(i);
                            if (acst.TransactionId == CheckID && acst.TypeNum == 67
                                    && acst.SecurityId == sl.securityID && acst.Block == sl.block) {
                                acst.Shares += sl.shares;
                                acst.Amount += sl.costBasis;
                            }
                        }
                        CSecTrans cst = null;
                        for (int i = 0; i < aSecTrans.size(); i++) {
                            CSecTrans acst = (CSecTrans) aSecTrans.get(i);
                            if (acst.TransactionId == CheckID && acst.TypeNum == 69
                                    && acst.SecurityId == sl.securityID) {
                                cst = acst;
                                break;
                            }
                        }
                        if (cst == null) {
                            CSecTrans cst2 = new CSecTrans(69, lastTransDate, sl.securityID, -sl.shares, -sl.costBasis,
                                    0, userRemarks);
                            cst2.TransactionId = CheckID;
                            aSecTrans.add(cst2);
                        } else {
                            cst.Shares -= sl.shares;
                            cst.Amount -= sl.costBasis;
                        }
                        CCashTrans cct = null;
                        for (int i = 0; i < aCashTrans.size(); i++) {
                            CCashTrans acct = (CCashTrans) aCashTrans.get(i);
                            if (acct.TransactionId == CheckID && acct.TypeNum == 117) {
                                cct = acct;
                                break;
                            }
                        }
                        if (cct == null) {
                            CCashTrans cct2 = new CCashTrans(117, lastTransDate, cashReceived, userRemarks);
                            cct2.ToAccountId = cashAccountID;
                            cct2.TransactionId = CheckID;
                            aCashTrans.add(cct2);
                        } else {
                            cct.Amount = cashReceived;
                        }
                        CSecTrans shortTerm = null;
                        CSecTrans midTerm = null;
                        CSecTrans longTerm = null;
                        CSecTrans fiveYear = null;
                        for (int i = 0; i < aSecTrans.size(); i++) {
                            CSecTrans acst = (CSecTrans) aSecTrans.get(i);
                            // Gain buckets here are also matched by security, so each child
                            // security keeps its own gain entries.
                            if (acst.TransactionId == CheckID && acst.SecurityId == sl.securityID) {
                                if (acst.TypeNum == 70) {
                                    shortTerm = acst;
                                }
                                if (acst.TypeNum == 104) {
                                    midTerm = acst;
                                }
                                if (acst.TypeNum == 71) {
                                    longTerm = acst;
                                }
                                if (acst.TypeNum == 112) {
                                    fiveYear = acst;
                                }
                            }
                        }
                        double gain = sl.value + sl.costBasis;
                        if (sl.gainType == 7) {
                            if (shortTerm != null) {
                                shortTerm.Amount += gain;
                            } else {
                                CSecTrans cst2 = new CSecTrans(70, lastTransDate, sl.securityID, 0.0, gain, 0, userRemarks);
                                cst2.TransactionId = CheckID;
                                aSecTrans.add(cst2);
                            }
                        } else if (sl.gainType == 8) {
                            if (midTerm != null) {
                                midTerm.Amount += gain;
                            } else {
                                CSecTrans cst2 = new CSecTrans(104, lastTransDate, sl.securityID, 0.0, gain, 0, userRemarks);
                                cst2.TransactionId = CheckID;
                                aSecTrans.add(cst2);
                            }
                        } else if (sl.gainType == 9) {
                            if (longTerm != null) {
                                longTerm.Amount += gain;
                            } else {
                                CSecTrans cst2 = new CSecTrans(71, lastTransDate, sl.securityID, 0.0, gain, 0, userRemarks);
                                cst2.TransactionId = CheckID;
                                aSecTrans.add(cst2);
                            }
                        } else if (sl.gainType == 10) {
                            if (fiveYear != null) {
                                fiveYear.Amount += gain;
                            } else {
                                CSecTrans cst2 = new CSecTrans(112, lastTransDate, sl.securityID, 0.0, gain, 0, userRemarks);
                                cst2.TransactionId = CheckID;
                                aSecTrans.add(cst2);
                            }
                        }
                    }
                }
                // Every row adds a valuation for the child security at its price and one for the
                // parent at the parent price, both dated on the spinoff. Two rows of one
                // transaction therefore add the parent valuation twice.
                int childSecurityId = translateSecurity(results.getLong(6));
                double childPricePerShare = results.getDouble(9);
                aValuations.add(new CValuation(lastTransDate, childSecurityId, childPricePerShare));
                aValuations.add(new CValuation(lastTransDate, parentSecurityId, parentPricePerShare));
            }
            statement.close();
        } catch (SQLException ex) {
            throw new AccountingException(ex);
        }

        // withdrawal - 27, 28
        try {
            CallableStatement statement = connection.prepareCall(QUERY_Member_Withdrawal);
            statement.setLong(1, ClubID);
            statement.execute();
            ResultSet results = statement.getResultSet();
            long date_stamp, payment_date, paymentTransactionID;
            int transType, memberIndex, type;
            double cash_withdrawn, flat_fee, units, lotsValue, amount;
            boolean isFullWithdrawal, hasLots;
            CCashTrans cct, cct2;
            while (results.next()) {
                // only unit ledger rows of type 0 are exported
                if (results.getInt(15) != 0) {
                    continue;
                }
                // Each row kept is one member's withdrawal from a type 27 or 28 transaction. Lots
                // are paid out as shares, and cash and fees become cash entries.
                CheckID = results.getLong(1);
                paymentTransactionID = results.getLong(16);
                transType = results.getInt(2);
                date_stamp = translateDate(results.getDate(3));
                payment_date = translateDate(results.getDate(17));
                memberIndex = translateMember(results.getLong(4));
                // cashAccountID is a method-level variable that the sell, spinoff and deposit
                // sections also use; each section sets it before use.
                cashAccountID = translateAccount(results.getLong(5));
                results.getDouble(6);
                cash_withdrawn = results.getDouble(7);
                results.getDouble(8);
                flat_fee = results.getDouble(9);
                userRemarks = results.getString(10);
                isFullWithdrawal = results.getInt(11) != 0;
                units = results.getDouble(14);
                hasLots = false;
                lotsValue = 0.0;
                // lots are looked up under the payment transaction, if there is one
                Long lotsId = new Long(paymentTransactionID != 0 ? paymentTransactionID : CheckID);
                if (TransactionLots.containsKey(lotsId)) {
                    Enumeration e = ((Vector) TransactionLots.get(lotsId)).elements();
                    while (e.hasMoreElements()) {
                        SecurityLot sl = (SecurityLot) e.nextElement();
                        // Each paid-out lot becomes a type 44 entry with negated shares and cost
                        // basis, priced at sale basis over shares. The sale bases add up in
                        // lotsValue.
                        double transferredShares = -sl.shares;
                        CSecTrans cst = new CSecTrans(44, date_stamp, sl.securityID, transferredShares, -sl.costBasis,
                                sl.block, userRemarks);
                        cst.TransactionId = CheckID;
                        cst.Price = sl.value / transferredShares;
                        aSecTrans.add(cst);
                        lotsValue += sl.value;
                        hasLots = true;
                    }
                }
                // The member's main entry covers cash plus the value of the shares paid out: cash
                // of 400 and lots worth 600 give 1000. Units are negated. The type is 13 (full) or
                // 15 (partial) without lots, and 14 or 16 with lots.
                cct = new CCashTrans(0, date_stamp, cash_withdrawn + lotsValue, userRemarks);
                cct.MemberId = memberIndex;
                cct.TransactionId = CheckID;
                cct.Units = -units;
                cct.FromAccountId = cashAccountID;
                aCashTrans.add(cct);
                if (hasLots) {
                    cct.TypeNum = isFullWithdrawal ? 14 : 16;
                } else {
                    cct.TypeNum = isFullWithdrawal ? 13 : 15;
                }
                if (transType == 28) {
                    // For type 28, Additions2 records the payment date, left empty after the
                    // prefix when there is no payment transaction.
                    cct.Additions2 = "PaymentDate=" + (paymentTransactionID != 0 ? CDate.dateToString(payment_date) : "");
                }
                // With lots, a separate entry (119 full, 120 partial) carries the cash part,
                // negated.
                if (hasLots) {
                    cct2 = new CCashTrans(isFullWithdrawal ? 119 : 120, date_stamp, -cash_withdrawn, userRemarks);
                    cct2.MemberId = memberIndex;
                    cct2.TransactionId = CheckID;
                    cct2.FromAccountId = cashAccountID;
                    aCashTrans.add(cct2);
                }
                // A nonzero flat fee becomes a type 17 entry drawn from the member's cash account.
                if (flat_fee != 0.0) {
                    cct2 = new CCashTrans(17, date_stamp, flat_fee, userRemarks);
                    cct2.MemberId = memberIndex;
                    cct2.FromAccountId = cashAccountID;
                    cct2.TransactionId = CheckID;
                    aCashTrans.add(cct2);
                }
                Long oldId = new Long(CheckID);
                // Every distribution stored under this transaction is attributed to the row's
                // member, with no filter on dm.member. In type order, a type 1 amount of 500
                // creates a 28 entry, and a later type 4 amount of 50 lowers it to 450 and adds a
                // 39 entry of 50. Types 11, 16 and 17 only change an earlier entry and add
                // nothing, and unlisted types are skipped.
                if (TransactionDistributions.containsKey(oldId)) {
                    Enumeration e = ((Vector) TransactionDistributions.get(oldId)).elements();
                    while (e.hasMoreElements()) {
                        DistributionToMember dm = (DistributionToMember) e.nextElement();
                        type = dm.type;
                        amount = dm.amount;
                        cct2 = new CCashTrans(0, date_stamp, amount, userRemarks);
                        cct2.MemberId = memberIndex;
                        cct2.TransactionId = CheckID;
                        if (type == 1) {
                            cct2.TypeNum = 28;
                        } else if (type == 4) {
                            cct2.TypeNum = 39;
                            for (int j = 0; j < aCashTrans.size(); j++) {
                                CCashTrans cct4 = (CCashTrans) aCashTrans.get(j);
                                if (cct4.TransactionId == CheckID && cct4.MemberId == memberIndex && cct4.TypeNum == 28) {
                                    cct4.Amount -= cct2.Amount;
                                    break;
                                }
                            }
                        } else if (type == 5) {
                            cct2.TypeNum = 34;
                        } else if (type == 15) {
                            cct2.TypeNum = 127;
                        } else if (type == 6) {
                            cct2.TypeNum = 35;
                        } else if (type == 12) {
                            cct2.TypeNum = 33;
                        } else if (type == 3) {
                            cct2.TypeNum = 29;
                        } else if (type == 9) {
                            cct2.TypeNum = 32;
                        } else if (type == 17) {
                            // Type 17 writes its amount as text into Additions1 of the member's
                            // type 32 entry, which type 9 creates earlier in type order.
                            for (int j = 0; j < aCashTrans.size(); j++) {
                                CCashTrans cct4 = (CCashTrans) aCashTrans.get(j);
                                if (cct4.TransactionId == CheckID && cct4.MemberId == memberIndex && cct4.TypeNum == 32) {
                                    cct4.Additions1 = cct2.Amount + "";
                                    break;
                                }
                            }
                            continue;
                        } else if (type == 8) {
                            cct2.TypeNum = 37;
                        } else if (type == 7) {
                            cct2.TypeNum = 31;
                        } else if (type == 16) {
                            // Type 16 writes its amount as text into Additions1 of the member's
                            // type 31 entry, which type 7 creates earlier in type order.
                            for (int j = 0; j < aCashTrans.size(); j++) {
                                CCashTrans cct4 = (CCashTrans) aCashTrans.get(j);
                                if (cct4.TransactionId == CheckID && cct4.MemberId == memberIndex && cct4.TypeNum == 31) {
                                    cct4.Additions1 = cct2.Amount + "";
                                    break;
                                }
                            }
                            continue;
                        } else if (type == 10) {
                            cct2.TypeNum = 115;
                        } else if (type == 14) {
                            cct2.TypeNum = 131;
                        } else if (type == 13) {
                            cct2.TypeNum = 30;
                        } else if (type == 11) {
                            for (int j = 0; j < aCashTrans.size(); j++) {
                                CCashTrans cct4 = (CCashTrans) aCashTrans.get(j);
                                if (cct4.TransactionId == CheckID && cct4.MemberId == memberIndex && cct4.TypeNum == 28) {
                                    cct4.Amount += cct2.Amount;
                                    break;
                                }
                            }
                            continue;
                        } else {
                            continue;
                        }
                        aCashTrans.add(cct2);
                    }
                }
            }
            statement.close();
        } catch (SQLException ex) {
            throw new AccountingException(ex);
        }

        // deposits - 3, 18
        try {
            CallableStatement statement = connection.prepareCall(QUERY_Deposit_Multiple);
            statement.setLong(1, ClubID);
            statement.execute();
            ResultSet results = statement.getResultSet();
            int memberIndex, transType;
            long transactionID, date_stamp;
            CCashTrans cct;
            double dollar_amount, depositedUnits;
            while (results.next()) {
                transactionID = results.getLong(1);
                transType = results.getInt(2);
                date_stamp = translateDate(results.getDate(3));
                // the first row of a deposit creates the club total entry
                if (transactionID != lastUnitTransactionID) {
                    lastUnitTransactionID = transactionID;
                    results.getInt(4);
                    // A deposit's account and remarks come from its first row and are reused for
                    // all of its member rows.
                    cashAccountID = translateAccount(results.getLong(8));
                    userRemarks = results.getString(9);
                    if (transType == 3) {
                        // The first row adds a zero-amount total entry (10 for type 3, 11 for type
                        // 18) that the member rows below add to.
                        cct = new CCashTrans(10, date_stamp, 0.0, userRemarks);
                        cct.TransactionId = transactionID;
                        cct.ToAccountId = cashAccountID;
                        aCashTrans.add(cct);
                    } else {
                        cct = new CCashTrans(11, date_stamp, 0.0, userRemarks);
                        cct.TransactionId = transactionID;
                        cct.ToAccountId = cashAccountID;
                        aCashTrans.add(cct);
                    }
                }
                memberIndex = translateMember(results.getLong(5));
                dollar_amount = results.getDouble(6);
                depositedUnits = results.getDouble(7);
                // Each member row gets its own entry with its amount and units, plus the deposit's
                // account and id.
                cct = new CCashTrans(transType == 3 ? 10 : 11, date_stamp, dollar_amount, "");
                cct.MemberId = memberIndex;
                cct.Units = depositedUnits;
                cct.ToAccountId = cashAccountID;
                cct.TransactionId = transactionID;
                aCashTrans.add(cct);
                // The first entry with this id and MemberId 0 is taken as the total. It gains this
                // member's amount and lends its remarks, so deposits of 100 and 50 leave a total
                // of 150 and both member entries with the deposit's remarks.
                for (int i = 0; i < aCashTrans.size(); i++) {
                    CCashTrans cct2 = (CCashTrans) aCashTrans.get(i);
                    if (cct2.TransactionId == cct.TransactionId && cct2.MemberId == 0) {
                        cct2.Amount += cct.Amount;
                        cct.Remarks = cct2.Remarks;
                        break;
                    }
                }
            }
            statement.close();
        } catch (SQLException ex) {
            throw new AccountingException(ex);
        }

        // year-end distributions - 19
        try {
            CallableStatement statement = connection.prepareCall(QUERY_YearEndDistributions);
            statement.setLong(1, ClubID);
            statement.execute();
            ResultSet results = statement.getResultSet();
            int memberIndex;
            long transactionID;
            long date_stamp;
            CCashTrans cct;
            double amount, units;
            int type;
            while (results.next()) {
                transactionID = results.getLong(1);
                results.getInt(2);
                date_stamp = translateDate(results.getDate(3));
                // January 1 is exported as December 31 of the previous year
                if(CDate.getDay(date_stamp) == 1){
                    if(CDate.getMonth(date_stamp) == 0){
                        date_stamp = CDate.stringToDate("12/31/" + (CDate.getYear(date_stamp)-1));
                    }
                }
                String remarks = "";
                // Remarks are read only on a transaction's first row; later member rows get empty
                // remarks.
                if (transactionID != lastUnitTransactionID) {
                    lastUnitTransactionID = transactionID;
                    results.getInt(4);
                    remarks = results.getString(8);
                }
                memberIndex = translateMember(results.getLong(5));
				units = results.getDouble(7);
				// Nonzero units go into the member's type 20 entry, which is created with amount 0
				// if absent. A later type 1 distribution fills in its amount, so units of 3.5 and
				// a distribution of 200 end up in one entry.
				if (units != 0.0) {
					boolean found = false;
					for (int j=0; j<aCashTrans.size(); j++) {
						CCashTrans x = (CCashTrans) aCashTrans.get(j);
						if (x.TransactionId == transactionID && x.MemberId == memberIndex && x.TypeNum == 20) {
							found = true;
							x.Units = units;
							break;
						}
					}
					if (!found) {
						cct = new CCashTrans(20, date_stamp, 0.0, remarks);
						cct.TransactionId = transactionID;
						cct.MemberId = memberIndex;
						cct.Units = units;
						aCashTrans.add(cct);
					}
				}
				Long oldId = new Long(transactionID);
				if (TransactionDistributions.containsKey(oldId)) {
					Vector v = (Vector) TransactionDistributions.get(oldId);
					Enumeration e = v.elements();
					while(e.hasMoreElements()){
						DistributionToMember dm = (DistributionToMember)e.nextElement();
						// Unlike the withdrawal section, distributions here are filtered to the
						// row's member.
						if(dm.member != memberIndex){
							continue;
						}
						type = dm.type;
						amount = dm.amount;
						// Created with type -1 and typed below; a type that matches no case is
						// skipped before it is added.
						cct = new CCashTrans(-1, date_stamp, amount, remarks);
						cct.TransactionId = transactionID;
						cct.MemberId = memberIndex;
						if (type == 1) {
							cct.TypeNum = 20;
						} else if (type == 4) {
							cct.TypeNum = 38;
							// Type 4 lowers the member's type 20 entry by its amount and is also
							// exported as type 38: 200 followed by 20 leaves 180 plus a 38 entry
							// of 20.
							for (int j = 0; j < aCashTrans.size(); j++) {
								CCashTrans cct4 = (CCashTrans) aCashTrans.get(j);
								if (cct4.TransactionId == transactionID && cct4.MemberId == memberIndex &&
										cct4.TypeNum == 20) {
									cct4.Amount -= cct.Amount;
									break;
								}
							}
						} else if (type == 5) {
							cct.TypeNum = 26;
						} else if (type == 6) {
							cct.TypeNum = 27;
						} else if (type == 12) {
							cct.TypeNum = 25;
						} else if (type == 3) {
							cct.TypeNum = 21;
						} else if (type == 9) {
							cct.TypeNum = 24;
						} else if (type == 17) {
							// Types 17 and 16 only annotate Additions1 of the 24 and 23 entries,
							// which types 9 and 7 create earlier in type order, and type 11 raises
							// the type 20 entry. None of the three adds an entry.
							for (int j = 0; j < aCashTrans.size(); j++) {
								CCashTrans cct4 = (CCashTrans) aCashTrans.get(j);
								if (cct4.TransactionId == transactionID && cct4.MemberId == memberIndex &&
									cct4.TypeNum == 24) {
									cct4.Additions1 = cct.Amount + "";
									break;
								}
							}
							continue;
						} else if (type == 8) {
							cct.TypeNum = 36;
						} else if (type == 7) {
							cct.TypeNum = 23;
						} else if (type == 16) {
							for (int j = 0; j < aCashTrans.size(); j++) {
								CCashTrans cct4 = (CCashTrans) aCashTrans.get(j);
								if (cct4.TransactionId == transactionID && cct4.MemberId == memberIndex &&
										cct4.TypeNum == 23) {
									cct4.Additions1 = cct.Amount + "";
									break;
								}
							}
							continue;
						} else if (type == 10) {
							cct.TypeNum = 114;
						} else if (type == 13) {
							cct.TypeNum = 22;
						} else if (type == 15) {
							cct.TypeNum = 126;
						} else if (type == 14) {
							cct.TypeNum = 132;
						} else if (type == 0) {
							// Distribution type 0 has its own code here, 150, which the withdrawal
							// mapping does not handle.
							cct.TypeNum = 150;
						} else if (type == 11) {
							for (int j = 0; j < aCashTrans.size(); j++) {
								CCashTrans cct4 = (CCashTrans) aCashTrans.get(j);
								if (cct4.TransactionId == transactionID && cct4.MemberId == memberIndex &&
										cct4.TypeNum == 20) {
									cct4.Amount += cct.Amount;
									break;
								}
							}
							continue;
						} else {
							continue;
						}
						// An existing entry of the same type for this member and transaction has
						// its amount replaced rather than a duplicate added, so each member keeps
						// one entry per type per transaction.
						boolean found = false;
						for (int j = 0; j < aCashTrans.size(); j++) {
							CCashTrans x = (CCashTrans) aCashTrans.get(j);
							if (x.TransactionId == transactionID && x.MemberId == memberIndex &&
								x.TypeNum == cct.TypeNum) {
								found = true;
								x.Amount = cct.Amount;
								break;
							}
						}
						if (!found) {
							aCashTrans.add(cct);
						}
					}
				}
            }
            statement.close();
        } catch (SQLException ex) {
            throw new AccountingException(ex);
        }
    }

    /**
     * Numbers cash entries, security entries and valuations from 1 by list position, then encodes
     * and returns the file bytes. Ids are assigned only after every section has finished
     * appending, so the positions are final.
     */
    public byte[] getICD() {
        for (int i = 0; i < aCashTrans.size(); i++) {
            CCashTrans cct = (CCashTrans) aCashTrans.get(i);
            cct.Id = i + 1;
        }
        for (int i = 0; i < aSecTrans.size(); i++) {
            CSecTrans cst = (CSecTrans) aSecTrans.get(i);
            cst.Id = i + 1;
        }
		for (int i=0; i<aValuations.size(); i++) {
            CValuation c = (CValuation) aValuations.get(i);
            c.Id = i + 1;
        }
        encode();
        return getEncodedDatabase();
    }

	/**
	 * Writes the list size as an int, then each element through Java serialization, all in one
	 * ObjectOutputStream, and stores the buffer as one zip entry. A reader must read the int and
	 * then that many objects. Elements must be Serializable. Any exception is printed and reported
	 * as false, without stopping the other entries.
	 */
	private boolean putArrayList(ZipOutputStream zos, ArrayList v, String entryName) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream outputStream = new ObjectOutputStream(baos);
			CCrypto crypto = new CCrypto(CConfig.getNewDESKey());
			outputStream.writeInt(v.size());
			for (int i = 0; i < v.size(); i++) {
				outputStream.writeObject(v.get(i));
			}
			outputStream.flush();

			zos.putNextEntry(new ZipEntry(entryName));
			zos.write(baos.toByteArray());
			zos.closeEntry();
			return true;
		} catch (Exception ex) {
			System.out.println("Unable to put ArrayList [" + entryName + "]." + ExportUtils.showError(ex));
			return false;
		}
	}

	/**
	 * Works like putArrayList for a single object, with no count. On failure, the message includes
	 * the object's class name and its toString.
	 */
	private boolean putObject(ZipOutputStream zos, Object object, String entryName) {

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream outputStream = new ObjectOutputStream(baos);
			CCrypto crypto = new CCrypto(CConfig.getNewDESKey());

			outputStream.writeObject(object);
			outputStream.flush();

			zos.putNextEntry(new ZipEntry(entryName));
			zos.write(baos.toByteArray());
			zos.closeEntry();
			return true;
		} catch (Exception ex) {
			System.out.println("Unable to put Object (" + object.getClass().getName() + ") [" + entryName + "] {" + object.toString() + "}." + ExportUtils.showError(ex));
			return false;
		}
	}

	/**
	 * Builds the zip in memory: a version.11 entry holding the current date and time as one text
	 * line, then the club, tax and list entries in fixed order. The & operator does not
	 * short-circuit, so every entry is still attempted after one fails, and databaseFile is set
	 * even then; only the return value reports the failure.
	 */
	public boolean encode() {
		try {
			boolean success = true;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ZipOutputStream zos = new ZipOutputStream(baos);

			//version
			zos.putNextEntry(new ZipEntry("version.11"));
			// The writer is flushed but not closed, because closing it would close the zip stream
			// underneath before the other entries are written.
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(zos));
			bw.write(CDate.getCurrentDateTime() + "\n");
			bw.flush();
			zos.closeEntry();

			success = success & putObject(zos, this.aClub, "club.dat");
			success = success & putObject(zos, this.aTax, "tax.dat");
			success = success & putArrayList(zos, this.aMembers, "members.dat");
			success = success & putArrayList(zos, this.aSecurities, "securities.dat");
			success = success & putArrayList(zos, this.aAccounts, "accounts.dat");
			success = success & putArrayList(zos, this.aCashTrans, "cashTrans.dat");
			success = success & putArrayList(zos, this.aSecTrans, "secTrans.dat");
			success = success & putArrayList(zos, this.aValuations, "valuations.dat");
			// vote.dat receives a fresh empty list on every run.
			success = success & putArrayList(zos, new ArrayList(), "vote.dat");

			zos.close();
			databaseFile = baos.toByteArray();
			if (success) {
				return true;
			}
		} catch (Exception ex) {
			System.out.println("Unable to download database." + ExportUtils.showError(ex));
		}
		return false;
	}

	/**
	 * Creates a CCrypto from CConfig.getNewDESKey on each call, encodes databaseFile with it, and
	 * puts the fixed header before the result.
	 */
	public byte[] getEncodedDatabase() {
        CCrypto crypto = new CCrypto(CConfig.getNewDESKey());
        // The header is prepended to the encrypted zip, not to the zip itself.
        return addHeader(crypto.encode(databaseFile));
    }

	/**
	 * Concatenates header and payload: a header of h bytes and a payload of n bytes give an array
	 * of h + n bytes, with the payload starting at index h.
	 */
	private byte[] addHeader(byte[] origin) {
		byte[] target = new byte[origin.length+fileHeader.length];
		System.arraycopy(fileHeader, 0, target, 0, fileHeader.length);
		System.arraycopy(origin, 0, target, fileHeader.length, origin.length);
		return target;
	}

	/**
	 * Single entry point. The loaders run in the order their map dependencies require, and the
	 * finally block closes iAPI and the connection whether the export succeeds or throws.
	 */
	public static byte[] export(long clubId) throws AccountingException {
		ExportToICD e = new ExportToICD(clubId);
		try {
			e.getClubSettings();
			e.getAccounts();
			e.getSecurities();
			e.getTaxLots();
			e.getMembers();
			e.getValuationDates();
			e.getTransactionLots();
			e.getDistributionsToMembers();
			e.getTransactions();
			return e.getICD();
		} finally {
			e.iAPI.close();
			try {
				e.connection.close();
			} catch (SQLException ex) {
				// A failure to close the connection becomes an AccountingException. Because it is
				// thrown from finally, it replaces any exception already propagating.
				throw new AccountingException(ex);
			}
		}
	}

    /**
     * Expects the club id and the output file name as its two arguments. A missing argument throws
     * ArrayIndexOutOfBoundsException, and a non-numeric id throws NumberFormatException, before
     * any database work starts.
     */
    public static void main(String[] args) throws AccountingException {
		long clubId = Long.parseLong(args[0]);
		String icdFileName = args[1];
		byte[] icd = export(clubId);
		ExportUtils.writeFile(icdFileName, icd);
		System.out.println("Done");
    }
}
