/*
 * Serializable holder of one long and three doubles; the fields start at zero, but the only
 * constructor assigns all four, so those defaults never survive construction.
 */
import java.io.Serializable;

public class SpinOff implements Serializable {
	public long securityId = 0;
	public double shares = 0.0;
	public double costBasisFraction = 0.0;
	public double pricePerShare = 0.0;

	public SpinOff(long spinOffSecurityId, double spinOffShares,
			double spinOffCostBasisFraction, double spinOffPricePerShare) {
		securityId = spinOffSecurityId;
		shares = spinOffShares;
		costBasisFraction = spinOffCostBasisFraction;
		pricePerShare = spinOffPricePerShare;
	}
}
