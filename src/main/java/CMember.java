/*
 * Holds one member's account, contact and status data as public fields, and serializes it in a
 * custom versioned format. The constructor calls empty, so a new object has "" in every string and
 * 0 in every number. writeObject writes a version number of 1, then every field in a fixed order,
 * passing each string through ExportUtils.notNull first. readObject reads the same order back and
 * rejects any other version. notNull can later restore "" in string fields that callers have set
 * to null.
 */
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public final class CMember implements Serializable {

  /**
   * The fixed value keeps Java's class check stable; changing it makes streams written under the
   * old value fail to load with InvalidClassException.
   */
  public final static long serialVersionUID = 8533552003404566119L;

  private static final String logFile = "CMember";

  /**
   * These codes index accLevelDesc, so AL_ADMIN 1 maps to "Admin" and AL_USER 3 maps to "Member".
   * Code 0, which empty() gives, maps to the blank first entry.
   */
  public static final int AL_ADMIN = 1;
  public static final int AL_TREASURER = 2;
  public static final int AL_USER = 3;

  public static final String[] accLevelDesc = {"", "Admin", "Treasurer", "Member"};

  public long Id;
  public String FirstName;
  public String MiddleName;
  public String LastName;
  public String Password;
  public int Active;
  public int AccessLevel;
  public int Relogin;
  public String Address1;
  public String Address2;
  public String City;
  public String State;
  public String Country;
  public String Zip;
  public String HomePhone;
  public String WorkPhone;
  public String Fax;
  public String Email;
  public String Responsibility;
  public String Contact;
  public String Ssn;
  public int RightToVote;
  public long LastLoginTime;
  public int CurrentAdmin;
  public String Remarks;
  public long DateJoined; // date that member joined
  public String Additions1;
  public String Additions2;
  public String Additions3;

  /**
   * Replaces default serialization, and values are written without names, so the write order here
   * must match the read order in readObject exactly. Adding a field means writing it in both
   * methods at the same position. A new version number then lets readObject tell old streams from
   * new ones.
   */
  private void writeObject(ObjectOutputStream oos)
    throws IOException {
      // readObject checks this leading int before it reads any field.
      oos.writeInt(1);  // For serialization version

      oos.writeLong(Id); // Id
      oos.writeObject(ExportUtils.notNull(FirstName));
      oos.writeObject(ExportUtils.notNull(MiddleName));
      oos.writeObject(ExportUtils.notNull(LastName));
      oos.writeObject(ExportUtils.notNull(Password));
      oos.writeInt(Active);
      oos.writeInt(AccessLevel);
      oos.writeInt(Relogin);
      oos.writeObject(ExportUtils.notNull(Address1));
      oos.writeObject(ExportUtils.notNull(Address2));
      oos.writeObject(ExportUtils.notNull(City));
      oos.writeObject(ExportUtils.notNull(State));
      oos.writeObject(ExportUtils.notNull(Country));
      oos.writeObject(ExportUtils.notNull(Zip));
      oos.writeObject(ExportUtils.notNull(HomePhone));
      oos.writeObject(ExportUtils.notNull(WorkPhone));
      oos.writeObject(ExportUtils.notNull(Fax));
      oos.writeObject(ExportUtils.notNull(Email));      
      oos.writeObject(ExportUtils.notNull(Responsibility));
      oos.writeObject(ExportUtils.notNull(Contact));
      oos.writeObject(ExportUtils.notNull(Ssn));
      oos.writeInt(RightToVote);
      oos.writeLong(LastLoginTime);
      oos.writeInt(CurrentAdmin);
      oos.writeObject(ExportUtils.notNull(Remarks));
      oos.writeLong(DateJoined);
      oos.writeObject(ExportUtils.notNull(Additions1));
      oos.writeObject(ExportUtils.notNull(Additions2));
      oos.writeObject(ExportUtils.notNull(Additions3));
  }

  private void readObject(ObjectInputStream ois)
    throws IOException, ClassNotFoundException {
      // Only version 1 is understood. Any other value throws ClassNotFoundException before a field
      // is read, so later bytes are never misread as fields.
      int type = ois.readInt();
      if(type == 1) {
          Id = ois.readLong();
          // Each object read is cast to String. A stream holding some other type at this position
          // fails with ClassCastException partway through, leaving the earlier fields already set.
          FirstName = (String)ois.readObject();
          MiddleName = (String)ois.readObject();
          LastName = (String)ois.readObject();
          Password = (String)ois.readObject();
          Active = ois.readInt();
          AccessLevel = ois.readInt();
          Relogin = ois.readInt();
          Address1 = (String)ois.readObject();
          Address2 = (String)ois.readObject();
          City = (String)ois.readObject();
          State = (String)ois.readObject();
          Country = (String)ois.readObject();
          Zip = (String)ois.readObject();
          HomePhone = (String)ois.readObject();
          WorkPhone = (String)ois.readObject();
          Fax = (String)ois.readObject();
          Email = (String)ois.readObject();
          Responsibility = (String)ois.readObject();
          Contact = (String)ois.readObject();
          Ssn = (String)ois.readObject();
          RightToVote = ois.readInt();
          LastLoginTime = ois.readLong();
          CurrentAdmin = ois.readInt();
          Remarks = (String)ois.readObject();
          DateJoined = ois.readLong();
          Additions1 = (String)ois.readObject();
          Additions2 = (String)ois.readObject();
          Additions3 = (String)ois.readObject();
      } else {
          throw new ClassNotFoundException("Invalid type of CMember " + "(" + type + ")");
      }
  }

  /**
   * Java does not run this constructor when deserializing, so readObject must assign every field
   * itself.
   */
  public CMember() {
      empty();
  }

  /**
   * Only string fields that are null are changed, and they become "". Numeric fields and strings
   * that already hold text, even empty text, are left as they are.
   */
  public void notNull() {
      if(FirstName == null) {
          FirstName = "";
      }

      if(MiddleName == null) {
          MiddleName = "";
      }

      if(LastName == null) {
          LastName = "";
      }

      if(Password == null) {
          Password = "";
      }

      if(Address1 == null) {
          Address1 = "";
      }

      if(Address2 == null) {
          Address2 = "";
      }

      if(City == null) {
          City = "";
      }

      if(State == null) {
          State = "";
      }

      if(Country == null) {
          Country = "";
      }

      if(Zip == null) {
          Zip = "";
      }

      if(HomePhone == null) {
          HomePhone = "";
      }

      if(WorkPhone == null) {
          WorkPhone = "";
      }

      if(Fax == null) {
          Fax = "";
      }

      if(Email == null) {
          Email = "";
      }

      if(Responsibility == null) {
          Responsibility = "";
      }

      if(Contact == null) {
          Contact = "";
      }

      if(Ssn == null) {
          Ssn = "";
      }

      if(Remarks == null) {
          Remarks = "";
      }

      if(Additions1 == null) {
          Additions1 = "";
      }

      if(Additions2 == null) {
          Additions2 = "";
      }

      if(Additions3 == null) {
          Additions3 = "";
      }
  }

  /**
   * Resets every field to "" or 0. AccessLevel 0 is not any of the AL_ constants and selects the
   * blank accLevelDesc entry.
   */
  private void empty() {
      Id = 0;
      FirstName = "";
      MiddleName = "";
      LastName = "";
      Password = "";
      Active = 0;
      AccessLevel = 0;
      Relogin = 0;
      Address1 = "";
      Address2 = "";
      City = "";
      State = "";
      Country = "";
      Zip = "";
      HomePhone = "";
      WorkPhone = "";
      Fax = "";
      Email = "";
      Responsibility = "";
      Contact = "";
      Ssn = "";
      RightToVote = 0;
      LastLoginTime = 0;
      CurrentAdmin = 0;
      Remarks = "";
      DateJoined = 0;         // date member has joined
      Additions1 = "";
      Additions2 = "";
      Additions3 = "";
  }

}
