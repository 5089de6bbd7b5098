// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.entity.formula;

public class BOSExpression {
    private String expression;

    public BOSExpression() {
    }

    public BOSExpression(String expression) {
        this.expression = expression;
    }

    /** The variable names (dotted field paths) the expression reads. */
    public java.util.Set<String> getVars() {
        java.util.Set<String> vars = new java.util.LinkedHashSet<>();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[A-Za-z_][A-Za-z0-9_.]*").matcher(expression == null ? "" : expression);
        while (m.find()) {
            String v = m.group();
            if (!v.matches("(?i)and|or|not|in|like|is|null|true|false")) {
                vars.add(v);
            }
        }
        return vars;
    }

    public boolean isError() {
        return false;
    }

    public String getExpr() {
        return expression;
    }

    @Override
    public String toString() {
        return expression == null ? "" : expression;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }
}
