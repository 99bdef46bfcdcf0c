// Stand-in for NeoForge 1.21.1 (net.neoforged.neoforge.common): plain replacement with only the members this project calls.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * A config spec: its values by path ("section.name"). Every value answers its default until {@code set}, or
 * until the host reads the config file ({@link #load}); range values keep to their range, list values to
 * their element check.
 */
public class ModConfigSpec {
    private final Map<String, ConfigValue<?>> values;

    private ModConfigSpec(Map<String, ConfigValue<?>> values) {
        this.values = values;
    }

    /**
     * Stub-internal: takes a config file's values by path through {@code set}; returns the paths not taken as
     * written (unknown, of the wrong type, or corrected to the value's range or check).
     */
    public List<String> load(Map<String, Object> file) {
        List<String> notTaken = new ArrayList<>();
        file.forEach((path, raw) -> {
            ConfigValue<?> value = values.get(path);
            if (value == null || !value.load(raw)) notTaken.add(path);
        });
        return notTaken;
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final Map<String, ConfigValue<?>> values = new LinkedHashMap<>();

        public Builder comment(String... lines) {
            return this;
        }

        public Builder push(String name) {
            path.add(name);
            return this;
        }

        public Builder pop() {
            path.remove(path.size() - 1);
            return this;
        }

        private <V extends ConfigValue<?>> V add(String name, V value) {
            values.put(path.isEmpty() ? name : String.join(".", path) + "." + name, value);
            return value;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(name, new BooleanValue(defaultValue));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(name, new IntValue(defaultValue, min, max));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(name, new DoubleValue(defaultValue, min, max));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String name, List<? extends T> defaultValue,
                Supplier<T> newElement, Predicate<Object> elementValidator) {
            return add(name, new ConfigValue<List<? extends T>>(List.copyOf(defaultValue)) {
                @Override
                protected List<? extends T> correct(List<? extends T> value) {
                    return value.stream().allMatch(elementValidator) ? List.copyOf(value) : get();
                }

                @Override
                @SuppressWarnings("unchecked")
                protected List<? extends T> fromFile(Object raw) {
                    return raw instanceof List<?> list ? (List<? extends T>) list : null;
                }
            });
        }

        public <E extends Enum<E>> EnumValue<E> defineEnum(String name, E defaultValue) {
            return add(name, new EnumValue<>(defaultValue));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(Map.copyOf(values));
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final T defaultValue;
        private T value;

        ConfigValue(T defaultValue) {
            this.defaultValue = defaultValue;
            this.value = defaultValue;
        }

        /** What {@link #set} stores for a given value: clamped to the range, or the old value if invalid. */
        protected T correct(T value) {
            return value;
        }

        @Override
        public T get() {
            return value;
        }

        public T getDefault() {
            return defaultValue;
        }

        public void set(T value) {
            this.value = correct(value);
        }

        /** A value as the config file holds it, or null if it has the wrong type. */
        protected T fromFile(Object raw) {
            return null;
        }

        /** Sets a value read from the config file; false if it was not taken as written. */
        boolean load(Object raw) {
            T v = fromFile(raw);
            if (v != null) set(v);
            return v != null && v.equals(value);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(boolean defaultValue) {
            super(defaultValue);
        }

        @Override
        protected Boolean fromFile(Object raw) {
            return raw instanceof Boolean b ? b : null;
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min, max;

        IntValue(int defaultValue, int min, int max) {
            super(defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        protected Integer correct(Integer value) {
            return Math.max(min, Math.min(max, value));
        }

        @Override
        protected Integer fromFile(Object raw) {
            return raw instanceof Long l ? (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, l)) : null;
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        private final double min, max;

        DoubleValue(double defaultValue, double min, double max) {
            super(defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        protected Double correct(Double value) {
            return Double.isNaN(value) ? get() : Math.max(min, Math.min(max, value));
        }

        @Override
        protected Double fromFile(Object raw) {
            return raw instanceof Number n ? n.doubleValue() : null;
        }
    }

    public static class EnumValue<E extends Enum<E>> extends ConfigValue<E> {
        EnumValue(E defaultValue) {
            super(defaultValue);
        }

        @Override
        protected E fromFile(Object raw) {
            return Arrays.stream(getDefault().getDeclaringClass().getEnumConstants())
                    .filter(e -> e.name().equalsIgnoreCase(String.valueOf(raw))).findFirst().orElse(null);
        }
    }
}
