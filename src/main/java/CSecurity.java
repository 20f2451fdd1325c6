/*
 * Holds one record of an id, name, ticker, type texts, four int settings, remarks and an edit date
 * as public fields, with a hand-written versioned serialization layout. writeObject writes tag 2
 * followed by every field. readObject accepts tags 1 and 2 and throws ClassNotFoundException for
 * any other.
 */
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public final class CSecurity implements Serializable
{
	/**
	 * The field order must match the tag 2 branch of readObject exactly. A new field goes at the
	 * end, under a higher tag.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.writeInt(2);
		// Serializing
		out.writeLong(Id);
		out.writeObject(ExportUtils.notNull(Name));
		out.writeObject(ExportUtils.notNull(Ticker));
		out.writeObject(ExportUtils.notNull(Type));
		out.writeInt(Active);
		out.writeInt(AverageCost);
		out.writeInt(TaxFree);
		out.writeInt(Drp);
		out.writeObject(ExportUtils.notNull(AccountNumber));
		out.writeObject(ExportUtils.notNull(Remarks));
		out.writeObject(ExportUtils.notNull(Exchange));
		out.writeLong(EditDate);
		out.writeObject(ExportUtils.notNull(Additions1));
		out.writeObject(ExportUtils.notNull(Additions2));
		out.writeObject(ExportUtils.notNull(Additions3));
		out.writeObject(CUtils.notNull(SubType));
	}

	/**
	 * A tag 1 stream ends at Additions3, so SubType is not read. It stays null, because no
	 * constructor runs during deserialization.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		int V = in.readInt();
		if(V == 2)
		{
			Id = in.readLong();
			Name = (String)in.readObject();
			Ticker = (String)in.readObject();
			Type = (String)in.readObject();
			Active = in.readInt();
			AverageCost = in.readInt();
			TaxFree = in.readInt();
			Drp = in.readInt();
			AccountNumber = (String)in.readObject();
			Remarks = (String)in.readObject();
			Exchange = (String)in.readObject();
			EditDate = in.readLong();
			Additions1 = (String)in.readObject();
			Additions2 = (String)in.readObject();
			Additions3 = (String)in.readObject();
			SubType = (String)in.readObject();
		}
		else if(V == 1)
		{
			Id = in.readLong();
			Name = (String)in.readObject();
			Ticker = (String)in.readObject();
			Type = (String)in.readObject();
			Active = in.readInt();
			AverageCost = in.readInt();
			TaxFree = in.readInt();
			Drp = in.readInt();
			AccountNumber = (String)in.readObject();
			Remarks = (String)in.readObject();
			Exchange = (String)in.readObject();
			EditDate = in.readLong();
			Additions1 = (String)in.readObject();
			Additions2 = (String)in.readObject();
			Additions3 = (String)in.readObject();
		}
		else throw new ClassNotFoundException("Invalid type of CSecurity ("+V+")");
	}

	/**
	 * Changing it makes every earlier stream unreadable.
	 */
	public static final long serialVersionUID = 6306563053195951748L;

	public long Id;
	public String Name;
	public String Ticker;
	public String Type;
	public int Active;
	public int AverageCost;
	public int TaxFree;
	public int Drp;
	public String AccountNumber;
	public String Remarks;
	public String Exchange;
	public long EditDate;
	public String Additions1;
	public String Additions2;
	public String Additions3;
	/**
	 * empty() does not set this field, so a new CSecurity() holds null here until a caller assigns
	 * it.
	 */
	public String SubType;

	public CSecurity()
	{
		empty();
	}
	/**
	 * Blank state for the constructor: numbers 0 and strings empty, except SubType.
	 */
	private void empty()
	{
		Id = 0;
		Name = "";
		Ticker = "";
		Type = "";
		Active = 0;
		AverageCost = 0;
		TaxFree = 0;
		Drp = 0;
		AccountNumber = "";
		Remarks = "";
		Exchange = "";
		EditDate = 0;
		Additions1 = "";
		Additions2 = "";
		Additions3 = "";
	}
}
