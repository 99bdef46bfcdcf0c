/*
 * Keeps a running total of sell turnover in cents for each account key, stored in the overworld's
 * saved data. Callers build the key with key, add positive amounts with add and read totals with
 * of; save and load round-trip the map as one Accounts compound.
 */
package com.obnerel.tycoonmarket.market;

import com.obnerel.money.api.AccountId;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Saved per-account sell turnover in cents.
 */
public final class TurnoverData extends SavedData {
    /**
     * Saved-data name under which the overworld's data storage files this data.
     */
    public static final String FILE = "tycoonmarket_turnover";
    private static final int VERSION = 1;

    /**
     * Keyed by the namespace:id string that key builds, not by the AccountId itself.
     */
    private final Map<String, Long> cents = new HashMap<>();

    /**
     * Loads the stored data through load the first time, or creates an empty instance when none
     * exists yet.
     */
    public static TurnoverData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new Factory<>(TurnoverData::new, TurnoverData::load, null), FILE);
    }

    public static String key(AccountId account) {
        return account.namespace() + ":" + account.id();
    }

    /** Accumulated turnover of an account, zero if none. */
    public long of(String account) { return cents.getOrDefault(account, 0L); }

    public void add(String account, long amount) {
        // Zero and negative amounts are ignored, so a total never drops.
        if (amount <= 0) return;
        // Adding saturates instead of wrapping: with a = Long.MAX_VALUE - 5 and b = 10, the total
        // becomes Long.MAX_VALUE.
        cents.merge(account, amount,
                (a, b) -> a > Long.MAX_VALUE - b ? Long.MAX_VALUE : a + b);
        // Marks the data for saving; without this the new total is lost on restart.
        setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("Version", VERSION);
        var accounts = new CompoundTag();
        cents.forEach(accounts::putLong);
        tag.put("Accounts", accounts);
        return tag;
    }

    public static TurnoverData load(CompoundTag tag, HolderLookup.Provider registries) {
        var d = new TurnoverData();
        var a = tag.getCompound("Accounts");
        // Every key under Accounts becomes one account entry.
        for (var key : a.getAllKeys()) d.cents.put(key, a.getLong(key));
        return d;
    }
}
