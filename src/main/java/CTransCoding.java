/*
 * Maps integer type codes to short display labels and sorts the codes into fixed groups. Each
 * public int constant is an index into arrTrans, which the static initializer sizes to 151 and
 * fills. idToString and stringToId convert between a code and its label by array position. The is…
 * predicates test a code against hard-coded sets of constants, using switch or equality checks,
 * and read no shared state. The codes are not contiguous, and slots with no constant keep an empty
 * label.
 */
import java.util.Arrays;

public class CTransCoding {
    private static final String logFile = "CTransCoding";

    /**
     * Direct array lookup with no range check. A code below 0 or above 150 throws
     * ArrayIndexOutOfBoundsException. A code in a gap such as 7, 8 or 9 returns the empty label
     * set by the initializer, not null.
     */
    public static String idToString(int iTransType) {
        return arrTrans[iTransType];
    }

    /**
     * Returns true for the thirteen DIST_ codes. They are spread over 20–27, 36, 38, 114, 126 and
     * 132, so a single range test could not replace the switch. Any other value, including a
     * negative one, falls through to false.
     */
    public static boolean isDist(int iTransType) {
        switch (iTransType) {
        case DIST_DIV:
        case DIST_LTCG:
        case DIST_STCG:
        case DIST_INT:
        case DIST_TFI:
        case DIST_FTX:
        case DIST_INC:
        case DIST_EXP:
        case DIST_NDEXP:
        case DIST_MTCG:
        case DIST_CHAR:
        case DIST_Y5CG:
        case DIST_QDIV:
            return true;
        }
        return false;
    }

    /**
     * Matches only 119 and 120. The similarly named WITHD_STCK (14) and PWITH_STCK (16) are not in
     * the set, so isWDStk(14) is false.
     */
    public static boolean isWDStk(int iTransType) {
        switch (iTransType) {
        case WITHD_STK:
        case PWITH_STK:
            return true;
        }
        return false;
    }

    /**
     * Seven codes: 48–52, 98 and 107. CHAR_CASH (133) is not in the set.
     */
    public static boolean isCashDist(int iTransType) {
        switch (iTransType) {
        case DIV_CASH:
        case LTCG_CASH:
        case STCG_CASH:
        case INT_CASH:
        case MTCG_CASH:
        case Y5CG_CASH:
        case RETCP_CASH:
            return true;
        }
        return false;
    }

    /**
     * Covers SPLIT (63), the SpFr- codes 64–66, 103 and 111, and SPLIT_FRSH (116).
     */
    public static boolean isSplit(int iTransType) {
        switch (iTransType) {
        case SPFR_COST:
        case SPFR_STCG:
        case SPFR_LTCG:
        case SPFR_MTCG:
        case SPFR_Y5CG:
        case SPLIT_FRSH:
        case SPLIT:
            return true;
        }
        return false;
    }

    /**
     * Groups 67–71 with 104, 112 and 117. The two StkDiv- codes count here, not in isSplit.
     */
    public static boolean isSpinoff(int iTransType) {
        switch (iTransType) {
        case SDFR_COST:
        case SDFR_STCG:
        case SDFR_LTCG:
        case SDFR_MTCG:
        case SDFR_Y5CG:
        case STKDV_FRSH:
        case STKDIV_OLD:
        case STKDIV_NEW:
            return true;
        }
        return false;
    }

    /**
     * Covers 72–76 plus 105, 113 and 118.
     */
    public static boolean isMerger(int iTransType) {
        switch (iTransType) {
        case MRGFR_COST:
        case MRGFR_STCG:
        case MRGFR_LTCG:
        case MRGFR_MTCG:
        case MRGFR_Y5CG:
        case MRGR_FRSH:
        case MERGER_CLS:
        case MERGER_ADD:
            return true;
        }
        return false;
    }

    /**
     * Twenty-three codes in five runs: 53–62, 92–96, 99–101, 108–110 and 122–123. Nothing derives
     * this set from the constants, so a new code of this family must be added here by name.
     */
    public static boolean isReinvestDist(int iTransType) {
        switch (iTransType) {
        case DIV_INV:
        case INT_INV:
        case STCG_INV:
        case MTCG_INV:
        case LTCG_INV:
        case Y5CG_INV:
        case RETCP_INV:
        case DIVINVCOMM:
        case INTINVCOMM:
        case STCINVCOMM:
        case MTCINVCOMM:
        case LTCINVCOMM:
        case Y5CINVCOMM:
        case RTCPIVCOMM:
        case FEE_DIVINV:
        case FEE_INTINV:
        case FEE_STCINV:
        case FEE_MTCINV:
        case FEE_LTCINV:
        case FEE_Y5CINV:
        case FEE_RTCINV:
        case LTCG_RTCINV:
        case STCG_RTCINV:
            return true;
        }
        return false;
    }

    /**
     * Uses equality tests instead of a switch and matches the consecutive codes 128, 129 and 130.
     */
    public static boolean isWDAnnouncement(int iTransType) {
        return ( ( iTransType == FWD_ANNOUNCE ) || ( iTransType == PWD_ANNOUNCE ) || ( iTransType == WD_ANN_FEE ) );
    }

    /**
     * Counterpart of isDist for the WDIST_ codes: 28–35, 37, 39, 115, 127 and 131. The two sets
     * share no value, so no code satisfies both predicates.
     */
    public static boolean isWDist(int iTransType) {
        switch (iTransType) {
        case WDIST_DIV:
        case WDIST_LTCG:
        case WDIST_STCG:
        case WDIST_INT:
        case WDIST_TFI:
        case WDIST_FTX:
        case WDIST_INC:
        case WDIST_EXP:
        case WDIST_NDEXP:
        case WDIST_MTCG:
        case WDIST_CHAR:
        case WDIST_Y5CG:
        case WDIST_QDIV:
            return true;
        }
        return false;
    }

    /**
     * Linear, case-insensitive scan from index 0, so the first matching slot wins. "Withd-Cash" is
     * stored at both 13 and 119 and always resolves to 13; "PWith-Cash" likewise resolves to 15.
     * No match gives -1, which idToString cannot take back. A null argument also gives -1, because
     * equalsIgnoreCase(null) is false.
     */
    public static int stringToId(String id) {
        for (int i = 0; i < arrTrans.length; i++) {
            if (arrTrans[i].equalsIgnoreCase(id)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Indexed by code and filled once by the static initializer. It is public and non-final, so a
     * caller can replace the array or change an entry, and both lookups will then see the change.
     */
    public static String[] arrTrans;

    /**
     * Codes 0–6 are contiguous; 7–9 have no constant.
     */
    public final static int EXPENSE = 0;

    public final static int INCOME = 1;

    public final static int INTEREST = 2;

    public final static int DIVIDEND = 3;

    public final static int BEG_BAL = 4;

    public final static int TRANSFER_FROM = 5;

    public final static int TRANSFER_TO = 6;

    public final static int PAYMENT = 10;

    public final static int FEE = 11;

    public final static int PC_CONTR = 12;

    public final static int WITHD_CASH = 13;

    public final static int WITHD_STCK = 14;

    public final static int PWITH_CASH = 15;

    public final static int PWITH_STCK = 16;

    public final static int WITHD_FEE = 17;

    public final static int BBAL_INVST = 18;

    public final static int BBAL_EARNS = 19;

    /**
     * 20–27 are the first DIST_ codes and 28–35 the matching WDIST_ codes in the same order, so
     * for these WDIST_x equals DIST_x + 8. Later pairs such as 36/37, 38/39, 114/115 and 126/127
     * break that offset.
     */
    public final static int DIST_DIV = 20;

    public final static int DIST_INT = 21;

    public final static int DIST_TFI = 22;

    public final static int DIST_STCG = 23;

    public final static int DIST_LTCG = 24;

    public final static int DIST_INC = 25;

    public final static int DIST_EXP = 26;

    public final static int DIST_FTX = 27;

    public final static int WDIST_DIV = 28;

    public final static int WDIST_INT = 29;

    public final static int WDIST_TFI = 30;

    public final static int WDIST_STCG = 31;

    public final static int WDIST_LTCG = 32;

    public final static int WDIST_INC = 33;

    public final static int WDIST_EXP = 34;

    public final static int WDIST_FTX = 35;

    public final static int DIST_MTCG = 36;

    public final static int WDIST_MTCG = 37;

    public final static int DIST_QDIV = 38;

    public final static int WDIST_QDIV = 39;

    /**
     * 40–78 form one contiguous block, followed by a single gap at 79.
     */
    public final static int BUY = 40;

    public final static int COMM_BUY = 41;

    public final static int FEE_BUY = 42;

    public final static int SELL = 43;

    public final static int TRANSFER = 44;

    public final static int STCG_SELL = 45;

    public final static int LTCG_SELL = 46;

    public final static int EXP_SELL = 47;

    public final static int DIV_CASH = 48;

    public final static int INT_CASH = 49;

    public final static int STCG_CASH = 50;

    public final static int LTCG_CASH = 51;

    public final static int RETCP_CASH = 52;

    public final static int DIV_INV = 53;

    public final static int INT_INV = 54;

    public final static int STCG_INV = 55;

    public final static int LTCG_INV = 56;

    public final static int RETCP_INV = 57;

    public final static int FEE_DIVINV = 58;

    public final static int FEE_INTINV = 59;

    public final static int FEE_STCINV = 60;

    public final static int FEE_LTCINV = 61;

    public final static int FEE_RTCINV = 62;

    public final static int SPLIT = 63;

    public final static int SPFR_COST = 64;

    public final static int SPFR_STCG = 65;

    public final static int SPFR_LTCG = 66;

    public final static int STKDIV_NEW = 67;

    public final static int STKDIV_OLD = 68;

    public final static int SDFR_COST = 69;

    public final static int SDFR_STCG = 70;

    public final static int SDFR_LTCG = 71;

    public final static int MERGER_ADD = 72;

    public final static int MERGER_CLS = 73;

    public final static int MRGFR_COST = 74;

    public final static int MRGFR_STCG = 75;

    public final static int MRGFR_LTCG = 76;

    public final static int FOR_TAX = 77;

    public final static int PDBYCOMP = 78;

    /**
     * 81–91 have no constant, so those slots keep the empty label.
     */
    public final static int DIV_FORTAX = 80;

    public final static int DIVINVCOMM = 92;

    public final static int INTINVCOMM = 93;

    public final static int STCINVCOMM = 94;

    public final static int LTCINVCOMM = 95;

    public final static int RTCPIVCOMM = 96;

    public final static int MTCG_SELL = 97;

    public final static int MTCG_CASH = 98;

    public final static int MTCG_INV = 99;

    public final static int MTCINVCOMM = 100;

    public final static int FEE_MTCINV = 101;

    /**
     * 102 has no constant.
     */
    public final static int SPFR_MTCG = 103;

    public final static int SDFR_MTCG = 104;

    public final static int MRGFR_MTCG = 105;

    public final static int Y5CG_SELL = 106;

    public final static int Y5CG_CASH = 107;

    public final static int Y5CG_INV = 108;

    public final static int Y5CINVCOMM = 109;

    public final static int FEE_Y5CINV = 110;

    public final static int SPFR_Y5CG = 111;

    public final static int SDFR_Y5CG = 112;

    public final static int MRGFR_Y5CG = 113;

    public final static int DIST_Y5CG = 114;

    public final static int WDIST_Y5CG = 115;

    /**
     * 116–118 are tested by three predicates, one code each: isSplit, isSpinoff and isMerger.
     */
    public final static int SPLIT_FRSH = 116;

    public final static int STKDV_FRSH = 117;

    public final static int MRGR_FRSH = 118;

    /**
     * Distinct from WITHD_STCK (14) and PWITH_STCK (16). Only 119 and 120 satisfy isWDStk.
     */
    public final static int WITHD_STK = 119;

    public final static int PWITH_STK = 120;

    public final static int VALUATION = 121;

    public final static int LTCG_RTCINV = 122;

    public final static int STCG_RTCINV = 123;

    public final static int ARCHIVE_DATA = 124;

    public final static int ND_EXPENSE = 125;

    public final static int DIST_NDEXP = 126;

    public final static int WDIST_NDEXP = 127;

    public final static int FWD_ANNOUNCE = 128;

    public final static int PWD_ANNOUNCE = 129;

    public final static int WD_ANN_FEE = 130;

    public final static int WDIST_CHAR = 131;

    /**
     * DIST_CHAR takes 132 while WDIST_CHAR takes 131, the reverse of the DIST_/WDIST_ order used
     * for the other pairs.
     */
    public final static int DIST_CHAR = 132;

    public final static int CHAR_CASH = 133;

    public final static int CHAR_TRANSFER = 134;

    public final static int CHAR_CASH_EQUAL = 135;

    public final static int EXPENSE_EQUAL = 136;

    public final static int CHAR_TRANSFER_EQUAL = 137;

    /**
     * The highest code; 138–149 are unused. arrTrans is sized with the literal 151, which is this
     * value + 1. A code above 150 therefore needs that size raised, or its label assignment throws
     * during class initialization.
     */
    public final static int YEARENDADJ = 150;

    static {
        // 151 slots cover indexes 0–150. An index outside that range in any assignment below would
        // make class loading fail with ExceptionInInitializerError.
        arrTrans = new String[151];
        // Gives every slot a non-null label before the named ones are set. The gaps (7–9, 79,
        // 81–91, 102, 138–149) therefore read back as "", and stringToId never calls
        // equalsIgnoreCase on a null entry.
        Arrays.fill(arrTrans, "");
        arrTrans[EXPENSE] = "Expense";
        arrTrans[INCOME] = "Income";
        arrTrans[INTEREST] = "Interest";
        arrTrans[DIVIDEND] = "Dividend";
        arrTrans[BEG_BAL] = "Beg Bal";
        arrTrans[TRANSFER_FROM] = "Transfer from";
        arrTrans[TRANSFER_TO] = "Transfer To";
        arrTrans[PAYMENT] = "Payment";
        arrTrans[FEE] = "Fee";
        arrTrans[PC_CONTR] = "PC Contr";
        arrTrans[WITHD_CASH] = "Withd-Cash";
        arrTrans[WITHD_STCK] = "Withd-Stck";
        arrTrans[PWITH_CASH] = "PWith-Cash";
        arrTrans[PWITH_STCK] = "PWith-Stck";
        arrTrans[WITHD_FEE] = "Withd-Fee";
        arrTrans[BBAL_INVST] = "BBal Invst";
        arrTrans[BBAL_EARNS] = "BBal Earns";
        arrTrans[DIST_DIV] = "Dist-Div";
        arrTrans[DIST_INT] = "Dist-Int";
        arrTrans[DIST_TFI] = "Dist-TFI";
        arrTrans[DIST_STCG] = "Dist-Stcg";
        arrTrans[DIST_LTCG] = "Dist-Ltcg";
        arrTrans[DIST_INC] = "Dist-Inc";
        arrTrans[DIST_EXP] = "Dist-Exp";
        arrTrans[DIST_FTX] = "Dist-FTX";
        arrTrans[WDIST_DIV] = "WDist-Div";
        arrTrans[WDIST_INT] = "WDist-Int";
        arrTrans[WDIST_TFI] = "WDist-TFI";
        arrTrans[WDIST_STCG] = "WDist-Stcg";
        arrTrans[WDIST_LTCG] = "WDist-Ltcg";
        arrTrans[WDIST_INC] = "WDist-Inc";
        arrTrans[WDIST_EXP] = "WDist-Exp";
        arrTrans[WDIST_FTX] = "WDist-FTX";
        arrTrans[DIST_MTCG] = "Dist-Mtcg";
        arrTrans[WDIST_MTCG] = "WDist-Mtcg";
        arrTrans[DIST_QDIV] = "Dist-QDiv";
        arrTrans[WDIST_QDIV] = "WDist-QDiv";
        arrTrans[BUY] = "Buy";
        arrTrans[COMM_BUY] = "Comm-Buy";
        arrTrans[FEE_BUY] = "Fee-Buy";
        arrTrans[SELL] = "Sell";
        arrTrans[TRANSFER] = "Transfer";
        arrTrans[STCG_SELL] = "Stcg-Sell";
        arrTrans[LTCG_SELL] = "Ltcg-Sell";
        arrTrans[EXP_SELL] = "Exp-Sell";
        arrTrans[DIV_CASH] = "Div-Cash";
        arrTrans[INT_CASH] = "Int-Cash";
        arrTrans[STCG_CASH] = "Stcg-Cash";
        arrTrans[LTCG_CASH] = "Ltcg-Cash";
        arrTrans[RETCP_CASH] = "RetCp-Cash";
        arrTrans[DIV_INV] = "Div-Inv";
        arrTrans[INT_INV] = "Int-Inv";
        arrTrans[STCG_INV] = "Stcg-Inv";
        arrTrans[LTCG_INV] = "Ltcg-Inv";
        arrTrans[RETCP_INV] = "RetCp-Inv";
        arrTrans[FEE_DIVINV] = "Fee-DivInv";
        arrTrans[FEE_INTINV] = "Fee-IntInv";
        arrTrans[FEE_STCINV] = "Fee-StcInv";
        arrTrans[FEE_LTCINV] = "Fee-LtcInv";
        arrTrans[FEE_RTCINV] = "Fee-RtcInv";
        arrTrans[SPLIT] = "Split";
        arrTrans[SPFR_COST] = "SpFr-Cost";
        arrTrans[SPFR_STCG] = "SpFr-Stcg";
        arrTrans[SPFR_LTCG] = "SpFr-Ltcg";
        arrTrans[STKDIV_NEW] = "StkDiv-New";
        arrTrans[STKDIV_OLD] = "StkDiv-Old";
        arrTrans[SDFR_COST] = "SDFr-Cost";
        arrTrans[SDFR_STCG] = "SDFr-Stcg";
        arrTrans[SDFR_LTCG] = "SDFr-Ltcg";
        arrTrans[MERGER_ADD] = "Merger-Add";
        arrTrans[MERGER_CLS] = "Merger-Cls";
        arrTrans[MRGFR_COST] = "MrgFr-Cost";
        arrTrans[MRGFR_STCG] = "MrgFr-Stcg";
        arrTrans[MRGFR_LTCG] = "MrgFr-Ltcg";
        arrTrans[FOR_TAX] = "For Tax";
        arrTrans[PDBYCOMP] = "PdByComp";
        arrTrans[DIV_FORTAX] = "Div-ForTax";
        arrTrans[DIVINVCOMM] = "DivInvComm";
        arrTrans[INTINVCOMM] = "IntInvComm";
        arrTrans[STCINVCOMM] = "StcInvComm";
        arrTrans[LTCINVCOMM] = "LtcInvComm";
        arrTrans[RTCPIVCOMM] = "RtCpIvComm";
        arrTrans[MTCG_SELL] = "Mtcg-Sell";
        arrTrans[MTCG_CASH] = "Mtcg-Cash";
        arrTrans[MTCG_INV] = "Mtcg-Inv";
        arrTrans[MTCINVCOMM] = "MtcInvComm";
        arrTrans[FEE_MTCINV] = "Fee-MtcInv";
        arrTrans[SPFR_MTCG] = "SpFr-Mtcg";
        arrTrans[SDFR_MTCG] = "SDFr-Mtcg";
        arrTrans[MRGFR_MTCG] = "MrgFr-Mtcg";
        arrTrans[Y5CG_SELL] = "5ycg-Sell";
        arrTrans[Y5CG_CASH] = "5ycg-Cash";
        arrTrans[Y5CG_INV] = "5ycg-Inv";
        arrTrans[Y5CINVCOMM] = "5ycInvComm";
        arrTrans[FEE_Y5CINV] = "Fee-5ycInv";
        arrTrans[SPFR_Y5CG] = "SpFr-5ycg";
        arrTrans[SDFR_Y5CG] = "SDFr-5ycg";
        arrTrans[MRGFR_Y5CG] = "MrgFr-5ycg";
        arrTrans[DIST_Y5CG] = "Dist-5ycg";
        arrTrans[WDIST_Y5CG] = "WDist-5ycg";
        arrTrans[SPLIT_FRSH] = "Split-FrSh";
        arrTrans[STKDV_FRSH] = "StkDv-FrSh";
        arrTrans[MRGR_FRSH] = "Mrgr-FrSh";
        arrTrans[WITHD_STK] = "Withd-Cash";
        arrTrans[PWITH_STK] = "PWith-Cash";
        arrTrans[VALUATION] = "Valuation";
        arrTrans[LTCG_RTCINV] = "Ltcg-RtCInv";
        arrTrans[STCG_RTCINV] = "Stcg-RtCInv";
        arrTrans[ARCHIVE_DATA] = "Archive-Data";
        arrTrans[ND_EXPENSE] = "ND-Expense";
        arrTrans[DIST_NDEXP] = "Dist-NDExp";
        arrTrans[WDIST_NDEXP] = "WDist-NDExp";
        arrTrans[FWD_ANNOUNCE] = "Full WD Ann.";
        arrTrans[PWD_ANNOUNCE] = "Part WD Ann.";
        arrTrans[WD_ANN_FEE] = "WD Ann. Fee";
        arrTrans[CHAR_CASH] = "Charity";
        arrTrans[CHAR_TRANSFER] = "Char. Transfer";
        arrTrans[DIST_CHAR] = "Dist-Char";
        arrTrans[WDIST_CHAR] = "WDist-Char";
        // Assignment order does not matter, since each line writes its own slot. A code assigned
        // twice would keep the later text.
        arrTrans[EXPENSE_EQUAL] = "Expense Eq. Alloc.";
        arrTrans[CHAR_CASH_EQUAL] = "Char.Eq. Alloc.";
        arrTrans[CHAR_TRANSFER_EQUAL] = "Char. Tr. Eq. Alloc.";
        arrTrans[YEARENDADJ] = "YearEndAdj";
    }
}
