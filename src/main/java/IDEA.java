/**
 * The .icd payload cipher: ExportToICD wraps its zip with acne, i11 unwraps it with aced. It is the
 * CCrypto encoding under CConfig.getNewDESKey(), the key MatchMembers.decodeICD reads .icd files with.
 */
public final class IDEA {

	public static byte[] acne(byte[] data) {
		return new CCrypto(CConfig.getNewDESKey()).encode(data);
	}

	/** Answers an empty array for data it can't decode. */
	public static byte[] aced(byte[] data) {
		return new CCrypto(CConfig.getNewDESKey(), true).decode(data);
	}
}
