/*
 * Serializable holder of a security id, share count, amount, external key and per-share price, all
 * set by one constructor and exposed as public fields.
 */
import java.io.Serializable;

public class MergerCls implements Serializable
{
  public long securityId = 0;
  public double shares = 0;
	public double amount = 0;
	public String externalKey = "";
	public double pricePerShare = 0;

	public MergerCls(long securityId, double shares, double amount, String externalKey, double pricePerShare)
	{
   	this.securityId = securityId;
		this.shares = shares;
    this.amount = amount;
    this.externalKey = externalKey;
	  this.pricePerShare = pricePerShare;
  }
}
