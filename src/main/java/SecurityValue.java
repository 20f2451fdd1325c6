/*
 * Serializable public record of a long, a Calendar and a double.
 */
import java.io.Serializable;
import java.util.Calendar;

public class SecurityValue implements Serializable {
	public long security;
	public Calendar date_stamp;
	public double value;

	public SecurityValue(long security, Calendar date_stamp, double value) {
		this.security = security;
		// Stores the caller's Calendar by reference, not a copy.
		this.date_stamp = date_stamp;
		this.value = value;
	}
}
