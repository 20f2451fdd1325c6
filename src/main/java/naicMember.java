/**
 * Plain field holder for one member's contact details, ssn and active flag.
 */
final class naicMember // a member 
{
  int     id;
  String  lastName;
  String  firstName;
  String  address;
  String  city;
  String  state;
  String  zipCode;
  String  homePhone;
  String  workPhone;
  String  contact;
  String  ssn;
  boolean active;
}
