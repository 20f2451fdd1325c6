final class naicSecurity // a security tracked by a club
{
  int id;
  String name;
  String accNumber;
  String remarks;
  int type;
  boolean active;
  boolean taxFree;
  boolean avcost;
  boolean drp;
  String ticker;
}
