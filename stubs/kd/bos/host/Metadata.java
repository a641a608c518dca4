/*
 * Part of the hosting platform's stand-in: the entities' field lists, read from metadata/<entity>.json
 * on the class path. A file maps a field to an entity name (a reference; "@f" takes the entity from
 * the record's field f), to an object (an entry and its own fields) or to a one-element list (a
 * multi-value reference). "@view" lists the entities that a view entity shows under one id space;
 * "@defaults" gives the values a new record starts with.
 */
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.MainEntityType;

public final class Metadata {

    private static final Map<String, JSONObject> CACHE = new HashMap<>();

    private Metadata() {
    }

    public static synchronized JSONObject fields(String entity) {
        return CACHE.computeIfAbsent(entity, name -> {
            JSONObject json = resource("metadata/" + name + ".json");
            return json == null ? new JSONObject() : json;
        });
    }

    public static MainEntityType type(String entity) {
        return new MainEntityType(entity, fields(entity));
    }

    public static List<String> view(String entity) {
        Object view = fields(entity).get("@view");
        if (view instanceof List) {
            List<String> names = new ArrayList<>();
            ((List<?>) view).forEach(name -> names.add(name.toString()));
            return names;
        }
        return Collections.emptyList();
    }

    public static JSONObject resource(String path) {
        try (InputStream in = Metadata.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                return null;
            }
            return JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(path, e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

}
