/**
 * Plain field holder with an amount, price per share and date; the constants give the two type
 * codes, 1 and 2.
 */
final class naicReturn
{
  public static final int 
    TYP_MEMBER = 1,
    TYP_SECUR = 2;

  int type;
  int anyId;
  double pps;
  int transDate;
  double amount;
}
