// Stand-in for Minecraft 1.21.1 (net.minecraft): plain replacement with only the members this project calls.
package net.minecraft.nbt;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.DynamicOps;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    protected NbtOps() {}

    @Override
    public Tag empty() { return EndTag.INSTANCE; }

    @Override
    public JsonElement toJson(Tag tag) {
        if (tag instanceof NumericTag n) return new JsonPrimitive(n.getAsNumber());
        if (tag instanceof StringTag s) return new JsonPrimitive(s.getAsString());
        if (tag instanceof CompoundTag c) {
            JsonObject o = new JsonObject();
            for (String k : c.getAllKeys()) o.add(k, toJson(c.get(k)));
            return o;
        }
        JsonArray a = new JsonArray();
        if (tag instanceof ListTag l) for (Tag t : l) a.add(toJson(t instanceof CompoundTag c && c.size() == 1 && c.contains("") ? c.get("") : t));
        else if (tag instanceof IntArrayTag ia) for (int v : ia.getAsIntArray()) a.add(v);
        else return JsonNull.INSTANCE;
        return a;
    }

    @Override
    public Tag fromJson(JsonElement json) {
        if (json instanceof JsonObject o) {
            CompoundTag c = new CompoundTag();
            for (Map.Entry<String, JsonElement> e : o.entrySet()) c.put(e.getKey(), fromJson(e.getValue()));
            return c;
        }
        if (json instanceof JsonArray a) {
            List<Tag> tags = new ArrayList<>();
            for (JsonElement e : a) tags.add(fromJson(e));
            // Mixed lists are stored as compounds with an empty key, as the game does.
            boolean mixed = tags.stream().map(Tag::getId).distinct().count() > 1;
            ListTag l = new ListTag();
            for (Tag t : tags) {
                if (mixed) {
                    CompoundTag w = new CompoundTag();
                    w.put("", t);
                    t = w;
                }
                l.add(t);
            }
            return l;
        }
        if (json instanceof JsonPrimitive p) {
            if (p.isBoolean()) return new NumericTag(Tag.TAG_BYTE, (byte) (p.getAsBoolean() ? 1 : 0));
            if (p.isString()) return StringTag.valueOf(p.getAsString());
            // Whole numbers become only int or long tags, and all others become double tags, where
            // the game's JSON conversion also narrows to byte, short or float tags when the value
            // fits.
            BigDecimal d = p.getAsBigDecimal();
            try {
                long v = d.longValueExact();
                return v == (int) v ? new NumericTag(Tag.TAG_INT, (int) v) : new NumericTag(Tag.TAG_LONG, v);
            } catch (ArithmeticException e) {
                return new NumericTag(Tag.TAG_DOUBLE, d.doubleValue());
            }
        }
        return EndTag.INSTANCE;
    }

    @Override
    public String toString() { return "NBT"; }
}
