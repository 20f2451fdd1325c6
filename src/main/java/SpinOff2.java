/*
 * Serializable holder of a long, three doubles and a string, filled by its sole constructor.
 * externalKey takes whatever the caller passes, so it may end up null despite its initializer.
 */
import java.io.Serializable;

public class SpinOff2 implements Serializable {
	public long securityId = 0;
	public double shares = 0.0;
	public double amount = 0.0;
	public String externalKey = "";
	public double pricePerShare = 0.0;

	public SpinOff2(long spinOffSecurityId, double spinOffShares,
			double spinOffAmount, String spinOffExternalKey, double spinOffPricePerShare) {
		securityId = spinOffSecurityId;
		shares = spinOffShares;
		amount = spinOffAmount;
		externalKey = spinOffExternalKey;
		pricePerShare = spinOffPricePerShare;
	}
}
