/*
 * Serializable holder with the same four fields as WithdrawalBlock plus a cash amount and an
 * external key string, all set by the constructor.
 */
import java.io.Serializable;

public class WithdrawalBlock2 implements Serializable
{
  public long security_id, tax_lot_id;
  public double number_of_shares, price_per_share;
  public double amount;
  public String external_key;

  public WithdrawalBlock2 (long Sid, long Tid, double nos, double PPS, double amount, String ext_key)
  {
    security_id = Sid;
    tax_lot_id = Tid;
    number_of_shares = nos;
    price_per_share = PPS;
    external_key = ext_key;
    this.amount = amount;
  }
}
