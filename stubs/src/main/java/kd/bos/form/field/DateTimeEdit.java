// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.form.field;

public class DateTimeEdit extends FieldEdit {
}
