package com.obnerel.tycoonmarket.market;

import com.obnerel.tycoonmarket.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;

/**
 * Die Aufträge des Tages: je Stufe einer, aus dem Pool gezogen. Für denselben Seed und
 * Tag ergibt sich immer dieselbe Liste.
 */
public final class Contracts {
	/** Ein Auftrag; index ist seine Position in der Tagesliste. */
	public record Contract(int index, ContractTable.Entry entry, int count, long reward) {}

	private Contracts() {}

	public static List<Contract> today(MinecraftServer server) {
		return forDay(server, Market.today(server));
	}

	public static List<Contract> forDay(MinecraftServer server, long day) {
		if (!Config.CONTRACTS_ENABLED.get()) return List.of();

		// Pro Stufe ein Zug. Die Stufen kommen aus den Daten, nicht aus dem Code.
		TreeMap<Integer, List<ContractTable.Entry>> tiers = new TreeMap<>();
		for (ContractTable.Entry e : ContractTable.INSTANCE.all()) {
			// A tier whose entries all have weight 0 or no base price yields no contract that day.
			if (e.weight() > 0 && Market.base(server, e.icon()) > 0) {
				tiers.computeIfAbsent(e.tier(), t -> new ArrayList<>()).add(e);
			}
		}

		// The same world seed and day always produce the same sequence of draws.
		RandomSource random = RandomSource.create(
			server.overworld().getSeed() ^ (day * 0x9e3779b97f4a7c15L) ^ 0x7c0ffeeL);

		List<Contract> out = new ArrayList<>();
		// TreeMap walks tiers in ascending order, so index follows tier order.
		for (List<ContractTable.Entry> pool : tiers.values()) {
			ContractTable.Entry e = pick(pool, random);
			int count = e.min() + random.nextInt(e.max() - e.min() + 1);
			// Ab einer Mindestmenge von 8 auf Vielfache von 4 abrunden, nie unter min.
			if (e.min() >= 8) count = Math.max(e.min(), (count / 4) * 4);
			out.add(new Contract(out.size(), e,  count, reward(server, e, count)));
		}
		return out;
	}

	/**
	 * Belohnung: Menge mal Grundpreis mal Bonus, auf volle 100 Cent gerundet und
	 * mindestens der eingestellte Mindestbetrag.
	 */
	static long reward(MinecraftServer server, ContractTable.Entry e, int count) {
		double raw = (double) count * Market.base(server, e.icon()) * Config.CONTRACT_BONUS.get();
		// For example, a raw value of 1,249 gives 1,200 and 1,250 gives 1,300, since Math.round
		// rounds halves up.
		return Math.max(Config.CONTRACT_MIN_REWARD_CENTS.get(), Math.round(raw / 100) * 100);
	}

	private static ContractTable.Entry pick(List<ContractTable.Entry> pool, RandomSource random) {
		int total = 0;
		for (var e : pool) total += e.weight();
		// total is positive because forDay only pools entries with weight above 0.
		int roll = random.nextInt(total);
		for (var e : pool) {
			roll -= e.weight();
			if (roll < 0) return e;
		}
		return pool.get(pool.size() - 1);
	}
}
