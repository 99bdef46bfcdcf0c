// Stand-in for Tycoon Retail (com.obnerel.tycoonretail), the maker's companion mod: a small working replacement with only the members Tycoon Market calls.
package com.obnerel.tycoonretail.api;

import java.util.LinkedHashMap;
import java.util.Map;

import com.obnerel.money.api.AccountId;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Registry of the store goods other mods offer, by provider id. */
public final class RetailAPI {
    /** A source of store goods: keys stacks, prices and names them, and hears of sales. */
    public interface GoodsProvider {
        /** Stable key of a stack this provider sells, or {@code null}. */
        String key(ItemStack stack);

        /** Price in cents; -1 when unknown. */
        long price(Level level, String key);

        Component name(String key);

        String category();

        /** A store sold {@code sample} for {@code proceedsCents}; returns what the provider pays out for it. */
        long sold(MinecraftServer server, AccountId account, ItemStack sample, long proceedsCents);
    }

    /** A stack as goods: the provider that knows it and its key there. */
    public record Goods(ResourceLocation provider, String key) {}

    private static final Map<ResourceLocation, GoodsProvider> PROVIDERS = new LinkedHashMap<>();

    private RetailAPI() {}

    public static void register(ResourceLocation id, GoodsProvider provider) {
        PROVIDERS.put(id, provider);
    }

    public static GoodsProvider provider(ResourceLocation id) {
        return PROVIDERS.get(id);
    }

    /** The goods {@code stack} is for the first provider that knows it, or {@code null}. */
    public static Goods goods(ItemStack stack) {
        for (Map.Entry<ResourceLocation, GoodsProvider> e : PROVIDERS.entrySet()) {
            String key = e.getValue().key(stack);
            if (key != null) {
                return new Goods(e.getKey(), key);
            }
        }
        return null;
    }

    public static long price(Level level, Goods goods) {
        return PROVIDERS.get(goods.provider()).price(level, goods.key());
    }

    /** Reports a store sale to the provider of {@code sample}; returns what it pays out (0 for unknown goods). */
    public static long sold(MinecraftServer server, AccountId account, ItemStack sample, long proceedsCents) {
        Goods goods = goods(sample);
        return goods == null ? 0 : PROVIDERS.get(goods.provider()).sold(server, account, sample, proceedsCents);
    }
}
