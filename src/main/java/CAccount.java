/*
 * Holds one account record and converts it to delimited text and to a versioned binary form for
 * Java serialization. The static AccountType table is indexed by the ACC_ constants: toString
 * prints the type through it, getDefaultAccountId maps a name back to its index, and
 * getDefaultAccounts builds one account for each type except ACC_UNKNOWN. writeObject always
 * writes format version 2 and readObject accepts versions 1 and 2, so the two methods must keep
 * the same field order.
 */
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Definitions of accounts.
 */
public class CAccount implements Serializable {
    /**
     * Fixed UID, so changes in layout are handled by the version number that writeObject puts
     * first in the stream rather than by a UID mismatch.
     */
    public static final long serialVersionUID = 8970615854329769397L;

    long Id;
    boolean Active;
    String Name;
    String Institute;
    String AccountNumber;
    /**
     * One of the ACC_ constants, used as an index into AccountType.
     */
    int Type;
    double Commission;          ///< for actions done by it
    double Fee;
    double InterestRate;
    boolean TaxFree;
    String Additions1;           ///< extra account-specific data
    String Additions2;
    String Additions3;

    /**
     * Header row for toString(delimiter), with the same thirteen columns in the same order and the
     * delimiter before the first name and after the last, e.g. "," gives
     * ",Id,Active,Name,...,Additions3,".
     */
    public static String getFieldsList(String delimiter){
        String l=delimiter;
        l+="Id" + delimiter;
        l+="Active" + delimiter;
        l+="Name" + delimiter;
        l+="Institution Name" + delimiter;
        l+="Account Number" + delimiter;
        l+="Type" + delimiter;
        l+="Commission" + delimiter;
        l+="Fee" + delimiter;
        l+="Interest Rate" + delimiter;
        l+="Tax Free" + delimiter;
        l+="Additions1" + delimiter;
        l+="Additions2" + delimiter;
        l+="Additions3" + delimiter;
        return l;
    }
    /**
     * Writes one row matching getFieldsList. Active prints as 1 or 0 while TaxFree prints as true
     * or false. Type is printed through AccountType, so a Type outside 0..4 throws
     * ArrayIndexOutOfBoundsException.
     */
    public String toString(String delimiter){
        String l=delimiter;
        l+=Id + delimiter;
        l+=(Active?1:0) + delimiter;
        l+=Name + delimiter;
        l+=Institute + delimiter;
        l+=AccountNumber + delimiter;
        l+=AccountType[Type] + delimiter;
        l+=Commission + delimiter;
        l+=Fee + delimiter;
        l+=InterestRate + delimiter;
        l+=TaxFree + delimiter;
        l+=Additions1 + delimiter;
        l+=Additions2 + delimiter;
        l+=Additions3 + delimiter;

        return l;
    }

    /**
     * Writes a version int first, then each field in a fixed order that the version 2 branch of
     * readObject reads back one for one. Adding a field means raising the version and adding a
     * matching read branch.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        /// Changes:
        /// 2: TaxFree
        oos.writeInt(2);

        oos.writeLong(Id);
        oos.writeBoolean(Active);
        oos.writeObject(ExportUtils.notNull(Name));
        oos.writeObject(ExportUtils.notNull(Institute));
        oos.writeObject(ExportUtils.notNull(AccountNumber));
        oos.writeInt(Type);
        oos.writeDouble(Commission);
        oos.writeDouble(Fee);
        oos.writeDouble(InterestRate);

        oos.writeBoolean(TaxFree);
        
        oos.writeObject(ExportUtils.notNull(Additions1));
        oos.writeObject(ExportUtils.notNull(Additions2));
        oos.writeObject(ExportUtils.notNull(Additions3));
    }
    /**
     * Deserialization skips the CAccount constructor, so empty() is not run and fields start at
     * Java defaults. A version 1 stream has no TaxFree, which therefore stays false.
     */
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        int nVersion = ois.readInt();
        if (nVersion==1) {
            Id=ois.readLong();
            Active=ois.readBoolean();
            Name=(String)ois.readObject();
            Institute=(String)ois.readObject();
            AccountNumber=(String)ois.readObject();
            Type=ois.readInt();
            Commission=ois.readDouble();
            Fee=ois.readDouble();
            InterestRate=ois.readDouble();

            Additions1=(String)ois.readObject();
            Additions2=(String)ois.readObject();
            Additions3=(String)ois.readObject();
        } else if (nVersion==2) {
            Id=ois.readLong();
            Active=ois.readBoolean();
            Name=(String)ois.readObject();
            Institute=(String)ois.readObject();
            AccountNumber=(String)ois.readObject();
            Type=ois.readInt();
            Commission=ois.readDouble();
            Fee=ois.readDouble();
            InterestRate=ois.readDouble();

            TaxFree=ois.readBoolean();

            Additions1=(String)ois.readObject();
            Additions2=(String)ois.readObject();
            Additions3=(String)ois.readObject();
        } else {
            // Any version other than 1 or 2 stops reading.
            throw new ClassNotFoundException("Invalid type of CAccount(" + nVersion + ")");
        }

    }

    /**
     * These values are indexes into AccountType and, in getDefaultAccounts, also account ids.
     */
    public static final int ACC_UNKNOWN=0;
    public static final int ACC_BANK=1;
    public static final int ACC_BROKER=2;
    public static final int ACC_SUSPENSE=3;
    public static final int ACC_PETTYCASH=4;

    public static final String AccountType[]={"N/A", "Bank", "Broker", "Suspense", "Petty Cash"};

    /**
     * Case-insensitive lookup of a type name that returns its index, so "broker" gives 2
     * (ACC_BROKER). Both "N/A" and any unmatched name give 0, ACC_UNKNOWN.
     */
    public static long getDefaultAccountId(String name) {
        for (int i=0; i<AccountType.length; i++)
            if (AccountType[i].equalsIgnoreCase(name)) return i;
        return 0;
    }
    
    /**
     * Replaces the list's contents with four active accounts, one per type from ACC_BANK to
     * ACC_PETTYCASH, each with Id equal to its Type and Name taken from AccountType.
     */
    public static void getDefaultAccounts(ArrayList list){
        CAccount acc=new CAccount();
        acc.Id=ACC_BANK;
        acc.Active=true;
        acc.Type=ACC_BANK;
        acc.Name=AccountType[acc.Type];
        
        CAccount acc1=new CAccount();
        acc1.Id=ACC_BROKER;
        acc1.Active=true;
        acc1.Type=ACC_BROKER;
        acc1.Name=AccountType[acc1.Type];
        
        CAccount acc2=new CAccount();
        acc2.Id=ACC_SUSPENSE;
        acc2.Active=true;
        acc2.Type=ACC_SUSPENSE;
        acc2.Name=AccountType[acc2.Type];
        
        CAccount acc3=new CAccount();
        acc3.Id=ACC_PETTYCASH;
        acc3.Active=true;
        acc3.Type=ACC_PETTYCASH;
        acc3.Name=AccountType[acc3.Type];

        list.clear();
        list.add(acc);
        list.add(acc1);
        list.add(acc2);
        list.add(acc3);        
    }

    public CAccount() {
        empty();
    }

    /**
     * Sets the starting values for a new account; strings become empty rather than null.
     */
    private void empty() {
        Id=0;
        Active=false;
        Name="";
        Institute="";
        AccountNumber="";

        Type=ACC_BANK;             // default value is bank
        Commission=0;
        Fee=0;
        InterestRate=0;
        
        Additions1="";
        Additions2="";
        Additions3="";
    }

}
