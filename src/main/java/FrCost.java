import java.io.Serializable;

/** Fractional cost to allocate to a security. */
public class FrCost implements Serializable {
	/** ID of security to which amount should be attached. */
	public long securityId = 0;
	/** Number of shares for average cost calculation. */
	public double shares = 0;
	/** Amount to allocate. */
	public double amount = 0;
	/** Create new class. */
	public FrCost(long securityId, double shares, double amount) {
		// Values are stored as given. No check is made on shares or amount, and the fields stay
		// public.
		this.securityId = securityId;
		this.shares = shares;
		this.amount = amount;
	}
}
