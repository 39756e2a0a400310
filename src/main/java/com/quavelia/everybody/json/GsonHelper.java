package com.quavelia.everybody.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * One shared Gson instance. It exists from class load, so the service, the database and the
 * backup agent can use it before MainActivity runs initGson.
 */
public class GsonHelper {
    public static Gson gson = new Gson();

    public static void initGson() {
        gson = new GsonBuilder().create();
    }

    public static String toJson(Object object) {
        return gson.toJson(object);
    }

    /**
     * Returns null for null input and for text that does not parse as the given class.
     */
    public static <T> T fromJson(String json, Class<T> type) {
        if (json == null)
            return null;
        try {
            return gson.fromJson(json, type);
        } catch (Exception e) {
            return null;
        }
    }
}
