// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.entity.formula;

public class BOSExpression {
    private String expression;

    public BOSExpression() {
    }

    public BOSExpression(String expression) {
        this.expression = expression;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }
}
