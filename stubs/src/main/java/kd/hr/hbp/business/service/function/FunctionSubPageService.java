// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.hr.hbp.business.service.function;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * Parses and runs the formulas of the function page: numbers, "text", field references written
 * as $number$, + - * / with brackets, and the functions CONCAT, ROUND, ABS and NOW.
 */
public class FunctionSubPageService {

    /** Parses expr against the fields offered (JSON list of {fieldNumber, ...}); null and a message in errorMsg on error. */
    public Map<String, Object> parseFunctionExpr(StringBuilder errorMsg, String expr, String fields, Map<String, String> baseDataMap,
                                                 Map<String, String> enumEntityNumMap, Map<String, List<String>> enumItemMap) {
        Set<String> known = new HashSet<>();
        if (fields != null && !fields.isEmpty()) {
            for (Object f : JSON.parseArray(fields)) {
                known.add(((JSONObject) f).getString("fieldNumber"));
            }
        }
        try {
            Parser parser = new Parser(expr);
            parser.parse();
            for (String ref : parser.refs) {
                if (!known.contains(ref)) {
                    throw new IllegalArgumentException("Unknown field: " + ref);
                }
            }
            Map<String, Object> result = new HashMap<>(4);
            result.put("refFieldNums", parser.refs);
            result.put("viewExpr", expr.trim());
            result.put("isUseFunc", parser.useFunc);
            return result;
        } catch (RuntimeException e) {
            errorMsg.append(e.getMessage());
            return null;
        }
    }

    /** Runs expr with the given field values; null and a message in errorMsg on error. */
    public Object preExecuteExpr(String expr, Map<String, Object> values, StringBuilder errorMsg, String executeServiceClassName) {
        try {
            return new Parser(expr).parse().apply(values);
        } catch (RuntimeException e) {
            errorMsg.append(e.getMessage());
            return null;
        }
    }

    private static final class Parser {
        private final String s;
        private int pos;
        final Set<String> refs = new LinkedHashSet<>();
        boolean useFunc;

        Parser(String s) {
            this.s = s == null ? "" : s;
        }

        Function<Map<String, Object>, Object> parse() {
            Function<Map<String, Object>, Object> f = expr();
            skip();
            if (pos < s.length()) {
                throw new IllegalArgumentException("Syntax error at " + (pos + 1) + ": " + s.substring(pos));
            }
            return f;
        }

        private void skip() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
        }

        private boolean eat(char c) {
            skip();
            if (pos < s.length() && s.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        private Function<Map<String, Object>, Object> expr() {
            Function<Map<String, Object>, Object> left = term();
            while (true) {
                if (eat('+')) {
                    Function<Map<String, Object>, Object> l = left, r = term();
                    left = m -> arith('+', l.apply(m), r.apply(m));
                } else if (eat('-')) {
                    Function<Map<String, Object>, Object> l = left, r = term();
                    left = m -> arith('-', l.apply(m), r.apply(m));
                } else {
                    return left;
                }
            }
        }

        private Function<Map<String, Object>, Object> term() {
            Function<Map<String, Object>, Object> left = factor();
            while (true) {
                if (eat('*')) {
                    Function<Map<String, Object>, Object> l = left, r = factor();
                    left = m -> arith('*', l.apply(m), r.apply(m));
                } else if (eat('/')) {
                    Function<Map<String, Object>, Object> l = left, r = factor();
                    left = m -> arith('/', l.apply(m), r.apply(m));
                } else {
                    return left;
                }
            }
        }

        private Function<Map<String, Object>, Object> factor() {
            skip();
            if (pos >= s.length()) {
                throw new IllegalArgumentException("Incomplete expression: " + s);
            }
            char c = s.charAt(pos);
            if (eat('-')) {
                Function<Map<String, Object>, Object> f = factor();
                return m -> arith('-', 0, f.apply(m));
            }
            if (eat('(')) {
                Function<Map<String, Object>, Object> f = expr();
                if (!eat(')')) {
                    throw new IllegalArgumentException("Missing ) in " + s);
                }
                return f;
            }
            if (c == '$') {
                int end = s.indexOf('$', pos + 1);
                if (end < 0) {
                    throw new IllegalArgumentException("Unclosed field reference in " + s);
                }
                String ref = s.substring(pos + 1, end);
                pos = end + 1;
                refs.add(ref);
                return m -> m.get(ref);
            }
            if (c == '"' || c == '\'') {
                int end = s.indexOf(c, pos + 1);
                if (end < 0) {
                    throw new IllegalArgumentException("Unclosed text in " + s);
                }
                String text = s.substring(pos + 1, end);
                pos = end + 1;
                return m -> text;
            }
            int start = pos;
            if (Character.isDigit(c)) {
                while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.')) {
                    pos++;
                }
                String num = s.substring(start, pos);
                Object value = num.contains(".") ? (Object) new BigDecimal(num) : (Object) Integer.valueOf(num);
                return m -> value;
            }
            while (pos < s.length() && Character.isLetter(s.charAt(pos))) {
                pos++;
            }
            String name = s.substring(start, pos).toUpperCase();
            if (name.isEmpty() || !eat('(')) {
                throw new IllegalArgumentException("Syntax error at " + (start + 1) + ": " + s.substring(start));
            }
            useFunc = true;
            List<Function<Map<String, Object>, Object>> args = new ArrayList<>();
            if (!eat(')')) {
                do {
                    args.add(expr());
                } while (eat(','));
                if (!eat(')')) {
                    throw new IllegalArgumentException("Missing ) after " + name);
                }
            }
            return function(name, args);
        }

        private static Function<Map<String, Object>, Object> function(String name, List<Function<Map<String, Object>, Object>> args) {
            switch (name) {
                case "CONCAT":
                    return m -> {
                        StringBuilder sb = new StringBuilder();
                        args.forEach(a -> sb.append(a.apply(m)));
                        return sb.toString();
                    };
                case "ROUND":
                    return m -> decimal(args.get(0).apply(m)).setScale(((Number) args.get(1).apply(m)).intValue(), RoundingMode.HALF_UP);
                case "ABS":
                    return m -> decimal(args.get(0).apply(m)).abs();
                case "NOW":
                    return m -> new Date();
                default:
                    throw new IllegalArgumentException("Unknown function: " + name);
            }
        }

        private static BigDecimal decimal(Object o) {
            if (!(o instanceof Number)) {
                throw new IllegalArgumentException("Not a number: " + o);
            }
            return o instanceof BigDecimal ? (BigDecimal) o : new BigDecimal(o.toString());
        }

        private static Object arith(char op, Object a, Object b) {
            if (op == '+' && (a instanceof String || b instanceof String)) {
                return String.valueOf(a) + b;
            }
            if (a instanceof Integer && b instanceof Integer && op != '/') {
                int x = (Integer) a, y = (Integer) b;
                return op == '+' ? x + y : op == '-' ? x - y : x * y;
            }
            if ((a instanceof Integer || a instanceof Long) && (b instanceof Integer || b instanceof Long) && op != '/') {
                long x = ((Number) a).longValue(), y = ((Number) b).longValue();
                return op == '+' ? x + y : op == '-' ? x - y : x * y;
            }
            BigDecimal x = decimal(a), y = decimal(b);
            switch (op) {
                case '+': return x.add(y);
                case '-': return x.subtract(y);
                case '*': return x.multiply(y);
                default: return x.divide(y, 10, RoundingMode.HALF_UP);
            }
        }
    }
}
