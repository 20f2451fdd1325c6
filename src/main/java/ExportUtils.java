/** Static helper methods used when exporting and formatting data. */
public final class ExportUtils {
	private static final String logFile = "CUtils";
    /** Is specified value is near 0 for specified precision. */
	public static boolean isZero(double val, int dec) {
		// dec must be 0 to 9 because pow10 has ten entries. Any other value throws
		// ArrayIndexOutOfBoundsException. For example, isZero(0.004, 2) gives 0.4, which rounds to
		// 0 (true), while 0.006 gives 0.6, which rounds to 1 (false).
		return Math.rint(val*pow10[dec])==0;
	}
	/** Parse double from specified string. */
	public static double parseDouble(String val) {
        return Double.valueOf(val).doubleValue();
	}
	/** Return an array of bytes holding the low byte of each character of the string. */
	public static byte[] getBytes(String value) {
		byte[] a = new byte[value.length()];
		for (int i = 0; i < a.length; i++) {
			a[i] = (byte)value.charAt(i);
		}
		return a;
	}
	/** Replace specified sting in string. */
	public static String replace(String data, String text, String replaceWith) {
		int p, from = 0;
		while(text.length() > 0 && (p = data.indexOf(text, from))>=0) {
			data = data.substring(0, p) + replaceWith + data.substring(p+text.length());
			// a replacement holding text is not searched again
			if (replaceWith.indexOf(text) >= 0) from = p + replaceWith.length();
		}
		return data;
	}
	/** Returns content of specified file as array of bytes. 
	 * @return array of bytes containing file or null.
	 * @see CUtils#writeFile
	 */
	public static byte[] getFile(String file_name) {
		byte[] content = null;
		try {
			java.io.File file = new java.io.File(file_name);
			content = new byte[(int)file.length()];
			java.io.FileInputStream inp = new java.io.FileInputStream(file);
			new java.io.DataInputStream(inp).readFully(content);
			inp.close();
			return content;
		} catch(java.io.IOException e) {
			logMessage("CUtils", "Unable to get file (" + file_name + "):" + e.getLocalizedMessage());
			return null;
		}
	}
	/** Log information message. */
	public static synchronized void logMessage(String fileName, String message) {
		System.err.println(message);
	}
	/** Round value to the specified number of decimals. */
	public static double round(double d, int pos) {
		double factor = pow10[pos];
		// pos must be 0 to 9, as for isZero. For example, round(3.14159, 2) computes 314.159,
		// which rounds to 314, giving 3.14.
		return Math.round(d*factor)/factor;
	}
	private static long[] pow10 = new long[]{1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000, 1000000000};
	public static String notNull(String s) {
		// Turns null into "" and returns any other string unchanged.
		return s==null?"":s;
	}
	/** Writes array of bytes to specified file. */
	public static boolean writeFile(String file_name, byte[] data) {
		try {
			java.io.File file = new java.io.File(file_name);
			java.io.FileOutputStream outp = new java.io.FileOutputStream(file);
			outp.write(data);
			outp.close();
		} catch(java.io.IOException e) {
			logMessage("CUtils", "Unable to write file:" + e.getLocalizedMessage());
			return false;
		}
		return true;
	}
	/** Returns detailed information about specified exception. */
	public static String showError(Exception e) {
		String message = "\nError:\n";
		message += "Localized message=" + e.getLocalizedMessage() + "\n";
		message += "Message=" + e.getMessage() + "\n";
		message += "Class=" + e.getClass().getName() + "\n";
		message += e;
		return message;
	}
}
