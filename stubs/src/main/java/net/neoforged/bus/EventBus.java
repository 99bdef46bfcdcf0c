// Stand-in for NeoForge 1.21.1 (net.neoforged.bus): plain event bus with only what this project calls.
package net.neoforged.bus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;

/**
 * Listeners run in the order they were added. A listener added without its event class (a lambda whose type
 * stands only in its parameter) is tried once per event class: the ClassCastException its bridge throws before
 * the body runs marks that class as not its own.
 */
public class EventBus implements IEventBus {
    private static final class Listener {
        final Class<?> type;
        final Consumer<Object> consumer;
        final Map<Class<?>, Boolean> accepts = new HashMap<>();

        Listener(Class<?> type, Consumer<Object> consumer) {
            this.type = type;
            this.consumer = consumer;
        }
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> listener) {
        listeners.add(new Listener(null, (Consumer<Object>) (Consumer<?>) listener));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Class<T> eventType, Consumer<T> listener) {
        listeners.add(new Listener(eventType, (Consumer<Object>) (Consumer<?>) listener));
    }

    /** Calls a static {@code @SubscribeEvent} method (the host registers them), handing on what it throws. */
    public static void invoke(Method m, Object receiver, Object event) {
        try {
            m.invoke(receiver, event);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException r) throw r;
            if (e.getCause() instanceof Error r) throw r;
            throw new RuntimeException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public <T extends Event> T post(T event) {
        Class<?> cls = event.getClass();
        for (Listener l : listeners) {
            if (l.type != null) {
                if (l.type.isInstance(event)) l.consumer.accept(event);
                continue;
            }
            Boolean known = l.accepts.get(cls);
            if (known == Boolean.FALSE) continue;
            try {
                dispatch(l, event);
                if (known == null) l.accepts.put(cls, Boolean.TRUE);
            } catch (ClassCastException e) {
                // A hot implicit cast failure may come without a trace (the JVM reuses one exception for it).
                StackTraceElement[] trace = e.getStackTrace();
                boolean atBoundary = known == null && (trace.length == 0
                        || trace[0].getClassName().equals(EventBus.class.getName())
                        && trace[0].getMethodName().equals("dispatch"));
                if (!atBoundary) throw e;
                l.accepts.put(cls, Boolean.FALSE);
            }
        }
        return event;
    }

    private static void dispatch(Listener l, Object event) {
        l.consumer.accept(event);
    }
}
