/**
 * Plain field holder for club-wide settings, names and identifiers; no logic acts on them here.
 */
final class naicInvParms // parameters applicable to a club
{
  int     res1;
  int     stcg;
  boolean returns;
  boolean brokerTaxFree;
  double  unitValue;
  boolean pettyCash;
  boolean earnDistTime;
  String  clubTaxId;
  String  name;
  String  serialNo;
  int     changeDate;
  int     splashTime;
  String  res2,res3,res4;
}
