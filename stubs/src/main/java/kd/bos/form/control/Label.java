// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.form.control;

public class Label extends Control {
    private String text;
    public void setText(String text) { this.text = text; }
    public String getText() { return text; }
    @Override
    public String describe() { return text == null ? "" : "text=" + text; }
}
