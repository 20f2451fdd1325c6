final class naicValuation // a security's price per share on a date
{
  int     transDate;
  int     secId;
  double  pps;
}
