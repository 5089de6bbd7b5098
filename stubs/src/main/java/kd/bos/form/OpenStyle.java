// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.form;

public class OpenStyle {
    private ShowType showType = ShowType.MainNewTabPage;
    private String targetKey;
    private StyleCss inlineStyleCss;
    public ShowType getShowType() { return showType; }
    public void setShowType(ShowType showType) { this.showType = showType; }
    public String getTargetKey() { return targetKey; }
    public void setTargetKey(String targetKey) { this.targetKey = targetKey; }
    public void setInlineStyleCss(StyleCss css) { this.inlineStyleCss = css; }
}
