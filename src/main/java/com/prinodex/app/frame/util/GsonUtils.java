package com.prinodex.app.frame.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * JSON conversion through one shared Gson instance.
 */
public class GsonUtils {
    private static final Gson gson = new Gson();

    /**
     * Throws JsonSyntaxException for text that does not parse. Null or empty text gives null.
     */
    public static <T> T jsonToEntity(String json, Class<T> clazz) {
        return gson.fromJson(json, clazz);
    }

    /**
     * The list is a mutable ArrayList, so callers may remove items. Null or empty text gives null.
     */
    public static <T> List<T> jsonToList(String json, Class<T> clazz) {
        return gson.fromJson(json, TypeToken.getParameterized(List.class, clazz).getType());
    }

    public static String objToJson(Object obj) {
        return gson.toJson(obj);
    }
}
