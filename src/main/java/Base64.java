/**
 * Standard Base64 for the daemon's club files (ExportToICD replies, ncafullupload and ncaupload
 * requests); hands on to java.util.Base64. Decoding accepts line breaks.
 */
public final class Base64 {

	public static byte[] encode(byte[] data) {
		return java.util.Base64.getEncoder().encode(data);
	}

	public static byte[] decode(char[] data) {
		return java.util.Base64.getMimeDecoder().decode(new String(data));
	}
}
