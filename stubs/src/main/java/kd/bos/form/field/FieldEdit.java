// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.form.field;

import kd.bos.form.control.Control;

/** The edit control of a field. */
public class FieldEdit extends Control {
}
