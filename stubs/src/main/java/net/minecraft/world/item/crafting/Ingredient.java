// Stand-in for Minecraft 1.21.1 (net.minecraft): plain replacement with only the members this project calls.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** Items and item tags a recipe slot accepts; tags are resolved when asked, so they follow tag reloads. */
public final class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(List.of());
    public static final Codec<Ingredient> CODEC = codec(true);
    public static final Codec<Ingredient> CODEC_NONEMPTY = codec(false);

    /** Each value is an Item or a TagKey<Item>. */
    private final List<Object> values;

    private Ingredient(List<Object> values) {
        this.values = values;
    }

    public static Ingredient of(ItemLike... items) {
        return new Ingredient(Arrays.stream(items).map(i -> (Object) i.asItem()).toList());
    }

    public static Ingredient of(TagKey<Item> tag) {
        return new Ingredient(List.of(tag));
    }

    @SuppressWarnings("unchecked")
    public ItemStack[] getItems() {
        List<ItemStack> out = new ArrayList<>();
        for (Object value : values) {
            if (value instanceof Item item) out.add(new ItemStack(item));
            else for (Holder<Item> h : BuiltInRegistries.ITEM.getTagOrEmpty((TagKey<Item>) value)) out.add(new ItemStack(h.value()));
        }
        return out.toArray(ItemStack[]::new);
    }

    @Override
    public boolean test(ItemStack stack) {
        if (stack == null) return false;
        if (isEmpty()) return stack.isEmpty();
        for (ItemStack option : getItems()) if (option.is(stack.getItem())) return true;
        return false;
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    /** Stub-internal: reads {"item": id}, {"tag": id}, NeoForge's {"children": [...]} or an array of those. */
    static Ingredient fromJson(JsonElement json, boolean allowEmpty) {
        List<Object> values = new ArrayList<>();
        read(json, values);
        if (values.isEmpty() && !allowEmpty) throw new JsonParseException("Item array cannot be empty, at least one item must be defined");
        return values.isEmpty() ? EMPTY : new Ingredient(List.copyOf(values));
    }

    private static void read(JsonElement json, List<Object> values) {
        if (json.isJsonArray()) {
            for (JsonElement e : json.getAsJsonArray()) read(e, values);
            return;
        }
        if (!json.isJsonObject()) throw new JsonParseException("Expected an ingredient object or array, got " + json);
        JsonObject o = json.getAsJsonObject();
        // The type field is never read: any object with children is flattened as a compound, and
        // other NeoForge custom ingredient types fall through to the item, tag or unknown checks.
        if (o.has("children")) {
            read(o.get("children"), values);
        } else if (o.has("tag")) {
            values.add(TagKey.create(Registries.ITEM, ResourceLocation.parse(o.get("tag").getAsString())));
        } else if (o.has("item")) {
            values.add(RecipeJson.item(o.get("item").getAsString()));
        } else {
            throw new JsonParseException("Unknown ingredient " + o);
        }
    }

    private JsonElement toJson() {
        JsonArray array = new JsonArray();
        for (Object value : values) {
            JsonObject o = new JsonObject();
            if (value instanceof Item item) o.addProperty("item", BuiltInRegistries.ITEM.getKey(item).toString());
            else o.addProperty("tag", ((TagKey<?>) value).location().toString());
            array.add(o);
        }
        return array.size() == 1 ? array.get(0) : array;
    }

    private static Codec<Ingredient> codec(boolean allowEmpty) {
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<Ingredient, T>> decode(DynamicOps<T> ops, T input) {
                try {
                    return DataResult.success(Pair.of(fromJson(ops.convertTo(JsonOps.INSTANCE, input), allowEmpty), ops.empty()));
                } catch (RuntimeException e) {
                    return DataResult.error(e::getMessage);
                }
            }

            @Override
            public <T> DataResult<T> encode(Ingredient input, DynamicOps<T> ops, T prefix) {
                return DataResult.success(JsonOps.INSTANCE.convertTo(ops, input.toJson()));
            }
        };
    }

    @Override
    public String toString() {
        return "Ingredient" + values;
    }
}
