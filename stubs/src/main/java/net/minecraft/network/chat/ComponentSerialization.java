// Stand-in for Minecraft 1.21.1 (net.minecraft): plain replacement with only the members this project calls.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.math.BigDecimal;
import net.minecraft.ChatFormatting;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.ExtraCodecs;

/** Components as JSON text, saved and sent. */
public final class ComponentSerialization {
    /** The JSON form as a string. */
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC = StreamCodec.of(
            (buf, c) -> buf.writeUtf(toJson(c).toString(), 262144),
            buf -> fromJson(JsonParser.parseString(buf.readUtf(262144))));

    /** As JSON text: {"text"} or {"translate", "fallback", "with"}, formats as "color" and flags, "extra" siblings. */
    public static final Codec<Component> CODEC = ExtraCodecs.JSON.flatXmap(
            json -> DataResult.success(fromJson(json)), c -> DataResult.success(toJson(c)));

    private ComponentSerialization() {}

    /**
     * Both codecs use this JSON, while the game's stream codec sends components as NBT. This
     * always builds an object, while the game collapses a plain literal with no style or siblings
     * to a bare string.
     */
    private static JsonElement toJson(Component c) {
        JsonObject o = new JsonObject();
        if (c.getContents() instanceof TranslatableContents t) {
            o.addProperty("translate", t.getKey());
            if (t.getFallback() != null) o.addProperty("fallback", t.getFallback());
            JsonArray with = new JsonArray();
            for (Object arg : t.getArgs()) {
                with.add(arg instanceof Component a ? toJson(a) : arg instanceof Number n ? new JsonPrimitive(n)
                        : arg instanceof Boolean b ? new JsonPrimitive(b) : new JsonPrimitive(String.valueOf(arg)));
            }
            if (!with.isEmpty()) o.add("with", with);
        } else {
            o.addProperty("text", c.getContents() instanceof PlainTextContents p ? p.text() : "");
        }
        if (c instanceof MutableComponent m) {
            for (ChatFormatting f : m.getFormats()) {
                if (f.isColor()) o.addProperty("color", f.getName());
                else o.addProperty(f.getName(), true);
            }
        }
        if (!c.getSiblings().isEmpty()) {
            JsonArray extra = new JsonArray();
            for (Component s : c.getSiblings()) extra.add(toJson(s));
            o.add("extra", extra);
        }
        return o;
    }

    private static Object number(BigDecimal d) {
        try {
            long v = d.longValueExact();
            return v == (int) v ? (Object) (int) v : (Object) v;
        } catch (ArithmeticException e) {
            return d.doubleValue();
        }
    }

    private static MutableComponent fromJson(JsonElement json) {
        // An array is not turned into a component with siblings as the game does: getAsString
        // gives text only for a one-element array and throws otherwise.
        if (!json.isJsonObject()) return Component.literal(json.getAsString());
        JsonObject o = json.getAsJsonObject();
        MutableComponent c;
        if (o.has("translate")) {
            JsonArray with = o.has("with") ? o.getAsJsonArray("with") : new JsonArray();
            Object[] args = new Object[with.size()];
            for (int i = 0; i < args.length; i++) {
                JsonElement a = with.get(i);
                if (a.isJsonObject()) args[i] = fromJson(a);
                else if (a.getAsJsonPrimitive().isBoolean()) args[i] = a.getAsBoolean();
                else if (a.getAsJsonPrimitive().isNumber()) args[i] = number(a.getAsBigDecimal());
                else args[i] = a.getAsString();
            }
            c = Component.translatableWithFallback(o.get("translate").getAsString(),
                    o.has("fallback") ? o.get("fallback").getAsString() : null, args);
        } else {
            c = Component.literal(o.has("text") ? o.get("text").getAsString() : "");
        }
        // Hex colors and any other style keys are dropped.
        for (ChatFormatting f : ChatFormatting.values()) {
            if (f.isColor() ? o.has("color") && o.get("color").getAsString().equals(f.getName())
                    : o.has(f.getName()) && o.get(f.getName()).getAsBoolean()) c.withStyle(f);
        }
        if (o.has("extra")) for (JsonElement e : o.getAsJsonArray("extra")) c.append(fromJson(e));
        return c;
    }
}
