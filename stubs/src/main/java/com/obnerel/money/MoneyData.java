// Stand-in for the Money mod (com.obnerel.money), the maker's companion mod: a small working replacement with only the members Tycoon Market calls.
package com.obnerel.money;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** Account balances in cents, kept with the world (data/money.dat). */
public final class MoneyData extends SavedData {
    private final Map<String, Long> balances = new HashMap<>();

    public static MoneyData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new Factory<>(MoneyData::new, MoneyData::load, null), "money");
    }

    private static MoneyData load(CompoundTag tag, HolderLookup.Provider registries) {
        MoneyData data = new MoneyData();
        CompoundTag accounts = tag.getCompound("Accounts");
        for (String key : accounts.getAllKeys()) {
            data.balances.put(key, accounts.getLong(key));
        }
        return data;
    }

    public long balance(String account) {
        return balances.getOrDefault(account, 0L);
    }

    public void set(String account, long cents) {
        balances.put(account, cents);
        setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag accounts = new CompoundTag();
        balances.forEach(accounts::putLong);
        tag.put("Accounts", accounts);
        return tag;
    }
}
