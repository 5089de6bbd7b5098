/*
 * Runs the script files named as arguments, in order: each line that is not blank and not a //
 * comment is parsed as a JSON object, the first of its keys found in STEPS picks the handler, and
 * the line is echoed before that handler runs. The static block fills STEPS and PRINTS before main
 * runs, first with the call, print and load steps, then with what each other part registers. The
 * field last carries the result of the latest call step to the print step "last". A
 * RuntimeException inside a step is printed and the run goes on, but malformed JSON or a line with
 * no known step ends the whole run.
 */
package kd.hies.examples;

import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.data.DataStore;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;

/**
 * The host's part of a run: reads a script, one JSON object a line, and does for each step what the
 * host would do; after each step it prints what changed.
 */
public class Runner {

    /** Steps by their key: the first key of a script line that names a step. */
    static final Map<String, Consumer<JSONObject>> STEPS = new LinkedHashMap<>();

    /** What {"print": "<what>"} or {"print": "<what>:<arg>"} prints. */
    static final Map<String, Function<String, Object>> PRINTS = new LinkedHashMap<>();

    /**
     * Set only by call, to the service looked up or to the invoked method's result; it starts
     * null, so {"print": "last"} before any call prints null.
     */
    static Object last;

    static {
        STEPS.put("call", Runner::call);
        STEPS.put("print", step -> {
            String what = step.getString("print");
            // Only the first colon splits, so "appcache:a:b" gives kind "appcache" and argument
            // "a:b"; with no colon the printer gets null, which appcache turns into "hies".
            int colon = what.indexOf(':');
            String kind = colon < 0 ? what : what.substring(0, colon);
            Function<String, Object> print = PRINTS.get(kind);
            if (print == null) {
                throw new IllegalArgumentException("nothing to print for " + what);
            }
            show(print.apply(colon < 0 ? null : what.substring(colon + 1)));
        });
        STEPS.put("load", step -> {
            DataStore.loadFile(step.getString("load"));
            System.out.println("  loaded " + step.getString("load"));
        });
        PRINTS.put("last", arg -> last);
        // The argument after the colon is the entity number: {"print": "store:x"} prints table x
        // with references as ids.
        PRINTS.put("store", DataStore::toJson);
        PRINTS.put("appcache", arg -> HRAppCache.entries(arg == null ? "hies" : arg));
        // Other parts register their steps here.
        EntryImportSteps.register();
        EntryFormSteps.register(STEPS, PRINTS);
        HiesSteps.register(STEPS, PRINTS);
        FormSteps.register(STEPS, PRINTS);
        EntrySteps.register();
        ExptSteps.register();
    }

    public static void main(String[] args) throws Exception {
        for (String script : args) {
            run(Files.readAllLines(Paths.get(script), StandardCharsets.UTF_8));
        }
        // Ends the JVM with status 0 even if a step left non-daemon threads running.
        System.exit(0);
    }

    static void run(List<String> lines) {
        for (String line : lines) {
            if (line.trim().isEmpty() || line.trim().startsWith("//")) {
                continue;
            }
            // OrderedField keeps the keys in written order, which matters because the first key
            // that names a step is chosen: {"print": "last", "load": "f"} runs print.
            JSONObject step = JSON.parseObject(line, Feature.OrderedField);
            String key = step.keySet().stream().filter(STEPS::containsKey).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("unknown step: " + line));
            System.out.println("> " + line.trim());
            try {
                // Only RuntimeException is caught, so an Error thrown by a step ends the run.
                STEPS.get(key).accept(step);
            } catch (RuntimeException e) {
                System.out.println("  error: " + e.getClass().getSimpleName() + ": " + e.getMessage());
            }
        }
    }

    /**
     * {"call": factoryPackage, "service": name, "method": m, "args": [...]} calls a service as the host's
     * dispatcher does; without "method" it only looks the service up.
     */
    static void call(JSONObject step) {
        String factory = step.getString("call");
        String service = step.getString("service");
        // Without "method", the class "<call>.ServiceFactory" is found by name and its static
        // getService(String) is invoked.
        if (step.getString("method") == null) {
            Object found;
            try {
                found = Class.forName(factory + ".ServiceFactory").getMethod("getService", String.class).invoke(null, service);
            } catch (InvocationTargetException e) {
                // Rethrows what getService itself threw, so the error line names that exception
                // and not the reflection wrapper.
                throw (RuntimeException) e.getCause();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            last = found;
            // The identity hash shows which instance was returned, so two lookups can be compared
            // for being the same object.
            System.out.println("  service: " + found.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(found)));
            return;
        }
        JSONArray args = step.getJSONArray("args");
        // "appId" is passed through as given, and a missing "args" becomes an empty argument
        // array.
        last = DispatchServiceHelper.invokeService(factory, step.getString("appId"), service, step.getString("method"),
                args == null ? new Object[0] : args.toArray());
        show(last);
    }

    /**
     * Strings print bare, without quotes; other values print as JSON with null fields kept and
     * reference detection off, so an object reached twice is written out in full each time rather
     * than as a "$ref".
     */
    static void show(Object value) {
        System.out.println("  " + (value instanceof String ? value
                : JSON.toJSONString(value, SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.WriteMapNullValue)));
    }
}
