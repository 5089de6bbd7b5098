// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.entity.property;

public class DateTimeProp extends DateProp {
    private static final long serialVersionUID = 1L;

    public DateTimeProp() {
        propertyType = java.util.Date.class;
    }
}
