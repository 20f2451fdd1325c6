/*
 * Holds one record of an Id, a WebClubId, street and city, eleven text slots C1 to C11, an
 * IRSCenter text and a start date. It has versioned custom serialization and a field-by-field
 * copy. writeObject writes tag 3 followed by every field. readObject reads tags 3, 2 or 1, each
 * older layout being the newer one cut short at the end, and throws ClassNotFoundException for any
 * other tag. copy(Object) lets one CTax take on another's values in place.
 */
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public final class CTax implements Serializable, Duplicateable
{
	/**
	 * The order must match the tag 3 branch of readObject. Appending a field means a new tag and a
	 * new branch there.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.writeInt(3);
		// Serializing
		out.writeLong(Id);
		out.writeObject(ExportUtils.notNull(WebClubId));
		out.writeObject(ExportUtils.notNull(Street));
		out.writeObject(ExportUtils.notNull(City));
		out.writeObject(ExportUtils.notNull(C1));
		out.writeObject(ExportUtils.notNull(C2));
		out.writeObject(ExportUtils.notNull(C3));
		out.writeObject(ExportUtils.notNull(C4));
		out.writeObject(ExportUtils.notNull(C5));
		out.writeObject(ExportUtils.notNull(C6));
		out.writeObject(ExportUtils.notNull(C7));
		out.writeObject(ExportUtils.notNull(C8));
		out.writeObject(ExportUtils.notNull(C9));
		out.writeObject(ExportUtils.notNull(C10));
		out.writeObject(ExportUtils.notNull(C11));
		out.writeObject(ExportUtils.notNull(IRSCenter));
		out.writeLong(StartDate);
	}

	/**
	 * Fields an older layout lacks keep Java defaults rather than empty() values, because
	 * constructors are not run on deserialization. Tag 2 leaves StartDate at 0, and tag 1 also
	 * leaves IRSCenter null.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		int V = in.readInt();
		if(V == 3)
		{
			Id = in.readLong();
			WebClubId = (String)in.readObject();
			Street = (String)in.readObject();
			City = (String)in.readObject();
			C1 = (String)in.readObject();
			C2 = (String)in.readObject();
			C3 = (String)in.readObject();
			C4 = (String)in.readObject();
			C5 = (String)in.readObject();
			C6 = (String)in.readObject();
			C7 = (String)in.readObject();
			C8 = (String)in.readObject();
			C9 = (String)in.readObject();
			C10 = (String)in.readObject();
			C11 = (String)in.readObject();
			IRSCenter = (String)in.readObject();
			StartDate = in.readLong();
		}
		else if(V == 2)
		{
			Id = in.readLong();
			WebClubId = (String)in.readObject();
			Street = (String)in.readObject();
			City = (String)in.readObject();
			C1 = (String)in.readObject();
			C2 = (String)in.readObject();
			C3 = (String)in.readObject();
			C4 = (String)in.readObject();
			C5 = (String)in.readObject();
			C6 = (String)in.readObject();
			C7 = (String)in.readObject();
			C8 = (String)in.readObject();
			C9 = (String)in.readObject();
			C10 = (String)in.readObject();
			C11 = (String)in.readObject();
			IRSCenter = (String)in.readObject();
		}
		else if(V == 1)
		{
			Id = in.readLong();
			WebClubId = (String)in.readObject();
			Street = (String)in.readObject();
			City = (String)in.readObject();
			C1 = (String)in.readObject();
			C2 = (String)in.readObject();
			C3 = (String)in.readObject();
			C4 = (String)in.readObject();
			C5 = (String)in.readObject();
			C6 = (String)in.readObject();
			C7 = (String)in.readObject();
			C8 = (String)in.readObject();
			C9 = (String)in.readObject();
			C10 = (String)in.readObject();
			C11 = (String)in.readObject();
		}
		else throw new ClassNotFoundException("Invalid type of CTax ("+V+")");
	}

	/**
	 * Changing it makes every earlier stream fail to deserialize, whatever tag it carries.
	 */
	public static final long serialVersionUID = -5866175176303331326L;

	public static final String logFile = "CTax";

	public long Id;
	public String WebClubId;
	public String Street;
	public String City;
	public String C1, C2, C3, C4, C5, C6, C7, C8, C9, C10, C11;
	public String IRSCenter;
	public long StartDate;

	public CTax()
	{
		empty();
	}
	/**
	 * Strings start empty rather than null and numbers at 0. Deserialized objects never pass
	 * through here.
	 */
	private void empty()
	{
		Id = 0;
		WebClubId = "";
		Street = "";
		City = "";
		C1 = "";C2 = "";C3 = "";C4 = "";C5 = "";
		C6 = "";C7 = "";C8 = "";C9 = "";C10 = "";
		C11 = "";
		IRSCenter = "";
		StartDate = 0;
	}
	/**
	 * Overwrites every field of this record with those of s, which must be a CTax. Any other type
	 * fails the cast with ClassCastException, and null fails at t.Id with NullPointerException.
	 * Strings are shared by reference; String is immutable, so later reassignment in one record
	 * does not show in the other.
	 */
	public void copy( Object s )
	{
		CTax t = (CTax) s;
		Id = t.Id;
		WebClubId = t.WebClubId;
		Street = t.Street;
		City   = t.City;
		C1 = t.C1;
		C2 = t.C2;
		C3 = t.C3;
		C4 = t.C4;
		C5 = t.C5;
		C6 = t.C6;
		C7 = t.C7;
		C8 = t.C8;
		C9 = t.C9;
		C10 = t.C10;
		C11 = t.C11;
		IRSCenter = t.IRSCenter;
		StartDate = t.StartDate;
	}
}
