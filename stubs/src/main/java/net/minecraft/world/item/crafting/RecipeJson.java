// Stand-in for Minecraft 1.21.1 (net.minecraft): plain replacement with only the members this project calls.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Stub-internal: reads recipe JSON into the vanilla recipe classes. Types this stand-in does not model are
 * kept as their JSON ({@link Kept}); every recipe's serializer codec writes its source JSON back.
 */
final class RecipeJson {
    /**
     * Keyed weakly by recipe identity, so encode can return the exact JSON a recipe was parsed
     * from; recipes built without parse have no entry here.
     */
    private static final Map<Recipe<?>, JsonObject> SOURCES = Collections.synchronizedMap(new WeakHashMap<>());

    private RecipeJson() {}

    static Recipe<?> parse(JsonObject json) {
        Recipe<?> recipe = read(json);
        SOURCES.put(recipe, json);
        return recipe;
    }

    private static Recipe<?> read(JsonObject json) {
        String type = ResourceLocation.parse(GsonHelper.getAsString(json, "type")).toString();
        String group = GsonHelper.getAsString(json, "group", "");
        switch (type) {
            case "minecraft:crafting_shaped" -> {
                List<String> pattern = json.getAsJsonArray("pattern").asList().stream().map(JsonElement::getAsString).toList();
                JsonObject key = json.getAsJsonObject("key");
                // Width is the longest row, and shorter rows are padded with empty ingredients, so
                // an empty pattern gives a 0 by 0 recipe; vanilla instead rejects empty patterns,
                // rows of unequal width, patterns over three by three and key symbols the pattern
                // never uses.
                int width = pattern.stream().mapToInt(String::length).max().orElse(0);
                NonNullList<Ingredient> ingredients = NonNullList.withSize(width * pattern.size(), Ingredient.EMPTY);
                for (int row = 0; row < pattern.size(); row++) {
                    String line = pattern.get(row);
                    for (int col = 0; col < line.length(); col++) {
                        String symbol = String.valueOf(line.charAt(col));
                        if (symbol.equals(" ")) continue;
                        if (!key.has(symbol)) throw new JsonParseException("Pattern references symbol '" + symbol + "' but it's not defined in the key");
                        ingredients.set(row * width + col, Ingredient.fromJson(key.get(symbol), false));
                    }
                }
                return new ShapedRecipe(group, crafting(json), width, pattern.size(), ingredients, result(json.get("result")));
            }
            case "minecraft:crafting_shapeless" -> {
                NonNullList<Ingredient> ingredients = NonNullList.create();
                for (JsonElement e : json.getAsJsonArray("ingredients")) ingredients.add(Ingredient.fromJson(e, false));
                // Only an empty list is rejected here; vanilla also rejects more than nine
                // ingredients.
                if (ingredients.isEmpty()) throw new JsonParseException("No ingredients for shapeless recipe");
                return new ShapelessRecipe(group, crafting(json), result(json.get("result")), ingredients);
            }
            case "minecraft:smelting" -> {
                return new SmeltingRecipe(group, cooking(json), ingredient(json), result(json.get("result")), experience(json), time(json, 200));
            }
            case "minecraft:blasting" -> {
                return new BlastingRecipe(group, cooking(json), ingredient(json), result(json.get("result")), experience(json), time(json, 100));
            }
            case "minecraft:smoking" -> {
                return new SmokingRecipe(group, cooking(json), ingredient(json), result(json.get("result")), experience(json), time(json, 100));
            }
            case "minecraft:campfire_cooking" -> {
                return new CampfireCookingRecipe(group, cooking(json), ingredient(json), result(json.get("result")), experience(json), time(json, 100));
            }
            case "minecraft:stonecutting" -> {
                ItemStack result = result(json.get("result"));
                if (json.has("count") && json.get("result").isJsonPrimitive()) result.setCount(GsonHelper.getAsInt(json, "count"));
                return new StonecutterRecipe(group, ingredient(json), result);
            }
            default -> {
                // Any other type is kept as raw JSON and gets a newly registered recipe type if
                // none exists, where vanilla rejects a type with no registered serializer; every
                // smithing variant maps to SMITHING.
                return new Kept(type.startsWith("minecraft:smithing_") ? RecipeType.SMITHING : type(ResourceLocation.parse(type)), json);
            }
        }
    }

    private static RecipeType<?> type(ResourceLocation id) {
        RecipeType<?> known = BuiltInRegistries.RECIPE_TYPE.get(id);
        return known != null ? known : BuiltInRegistries.RECIPE_TYPE.register(id, RecipeType.simple(id));
    }

    private static CraftingBookCategory crafting(JsonObject json) {
        String name = GsonHelper.getAsString(json, "category", "misc");
        for (CraftingBookCategory c : CraftingBookCategory.values()) if (c.getSerializedName().equals(name)) return c;
        return CraftingBookCategory.MISC;
    }

    private static CookingBookCategory cooking(JsonObject json) {
        String name = GsonHelper.getAsString(json, "category", "misc");
        for (CookingBookCategory c : CookingBookCategory.values()) if (c.getSerializedName().equals(name)) return c;
        return CookingBookCategory.MISC;
    }

    private static Ingredient ingredient(JsonObject json) {
        if (!json.has("ingredient")) throw new JsonParseException("Missing ingredient");
        return Ingredient.fromJson(json.get("ingredient"), false);
    }

    private static float experience(JsonObject json) {
        return (float) GsonHelper.getAsDouble(json, "experience", 0);
    }

    private static int time(JsonObject json, int fallback) {
        return GsonHelper.getAsInt(json, "cookingtime", fallback);
    }

    static Item item(String id) {
        ResourceLocation location = ResourceLocation.parse(id);
        if (!BuiltInRegistries.ITEM.containsKey(location)) throw new JsonParseException("Unknown item '" + id + "'");
        return BuiltInRegistries.ITEM.get(location);
    }

    /** A result: an item id, or {"id"|"item": id, "count": n, "components": {...}}. */
    static ItemStack result(JsonElement json) {
        if (json == null) throw new JsonParseException("Missing result");
        if (json.isJsonPrimitive()) return new ItemStack(item(json.getAsString()));
        JsonObject o = json.getAsJsonObject();
        ItemStack stack = new ItemStack(item(GsonHelper.getAsString(o, o.has("id") ? "id" : "item")), GsonHelper.getAsInt(o, "count", 1));
        if (o.has("components")) {
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("components").entrySet()) component(stack, e.getKey(), e.getValue());
        }
        return stack;
    }

    private static <T> void component(ItemStack stack, String id, JsonElement value) {
        @SuppressWarnings("unchecked")
        DataComponentType<T> type = (DataComponentType<T>) BuiltInRegistries.DATA_COMPONENT_TYPE.get(ResourceLocation.parse(id));
        if (type == null || type.codec() == null) throw new JsonParseException("Unknown component '" + id + "'");
        stack.set(type, type.codec().parse(JsonOps.INSTANCE, value).getOrThrow());
    }

    @SuppressWarnings("unchecked")
    static <T extends Recipe<?>> RecipeSerializer<T> serializer() {
        // One codec serves every serializer and reads the type field from the input itself, so any
        // serializer decodes any recipe kind, unlike vanilla's per-type codecs.
        Codec<T> codec = new Codec<>() {
            @Override
            public <O> DataResult<Pair<T, O>> decode(DynamicOps<O> ops, O input) {
                try {
                    return DataResult.success(Pair.of((T) RecipeJson.parse(ops.convertTo(JsonOps.INSTANCE, input).getAsJsonObject()), ops.empty()));
                } catch (RuntimeException e) {
                    return DataResult.error(e::getMessage);
                }
            }

            @Override
            public <O> DataResult<O> encode(T input, DynamicOps<O> ops, O prefix) {
                // Encoding ignores the recipe's fields and returns its stored source JSON, failing
                // for a recipe not made by parse.
                JsonObject json = SOURCES.get(input);
                return json == null ? DataResult.error(() -> "No source for recipe " + input) : DataResult.success(JsonOps.INSTANCE.convertTo(ops, json));
            }
        };
        MapCodec<T> mapCodec = MapCodec.assumeMapUnsafe(codec);
        return () -> mapCodec;
    }

    /** A recipe of a type this stand-in does not model, kept as its JSON. */
    static final class Kept implements Recipe<RecipeInput> {
        private static final RecipeSerializer<Kept> SERIALIZER = serializer();
        private final RecipeType<?> type;
        private final JsonObject json;

        Kept(RecipeType<?> type, JsonObject json) {
            this.type = type;
            this.json = json;
        }

        @Override
        public ItemStack getResultItem(HolderLookup.Provider registries) {
            try {
                return result(json.get("result"));
            } catch (RuntimeException e) {
                return ItemStack.EMPTY;
            }
        }

        @Override
        public NonNullList<Ingredient> getIngredients() {
            NonNullList<Ingredient> list = NonNullList.create();
            try {
                if (json.has("ingredient")) list.add(Ingredient.fromJson(json.get("ingredient"), false));
                if (json.has("ingredients")) for (JsonElement e : json.getAsJsonArray("ingredients")) list.add(Ingredient.fromJson(e, false));
            } catch (RuntimeException e) {
                list.clear();
            }
            return list;
        }

        @Override
        public RecipeSerializer<?> getSerializer() {
            return SERIALIZER;
        }

        @Override
        public RecipeType<?> getType() {
            return type;
        }
    }
}
