/*
 * Serializable holder of a long and a double, both filled by its constructor.
 */
import java.io.Serializable;

public class SaleLot implements Serializable {
	public long tax_lot_id;
	public double number_of_shares;

	public SaleLot(long tlid, double shares) {
		tax_lot_id = tlid;
		number_of_shares = shares;
	}
}
