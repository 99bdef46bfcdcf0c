/*
 * Exposes traded items to Tycoon Retail as goods. key turns a plain, priced item into a
 * "namespace/path" string, item turns that string back into the item, and price quotes one unit
 * through MarketAPI. register hands these to Retail as a provider under ITEMS. The provider's sold
 * hook records each retail sale as a market trade. Only the nested Bridge refers to RetailAPI, and
 * it is reached only after available() finds the mod loaded.
 */
package com.obnerel.tycoonmarket.compat;

import com.obnerel.money.api.AccountId;
import com.obnerel.tycoonmarket.TycoonMarket;
import com.obnerel.tycoonmarket.api.MarketAPI;
import com.obnerel.tycoonmarket.market.Market;
import com.obnerel.tycoonmarket.market.PriceTable;
import com.obnerel.tycoonretail.api.RetailAPI;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Optional bridge: registers traded items as Tycoon Retail goods when
 * Tycoon Retail is installed. Registration goes through {@link #register()},
 * so when Retail is absent {@link Bridge} (the only Retail-touching class)
 * is never resolved.
 */
public final class RetailBridge {
    private RetailBridge() { }

    /** Provider key — goods register under {@code tycoonmarket:items}. */
    public static final ResourceLocation ITEMS =
            ResourceLocation.fromNamespaceAndPath("tycoonmarket", "items");

    /** Whether Tycoon Retail is installed. */
    public static boolean available() {
        return ModList.get() != null && ModList.get().isLoaded("tycoonretail");
    }

    /** Registers the provider if Retail is present. */
    public static void register() {
        if (available()) Bridge.register();
    }

    /**
     * Checks available() first so that Bridge, and with it RetailAPI, is never touched when Retail
     * is missing.
     */
    public static boolean registered() {
        return available() && Bridge.registered();
    }

    /** Plain traded item as a stable key; anything else -> {@code null}. */
    public static String key(ItemStack stack) {
        if (stack.isEmpty() || !PriceTable.isPlain(stack)) {
            return null;
        }
        // With no running server the price-table check is skipped, so any plain item gets a key.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null && Market.table(server).get(stack.getItem()) == null) {
            return null;
        }
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // For example, minecraft:iron_ingot becomes "minecraft/iron_ingot".
        return id.getNamespace() + "/" + id.getPath();
    }

    public static Item item(String key) {
        // Splits at the first slash, so a path that itself contains slashes stays whole; a key
        // with no slash, or with one at index 0, yields null.
        int slash = key.indexOf('/');
        ResourceLocation id = slash <= 0
                ? null : ResourceLocation.tryBuild(key.substring(0, slash), key.substring(slash + 1));
        // The containsKey test makes an unregistered id give null rather than whatever the
        // registry returns for a missing key.
        return id != null && BuiltInRegistries.ITEM.containsKey(id)
                ? BuiltInRegistries.ITEM.get(id) : null;
    }

    /** Live price in cents; -1 when unknown. */
    public static long price(Level level, String key) {
        Item item = item(key);
        // An unresolved key gives -1; otherwise the price is for a stack of one unit.
        return item == null ? -1 : MarketAPI.price(level, new ItemStack(item));
    }

    private static final class Bridge {
        static void register() {
            RetailAPI.register(ITEMS, new RetailAPI.GoodsProvider() {
                @Override public String key(ItemStack stack) {
                    return RetailBridge.key(stack);
                }
                @Override public long price(Level level, String key) {
                    return RetailBridge.price(level, key);
                }
                @Override public Component name(String key) {
                    Item item = RetailBridge.item(key);
                    // An unknown key is shown as its raw text.
                    return item == null ? Component.literal(key) : new ItemStack(item).getHoverName();
                }
                @Override public String category() {
                    return "market";
                }
                @Override public long sold(MinecraftServer server, AccountId account,
                                           ItemStack sample, long proceedsCents) {
                    // Feed retail sales into the item's market.
                    MarketAPI.recordTrade(
                            server.overworld(), sample, sample.getCount(), true);
                    return 0;
                }
            });
            TycoonMarket.LOGGER.info(
                    "Tycoon Market: traded items registered as goods with Tycoon Retail");
        }

        static boolean registered() {
            // Counts as registered once Retail holds a provider under ITEMS.
            return RetailAPI.provider(ITEMS) != null;
        }
    }
}
