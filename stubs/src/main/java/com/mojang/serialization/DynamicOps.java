// Stand-in for Mojang DataFixerUpper serialization (com.mojang.serialization): plain replacement with only the members this project calls.
package com.mojang.serialization;

import com.google.gson.JsonElement;

/** A data format codecs read and write (JsonOps, NbtOps); formats convert into each other through JSON. */
public interface DynamicOps<T> {
    T empty();

    /** Stub-internal: this format's value as JSON. */
    JsonElement toJson(T input);

    /** Stub-internal: JSON as a value of this format. */
    T fromJson(JsonElement json);

    @SuppressWarnings("unchecked")
    default <U> U convertTo(DynamicOps<U> outOps, T input) {
        return outOps == this ? (U) input : outOps.fromJson(toJson(input));
    }
}
