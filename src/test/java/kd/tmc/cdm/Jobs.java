/*
 * Loads a JSON data file into a Store installed through Store.use. It then runs operations,
 * imports and pushes by building argument arrays for Launcher.run and returning the launcher's
 * JSON result. Tests call load before any job, and they read the same data afterwards through
 * Store.current. errors regroups an operation result's messages by record id.
 */
package kd.tmc.cdm;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Launcher;
import kd.bos.host.Store;

/** Runs jobs as the README's start does, on a data file of src/test/resources loaded into the store. */
public final class Jobs {

    public static final String DIR = "src/test/resources/";

    private Jobs() {
    }

    public static Store load(String dataFile) throws IOException {
        // The file is read as UTF-8 relative to DIR, so a path such as
        // "../../../example/data.json" climbs out of the test resources.
        return Store.use(new Store(JSON.parseObject(new String(Files.readAllBytes(Paths.get(DIR + dataFile)), StandardCharsets.UTF_8))));
    }

    public static JSONObject op(String entity, String key, String ids, String... variables) throws Exception {
        return run("op", "-", entity, key, ids, variables);
    }

    public static JSONObject importRows(String entity, String rowsFile, String... options) throws Exception {
        // Only the rows file gets the DIR prefix here; entity names, rule names and ids are passed
        // as given.
        return run("import", "-", entity, DIR + rowsFile, null, options);
    }

    public static JSONObject push(String rule, String ids, String... variables) throws Exception {
        return run("push", "-", rule, ids, null, variables);
    }

    /** An operation's error messages by record id, a record's messages joined by a space. */
    public static Map<Long, String> errors(JSONObject result) {
        Map<Long, String> errors = new TreeMap<>();
        for (Object item : result.getJSONArray("errors")) {
            JSONObject error = (JSONObject) item;
            // Messages for one pk are joined in array order, and the TreeMap keeps the ids sorted.
            errors.merge(error.getLong("pk"), error.getString("message"), (a, b) -> a + " " + b);
        }
        return errors;
    }

    private static JSONObject run(String kind, String data, String a, String b, String c, String[] rest) throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList(kind, data, a, b));
        // c is null for imports and pushes, so their options follow the fourth argument directly;
        // only op supplies a fifth argument, the ids.
        if (c != null) {
            args.add(c);
        }
        args.addAll(Arrays.asList(rest));
        return Launcher.run(args.toArray(new String[0]));
    }
}
