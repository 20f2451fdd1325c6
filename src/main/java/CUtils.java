/*
 * Static helpers for splitting delimited text and rounding amounts. Other helpers format amounts
 * as fixed-decimal strings, write lines or quoted CSV rows to files, and read a file into a byte
 * array. The formatting chain runs round → trunc → setAlignRight, setBraces, getIntPart or
 * getFloatPart. The pow10 table is shared by isZero and round and limits their digit counts to
 * 0–9. logMessage and the writeLine methods are static synchronized, so they share the class lock
 * and never run at the same time. The writers print failures to standard error instead of throwing
 * them.
 */
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public final class CUtils {
    private static final String logFile = "CUtils";

    // Splits a string that starts and ends with the "~|~" separator.
    public static String[] restoreData(String sLocStr) {
        // The first pass counts non-overlapping separators, and n separators bound n−1 fields. For
        // "~|~a~|~b~|~" the count is 3, giving 2 fields. A string with fewer than two separators
        // returns null.
        int iArrSize = 0;
        String sSeparator = "~|~";
        int iPntr = 0;
        while (true) {
            iPntr = sLocStr.indexOf(sSeparator, iPntr);
            if (iPntr != -1) {
                iArrSize++;
                iPntr = iPntr + sSeparator.length();
            } else {
                break;
            }
        }
        if (iArrSize != 0) {
            --iArrSize;
        }
        if (iArrSize == 0) {
            return null;
        }
        String arrRet[] = new String[iArrSize];
        // Starts at offset 3 on the assumption that the string opens with the separator. If it
        // does not, its first three characters are skipped. Anything after the last separator is
        // dropped.
        int iPntr1 = sSeparator.length();
        int iPntr2 = 0;
        for (int i = 0; i != arrRet.length;) {
            arrRet[i++] = sLocStr.substring(iPntr1, sLocStr.indexOf(sSeparator,
                    iPntr1));
            if ((iPntr2 = sLocStr.indexOf(sSeparator, iPntr1)) == -1) {
                break;
            }
            iPntr1 = iPntr2 + sSeparator.length();
        }
        return arrRet;
    }

    public static String[] restoreData( String sLocStr, String sSeparator ) {
        int iArrSize = 0;
        // Appending one separator terminates the last field, so "a,b" split on "," becomes "a,b,"
        // and yields ["a", "b"]. A leading or doubled separator gives an empty field, so ",a"
        // yields ["", "a"].
        String dataString = sLocStr + sSeparator;
        int iPntr = 0;
        while ( true ) {
            iPntr = dataString.indexOf( sSeparator, iPntr );
            if ( iPntr != -1 ) {
                iArrSize++;
                iPntr = iPntr + sSeparator.length( );
            } else
                break;
        }
        if ( iArrSize == 0 ) {
            return null;
        }
        String [ ] arrRet = new String [ iArrSize ];
        int iPntr1 = 0;
        int iPntr2 = 0;
        for (int i = 0; i != arrRet.length;) {
            arrRet[ i++ ] = dataString.substring(iPntr1, dataString.indexOf(sSeparator, iPntr1));
            if ( ( iPntr2 = dataString.indexOf(sSeparator, iPntr1)) == -1) {
                break;
            }
            iPntr1 = iPntr2 + sSeparator.length( );
        }
        return arrRet;
    }

    public static String notNull( String sLocStr ) {
        return ( sLocStr == null ?
                 "" :
                 sLocStr );
    }

    /**
     * Scales by 10^decPl and rounds to the nearest integer with Math.rint. isZero(0.004, 2) is
     * true (0.4 → 0); isZero(0.006, 2) is false (0.6 → 1). decPl must be 0–9 to index pow10.
     */
    public static boolean isZero(double amt, int decPl) {
        return (Math.rint(amt * pow10[decPl]) == 0);
    }

    /**
     * Throws NumberFormatException for unparseable text and NullPointerException for null; there
     * is no default value.
     */
    public static double parseDouble(String amt) {
        return Double.valueOf(amt).doubleValue();
    }

    public static byte[] getBytes(String s) {
        int len = s.length();
        byte[] ret = new byte[len];
        // Keeps only the low eight bits of each char, one byte per char with no charset, so
        // characters above U+00FF change value.
        for (int i = 0; i < len; i++) {
            ret[i] = (byte) s.charAt(i);
        }
        return ret;
    }

    /**
     * The match is literal, not a regex, and every occurrence is replaced. The search restarts
     * from the beginning after each replacement, so replacing "  " with " " shrinks a run of
     * spaces to one. A replacement that holds the text is not searched again, and an empty text
     * replaces nothing.
     */
    public static String replace(String src, String text, String replaceWith) {
        int from = 0;
        while (true) {
            int pos = src.indexOf(text, from);
            // The empty-text test comes after indexOf, which returns 0 for an empty string.
            // Without the test the loop would insert replaceWith forever.
            if (pos < 0 || text.length() == 0)
            return src;
            src = src.substring(0, pos) + replaceWith
                    + src.substring(pos + text.length());
            // When replaceWith contains text, from jumps past the inserted copy so the loop does
            // not rescan its own output. For example, replace("aa", "a", "ba") produces "baa" with
            // from 2, then "baba" with from 4, and returns.
            if (replaceWith.indexOf(text) >= 0) from = pos + replaceWith.length();
        }
    }

    /**
     * Reads the whole file into a buffer sized from File.length. On IOException it logs and
     * returns null.
     */
    public static byte[] getFile(String sPath) {
        try {
            File f = new File(sPath);
            byte[] ret = new byte[(int) f.length()];
            FileInputStream in = new FileInputStream(f);
            try {
                // readFully throws EOFException if fewer bytes arrive than File.length reported.
                // EOFException is an IOException, so it is caught below and null is returned.
                new DataInputStream(in).readFully(ret);
            } finally {
                // Closing in finally releases the stream on both the success path and the
                // read-failure path.
                in.close();
            }
            return ret;
        } catch (IOException e) {
            logMessage(logFile, "Unable to get file (" + sPath + "):"
                    + e.getLocalizedMessage());
            return null;
        }
    }

    public static synchronized void logMessage(String sLogFile, String sMsgStr) {
        // sLogFile is not used; every message goes to standard error.
        System.err.println(sMsgStr);
    }

    public static synchronized void writeLine(String sFileStr, String sIndStr) {
        try {
            // Opens in append mode and closes on every call. Failures, such as a missing
            // directory, are printed and not thrown.
            BufferedWriter bw = new BufferedWriter(new FileWriter(sFileStr,
                    true));
            try {
                bw.write(sIndStr + "\n");
            } finally {
                bw.close();
            }
            return;
        } catch (Exception e) {
            System.err.println(e.getLocalizedMessage());
        }
        return;
    }

    public static synchronized void writeLine(BufferedWriter bw,
            ArrayList alStr) {
        // Builds one CSV row by quoting each element and doubling inner quotes, so the fields a
        // and b"c become "a","b""c". Elements must be non-null Strings: null throws
        // NullPointerException and another type throws ClassCastException, both outside the try.
        // The writer is not flushed or closed here; the caller owns it.
        String sIndStr = "";
        String k = "";
        for (int i = 0; i < alStr.size(); i++) {
            k = (String) alStr.get(i);
            // Neither the pattern nor the replacement contains regex or group-reference
            // characters, so replaceAll acts as a literal replace.
            k = k.replaceAll("\"", "\"\"");
            sIndStr = sIndStr + (sIndStr.length() > 0 ? "," : "") + "\"" + k
                    + "\"";
        }
        try {
            bw.write(sIndStr + "\n");
        } catch (Exception e) {
            System.err.println(e.getLocalizedMessage());
        }
        return;
    }

    public static synchronized void writeLine(String sFileStr,
            ArrayList alStr, boolean bAppend) {
        try {
            // With bAppend false, an existing file is truncated before the row is written.
            BufferedWriter bw = new BufferedWriter(new FileWriter(sFileStr,
                    bAppend));
            try {
                writeLine(bw, alStr);
            } finally {
                bw.close();
            }
            return;
        } catch (Exception e) {
            System.err.println(e.getLocalizedMessage());
        }
        return;
    }

    public static double round(double iDoubleValue) {
        return (round(iDoubleValue, 2));
    }

    public static double round(double iDoubleValue, int digits) {
        double dDigits = pow10[digits];
        // Math.round rounds halves up. round(3.14159, 2) scales to 314.159, rounds to 314 and
        // divides back to 3.14. digits must be 0–9.
        return (Math.round(iDoubleValue * dDigits) / dDigits);
    }

    /**
     * Powers of ten indexed by digit count, 0 through 9.
     */
    private static long[] pow10 = {
            1L,
            10L,
            100L,
            1000L,
            10000L,
            100000L,
            1000000L,
            10000000L,
            100000000L,
            1000000000L };

    public static String showError(Exception ex) {
        String s = "\nError:\n";
        s = s + "Localized message=" + ex.getLocalizedMessage() + "\n";
        s = s + "Message=" + ex.getMessage() + "\n";
        s = s + "Class=" + ex.getClass().getName() + "\n";
        // The concatenation appends only its toString, not the frames.
        s = s + ex;
        return (s);
    }

    public static String setBraces(double amt) {
        if (amt < 0) {
            // Negative amounts are shown unsigned in parentheses, so -12.5 gives "(12.50)". A tiny
            // negative such as -0.001 still takes this branch and gives "(0.00)".
            return ("(" + trunc(Math.abs(amt)) + ")");
        }
        return (trunc(amt));
    }

    public static String setBraces(String sAmt) {
        double amt = 0;
        try {
            amt = Double.parseDouble(sAmt);
        } catch (Exception ex) {
            // Non-numeric text is returned unchanged. null also lands here, because
            // Double.parseDouble(null) throws NullPointerException, so null is returned.
            return (sAmt);
        }
        return (setBraces(amt));
    }

    public static String setAlignRight(double iDoubleValue, int length) {
        return (setAlignRight(trunc(iDoubleValue), length));
    }

    public static String setAlignRight(double iDoubleValue) {
        return (setAlignRight(trunc(iDoubleValue), 16));
    }

    public static String setAlignRight(String sString) {
        return (setAlignRight(sString, 16));
    }

    public static String setAlignRight(String sString, int length) {
        String sRet = "";
        // Pads on the left up to length. A string that is already that long or longer is returned
        // whole, not cut.
        for (int i = sString.length(); i < length; i++) {
            sRet = sRet + " ";
        }
        return (sRet + sString);
    }

    public static String trunc(double iDoubleValue) {
        return (trunc(iDoubleValue, 2));
    }

    public static String trunc(double iDoubleValue, int digits) {
        // Rounds before formatting, so trunc(2.678) yields "2.68", not "2.67". The US locale fixes
        // '.' as the decimal mark and grouping is off, so 1234.5 gives "1234.50".
        double iRoundValue = round(iDoubleValue, digits);
        NumberFormat nf = NumberFormat.getInstance(Locale.US);
        nf.setGroupingUsed(false);
        nf.setMaximumFractionDigits(digits);
        nf.setMinimumFractionDigits(digits);
        return (nf.format(iRoundValue));
    }

    public static String getIntPart(double dbAmt) {
        return (getIntPart(dbAmt, false));
    }

    public static String getIntPart(double dbAmt, boolean bSetBraces) {
        // Amounts that round to zero at two places give "" rather than "0".
        if (isZero(dbAmt, 2)) {
            return ( "");
        }
        String sDbAmt = trunc(Math.abs(dbAmt));
        // trunc at two digits always includes '.', so decimalPlace is never -1 here.
        int decimalPlace = sDbAmt.indexOf(".");
        String intPart = sDbAmt.substring(0, decimalPlace);
        // -1234.567 gives "(1234" with braces and "-1234" without. getFloatPart gives the matching
        // "57)", so the two halves joined around '.' read "(1234.57)".
        if ((dbAmt < 0) && (bSetBraces)) {
            intPart = "(" + intPart;
        }
        else if (dbAmt < 0) {
            intPart = "-" + intPart;
        }
        return (intPart);
    }

    public static String getFloatPart(double dbAmt) {
        return (getFloatPart(dbAmt, false));
    }

    public static String getFloatPart(double dbAmt, boolean bSetBraces) {
        if (isZero(dbAmt, 2)) {
            return ( "");
        }
        String sDbAmt = trunc(Math.abs(dbAmt));
        int decimalPlace = sDbAmt.indexOf(".");
        String fractPart = sDbAmt.substring(decimalPlace + 1);
        if (((dbAmt < 0) && (bSetBraces))) {
            fractPart = fractPart + ")";
        }
        return (fractPart);
    }

    public static String truncString(String sString, int iAfter) {
        // Cuts to the first iAfter characters; shorter strings come back unchanged.
        if (sString.length() > iAfter) {
            return (sString.substring(0, iAfter));
        }
        return (sString);
    }
}
