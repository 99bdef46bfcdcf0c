// Stand-in for NeoForge 1.21.1 (net.neoforged): plain replacement with only the members this project calls.
package net.neoforged.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class FMLCommonSetupEvent extends Event implements IModBusEvent {
    private final List<Runnable> work = new ArrayList<>();

    public CompletableFuture<Void> enqueueWork(Runnable task) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        work.add(() -> {
            // A throw here escapes runWork; NeoForge completes the returned future exceptionally
            // instead.
            task.run();
            done.complete(null);
        });
        return done;
    }

    /** Stub-internal: the host runs the queued work after the event, as the main thread would. */
    public void runWork() {
        work.forEach(Runnable::run);
        work.clear();
    }
}
