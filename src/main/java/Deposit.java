import java.io.Serializable;

/**
 * Plain holder with public fields. No check is made on any value.
 */
public class Deposit implements Serializable {
	/** ID of a member. */
	public long member;
	/** Amount for member. */
	public double amount;
	/** Number of units to assign when doing the entry. */
	public double units;
	public Deposit(long member, double amount, double units) {
		this.member = member;
		this.amount = amount;
		this.units = units;
	}
	/**
	 * Units default to 0 when only the member and amount are given.
	 */
	public Deposit(long member, double amount) {
		this(member, amount, 0);
	}
}
