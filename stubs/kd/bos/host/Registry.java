/*
 * Part of the hosting platform's stand-in: what the application registers with the platform,
 * read from the class path: operations.json (entity, key, kind, plug-in and, for a push, its
 * rule), imports.json (entity to import plug-in) and convertrules.json (conversion rules).
 */
package kd.bos.host;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public final class Registry {

    private Registry() {
    }

    public static JSONObject operation(String entity, String key) {
        for (Object item : list("operations")) {
            JSONObject op = (JSONObject) item;
            if (entity.equals(op.getString("entity")) && key.equals(op.getString("key"))) {
                return op;
            }
        }
        throw new IllegalArgumentException("no operation " + key + " on " + entity);
    }

    public static JSONObject importOf(String entity) {
        for (Object item : list("imports")) {
            if (entity.equals(((JSONObject) item).getString("entity"))) {
                return (JSONObject) item;
            }
        }
        throw new IllegalArgumentException("no import into " + entity);
    }

    public static JSONObject rule(String id) {
        for (Object item : list("convertrules")) {
            if (id.equals(((JSONObject) item).getString("id"))) {
                return (JSONObject) item;
            }
        }
        throw new IllegalArgumentException("no conversion rule " + id);
    }

    private static JSONArray list(String name) {
        JSONObject file = Metadata.resource(name + ".json");
        return file == null ? new JSONArray() : file.getJSONArray(name);
    }

    public static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot start plug-in " + className, e);
        }
    }
}
