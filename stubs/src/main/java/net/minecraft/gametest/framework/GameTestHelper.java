// Stand-in for Minecraft 1.21.1 (net.minecraft.gametest.framework): a test's helper, as the host's game test server runs it.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * A test's view of its structure: positions relative to the structure's origin. Stub-internal: {@link #tick()},
 * {@link #fail}, {@link #done()} and {@link #failure()}, the game test server's part.
 */
public class GameTestHelper {
    private record Delayed(long at, Runnable task) {}

    private final ServerLevel level;
    private final BlockPos origin;
    private final List<Delayed> delayed = new ArrayList<>();
    private final List<Runnable> checks = new ArrayList<>();
    private long tick;
    private boolean passed;
    private Throwable failure;
    private Throwable lastCheck;

    public GameTestHelper(ServerLevel level, BlockPos origin) {
        this.level = level;
        this.origin = origin;
    }

    public ServerLevel getLevel() { return level; }

    public BlockPos absolutePos(BlockPos rel) { return origin.offset(rel); }

    public void setBlock(BlockPos rel, Block block) {
        level.setBlock(absolutePos(rel), block.defaultBlockState(), 3);
    }

    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> T getBlockEntity(BlockPos rel) {
        return (T) level.getBlockEntity(absolutePos(rel));
    }

    public void succeed() {
        passed = true;
    }

    /** Runs the check each tick until it returns without throwing; then the test has passed. */
    public void succeedWhen(Runnable check) {
        checks.add(check);
    }

    public void runAfterDelay(long ticks, Runnable task) {
        delayed.add(new Delayed(tick + ticks, task));
    }

    /** Stub-internal: the test failed with this exception (the first one counts). */
    public void fail(Throwable e) {
        if (failure == null) failure = e;
    }

    /** Stub-internal: one tick of the test: the delayed tasks that are due, then the succeedWhen checks. */
    public void tick() {
        tick++;
        for (Delayed d : List.copyOf(delayed)) {
            if (done() || d.at() > tick) continue;
            delayed.remove(d);
            try {
                d.task().run();
            } catch (RuntimeException | Error e) {
                fail(e);
            }
        }
        for (Runnable check : List.copyOf(checks)) {
            if (done()) return;
            try {
                check.run();
                passed = true;
            } catch (RuntimeException | Error e) {
                lastCheck = e;
            }
        }
    }

    /** Stub-internal: whether the test has passed or failed. */
    public boolean done() {
        return passed || failure != null;
    }

    /** Stub-internal: why the test failed, null when it passed; out of time, the last failed check or "timed out". */
    public String failure() {
        Throwable e = failure != null ? failure : passed ? null : lastCheck;
        if (e == null) return passed ? null : "timed out";
        return e instanceof GameTestAssertException ? e.getMessage() : e.toString();
    }
}
