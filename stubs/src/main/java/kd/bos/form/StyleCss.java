// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.form;

public class StyleCss {
    private String width;
    private String height;
    public void setWidth(String width) { this.width = width; }
    public void setHeight(String height) { this.height = height; }
}
