// Stand-in for Minecraft 1.21.1 (net.minecraft): plain replacement with only the members this project calls.
package net.minecraft.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;

public final class GsonHelper {
    private GsonHelper() {}

    public static JsonObject convertToJsonObject(JsonElement e, String name) {
        if (e != null && e.isJsonObject()) return e.getAsJsonObject();
        throw new JsonSyntaxException("Expected " + name + " to be a JsonObject, was " + type(e));
    }

    public static JsonArray getAsJsonArray(JsonObject o, String key) {
        JsonElement e = require(o, key, "JsonArray");
        if (e.isJsonArray()) return e.getAsJsonArray();
        throw new JsonSyntaxException("Expected " + key + " to be a JsonArray, was " + type(e));
    }

    public static String getAsString(JsonObject o, String key) { return string(require(o, key, "string"), key); }

    public static String getAsString(JsonObject o, String key, String fallback) {
        return o.has(key) ? string(o.get(key), key) : fallback;
    }

    public static boolean getAsBoolean(JsonObject o, String key, boolean fallback) {
        return o.has(key) ? bool(o.get(key), key) : fallback;
    }

    public static int getAsInt(JsonObject o, String key) { return number(require(o, key, "Int"), key, "Int").intValue(); }

    public static int getAsInt(JsonObject o, String key, int fallback) {
        return o.has(key) ? number(o.get(key), key, "Int").intValue() : fallback;
    }

    public static long getAsLong(JsonObject o, String key, long fallback) {
        return o.has(key) ? number(o.get(key), key, "Long").longValue() : fallback;
    }

    public static double getAsDouble(JsonObject o, String key) {
        return number(require(o, key, "Double"), key, "Double").doubleValue();
    }

    public static double getAsDouble(JsonObject o, String key, double fallback) {
        return o.has(key) ? number(o.get(key), key, "Double").doubleValue() : fallback;
    }

    private static JsonElement require(JsonObject o, String key, String type) {
        if (!o.has(key)) throw new JsonSyntaxException("Missing " + key + ", expected to find a " + type);
        return o.get(key);
    }

    private static String string(JsonElement e, String key) {
        if (e.isJsonPrimitive()) return e.getAsString();
        throw new JsonSyntaxException("Expected " + key + " to be a string, was " + type(e));
    }

    private static boolean bool(JsonElement e, String key) {
        if (e.isJsonPrimitive()) return e.getAsBoolean();
        throw new JsonSyntaxException("Expected " + key + " to be a Boolean, was " + type(e));
    }

    private static Number number(JsonElement e, String key, String type) {
        if (e instanceof JsonPrimitive p && p.isNumber()) return p.getAsNumber();
        throw new JsonSyntaxException("Expected " + key + " to be a " + type + ", was " + type(e));
    }

    /**
     * Error messages give only the kind of value here, whereas the game's helper also quotes a
     * shortened copy of the value and tells a missing key apart from a JSON null.
     */
    private static String type(JsonElement e) {
        if (e == null || e.isJsonNull()) return "null";
        if (e.isJsonArray()) return "an array";
        if (e.isJsonObject()) return "an object";
        JsonPrimitive p = e.getAsJsonPrimitive();
        return p.isNumber() ? "a number" : p.isBoolean() ? "a boolean" : "a string";
    }
}
