/*
 * Serializable record pairing a member ID with an integer type and amount, all set by the
 * constructor.
 */
import java.io.Serializable;

/**
 * Distribution for a member.
 */
public class Distribution implements Serializable {
	public long member_id;
	public int type;
	public double amount;
	public Distribution(long member_id, int type, double amount) {
		this.member_id = member_id;
		this.type = type;
		this.amount = amount;
	}
}
