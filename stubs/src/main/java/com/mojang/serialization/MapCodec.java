// Stand-in for Mojang DataFixerUpper serialization (com.mojang.serialization): plain replacement with only the members this project calls.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.function.Supplier;

/** A codec for values stored as the fields of a map (JSON object); here it only hands out its codec. */
public abstract class MapCodec<A> {
    public abstract Codec<A> codec();

    public static <A> MapCodec<A> assumeMapUnsafe(Codec<A> codec) {
        return new MapCodec<>() {
            @Override
            public Codec<A> codec() { return codec; }
        };
    }

    /** Reads nothing and always gives the supplied value; writes nothing. */
    public static <A> MapCodec<A> unit(Supplier<A> value) {
        return assumeMapUnsafe(new Codec<>() {
            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) { return DataResult.success(Pair.of(value.get(), input)); }

            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) { return DataResult.success(prefix); }
        });
    }
}
