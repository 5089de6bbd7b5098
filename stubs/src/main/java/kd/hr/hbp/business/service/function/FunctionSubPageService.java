// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.hr.hbp.business.service.function;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Formulas of the function sub-page: field numbers, numbers, "strings", + - * / &amp; and parentheses,
 * and the functions CONCAT, UPPER, LOWER, LEN, ROUND, ABS.
 */
public class FunctionSubPageService {
    private static final Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_.]*(\\s*\\()?");
    private static final Set<String> FUNCS = new java.util.HashSet<>(java.util.Arrays.asList("CONCAT", "UPPER", "LOWER", "LEN", "ROUND", "ABS"));

    /** The field numbers the expression uses (refFieldNums), the expression (viewExpr) and whether it calls a function (isUseFunc); null with a message for an unknown name. */
    public Map<String, Object> parseFunctionExpr(StringBuilder errorMsg, String expr, String fields, Map<String, String> baseDataMap,
            Map<String, String> enumEntityNumMap, Map<String, List<String>> enumItemMap) {
        Set<String> refs = new LinkedHashSet<>();
        boolean useFunc = false;
        // This stub ignores the base data, enum entity and enum item maps, so it checks each name
        // only against the quoted numbers in fields.
        Matcher m = NAME.matcher(expr.replaceAll("\"[^\"]*\"", "\"\""));
        while (m.find()) {
            String name = m.group().replace("(", "").trim();
            if (m.group(1) != null) {
                if (!FUNCS.contains(name.toUpperCase())) return fail(errorMsg, "unknown function: " + name);
                useFunc = true;
            } else if (fields != null && fields.contains("\"" + name + "\"")) {
                refs.add(name);
            } else {
                return fail(errorMsg, "unknown field: " + name);
            }
        }
        Map<String, Object> out = new HashMap<>();
        out.put("refFieldNums", refs);
        out.put("viewExpr", expr);
        out.put("isUseFunc", useFunc);
        return out;
    }

    private static Map<String, Object> fail(StringBuilder errorMsg, String msg) {
        errorMsg.append(msg);
        return null;
    }

    /** Evaluates the expression with the given field values; null with a message on an error. */
    public Object preExecuteExpr(String expr, Map<String, Object> values, StringBuilder errorMsg, String executeServiceClass) {
        try {
            // This stub ignores executeServiceClass and evaluates with its own small parser, which
            // knows only the functions in FUNCS, instead of calling a named execute service.
            Parser p = new Parser(expr, values);
            Object v = p.sum();
            if (p.pos < expr.length()) throw new IllegalArgumentException("unexpected " + expr.substring(p.pos));
            return v;
        } catch (RuntimeException e) {
            errorMsg.append(e.getMessage());
            return null;
        }
    }

    private static final class Parser {
        final String s;
        final Map<String, Object> values;
        int pos;

        Parser(String s, Map<String, Object> values) { this.s = s; this.values = values; }

        void skip() { while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++; }

        boolean eat(char c) {
            skip();
            if (pos < s.length() && s.charAt(pos) == c) { pos++; return true; }
            return false;
        }

        Object sum() {
            Object v = product();
            while (true) {
                if (eat('+')) v = num(v).add(num(product()));
                else if (eat('-')) v = num(v).subtract(num(product()));
                else if (eat('&')) v = String.valueOf(v) + product();
                else return v;
            }
        }

        Object product() {
            Object v = atom();
            while (true) {
                if (eat('*')) v = num(v).multiply(num(atom()));
                else if (eat('/')) v = num(v).divide(num(atom()), MathContext.DECIMAL64);
                else return v;
            }
        }

        Object atom() {
            skip();
            if (eat('(')) {
                Object v = sum();
                if (!eat(')')) throw new IllegalArgumentException("missing )");
                return v;
            }
            if (eat('-')) return num(atom()).negate();
            if (eat('"')) {
                int end = s.indexOf('"', pos);
                String str = s.substring(pos, end);
                pos = end + 1;
                return str;
            }
            int start = pos;
            if (pos < s.length() && Character.isDigit(s.charAt(pos))) {
                while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.')) pos++;
                return new BigDecimal(s.substring(start, pos));
            }
            Matcher m = NAME.matcher(s).region(pos, s.length());
            if (!m.lookingAt()) throw new IllegalArgumentException("unexpected " + s.substring(pos));
            pos = m.end();
            String name = m.group().replace("(", "").trim();
            if (m.group(1) == null) return values.get(name);
            java.util.List<Object> args = new java.util.ArrayList<>();
            if (!eat(')')) {
                do { args.add(sum()); } while (eat(','));
                if (!eat(')')) throw new IllegalArgumentException("missing )");
            }
            switch (name.toUpperCase()) {
                case "CONCAT": StringBuilder b = new StringBuilder(); for (Object a : args) b.append(a); return b.toString();
                case "UPPER": return String.valueOf(args.get(0)).toUpperCase();
                case "LOWER": return String.valueOf(args.get(0)).toLowerCase();
                case "LEN": return String.valueOf(args.get(0)).length();
                case "ROUND": return num(args.get(0)).setScale(args.size() > 1 ? num(args.get(1)).intValue() : 0, java.math.RoundingMode.HALF_UP);
                case "ABS": return num(args.get(0)).abs();
                default: throw new IllegalArgumentException("unknown function: " + name);
            }
        }

        static BigDecimal num(Object o) {
            if (o instanceof BigDecimal) return (BigDecimal) o;
            if (o instanceof Number) return new BigDecimal(o.toString());
            throw new IllegalArgumentException("not a number: " + o);
        }
    }
}
