// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.formula;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Objects;

/**
 * Boolean data-rule formulas: variables, numbers, 'strings' or "strings", = == != &lt;&gt; &gt; &lt; &gt;= &lt;=,
 * and/or (also AND, OR, &amp;&amp;, ||) and parentheses.
 */
public class FormulaEngine {

    /**
     * This stub parses only comparisons, and/or, parentheses, numbers, quoted strings, true/false
     * and variable names, so an expression such as "a+1" leaves "+1" unread and throws
     * IllegalArgumentException, unlike an Excel-style formula engine, which also evaluates
     * arithmetic and functions.
     */
    public static Object execExcelFormula(String expr, Map<String, Object> vars) {
        Parser p = new Parser(expr, vars);
        Object v = p.or();
        p.skip();
        if (p.pos < expr.length()) {
            throw new IllegalArgumentException("unexpected " + expr.substring(p.pos));
        }
        return v;
    }

    private static class Parser {
        private final String s;
        private final Map<String, Object> vars;
        private int pos;

        Parser(String s, Map<String, Object> vars) {
            this.s = s;
            this.vars = vars;
        }

        void skip() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
        }

        boolean eat(String... tokens) {
            skip();
            for (String t : tokens) {
                if (s.regionMatches(true, pos, t, 0, t.length())) {
                    pos += t.length();
                    return true;
                }
            }
            return false;
        }

        Object or() {
            Object v = and();
            while (eat("||", " or ", "or ")) {
                Object r = and();
                v = Boolean.TRUE.equals(v) || Boolean.TRUE.equals(r);
            }
            return v;
        }

        Object and() {
            Object v = cmp();
            while (eat("&&", " and ", "and ")) {
                Object r = cmp();
                v = Boolean.TRUE.equals(v) && Boolean.TRUE.equals(r);
            }
            return v;
        }

        Object cmp() {
            Object a = value();
            for (String op : new String[] {"==", "!=", "<>", ">=", "<=", "=", ">", "<"}) {
                if (eat(op)) {
                    Object b = value();
                    int c = compare(a, b);
                    switch (op) {
                        case "==": case "=": return c == 0;
                        case "!=": case "<>": return c != 0;
                        case ">=": return c >= 0;
                        case "<=": return c <= 0;
                        case ">": return c > 0;
                        default: return c < 0;
                    }
                }
            }
            return a;
        }

        Object value() {
            skip();
            if (eat("(")) {
                Object v = or();
                eat(")");
                return v;
            }
            char c = s.charAt(pos);
            if (c == '\'' || c == '"') {
                int end = s.indexOf(c, pos + 1);
                String text = s.substring(pos + 1, end);
                pos = end + 1;
                return text;
            }
            int start = pos;
            while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || "._-".indexOf(s.charAt(pos)) >= 0)) {
                pos++;
            }
            String token = s.substring(start, pos);
            if (token.matches("-?\\d+(\\.\\d+)?")) {
                return new BigDecimal(token);
            }
            if ("true".equalsIgnoreCase(token) || "false".equalsIgnoreCase(token)) {
                return Boolean.valueOf(token);
            }
            return vars.get(token);
        }

        static int compare(Object a, Object b) {
            if (a instanceof kd.bos.dataentity.entity.DynamicObject) {
                a = ((kd.bos.dataentity.entity.DynamicObject) a).getPkValue();
            }
            if (b instanceof kd.bos.dataentity.entity.DynamicObject) {
                b = ((kd.bos.dataentity.entity.DynamicObject) b).getPkValue();
            }
            if (a != null && b != null && String.valueOf(a).matches("-?\\d+(\\.\\d+)?") && String.valueOf(b).matches("-?\\d+(\\.\\d+)?")) {
                return new BigDecimal(String.valueOf(a)).compareTo(new BigDecimal(String.valueOf(b)));
            }
            return Objects.equals(a == null ? null : String.valueOf(a), b == null ? null : String.valueOf(b)) ? 0
                    : String.valueOf(a).compareTo(String.valueOf(b));
        }
    }
}
