/**
 * Plain field holder for one cash transaction, with a processed flag.
 */
final class naicCashTrans // a cash transaction
{
  int     transDate;
  int     transCode;
  int     anyId;
  int     account;
  double  value;
  String  remarks;
  boolean processed;
}
