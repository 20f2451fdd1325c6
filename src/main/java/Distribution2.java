/*
 * Serializable record of a member's distribution change, holding the member ID, integer type,
 * amount, units and a post amount. The four-argument constructor sets post_amount to zero, and the
 * five-argument one takes it as its last argument.
 */
import java.io.Serializable;

/**
 * Distribution changes for a member.
 */
public class Distribution2 implements Serializable {
	public long member_id;
	public int type;
	public double amount;
	public double post_amount;
	public double units;
	public Distribution2(long member_id, int type, double amount, double units) {
		this.member_id = member_id;
		this.type = type;
		this.amount = amount;
		this.post_amount = 0;
		this.units = units;
	}
	public Distribution2(long member_id, int type, double amount, double units, double post_amount) {
		this.member_id = member_id;
		this.type = type;
		this.amount = amount;
		this.units = units;
		this.post_amount = post_amount;
	}
}
