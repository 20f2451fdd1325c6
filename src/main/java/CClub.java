/*
 * Holds one club's settings as public fields and saves them through Java serialization in a
 * hand-versioned layout. writeObject always emits the version number 7 followed by every field in
 * one fixed order. readObject reads the version first and then only the fields that version
 * carried, assigning defaults to the ones added later. The constructor fills fields through
 * empty(), and copy overwrites this object's fields with another CClub's. The field order shared
 * by writeObject and the readObject branches is the contract that keeps earlier saved streams
 * readable.
 */
import java.io.IOException;
import java.io.Serializable;

public final class CClub implements Serializable, Duplicateable {

	/**
	 * Kept fixed so streams written by earlier builds still match this class. Layout changes are
	 * tracked instead by the int version written first in writeObject. Changing this value would
	 * make every existing stream fail to deserialize with InvalidClassException.
	 */
	public static final long serialVersionUID = 1307715357459106927L;

	/**
	 * Called by Java serialization in place of default field writing. The sequence of writes is
	 * the stored format and must match the n == 7 branch of readObject field for field and type
	 * for type. Adding a field means raising n, appending its write at the end, and adding a
	 * readObject branch for the new layout.
	 */
	private void writeObject(java.io.ObjectOutputStream out) throws IOException
	{
			// Readers choose their branch by this leading int, so it must be raised whenever the
			// sequence of writes below changes.
			int n = 7; // version number
			out.writeInt(n);

			out.writeLong(Id);
			// Each String field passes through ExportUtils.notNull before being written, and
			// readObject casts the object in the same position back to String.
			out.writeObject(ExportUtils.notNull(WebClubId));
			out.writeObject(ExportUtils.notNull(Name));
			out.writeObject(ExportUtils.notNull(FounderFirstName));
			out.writeObject(ExportUtils.notNull(FounderMiddleName));
			out.writeObject(ExportUtils.notNull(FounderLastName));
			out.writeObject(ExportUtils.notNull(City));
			out.writeObject(ExportUtils.notNull(State));
			out.writeObject(ExportUtils.notNull(Country));
			out.writeObject(ExportUtils.notNull(Tin));
			out.writeDouble(InitialUnitPrice);
			out.writeLong(StartupDate);
			out.writeObject(ExportUtils.notNull(EarnDis));
			out.writeObject(ExportUtils.notNull(Homepage));
			out.writeObject(ExportUtils.notNull(Agreement));
			out.writeObject(ExportUtils.notNull(ByLaws));
			out.writeObject(ExportUtils.notNull(Mission));
			out.writeObject(ExportUtils.notNull(NewMemberProspectus));
			out.writeObject(ExportUtils.notNull(PettyCash));
			out.writeObject(ExportUtils.notNull(BrokerAccountTaxFree));
			out.writeObject(ExportUtils.notNull(ShowReturns));
			out.writeObject(ExportUtils.notNull(TradeUrl));
			out.writeLong(DateWebAccountAppeared);
			out.writeObject(ExportUtils.notNull(Status));
			out.writeObject(ExportUtils.notNull(Remarks));
			out.writeLong(LastBackupTime);
			out.writeInt(IsDummy);
			out.writeInt(Cancelled);
			out.writeObject(ExportUtils.notNull(NaicClubNumber));
			out.writeObject(ExportUtils.notNull(Additions1));
			out.writeObject(ExportUtils.notNull(Additions2));
			out.writeObject(ExportUtils.notNull(Additions3));

			// Everything after Additions3 belongs to later layouts: version 2 ends with this
			// boolean and version 3 with SerialNumber.
			out.writeBoolean(StartupValuations);

			out.writeObject(ExportUtils.notNull(SerialNumber));

			// Version 4 layouts end after these four values.
			out.writeInt(ExpenseAlloc);
			out.writeInt(WithdFeeType);
			out.writeDouble(FeeValue1);
			out.writeDouble(FeeValue2);

			// Versions 5, 6 and 7 end after ConsolReports, CRParameters and ShowWrongY5CG
			// respectively.
			out.writeObject(ExportUtils.notNull(ConsolReports));
			out.writeObject(ExportUtils.notNull(CRParameters));
			out.writeBoolean(ShowWrongY5CG);
	}

	/**
	 * Reads the leading version, then the exact prefix of fields that version's writer produced,
	 * in writeObject's order. Deserialization does not run CClub's constructor, so empty() is not
	 * called here. Any field a branch does not assign keeps the Java default of null, 0 or false.
	 * For example, a version 1 stream leaves WithdFeeType at 0 (which equals WF_NONE), FeeValue1
	 * and FeeValue2 at 0.0, StartupValuations at false and CRParameters at null.
	 */
	private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		// A stream that ends before these four bytes makes readInt throw EOFException, before any
		// field is touched.
		int n = in.readInt();
		// Version 1 stops after Additions3; SerialNumber, ExpenseAlloc and ConsolReports get the
		// same values empty() gives them.
		if (n == 1) {
			Id = in.readLong();
			WebClubId = (String)in.readObject();
			Name = (String)in.readObject();
			FounderFirstName = (String)in.readObject();
			FounderMiddleName = (String)in.readObject();
			FounderLastName = (String)in.readObject();
			City = (String)in.readObject();
			State = (String)in.readObject();
			Country = (String)in.readObject();
			Tin = (String)in.readObject();
			InitialUnitPrice = in.readDouble();
			StartupDate = in.readLong();
			EarnDis = (String)in.readObject();
			Homepage = (String)in.readObject();
			Agreement = (String)in.readObject();
			ByLaws = (String)in.readObject();
			Mission = (String)in.readObject();
			NewMemberProspectus = (String)in.readObject();
			PettyCash = (String)in.readObject();
			BrokerAccountTaxFree = (String)in.readObject();
			ShowReturns = (String)in.readObject();
			TradeUrl = (String)in.readObject();
			DateWebAccountAppeared = in.readLong();
			Status = (String)in.readObject();
			Remarks = (String)in.readObject();
			LastBackupTime = in.readLong();
			IsDummy = in.readInt();
			Cancelled = in.readInt();
			NaicClubNumber = (String)in.readObject();
			Additions1 = (String)in.readObject();
			Additions2 = (String)in.readObject();
			Additions3 = (String)in.readObject();

			SerialNumber = "";
			ExpenseAlloc = EA_UNITS;
			ConsolReports = "";
		} else if (n == 2) {
			Id = in.readLong();
			WebClubId = (String)in.readObject();
			Name = (String)in.readObject();
			FounderFirstName = (String)in.readObject();
			FounderMiddleName = (String)in.readObject();
			FounderLastName = (String)in.readObject();
			City = (String)in.readObject();
			State = (String)in.readObject();
			Country = (String)in.readObject();
			Tin = (String)in.readObject();
			InitialUnitPrice = in.readDouble();
			StartupDate = in.readLong();
			EarnDis = (String)in.readObject();
			Homepage = (String)in.readObject();
			Agreement = (String)in.readObject();
			ByLaws = (String)in.readObject();
			Mission = (String)in.readObject();
			NewMemberProspectus = (String)in.readObject();
			PettyCash = (String)in.readObject();
			BrokerAccountTaxFree = (String)in.readObject();
			ShowReturns = (String)in.readObject();
			TradeUrl = (String)in.readObject();
			DateWebAccountAppeared = in.readLong();
			Status = (String)in.readObject();
			Remarks = (String)in.readObject();
			LastBackupTime = in.readLong();
			IsDummy = in.readInt();
			Cancelled = in.readInt();
			NaicClubNumber = (String)in.readObject();
			Additions1 = (String)in.readObject();
			Additions2 = (String)in.readObject();
			Additions3 = (String)in.readObject();

			StartupValuations = in.readBoolean();
			SerialNumber = "";
			ExpenseAlloc = EA_UNITS;
			ConsolReports = "";
		} else if (n == 3) {
			Id = in.readLong();
			WebClubId = (String)in.readObject();
			Name = (String)in.readObject();
			FounderFirstName = (String)in.readObject();
			FounderMiddleName = (String)in.readObject();
			FounderLastName = (String)in.readObject();
			City = (String)in.readObject();
			State = (String)in.readObject();
			Country = (String)in.readObject();
			Tin = (String)in.readObject();
			InitialUnitPrice = in.readDouble();
			StartupDate = in.readLong();
			EarnDis = (String)in.readObject();
			Homepage = (String)in.readObject();
			Agreement = (String)in.readObject();
			ByLaws = (String)in.readObject();
			Mission = (String)in.readObject();
			NewMemberProspectus = (String)in.readObject();
			PettyCash = (String)in.readObject();
			BrokerAccountTaxFree = (String)in.readObject();
			ShowReturns = (String)in.readObject();
			TradeUrl = (String)in.readObject();
			DateWebAccountAppeared = in.readLong();
			Status = (String)in.readObject();
			Remarks = (String)in.readObject();
			LastBackupTime = in.readLong();
			IsDummy = in.readInt();
			Cancelled = in.readInt();
			NaicClubNumber = (String)in.readObject();
			Additions1 = (String)in.readObject();
			Additions2 = (String)in.readObject();
			Additions3 = (String)in.readObject();

			StartupValuations = in.readBoolean();
			SerialNumber = (String)in.readObject();
			ExpenseAlloc = EA_UNITS;
			ConsolReports = "";
		} else if (n == 4) {
			Id = in.readLong();
			WebClubId = (String)in.readObject();
			Name = (String)in.readObject();
			FounderFirstName = (String)in.readObject();
			FounderMiddleName = (String)in.readObject();
			FounderLastName = (String)in.readObject();
			City = (String)in.readObject();
			State = (String)in.readObject();
			Country = (String)in.readObject();
			Tin = (String)in.readObject();
			InitialUnitPrice = in.readDouble();
			StartupDate = in.readLong();
			EarnDis = (String)in.readObject();
			Homepage = (String)in.readObject();
			Agreement = (String)in.readObject();
			ByLaws = (String)in.readObject();
			Mission = (String)in.readObject();
			NewMemberProspectus = (String)in.readObject();
			PettyCash = (String)in.readObject();
			BrokerAccountTaxFree = (String)in.readObject();
			ShowReturns = (String)in.readObject();
			TradeUrl = (String)in.readObject();
			DateWebAccountAppeared = in.readLong();
			Status = (String)in.readObject();
			Remarks = (String)in.readObject();
			LastBackupTime = in.readLong();
			IsDummy = in.readInt();
			Cancelled = in.readInt();
			NaicClubNumber = (String)in.readObject();
			Additions1 = (String)in.readObject();
			Additions2 = (String)in.readObject();
			Additions3 = (String)in.readObject();

			StartupValuations = in.readBoolean();
			SerialNumber = (String)in.readObject();
			// From version 4 on, ExpenseAlloc comes from the stream as is, so a stored int outside
			// EA_UNITS and EA_NUMMEM is not rejected.
			ExpenseAlloc = in.readInt();
			WithdFeeType = in.readInt();
			FeeValue1 = in.readDouble();
			FeeValue2 = in.readDouble();
			ConsolReports = "";
		} else if (n == 5) {
			Id = in.readLong();
			WebClubId = (String)in.readObject();
			Name = (String)in.readObject();
			FounderFirstName = (String)in.readObject();
			FounderMiddleName = (String)in.readObject();
			FounderLastName = (String)in.readObject();
			City = (String)in.readObject();
			State = (String)in.readObject();
			Country = (String)in.readObject();
			Tin = (String)in.readObject();
			InitialUnitPrice = in.readDouble();
			StartupDate = in.readLong();
			EarnDis = (String)in.readObject();
			Homepage = (String)in.readObject();
			Agreement = (String)in.readObject();
			ByLaws = (String)in.readObject();
			Mission = (String)in.readObject();
			NewMemberProspectus = (String)in.readObject();
			PettyCash = (String)in.readObject();
			BrokerAccountTaxFree = (String)in.readObject();
			ShowReturns = (String)in.readObject();
			TradeUrl = (String)in.readObject();
			DateWebAccountAppeared = in.readLong();
			Status = (String)in.readObject();
			Remarks = (String)in.readObject();
			LastBackupTime = in.readLong();
			IsDummy = in.readInt();
			Cancelled = in.readInt();
			NaicClubNumber = (String)in.readObject();
			Additions1 = (String)in.readObject();
			Additions2 = (String)in.readObject();
			Additions3 = (String)in.readObject();

			StartupValuations = in.readBoolean();
			SerialNumber = (String)in.readObject();
			ExpenseAlloc = in.readInt();
			WithdFeeType = in.readInt();
			FeeValue1 = in.readDouble();
			FeeValue2 = in.readDouble();
			ConsolReports = (String)in.readObject();
		} else if (n == 6) {
			Id = in.readLong();
			WebClubId = (String)in.readObject();
			Name = (String)in.readObject();
			FounderFirstName = (String)in.readObject();
			FounderMiddleName = (String)in.readObject();
			FounderLastName = (String)in.readObject();
			City = (String)in.readObject();
			State = (String)in.readObject();
			Country = (String)in.readObject();
			Tin = (String)in.readObject();
			InitialUnitPrice = in.readDouble();
			StartupDate = in.readLong();
			EarnDis = (String)in.readObject();
			Homepage = (String)in.readObject();
			Agreement = (String)in.readObject();
			ByLaws = (String)in.readObject();
			Mission = (String)in.readObject();
			NewMemberProspectus = (String)in.readObject();
			PettyCash = (String)in.readObject();
			BrokerAccountTaxFree = (String)in.readObject();
			ShowReturns = (String)in.readObject();
			TradeUrl = (String)in.readObject();
			DateWebAccountAppeared = in.readLong();
			Status = (String)in.readObject();
			Remarks = (String)in.readObject();
			LastBackupTime = in.readLong();
			IsDummy = in.readInt();
			Cancelled = in.readInt();
			NaicClubNumber = (String)in.readObject();
			Additions1 = (String)in.readObject();
			Additions2 = (String)in.readObject();
			Additions3 = (String)in.readObject();

			StartupValuations = in.readBoolean();
			SerialNumber = (String)in.readObject();
			ExpenseAlloc = in.readInt();
			WithdFeeType = in.readInt();
			FeeValue1 = in.readDouble();
			FeeValue2 = in.readDouble();
			ConsolReports = (String)in.readObject();
			CRParameters = (String)in.readObject();
		} else if (n == 7) {
			Id = in.readLong();
			WebClubId = (String)in.readObject();
			Name = (String)in.readObject();
			FounderFirstName = (String)in.readObject();
			FounderMiddleName = (String)in.readObject();
			FounderLastName = (String)in.readObject();
			City = (String)in.readObject();
			State = (String)in.readObject();
			Country = (String)in.readObject();
			Tin = (String)in.readObject();
			InitialUnitPrice = in.readDouble();
			StartupDate = in.readLong();
			EarnDis = (String)in.readObject();
			Homepage = (String)in.readObject();
			Agreement = (String)in.readObject();
			ByLaws = (String)in.readObject();
			Mission = (String)in.readObject();
			NewMemberProspectus = (String)in.readObject();
			PettyCash = (String)in.readObject();
			BrokerAccountTaxFree = (String)in.readObject();
			ShowReturns = (String)in.readObject();
			TradeUrl = (String)in.readObject();
			DateWebAccountAppeared = in.readLong();
			Status = (String)in.readObject();
			Remarks = (String)in.readObject();
			LastBackupTime = in.readLong();
			IsDummy = in.readInt();
			Cancelled = in.readInt();
			NaicClubNumber = (String)in.readObject();
			Additions1 = (String)in.readObject();
			Additions2 = (String)in.readObject();
			Additions3 = (String)in.readObject();

			StartupValuations = in.readBoolean();
			SerialNumber = (String)in.readObject();
			ExpenseAlloc = in.readInt();
			WithdFeeType = in.readInt();
			FeeValue1 = in.readDouble();
			FeeValue2 = in.readDouble();
			ConsolReports = (String)in.readObject();
			CRParameters = (String)in.readObject();
			ShowWrongY5CG = in.readBoolean();
		} else {
			// Any other number, including 0, negatives and versions above 7, aborts
			// deserialization. A stream starting with 8 raises ClassNotFoundException with the
			// message Invalid type of CClub(8) after only that int has been consumed.
			throw new ClassNotFoundException("Invalid type of CClub("+n+")");
		}

	}

	/**
	 * A new CClub starts with the defaults from empty() rather than null strings.
	 */
	public CClub() {
		empty();
	}

	/**
	 * Assigns the starting value of each field it lists: empty strings for text, zero for ids and
	 * timestamps, and a few non-zero defaults.
	 */
	private void empty() {
		Id = 0;
		WebClubId = "";
		Name = "";
		FounderFirstName = "";
		FounderMiddleName = "";
		FounderLastName = "";
		City = "";
		State = "";
		Country = "";
		Tin = "";
		// Non-zero defaults: InitialUnitPrice 10, EarnDis "1", PettyCash, BrokerAccountTaxFree and
		// ShowReturns "0", and StartupValuations true.
		InitialUnitPrice = 10;
		StartupDate = 0;
		EarnDis = "1";
		Homepage = "";
		Agreement = "";
		ByLaws = "";
		Mission = "";
		NewMemberProspectus = "";
		PettyCash = "0";
		BrokerAccountTaxFree = "0";
		ShowReturns = "0";
		TradeUrl = "";
		DateWebAccountAppeared = 0;
		Status = "";
		Remarks = "";
		LastBackupTime = 0;
		IsDummy = 0;
		Cancelled = 0;
		NaicClubNumber = "";
		Additions1 = "";
		Additions2 = "";
		Additions3 = "";
		StartupValuations = true;
		SerialNumber = "";
		// EA_UNITS is 1, so ExpenseAlloc has to be set explicitly; an int left at 0 would match no
		// EA_ choice.
		ExpenseAlloc = EA_UNITS;
		WithdFeeType = WF_NONE;
		FeeValue1 = 0;
		FeeValue2 = 0;
		ConsolReports = "";
		CRParameters = "";
	}

	/**
	 * Assumes that the object given is of this class' type.
	 */
	public void copy(Object o) {
		// The cast throws ClassCastException when o is not a CClub. A null o passes the identity
		// check and then throws NullPointerException at c.Id. Strings are copied by reference,
		// which is enough because String is immutable.
		CClub c = (CClub)o;
		// Copying onto itself would change nothing, so the method returns at once.
		if (this == c) return;
		Id = c.Id;
		WebClubId = c.WebClubId;
		Name = c.Name;
		FounderFirstName = c.FounderFirstName;
		FounderMiddleName = c.FounderMiddleName;
		FounderLastName = c.FounderLastName;
		City = c.City;
		State = c.State;
		Country = c.Country;
		Tin = c.Tin;
		InitialUnitPrice = c.InitialUnitPrice;
		StartupDate = c.StartupDate;
		EarnDis = c.EarnDis;
		Homepage = c.Homepage;
		Agreement = c.Agreement;
		ByLaws = c.ByLaws;
		Mission = c.Mission;
		NewMemberProspectus = c.NewMemberProspectus;
		PettyCash = c.PettyCash;
		BrokerAccountTaxFree = c.BrokerAccountTaxFree;
		ShowReturns = c.ShowReturns;
		TradeUrl = c.TradeUrl;
		DateWebAccountAppeared = c.DateWebAccountAppeared;
		Status = c.Status;
		Remarks = c.Remarks;
		LastBackupTime = c.LastBackupTime;
		IsDummy = c.IsDummy;
		Cancelled = c.Cancelled;
		NaicClubNumber = c.NaicClubNumber;
		Additions1 = c.Additions1;
		Additions2 = c.Additions2;
		Additions3 = c.Additions3;
		StartupValuations = c.StartupValuations;
		SerialNumber = c.SerialNumber;
		ExpenseAlloc = c.ExpenseAlloc;
		WithdFeeType = c.WithdFeeType;
		FeeValue1 = c.FeeValue1;
		FeeValue2 = c.FeeValue2;
		ConsolReports = c.ConsolReports;
		CRParameters = c.CRParameters;
		ShowWrongY5CG = c.ShowWrongY5CG;
	}

	/**
	 * Each field is public and is handled by hand in several places: writeObject, the newest
	 * readObject branch, copy, and empty() for its default. A new field has to be added to all of
	 * them to be saved, read back, duplicated and given a starting value.
	 */
	public long Id;
	public String WebClubId;
	public String Name;
	public String FounderFirstName;
	public String FounderMiddleName;
	public String FounderLastName;
	public String City;
	public String State;
	public String Country;
	public String Tin;
	public double InitialUnitPrice;
	public long StartupDate;
	public String EarnDis;
	public String Homepage;
	public String Agreement;
	public String ByLaws;
	public String Mission;
	public String NewMemberProspectus;
	public String PettyCash;
	public String BrokerAccountTaxFree;
	public String ShowReturns;
	public String TradeUrl;
	public long DateWebAccountAppeared;
	public String Status;
	public String Remarks;
	public long LastBackupTime;
	public int IsDummy;
	public int Cancelled;
	public String NaicClubNumber;
	public String Additions1;
	public String Additions2;
	public String Additions3;
	public boolean StartupValuations;
	public String SerialNumber;
	public int ExpenseAlloc; // one of the EA_ choices
	public int WithdFeeType; // one of the WF_ choices
	public double FeeValue1;
	public double FeeValue2;
	public String ConsolReports;
	public String CRParameters;
	public boolean ShowWrongY5CG;

	// choices for WithdFeeType
	public static final int WF_NONE = 0;
	public static final int WF_VALUE = 1;
	public static final int WF_PERCENT = 2;

	// choices for ExpenseAlloc
	public static final int EA_UNITS = 1;
	public static final int EA_NUMMEM = 2;

	private final static String logFile = "CClub";
}
