// Stand-in for Minecraft 1.21.1 (net.minecraft): plain replacement with only the members this project calls.
package net.minecraft.world.ticks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

/** Pending ticks of one level, at most one per position and type, run in the order they fall due. */
public class LevelTicks<T> {
    public record Scheduled<T>(BlockPos pos, T type, long due) {}

    private final List<Scheduled<T>> pending = new ArrayList<>();

    public boolean hasScheduledTick(BlockPos pos, T type) {
        for (Scheduled<T> t : pending) if (t.pos.equals(pos) && t.type == type) return true;
        return false;
    }

    /** Stub-internal. */
    public void schedule(BlockPos pos, T type, long due) {
        if (!hasScheduledTick(pos, type)) pending.add(new Scheduled<>(pos.immutable(), type, due));
    }

    /** Stub-internal: removes and returns the ticks due at {@code time}, earliest first. */
    public List<Scheduled<T>> takeDue(long time) {
        List<Scheduled<T>> due = new ArrayList<>();
        for (Scheduled<T> t : pending) if (t.due <= time) due.add(t);
        pending.removeAll(due);
        // Sorted by due time only, with ties kept in insertion order; Minecraft also orders ties
        // by priority.
        due.sort((a, b) -> Long.compare(a.due, b.due));
        return due;
    }
}
