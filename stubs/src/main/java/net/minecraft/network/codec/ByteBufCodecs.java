// Stand-in for Minecraft 1.21.1 (net.minecraft): plain replacement with only the members this project calls.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.IntFunction;
import net.minecraft.core.Registry;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.VarInt;
import net.minecraft.network.VarLong;
import net.minecraft.resources.ResourceKey;

public interface ByteBufCodecs {
    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(VarInt::write, VarInt::read);
    StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of(VarLong::write, VarLong::read);

    static <B extends ByteBuf, V, C extends Collection<V>> StreamCodec<B, C> collection(IntFunction<C> factory,
            StreamCodec<? super B, V> element, int max) {
        return StreamCodec.of((buf, c) -> {
            // The game throws EncoderException here and DecoderException when reading; this stub
            // throws IllegalStateException for both.
            if (c.size() > max) throw new IllegalStateException("Collection too big: " + c.size() + " > " + max);
            VarInt.write(buf, c.size());
            for (V v : c) element.encode(buf, v);
        }, buf -> {
            int n = VarInt.read(buf);
            if (n > max) throw new IllegalStateException(n + " elements exceeded max size of: " + max);
            C c = factory.apply(Math.min(n, 65536));
            for (int i = 0; i < n; i++) c.add(element.decode(buf));
            return c;
        });
    }

    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list() {
        return list(Integer.MAX_VALUE);
    }

    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int max) {
        return codec -> collection(ArrayList::new, codec, max);
    }

    /** Entries by their numeric id in the registry the buffer's RegistryAccess hands out. */
    static <T> StreamCodec<RegistryFriendlyByteBuf, T> registry(ResourceKey<? extends Registry<T>> key) {
        return StreamCodec.of((buf, v) -> {
            int id = buf.registryAccess().registryOrThrow(key).getId(v);
            if (id < 0) throw new IllegalArgumentException("Can't find id for '" + v + "' in " + key.location());
            VarInt.write(buf, id);
        }, buf -> {
            int id = VarInt.read(buf);
            T value = buf.registryAccess().registryOrThrow(key).byId(id);
            // The game's byIdOrThrow throws IllegalArgumentException for an unknown id, not
            // IllegalStateException.
            if (value == null) throw new IllegalStateException("Unknown id " + id + " in " + key.location());
            return value;
        });
    }
}
