// Stand-in for NeoForge's game test server (Minecraft 1.21.1's GameTestServer with NeoForge's @GameTestHolder discovery): runs the loaded mods' game tests, one after the other.
package net.neoforged.host;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;

/**
 * Starts a server on a new temporary world folder with no client and no player, and runs every static
 * {@code @GameTest} method of the {@code @GameTestHolder} classes with its own helper and origin. After the call
 * the server ticks until the test has passed or failed, or its {@code timeoutTicks} are over. Prints a line per
 * test and the count of those that passed.
 */
final class GameTestServer {
    /** Blocks between the origins of two tests. */
    private static final int SPACING = 32;

    private GameTestServer() {}

    /** Returns the number of tests that failed. */
    static int run(Set<String> optionalMods) throws IOException {
        Host.load(optionalMods);
        Path dir = Files.createTempDirectory("gametest");
        Host host = Host.open(dir, dir.resolve("world"), null, null);
        List<Method> tests = new ArrayList<>();
        for (Class<?> holder : Host.TEST_HOLDERS) {
            for (Method m : holder.getDeclaredMethods()) {
                if (m.isAnnotationPresent(GameTest.class) && Modifier.isStatic(m.getModifiers())) tests.add(m);
            }
        }
        tests.sort(Comparator.comparing(GameTestServer::name));
        int passed = 0;
        for (int i = 0; i < tests.size(); i++) {
            GameTestHelper helper = new GameTestHelper(host.server().overworld(), new BlockPos(SPACING * i, 0, 0));
            String failure = run(host, tests.get(i), helper);
            System.out.println(name(tests.get(i)) + (failure == null ? " passed" : " failed: " + failure));
            if (failure == null) passed++;
        }
        System.out.println(passed + " of " + tests.size() + " passed");
        host.stop();
        return tests.size() - passed;
    }

    private static String name(Method test) {
        return test.getDeclaringClass().getSimpleName() + "." + test.getName();
    }

    /** Runs one test; returns why it failed, or null when it passed. */
    private static String run(Host host, Method test, GameTestHelper helper) {
        try {
            test.setAccessible(true);
            test.invoke(null, helper);
        } catch (InvocationTargetException e) {
            helper.fail(e.getCause());
        } catch (ReflectiveOperationException e) {
            helper.fail(e);
        }
        int timeout = test.getAnnotation(GameTest.class).timeoutTicks();
        for (int t = 0; !helper.done() && t < timeout; t++) {
            host.tick(1);
            helper.tick();
        }
        return helper.failure();
    }
}
