/*
 * Holds one security's price on a transaction date, plus record metadata, and converts it to and
 * from two forms. The first is Java serialization with a leading version number. The second is a
 * delimited text form written by toString and read back by the string constructors. writeObject
 * emits version 4, with the Audit and Deleted flags, when CConfig reports standalone mode, and
 * version 2 otherwise; readObject accepts versions 1 through 4. Every constructor calls empty()
 * first, so any field it does not set starts as zero, false or an empty string.
 */
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Valuation of a security: its price at a given transaction date.
 */
public final class CValuation implements Serializable {
	/**
	 * This constant is separate from the version number written into the stream; changing it makes
	 * serialization reject streams written with the old value.
	 */
	public static final long serialVersionUID = 1921773378344685203L;

	/** Security ID. */
	public long SecurityId;
	/** Transaction date. */
	public long TransDate;
	/** Latest price per unit. */
	public double Price;
	/** Is this a daily valuation? */
	public boolean Daily;
	/** Additional data. */
	public String Additions1;
	/** Additional data. */
	public String Additions2;
	/** Additional data. */
	public String Additions3;
	/** Valuation id. */
	public long Id;
	/** Enter date. */
	public long EnterDate;
	/** Audit flag. */
	public boolean Audit;
	/** Deleted flag. */
	public boolean Deleted;

	
	/** Method for serialization. */
	private void writeObject(ObjectOutputStream os) throws IOException {
		// Version 3 is never written here, only read, and the choice must agree with the flag
		// block further down.
		int ver = CConfig.isStandalone() ? 4 : 2;
		
		// first write version number
		os.writeInt(ver);

		// then data
		os.writeLong(Id);
		// The write order must match the read order in readObject field for field, or every later
		// value is read from the wrong bytes.
		os.writeLong(SecurityId);
		os.writeDouble(Price);
		os.writeLong(TransDate);
		os.writeLong(EnterDate);
		os.writeObject(CUtils.notNull(Additions1));
		os.writeObject(CUtils.notNull(Additions2));
		os.writeObject(CUtils.notNull(Additions3));
		os.writeBoolean(Daily);
		// The two flags are written only in the case where version 4 was chosen above, matching
		// the version-4 layout in readObject.
		if ( CConfig.isStandalone() ) {
			os.writeBoolean(Audit);
			os.writeBoolean(Deleted);
		}
	}

	/** Method for deserialization. */
	private void readObject(ObjectInputStream is) throws IOException,
			ClassNotFoundException {

		// determine structure version and read it
		final int ver = is.readInt();
		// Each version reads a prefix of the same layout. Serialization does not run this class's
		// constructors, so fields a version lacks keep Java defaults; for example, version 1
		// leaves Daily, Audit and Deleted false.
		if ( ver == 1 ) {
			Id = is.readLong();
			SecurityId = is.readLong();
			Price = is.readDouble();
			TransDate = is.readLong();
			EnterDate = is.readLong();
			Additions1 = (String)is.readObject();
			Additions2 = (String)is.readObject();
			Additions3 = (String)is.readObject();
		} else if ( ver == 2 ) {
			Id = is.readLong();
			SecurityId = is.readLong();
			Price = is.readDouble();
			TransDate = is.readLong();
			EnterDate = is.readLong();
			Additions1 = (String)is.readObject();
			Additions2 = (String)is.readObject();
			Additions3 = (String)is.readObject();
			Daily = is.readBoolean();
		} else if ( ver == 3 ) {
			Id = is.readLong();
			SecurityId = is.readLong();
			Price = is.readDouble();
			TransDate = is.readLong();
			EnterDate = is.readLong();
			Additions1 = (String)is.readObject();
			Additions2 = (String)is.readObject();
			Additions3 = (String)is.readObject();
			Daily = is.readBoolean();
			Audit = is.readBoolean();
		} else if ( ver == 4 ) {
			Id = is.readLong();
			SecurityId = is.readLong();
			Price = is.readDouble();
			TransDate = is.readLong();
			EnterDate = is.readLong();
			Additions1 = (String)is.readObject();
			Additions2 = (String)is.readObject();
			Additions3 = (String)is.readObject();
			Daily = is.readBoolean();
			Audit = is.readBoolean();
			Deleted = is.readBoolean();
		} else {
			// Any other version, such as a stream that starts with 5, is rejected before any field
			// is read.
			throw new ClassNotFoundException("Invalid type of CValuation ("
					+ ver + ")");
		}
	}

	/** Constructor. */
	public CValuation(long TransDate, long SecurityID, double Price) {
		// empty() runs first so that Id and EnterDate stay 0, the additions are empty strings and
		// the flags are false.
		empty();
		this.Price = Price;
		this.SecurityId = SecurityID;
		this.TransDate = TransDate;
	}

	/**
	 * Same as the three-value constructor, but it also sets Id and EnterDate.
	 */
	public CValuation(long Id, long TransDate, long SecurityID, double Price, long EnterDate) {
		empty();
		this.EnterDate = EnterDate;
		this.Id = Id;
		this.Price = Price;
		this.SecurityId = SecurityID;
		this.TransDate = TransDate;
	}
	
	/** Empty constructor. */
	public CValuation() {
		empty();
	}

	/**
	 * Resets every field, both for construction and to discard a half-parsed state when string
	 * parsing fails.
	 */
	private void empty() {
		Id = 0;
		SecurityId = 0;
		Price = 0.0;
		TransDate = 0;
		EnterDate = 0;
		Additions1 = "";
		Additions2 = "";
		Additions3 = "";
		Daily = false;
		Audit = false;
		Deleted = false;
	}
		
	/**
	 * Returns the object serialized into string format
	 */
	public String toString() {
		// The one-argument string constructor is documented to work only with output that uses
		// this default separator.
		return toString("~|~");
	}

	/**
	 * Returns the object serialized into string format, separating the
	 * fields using the specified delimiter
	 */
	public String toString(String delimiter) {
		String L = delimiter;
		String out = "";
		// The output both starts and ends with the delimiter. For a fresh object and ",", the
		// result is ",0,0,0.0,0,0,false,,,,false,false,", which is eleven values with Daily placed
		// before the additions.
		out = out + L;
		out = out + Id + L;
		out = out + SecurityId + L;
		out = out + Price + L;
		out = out + TransDate + L;
		out = out + EnterDate + L;
		out = out + Daily + L;
		out = out + Additions1 + L;
		out = out + Additions2 + L;
		out = out + Additions3 + L;
		out = out + Audit + L;
		out = out + Deleted + L;
		
		return out;
	}

	/** Returns delimited list of fields. */
	public static String getFieldsList(String delimiter) {
		// Names appear in the same order as the values from toString(delimiter), so this can serve
		// as a matching header row.
		String L = delimiter;
		String out = "";
		out = out + L;
		out = out + "Id" + L;
		out = out + "SecurityId" + L;
		out = out + "Price" + L;
		out = out + "TransDate" + L;
		out = out + "EnterDate" + L;
		out = out + "Daily" + L;
		out = out + "Additions1" + L;
		out = out + "Additions2" + L;
		out = out + "Additions3" + L;
		out = out + "Audit" + L;
		out = out + "Deleted" + L;
		
		return out;
	}

	/**
	 * String constructor. This method recreates the object from the specified
	 * string. Works only with data from previous toString call using default separator 
	 */
	public CValuation(String data) {

		empty();

		try {
			
			// The number of pieces chooses the layout, and toString output yields eleven. A count
			// other than 8 to 11 leaves the object empty without any message.
			String dt[] = CUtils.restoreData(data);

			// nothing to restore
			if ( dt == null ) {
				// The object keeps the values set by empty().
				return;
			}
			 
			// The eight-value layout has no Daily, so the additions start right after EnterDate.
			if ( dt.length == 8 ) {
				Id = Long.parseLong(dt[0]);
				SecurityId = Long.parseLong(dt[1]);
				// A malformed number throws here, and the catch below handles it.
				Price = CUtils.parseDouble(dt[2]);
				TransDate = Long.parseLong(dt[3]);
				EnterDate = Long.parseLong(dt[4]);
				Additions1 = dt[5];
				Additions2 = dt[6];
				Additions3 = dt[7];
			} else if ( dt.length == 9 ) {
				Id = Long.parseLong(dt[0]);
				SecurityId = Long.parseLong(dt[1]);
				Price = CUtils.parseDouble(dt[2]);
				TransDate = Long.parseLong(dt[3]);
				EnterDate = Long.parseLong(dt[4]);
				// Boolean.valueOf is true only for "true" in any case; any other text gives false
				// rather than an error.
				Daily = Boolean.valueOf(dt[5]).booleanValue();
				Additions1 = dt[6];
				Additions2 = dt[7];
				Additions3 = dt[8];
			} else if ( dt.length == 10 ) {
				Id = Long.parseLong(dt[0]);
				SecurityId = Long.parseLong(dt[1]);
				Price = CUtils.parseDouble(dt[2]);
				TransDate = Long.parseLong(dt[3]);
				EnterDate = Long.parseLong(dt[4]);
				Daily = Boolean.valueOf(dt[5]).booleanValue();
				Additions1 = dt[6];
				Additions2 = dt[7];
				Additions3 = dt[8];
				Audit = Boolean.valueOf(dt[9]).booleanValue(); // ver 3
			} else if ( dt.length == 11 ) {
				Id = Long.parseLong(dt[0]);
				SecurityId = Long.parseLong(dt[1]);
				Price = CUtils.parseDouble(dt[2]);
				TransDate = Long.parseLong(dt[3]);
				EnterDate = Long.parseLong(dt[4]);
				Daily = Boolean.valueOf(dt[5]).booleanValue();
				Additions1 = dt[6];
				Additions2 = dt[7];
				Additions3 = dt[8];
				Audit = Boolean.valueOf(dt[9]).booleanValue(); // ver 3
				Deleted = Boolean.valueOf(dt[10]).booleanValue(); // ver 4
			}
			
		} catch (Exception ei) {
			// Any failure prints the raw input and calls empty(), so a field that had already
			// parsed is not left mixed with defaults. For example, a good Id followed by a bad
			// SecurityId leaves Id at 0.
			System.out
					.println("Unable to parse valuation data (" + data + ")");
			empty();
		}

	}
		
	/**
	 * String constructor. This method recreates the object from the specified
	 * string. Works only with data from previous toString call using specified separator 
	 */
	public CValuation(String data, String delimiter) {

		empty();

		try {
			
			// This is the same as the one-argument constructor, but it splits on the given
			// delimiter, so it pairs with toString(delimiter).
			String dt[] = CUtils.restoreData(data, delimiter);

			// nothing to restore
			if ( dt == null ) {
				return;
			}
			 
			if ( dt.length == 8 ) {
				Id = Long.parseLong(dt[0]);
				SecurityId = Long.parseLong(dt[1]);
				Price = CUtils.parseDouble(dt[2]);
				TransDate = Long.parseLong(dt[3]);
				EnterDate = Long.parseLong(dt[4]);
				Additions1 = dt[5];
				Additions2 = dt[6];
				Additions3 = dt[7];
			} else if ( dt.length == 9 ) {
				Id = Long.parseLong(dt[0]);
				SecurityId = Long.parseLong(dt[1]);
				Price = CUtils.parseDouble(dt[2]);
				TransDate = Long.parseLong(dt[3]);
				EnterDate = Long.parseLong(dt[4]);
				Daily = Boolean.valueOf(dt[5]).booleanValue();
				Additions1 = dt[6];
				Additions2 = dt[7];
				Additions3 = dt[8];
			} else if ( dt.length == 10 ) {
				Id = Long.parseLong(dt[0]);
				SecurityId = Long.parseLong(dt[1]);
				Price = CUtils.parseDouble(dt[2]);
				TransDate = Long.parseLong(dt[3]);
				EnterDate = Long.parseLong(dt[4]);
				Daily = Boolean.valueOf(dt[5]).booleanValue();
				Additions1 = dt[6];
				Additions2 = dt[7];
				Additions3 = dt[8];
				Audit = Boolean.valueOf(dt[9]).booleanValue(); // ver 3
			} else if ( dt.length == 11 ) {
				Id = Long.parseLong(dt[0]);
				SecurityId = Long.parseLong(dt[1]);
				Price = CUtils.parseDouble(dt[2]);
				TransDate = Long.parseLong(dt[3]);
				EnterDate = Long.parseLong(dt[4]);
				Daily = Boolean.valueOf(dt[5]).booleanValue();
				Additions1 = dt[6];
				Additions2 = dt[7];
				Additions3 = dt[8];
				Audit = Boolean.valueOf(dt[9]).booleanValue(); // ver 3
				Deleted = Boolean.valueOf(dt[10]).booleanValue(); // ver 4
			}
			
		} catch (Exception ei) {
			System.out
					.println("Unable to parse valuation data (" + data + ")");
			empty();
		}

	}
	
}
