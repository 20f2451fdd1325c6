/*
 * Encrypts and decrypts byte arrays with a DES/ECB/PKCS5Padding cipher pair built once from the
 * key given to the constructor. encode and decode return an empty array whenever setup failed or
 * the cipher throws, logging the error unless silent was requested.
 */
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class CCrypto {
	Cipher
		desCipherD = null,
		desCipherE = null;
	
	boolean
		init = false,
		silent = false;
	
	/**
	 * A key the DES cipher rejects leaves init false, and the failure is logged even when
	 * silentfail is true.
	 */
	private void init(byte[] key, boolean silentfail) { 
		silent = silentfail;
		try {
			SecretKeySpec keySpec = new SecretKeySpec(key, "DES");
			
			desCipherD = Cipher.getInstance("DES/ECB/PKCS5Padding");
			desCipherD.init(Cipher.DECRYPT_MODE, keySpec);
			
			desCipherE = Cipher.getInstance("DES/ECB/PKCS5Padding");
			desCipherE.init(Cipher.ENCRYPT_MODE, keySpec);
			
			init = true;
		} catch (Exception e) {
			ExportUtils.logMessage(logFile,
					"Unable to set up encryption system :" + e.getLocalizedMessage());
		}
	}
	
	public CCrypto(byte[] key,boolean silentfail) {
		init(key,silentfail);
	}
	
	public CCrypto(byte[] key) {
		init(key,false);
	}

	public byte[] encode(byte[] toEncode) {
		byte[] result = new byte[0];
		
		// With PKCS5 padding any successful encryption is at least 8 bytes, so an empty result
		// from encode always means failure.
		if (!init) return result; 
		
		try {
			result = desCipherE.doFinal(toEncode);
		} catch (Exception e) {
			if (!silent) {
				ExportUtils.logMessage(logFile, "Unable to encode:"+e.getLocalizedMessage());
			}
			result = new byte[0];
		}
		
		return result;
	}


	public byte[] decode(byte[] toDecode) {
		byte[] result = new byte[0];
		
		if (!init) return result; 
		try {
			result = desCipherD.doFinal(toDecode);
		} catch (Exception e) {
			if (!silent) {
				ExportUtils.logMessage(logFile, "Unable to decode:"+e.getLocalizedMessage());
			}
			result = new byte[0];
		}
		
		return result;
	}
	
	private static final String logFile = "CCrypto";
}
