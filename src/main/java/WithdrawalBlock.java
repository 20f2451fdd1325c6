/*
 * Serializable holder pairing a security id and tax lot id with a share count and per-share price.
 */
import java.io.Serializable;

public class WithdrawalBlock implements Serializable
{
  public long security_id, tax_lot_id;
  public double number_of_shares, price_per_share;

  public WithdrawalBlock (long Sid, long Tid, double nos, double PPS)
  {
    security_id = Sid;
    tax_lot_id = Tid;
    number_of_shares = nos;
    price_per_share = PPS;
  }
}
