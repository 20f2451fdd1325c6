/*
 * Serializable holder of a long, two doubles and a string, copied from constructor arguments in
 * order.
 */
import java.io.Serializable;

public class SaleLot2 implements Serializable {
	public long block;
	public double number_of_shares;
	public double amount;
	public String external_key;

	public SaleLot2(long b, double n, double a, String k) {
		block = b;
		number_of_shares = n;
		amount = a;
		external_key = k;
	}
}
