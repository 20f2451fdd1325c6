/**
 * Plain field holder for one security transaction, with block number and processed flag.
 */
final class naicSecTrans // an investment transaction
{
  int     secId;
  int     transDate;
  int     transCode;
  double  units, value;
  String  remarks;
  int     blockNo;
  boolean processed;
}
