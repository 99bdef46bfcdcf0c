// Stand-in for Mojang DataFixerUpper serialization (com.mojang.serialization): plain replacement with only the members this project calls.
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;

public class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    protected JsonOps() {}

    @Override
    public JsonElement empty() { return JsonNull.INSTANCE; }

    @Override
    public JsonElement toJson(JsonElement input) { return input; }

    @Override
    public JsonElement fromJson(JsonElement json) { return json; }

    @Override
    public String toString() { return "JSON"; }
}
