/*
 * Holds one cash transaction that moves Amount between two account ids, and converts it to and
 * from delimited text and a versioned binary form. Text comes in through two constructors: one
 * reads the type and account fields as names, the other reads them as numbers. Both accept 14, 15
 * or 16 fields, the later layouts adding Audit and then Deleted. toString and getFieldsList write
 * the same sixteen fields in the same order. The binary version written depends on
 * CConfig.isStandalone(), and readObject must read fields in exactly the order writeObject wrote
 * them for that version.
 */
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public final class CCashTrans implements Serializable {
    //Class version
    public static final long serialVersionUID = -446093522022977698L;

    public long Id;                ///< Id of transaction
    public long MemberId;
    /**
     * A code from CTransCoding; -1 after empty() means no type is set.
     */
    public int TypeNum;             ///< type of transaction

    public long FromAccountId;      ///< account ID from which money is taken
    public long ToAccountId;        ///< account, for which money goes in
    public long TransDate;         ///< date of transaction
    public double Amount;            ///< actual amount
    public double Units;             ///< units, in case are tracking this
    public long TransactionId;     ///< id of transaction that this is part of
    public String Remarks;
    public long EnterDate;            ///< date it was entered
    public String Additions1;
    public String Additions2;
    public String Additions3;
    /**
     * Stored in binary versions 2 and 3 and in 15- or 16-field text.
     */
    public boolean Audit;
    public boolean Deleted; // indicates that the transaction is deleted

    /**
     * Not written by writeObject and absent from every text form here, so it exists only in
     * memory; empty() sets it to 0.
     */
    public int withdType;               ///< not used by this class

    /**
     * The version tag depends on CConfig.isStandalone(): 3 when true, with Audit and Deleted
     * appended after Additions3, otherwise 1 with both left out. Version 2 is never written here,
     * but readObject still accepts it.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        /////// Versions:
        /// 2: + Audit
        /// 3: + Deleted

        if (CConfig.isStandalone()) {
            oos.writeInt(3);
        } else {
            oos.writeInt(1);
        }

        // The stream carries no field names, so this order must match every readObject branch
        // exactly.
        oos.writeLong(Id);
        oos.writeLong(MemberId);
        oos.writeInt(TypeNum);
        oos.writeLong(FromAccountId);
        oos.writeLong(ToAccountId);
        oos.writeLong(TransDate);
        oos.writeDouble(Amount);
        oos.writeDouble(Units);
        oos.writeLong(TransactionId);
        oos.writeObject(CUtils.notNull(Remarks));
        oos.writeLong(EnterDate);
        oos.writeObject(CUtils.notNull(Additions1));
        oos.writeObject(CUtils.notNull(Additions2));
        oos.writeObject(CUtils.notNull(Additions3));

        if (CConfig.isStandalone()) {
            oos.writeBoolean(Audit);
            oos.writeBoolean(Deleted);
        }
    }
    /**
     * Fields not in the stream keep Java defaults, because deserialization bypasses the
     * constructors and empty(). A version 1 record therefore reads with Audit and Deleted false
     * and withdType 0, and a version 2 record with Deleted false.
     */
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        int nVersion = ois.readInt();
        if (nVersion==1) {
            Id=ois.readLong();
            MemberId=ois.readLong();
            TypeNum=ois.readInt();
            FromAccountId=ois.readLong();
            ToAccountId=ois.readLong();
            TransDate=ois.readLong();
            Amount=ois.readDouble();
            Units=ois.readDouble();
            TransactionId=ois.readLong();
            Remarks=(String)ois.readObject();
            EnterDate=ois.readLong();
            Additions1=(String)ois.readObject();
            Additions2=(String)ois.readObject();
            Additions3=(String)ois.readObject();

        } else if (nVersion==2) {
            Id=ois.readLong();
            MemberId=ois.readLong();
            TypeNum=ois.readInt();
            FromAccountId=ois.readLong();
            ToAccountId=ois.readLong();
            TransDate=ois.readLong();
            Amount=ois.readDouble();
            Units=ois.readDouble();
            TransactionId=ois.readLong();
            Remarks=(String)ois.readObject();
            EnterDate=ois.readLong();
            Additions1=(String)ois.readObject();
            Additions2=(String)ois.readObject();
            Additions3=(String)ois.readObject();

            Audit=ois.readBoolean();
        } else if (nVersion==3) {
            Id=ois.readLong();
            MemberId=ois.readLong();
            TypeNum=ois.readInt();
            FromAccountId=ois.readLong();
            ToAccountId=ois.readLong();
            TransDate=ois.readLong();
            Amount=ois.readDouble();
            Units=ois.readDouble();
            TransactionId=ois.readLong();
            Remarks=(String)ois.readObject();
            EnterDate=ois.readLong();
            Additions1=(String)ois.readObject();
            Additions2=(String)ois.readObject();
            Additions3=(String)ois.readObject();

            Audit = ois.readBoolean();
            Deleted = ois.readBoolean();
        } else {
            throw new ClassNotFoundException("Invalid type of CCashTrans (" + nVersion + ")");
        }
    }

    /**
     * Baseline for all constructors and for failed parses: strings become empty instead of null,
     * and TypeNum becomes -1 for no type.
     */
    private void empty() {
        Additions1="";
        Additions2="";
        Additions3="";
        EnterDate=0;
        FromAccountId=0;
        MemberId=0;
        ToAccountId=0;
        TransactionId=0;
        Units=0;
        TransDate=0;
        TypeNum=-1;
        Amount=0;
        Remarks="";
        Id=0;
        withdType=0;
        Audit=false;
        Deleted=false;
    }

    ///used to restore transaction from string format
    public CCashTrans(String line) {
        // Starting from empty() gives every field the line does not supply a defined value.
        empty();
        try {
            String f[];
            // A null split returns with the empty values. A field count other than 14, 15 or 16
            // also leaves them unchanged, since no branch matches.
            f = CUtils.restoreData(line);
            if (f==null) return;
            if (f.length==14) {
                Id=Long.parseLong(f[0]);
                MemberId=Long.parseLong(f[1]);
                // In this form the type is a name translated by CTransCoding.stringToId, and each
                // account is a type name looked up in AccountType, so "Bank" gives 1 and an
                // unknown name gives 0.
                TypeNum=CTransCoding.stringToId(f[2]);
                FromAccountId=CAccount.getDefaultAccountId(f[3]);
                ToAccountId=CAccount.getDefaultAccountId(f[4]);
                TransDate=Long.parseLong(f[5]);
                Amount=CUtils.parseDouble(f[6]);
                Units=CUtils.parseDouble(f[7]);
                TransactionId=Long.parseLong(f[8]);
                Remarks=f[9];
                EnterDate=Long.parseLong(f[10]);
                Additions1=f[11];
                Additions2=f[12];
                Additions3=f[13];
            }
            // 15 fields add Audit, and Deleted keeps its empty() value of false.
            // Boolean.parseBoolean gives true only for "true", ignoring case, so any other text
            // gives false.
            if (f.length==15) {
                Id=Long.parseLong(f[0]);
                MemberId=Long.parseLong(f[1]);
                TypeNum=CTransCoding.stringToId(f[2]);
                FromAccountId=CAccount.getDefaultAccountId(f[3]);
                ToAccountId=CAccount.getDefaultAccountId(f[4]);
                TransDate=Long.parseLong(f[5]);
                Amount=CUtils.parseDouble(f[6]);
                Units=CUtils.parseDouble(f[7]);
                TransactionId=Long.parseLong(f[8]);
                Remarks=f[9];
                EnterDate=Long.parseLong(f[10]);
                Additions1=f[11];
                Additions2=f[12];
                Additions3=f[13];

                Audit= Boolean.parseBoolean(f[14]);
            }
            // 16 fields add Deleted after Audit.
            if (f.length==16) {
                Id=Long.parseLong(f[0]);
                MemberId=Long.parseLong(f[1]);
                TypeNum=CTransCoding.stringToId(f[2]);
                FromAccountId=CAccount.getDefaultAccountId(f[3]);
                ToAccountId=CAccount.getDefaultAccountId(f[4]);
                TransDate=Long.parseLong(f[5]);
                Amount=CUtils.parseDouble(f[6]);
                Units=CUtils.parseDouble(f[7]);
                TransactionId=Long.parseLong(f[8]);
                Remarks=f[9];
                EnterDate=Long.parseLong(f[10]);
                Additions1=f[11];
                Additions2=f[12];
                Additions3=f[13];

                Audit= Boolean.parseBoolean(f[14]);
                Deleted = Boolean.parseBoolean(f[15]);
            }

        } catch (Exception e) {
            // A bad number, such as a non-numeric Id, stops parsing part way. Calling empty()
            // again discards the fields already set, so the object is never left half filled.
            System.out.println("Unable to parse cash trans (" + line + ")");
            empty();
        }
    }


    /**
     * Same layouts and failure handling as the one-argument constructor, but the line is split on
     * the given delimiter and the type and account ids are read as plain numbers rather than
     * names.
     */
    public CCashTrans(String line, String delimiter) {
        empty();
        try {
            String f[];
            f = CUtils.restoreData(line, delimiter);
            if (f==null) return;

            if (f.length==14) {
                Id=Long.parseLong(f[0]);
                MemberId=Long.parseLong(f[1]);
                TypeNum=Integer.parseInt(f[2]);
                FromAccountId=Long.parseLong(f[3]);
                ToAccountId=Long.parseLong(f[4]);
                TransDate=Long.parseLong(f[5]);
                Amount=CUtils.parseDouble(f[6]);
                Units=CUtils.parseDouble(f[7]);
                TransactionId=Long.parseLong(f[8]);
                Remarks=f[9];
                EnterDate=Long.parseLong(f[10]);
                Additions1=f[11];
                Additions2=f[12];
                Additions3=f[13];
            }

            if (f.length==15) {
                Id=Long.parseLong(f[0]);
                MemberId=Long.parseLong(f[1]);
                TypeNum=Integer.parseInt(f[2]);
                FromAccountId=Long.parseLong(f[3]);
                ToAccountId=Long.parseLong(f[4]);
                TransDate=Long.parseLong(f[5]);
                Amount=CUtils.parseDouble(f[6]);
                Units=CUtils.parseDouble(f[7]);
                TransactionId=Long.parseLong(f[8]);
                Remarks=f[9];
                EnterDate=Long.parseLong(f[10]);
                Additions1=f[11];
                Additions2=f[12];
                Additions3=f[13];

                Audit= Boolean.parseBoolean(f[14]);
            }
            if (f.length==16) {
                Id=Long.parseLong(f[0]);
                MemberId=Long.parseLong(f[1]);
                TypeNum=Integer.parseInt(f[2]);
                FromAccountId=Long.parseLong(f[3]);
                ToAccountId=Long.parseLong(f[4]);
                TransDate=Long.parseLong(f[5]);
                Amount=CUtils.parseDouble(f[6]);
                Units=CUtils.parseDouble(f[7]);
                TransactionId=Long.parseLong(f[8]);
                Remarks=f[9];
                EnterDate=Long.parseLong(f[10]);
                Additions1=f[11];
                Additions2=f[12];
                Additions3=f[13];

                Audit= Boolean.parseBoolean(f[14]);
                Deleted = Boolean.parseBoolean(f[15]);
            }
        } catch (Exception e) {
            System.out.println("Unable to parse cash trans (" + line + ")");
            empty();
        }
    }

    /// next is for output
    public String toString() {
        // Uses "~|~" as the default delimiter.
        return toString("~|~");
    }

    /**
     * Writes one row matching getFieldsList column for column, with the delimiter before the first
     * field and after the last. The type is written as a name via CTransCoding.idToString,
     * accounts stay numeric, and Audit and Deleted appear as true or false.
     */
    public String toString(String delimiter) {
        String s=delimiter;
        s+=Id + delimiter;
        s+=MemberId + delimiter;
        s+=CTransCoding.idToString(TypeNum) + delimiter;
        s+=FromAccountId + delimiter;
        s+=ToAccountId + delimiter;
        s+=TransDate + delimiter;
        s+=Amount + delimiter;
        s+=Units + delimiter;
        s+=TransactionId + delimiter;
        s+=Remarks + delimiter;
        s+=EnterDate + delimiter;
        s+=Additions1 + delimiter;
        s+=Additions2 + delimiter;
        s+=Additions3 + delimiter;
        s+=Audit + delimiter;
        s+=Deleted + delimiter;

        return s;
    }

    /**
     * Header row for toString(delimiter), with the same sixteen column names in the same order.
     */
    public static String getFieldsList(String delimiter){
        String s=delimiter;
        s+="Id" + delimiter;
        s+="MemberId" + delimiter;
        s+="Type" + delimiter;
        s+="FromAccount" + delimiter;
        s+="ToAccount" + delimiter;
        s+="TransDate" + delimiter;
        s+="Amount" + delimiter;
        s+="Units" + delimiter;
        s+="TransactionId" + delimiter;
        s+="Remarks" + delimiter;
        s+="EnterDate" + delimiter;
        s+="Additions1" + delimiter;
        s+="Additions2" + delimiter;
        s+="Additions3" + delimiter;
        s+="Audit" + delimiter;
        s+="Deleted" + delimiter;

        return s;
    }

    public CCashTrans() {
        empty();
    }

    /**
     * Builds a transaction of type t on date d with amount a and remarks r; the account ids and
     * all other fields stay at their empty() values.
     */
    public CCashTrans(int t, long d, double a, String r) {
        empty();
        TransDate=d;
        TypeNum=t;
        Amount=a;
        Remarks=r;
    }

}
