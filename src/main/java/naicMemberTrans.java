/**
 * Plain field holder for one member transaction, keyed by memberId, with a processed flag.
 */
final class naicMemberTrans // a member's transactions
{
  int     memberId;
  int     transDate;
  int     transCode;
  double  value, units;
  String  remarks;
  boolean processed;
}
