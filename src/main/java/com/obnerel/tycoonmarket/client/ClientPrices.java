package com.obnerel.tycoonmarket.client;

import com.obnerel.tycoonmarket.network.Payloads;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.item.Item;

/**
 * Clientcache der Preise in Cent; speist unter anderem den Tooltip.
 */
public final class ClientPrices {

    private ClientPrices() {}

    private static final Map<Item, Long> PRICES = new HashMap<>();

    /** Teilzustand oder Voll-Reset; 0 oder weniger entfernt einen Eintrag. */
    public static void apply(Payloads.PricesPayload payload) {
        // Cleared before the entries are applied, so a full payload without entries empties the
        // cache.
        if (payload.full()) {
            PRICES.clear();
        }
        for (Payloads.PriceEntryInfo e : payload.prices()) {
            // Only positive prices are stored, so price() never returns a negative value.
            if (e.cents() > 0) {
                PRICES.put(e.item(), e.cents());
            } else {
                PRICES.remove(e.item());
            }
        }
    }

    /** Preis in Cent — 0, wo nicht gehandelt. */
    public static long price(Item item) {
        return PRICES.getOrDefault(item, 0L);
    }

    /** Beim Welt-/Verbindungswechsel: der Cache gehört zur alten Welt. */
    public static void clear() {
        PRICES.clear();
    }
}
