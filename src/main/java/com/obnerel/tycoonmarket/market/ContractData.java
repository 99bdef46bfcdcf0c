package com.obnerel.tycoonmarket.market;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Progress on the daily contracts: which ones each account has already finished today.
 *
 * Only the current day and the finished keys are kept. The list is cleared when the first
 * contract of a new day is marked done, without any separate scheduler.
 */
public final class ContractData extends SavedData {
	public static final String FILE = "tycoonmarket_contracts";

	/**
	 * Long.MIN_VALUE matches no real day, so nothing counts as done before the first markDone. A
	 * tag without "Day" loads as 0 instead.
	 */
	private long day = Long.MIN_VALUE;
	private final Set<String> done = new HashSet<>();

	public static ContractData get(MinecraftServer server) {
		return server.overworld().getDataStorage().computeIfAbsent(
			new Factory<>(ContractData::new, ContractData::load, null), FILE);
	}

	private static String key(String account, int index) {
		return account + "#" + index;
	}

	/**
	 * Keys left over from an earlier day are ignored even though they have not been cleared yet.
	 */
	public boolean isDone(long today, String account, int index) {
		return day == today && done.contains(key(account, index));
	}

	/** Done if either the account or the player has finished the contract today. */
	public boolean isDone(long today, String account, String player, int index) {
		return isDone(today, account, index) || isDone(today, player, index);
	}

	/**
	 * Any other day, earlier or later, discards every key from the stored day.
	 */
	public void markDone(long today, String account, int index) {
		if (day != today) {
			day = today;
			done.clear();
		}
		done.add(key(account, index));
		setDirty();
	}

	@Override
	public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
		tag.putLong("Day", day);
		var list = new ListTag();
		for (String s : done) list.add(StringTag.valueOf(s));
		tag.put("Done", list);
		return tag;
	}

	public static ContractData load(CompoundTag tag, HolderLookup.Provider registries) {
		ContractData data = new ContractData();
		data.day = tag.getLong("Day");
		for (var t : tag.getList("Done", Tag.TAG_STRING)) data.done.add(t.getAsString());
		return data;
	}
}
