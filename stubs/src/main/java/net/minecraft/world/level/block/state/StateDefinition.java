// Stand-in for Minecraft 1.21.1 (net.minecraft): plain replacement with only the members this project calls.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S> {
    private final O owner;
    private final List<Property<?>> properties;
    private final Map<Map<Property<?>, Comparable<?>>, S> states = new LinkedHashMap<>();

    private StateDefinition(O owner, List<Property<?>> properties,
                            BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
        this.owner = owner;
        this.properties = List.copyOf(properties);
        fill(factory, 0, new LinkedHashMap<>());
    }

    private void fill(BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory, int index,
                      LinkedHashMap<Property<?>, Comparable<?>> values) {
        if (index == properties.size()) {
            Map<Property<?>, Comparable<?>> copy = new LinkedHashMap<>(values);
            states.put(copy, factory.apply(owner, copy));
            return;
        }
        Property<?> property = properties.get(index);
        for (Comparable<?> value : property.getPossibleValues()) {
            values.put(property, value);
            fill(factory, index + 1, values);
        }
        values.remove(property);
    }

    public List<S> getPossibleStates() {
        return List.copyOf(states.values());
    }

    public Collection<Property<?>> getProperties() {
        // Returned in the order added; Minecraft returns them sorted by name.
        return properties;
    }

    S state(Map<Property<?>, Comparable<?>> values) {
        return states.get(values);
    }

    public static class Builder<O, S> {
        private final O owner;
        private final List<Property<?>> properties = new ArrayList<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        public Builder<O, S> add(Property<?>... added) {
            // No name or duplicate check here; Minecraft's builder throws IllegalArgumentException
            // on a bad or repeated property name.
            properties.addAll(List.of(added));
            return this;
        }

        public StateDefinition<O, S> create(BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
            return new StateDefinition<>(owner, properties, factory);
        }
    }
}
