/*
 * Serializable holder of a long id and a double, both set by the constructor.
 */
import java.io.Serializable;

public class UnitAdjustment implements Serializable {

    public long member_id;
    public double units;

    public UnitAdjustment(long member_id, double units) {
        this.member_id = member_id;
        this.units = units;
    }

}
