/*
 * Holds one record of numeric ids, price, shares, amount, dates, remark texts and two flags as
 * public fields, and moves it between three forms. writeObject and readObject use a hand-written
 * stream layout tagged with a version number. toString(sep) and getFieldsList(sep) emit a value
 * row and a matching header row. Two String constructors rebuild a record from split text. Every
 * constructor first calls empty(), so a record that fails to parse ends in the same blank state as
 * a new one.
 */
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public final class CSecTrans implements Serializable
{
	/**
	 * Writes a version tag of 4, then every field in a fixed order that readObject must consume
	 * identically. A new field belongs at the end, under a higher tag, with a matching branch in
	 * readObject.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.writeInt(4);
		// Serializing
		out.writeLong(Id);
		out.writeLong(SecurityId);
		out.writeDouble(Price);
		out.writeLong(TransDate);
		out.writeInt(TypeNum);
		out.writeLong(MemberId);
		out.writeDouble(Shares);
		out.writeDouble(Amount);
		out.writeLong(Block);
		out.writeLong(AccountId);
		out.writeLong(TransactionId);
		out.writeObject(CUtils.notNull(Remarks));
		out.writeLong(EnterDate);
		out.writeObject(CUtils.notNull(Additions1));
		out.writeObject(CUtils.notNull(Additions2));
		out.writeObject(CUtils.notNull(Additions3));
		out.writeBoolean(Audit);
		out.writeBoolean(Deleted);
		out.writeLong(ExDividendDate);
	}

	/**
	 * Reads the tag first and picks the layout it was written with; each older tag is the version
	 * 4 layout cut short at the end, and any other tag throws ClassNotFoundException. Java does
	 * not run this class's constructors while deserializing, so fields an older layout lacks keep
	 * language defaults, not empty() values. For a tag of 1, Audit and Deleted are false and
	 * ExDividendDate is 0.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		int V = in.readInt();
		if(V == 4)
		{
			Id = in.readLong();
			SecurityId = in.readLong();
			Price = in.readDouble();
			TransDate = in.readLong();
			TypeNum = in.readInt();
			MemberId = in.readLong();
			Shares = in.readDouble();
			Amount = in.readDouble();
			Block = in.readLong();
			AccountId = in.readLong();
			TransactionId = in.readLong();
			Remarks = (String)in.readObject();
			EnterDate = in.readLong();
			Additions1 = (String)in.readObject();
			Additions2 = (String)in.readObject();
			Additions3 = (String)in.readObject();
			Audit = in.readBoolean();
			Deleted = in.readBoolean();
			ExDividendDate = in.readLong();
		}
		else if(V == 3)
		{
			// Tag 3 streams end after Deleted, so ExDividendDate stays 0.
			Id = in.readLong();
			SecurityId = in.readLong();
			Price = in.readDouble();
			TransDate = in.readLong();
			TypeNum = in.readInt();
			MemberId = in.readLong();
			Shares = in.readDouble();
			Amount = in.readDouble();
			Block = in.readLong();
			AccountId = in.readLong();
			TransactionId = in.readLong();
			Remarks = (String)in.readObject();
			EnterDate = in.readLong();
			Additions1 = (String)in.readObject();
			Additions2 = (String)in.readObject();
			Additions3 = (String)in.readObject();
			Audit = in.readBoolean();
			Deleted = in.readBoolean();
		}
		else if(V == 2)
		{
			// Tag 2 streams end after Audit, so Deleted stays false.
			Id = in.readLong();
			SecurityId = in.readLong();
			Price = in.readDouble();
			TransDate = in.readLong();
			TypeNum = in.readInt();
			MemberId = in.readLong();
			Shares = in.readDouble();
			Amount = in.readDouble();
			Block = in.readLong();
			AccountId = in.readLong();
			TransactionId = in.readLong();
			Remarks = (String)in.readObject();
			EnterDate = in.readLong();
			Additions1 = (String)in.readObject();
			Additions2 = (String)in.readObject();
			Additions3 = (String)in.readObject();
			Audit = in.readBoolean();
		}
		else if(V == 1)
		{
			// Tag 1 is the shortest layout, ending at Additions3.
			Id = in.readLong();
			SecurityId = in.readLong();
			Price = in.readDouble();
			TransDate = in.readLong();
			TypeNum = in.readInt();
			MemberId = in.readLong();
			Shares = in.readDouble();
			Amount = in.readDouble();
			Block = in.readLong();
			AccountId = in.readLong();
			TransactionId = in.readLong();
			Remarks = (String)in.readObject();
			EnterDate = in.readLong();
			Additions1 = (String)in.readObject();
			Additions2 = (String)in.readObject();
			Additions3 = (String)in.readObject();
		}
		else throw new ClassNotFoundException("Invalid type of CSecTrans ("+V+")");
	}

	/**
	 * Changing this value makes every earlier stream fail to deserialize, even though readObject
	 * handles its own layout tags.
	 */
	public static final long serialVersionUID = 6279037951708902058L;

	public long Id;
	public long SecurityId;
	public double Price;
	public long TransDate;
	/**
	 * Set to -1 by empty() until a type is assigned. toString turns it into text through
	 * CTransCoding.idToString.
	 */
	public int TypeNum;
	public long MemberId;
	public double Shares;
	public double Amount;
	public long Block;
	public long AccountId;
	public long TransactionId;
	public String Remarks;
	public long EnterDate;
	/**
	 * Carried only by the serialized form: empty() does not reset it, and neither toString nor the
	 * String constructors read or write it.
	 */
	public long ExDividendDate;
	public String Additions1;
	public String Additions2;
	public String Additions3;
	public boolean Audit;
	public boolean Deleted;

	/**
	 * Arguments map onto fields of other names: acc is stored in Block and buy in Amount. Price,
	 * MemberId, AccountId and the rest keep their empty() values.
	 */
	public CSecTrans( int t, long d, long sec, double shares, double buy, long acc, String rem )
	{
		empty();
		Block = acc;
		Amount = buy;
		TransDate = d;
		TypeNum = t;
		Remarks = rem;
		SecurityId = sec;
		Shares = shares;
	}
	public CSecTrans()
	{
		empty();
	}
	/**
	 * The blank state every constructor starts from and the parse constructors fall back to on
	 * error: numbers 0, TypeNum -1, flags false, and strings empty rather than null.
	 */
	private void empty()
	{
		Id = 0;
		SecurityId = 0;
		Price = 0.0;
		TransDate = 0;
		TypeNum = -1;
		MemberId = 0;
		Shares = 0.0;
		Amount = 0.0;
		Block = 0;
		AccountId = 0;
		TransactionId = 0;
		Remarks = "";
		EnterDate = 0;
		Audit = false;
		Deleted = false;
		Additions1 = "";
		Additions2 = "";
		Additions3 = "";
	}
	public String toString()
	{
		return toString("~|~");
	}						  
	/**
	 * Writes one leading sep and then 18 values, each followed by sep, so sep appears 19 times.
	 * With sep "," and Id 7, the text starts ",7,". A null string field prints as "null".
	 */
	public String toString( String sep )
	{
		String s = sep + Id + sep;
		s += SecurityId + sep;
		s += Price + sep;
		s += TransDate + sep;
		s += CTransCoding.idToString(TypeNum) + sep;
		s += MemberId + sep;
		s += Shares + sep;
		s += Amount + sep;
		s += Block + sep;
		s += AccountId + sep;
		s += TransactionId + sep;
		s += Remarks + sep;
		s += EnterDate + sep;
		s += Additions1 + sep;
		s += Additions2 + sep;
		s += Additions3 + sep;
		s += Audit + sep;
		s += Deleted + sep;
		return s;
	}
	/**
	 * Header in the same order, with the same leading and trailing sep, as toString(sep), so the
	 * two rows line up column by column. The labels Type and Account differ from the field names
	 * TypeNum and AccountId.
	 */
	public static String getFieldsList( String sep )
	{
		String s = sep + "Id"+sep;
		s += "SecurityId"+sep;
		s += "Price"+sep;
		s += "TransDate"+sep;
		s += "Type"+sep;
		s += "MemberId"+sep;
		s += "Shares"+sep;
		s += "Amount"+sep;
		s += "Block"+sep;
		s += "Account"+sep;
		s += "TransactionId"+sep;
		s += "Remarks"+sep;
		s += "EnterDate"+sep;
		s += "Additions1"+sep;
		s += "Additions2"+sep;
		s += "Additions3"+sep;
		s += "Audit"+sep;
		s += "Deleted"+sep;
		return s;
	}
	/**
	 * Splits the text with CUtils.restoreData and lets the item count pick the layout: 16 items
	 * stop at Additions3, 17 add Audit, and 18 add Deleted, the order toString writes. Any other
	 * count, or a null result, leaves the empty() state and prints no message.
	 */
	public CSecTrans( String data )
	{
		empty();
		try
		{
			String[] items = CUtils.restoreData(data);
			if(items == null) return;

			if( items.length == 16 )
			{
				Id = Long.parseLong(items[0]);
				SecurityId = Long.parseLong(items[1]);
				Price = CUtils.parseDouble(items[2]);
				TransDate = Long.parseLong(items[3]);
				// The type arrives as text and is mapped back to its number. items[9] goes through
				// CAccount.getDefaultAccountId rather than being parsed as a number.
				TypeNum = CTransCoding.stringToId(items[4]);
				MemberId = Long.parseLong(items[5]);
				Shares = CUtils.parseDouble(items[6]);
				Amount = CUtils.parseDouble(items[7]);
				Block = Long.parseLong(items[8]);
				AccountId = CAccount.getDefaultAccountId(items[9]);
				TransactionId = Long.parseLong(items[10]);
				Remarks = items[11];
				EnterDate = Long.parseLong(items[12]);
				Additions1 = items[13];
				Additions2 = items[14];
				Additions3 = items[15];
			}
			if( items.length == 17 )
			{
				Id = Long.parseLong(items[0]);
				SecurityId = Long.parseLong(items[1]);
				Price = CUtils.parseDouble(items[2]);
				TransDate = Long.parseLong(items[3]);
				TypeNum = CTransCoding.stringToId(items[4]);
				MemberId = Long.parseLong(items[5]);
				Shares = CUtils.parseDouble(items[6]);
				Amount = CUtils.parseDouble(items[7]);
				Block = Long.parseLong(items[8]);
				AccountId = CAccount.getDefaultAccountId(items[9]);
				TransactionId = Long.parseLong(items[10]);
				Remarks = items[11];
				EnterDate = Long.parseLong(items[12]);
				Additions1 = items[13];
				Additions2 = items[14];
				Additions3 = items[15];
				Audit = Boolean.parseBoolean(items[16]);
			}
			if( items.length == 18 )
			{
				Id = Long.parseLong(items[0]);
				SecurityId = Long.parseLong(items[1]);
				Price = CUtils.parseDouble(items[2]);
				TransDate = Long.parseLong(items[3]);
				TypeNum = CTransCoding.stringToId(items[4]);
				MemberId = Long.parseLong(items[5]);
				Shares = CUtils.parseDouble(items[6]);
				Amount = CUtils.parseDouble(items[7]);
				Block = Long.parseLong(items[8]);
				AccountId = CAccount.getDefaultAccountId(items[9]);
				TransactionId = Long.parseLong(items[10]);
				Remarks = items[11];
				EnterDate = Long.parseLong(items[12]);
				Additions1 = items[13];
				Additions2 = items[14];
				Additions3 = items[15];
				Audit = Boolean.parseBoolean(items[16]);
				Deleted = Boolean.parseBoolean(items[17]);
			}
		}
		catch( Exception er )
		{
			// Any parse failure, such as a non-numeric Id, is printed to standard output. empty()
			// then wipes the fields already assigned, so no half-filled record is left.
			System.out.println("Unable to parse sec trans data ("+data+")");
			empty();
		}
	}
	/**
	 * Same three layouts, but split on delim and expecting numbers: TypeNum comes from
	 * Integer.parseInt and AccountId from Long.parseLong. A type name or account text in those
	 * slots lands in the catch block and yields a blank record.
	 */
	public CSecTrans( String data, String delim )
	{
		empty();
		try
		{
			String[] items = CUtils.restoreData(data,delim);

			if( items == null ) return;

			if( items.length == 16 )
			{
				Id = Long.parseLong(items[0]);
				SecurityId = Long.parseLong(items[1]);
				Price = CUtils.parseDouble(items[2]);
				TransDate = Long.parseLong(items[3]);
				TypeNum = Integer.parseInt(items[4]);
				MemberId = Long.parseLong(items[5]);
				Shares = CUtils.parseDouble(items[6]);
				Amount = CUtils.parseDouble(items[7]);
				Block = Long.parseLong(items[8]);
				AccountId = Long.parseLong(items[9]);
				TransactionId = Long.parseLong(items[10]);
				Remarks = items[11];
				EnterDate = Long.parseLong(items[12]);
				Additions1 = items[13];
				Additions2 = items[14];
				Additions3 = items[15];
			}
			if( items.length == 17 )
			{
				Id = Long.parseLong(items[0]);
				SecurityId = Long.parseLong(items[1]);
				Price = CUtils.parseDouble(items[2]);
				TransDate = Long.parseLong(items[3]);
				TypeNum = Integer.parseInt(items[4]);
				MemberId = Long.parseLong(items[5]);
				Shares = CUtils.parseDouble(items[6]);
				Amount = CUtils.parseDouble(items[7]);
				Block = Long.parseLong(items[8]);
				AccountId = Long.parseLong(items[9]);
				TransactionId = Long.parseLong(items[10]);
				Remarks = items[11];
				EnterDate = Long.parseLong(items[12]);
				Additions1 = items[13];
				Additions2 = items[14];
				Additions3 = items[15];
				Audit = Boolean.parseBoolean(items[16]);
			}
			if( items.length == 18 )
			{
				Id = Long.parseLong(items[0]);
				SecurityId = Long.parseLong(items[1]);
				Price = CUtils.parseDouble(items[2]);
				TransDate = Long.parseLong(items[3]);
				TypeNum = Integer.parseInt(items[4]);
				MemberId = Long.parseLong(items[5]);
				Shares = CUtils.parseDouble(items[6]);
				Amount = CUtils.parseDouble(items[7]);
				Block = Long.parseLong(items[8]);
				AccountId = Long.parseLong(items[9]);
				TransactionId = Long.parseLong(items[10]);
				Remarks = items[11];
				EnterDate = Long.parseLong(items[12]);
				Additions1 = items[13];
				Additions2 = items[14];
				Additions3 = items[15];
				Audit = Boolean.parseBoolean(items[16]);
				Deleted = Boolean.parseBoolean(items[17]);
			}
		}
		catch( Exception er )
		{
			System.out.println("Unable to parse sec trans data ("+data+")");
			empty();
		}
	}

}
