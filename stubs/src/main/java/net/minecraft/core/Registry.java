// Stand-in for Minecraft 1.21.1 (net.minecraft): plain replacement with only the members this project calls.
package net.minecraft.core;

import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/** Map-backed, insertion-ordered registry (the real one is an interface with MappedRegistry behind it). */
public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<Holder.Reference<T>> byId = new ArrayList<>();
    private final Map<T, Integer> ids = new IdentityHashMap<>();
    private Map<TagKey<T>, HolderSet.Named<T>> tags = new LinkedHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    /** Stub-internal: adds an entry and returns the value. */
    public <V extends T> V register(ResourceLocation id, V value) {
        // Minecraft's registry throws on a duplicate id or value and after freezing; here a
        // repeated id or value overwrites the lookups and appends a second id.
        Holder.Reference<T> ref = new Holder.Reference<>(ResourceKey.create(key, id), value);
        byLocation.put(id, ref);
        byValue.put(value, ref);
        ids.put(value, byId.size());
        byId.add(ref);
        return value;
    }

    public static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        return registry.register(id, value);
    }

    public T get(ResourceLocation id) {
        Holder.Reference<T> ref = byLocation.get(id);
        return ref == null ? null : ref.value();
    }

    public T get(ResourceKey<T> key) { return key == null ? null : get(key.location()); }

    public ResourceLocation getKey(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? null : ref.key().location();
    }

    public int getId(T value) {
        return ids.getOrDefault(value, -1);
    }

    public T byId(int id) { return id >= 0 && id < byId.size() ? byId.get(id).value() : null; }

    public Optional<T> getOptional(ResourceLocation id) {
        return Optional.ofNullable(byLocation.get(id)).map(Holder.Reference::value);
    }

    public boolean containsKey(ResourceLocation id) { return byLocation.containsKey(id); }

    public Set<ResourceLocation> keySet() { return java.util.Collections.unmodifiableSet(byLocation.keySet()); }

    public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        // A snapshot copy, unlike Minecraft's live read-only view: later registrations do not show
        // up in it, and it can be changed.
        Map<ResourceKey<T>, T> out = new LinkedHashMap<>();
        for (Holder.Reference<T> ref : byId) out.put(ref.key(), ref.value());
        return out.entrySet();
    }

    public int size() { return byId.size(); }

    public Stream<T> stream() { return byId.stream().map(Holder.Reference::value); }

    @Override
    public Iterator<T> iterator() { return stream().iterator(); }

    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref : Holder.direct(value);
    }

    public Holder.Reference<T> getHolderOrThrow(ResourceKey<T> key) {
        Holder.Reference<T> ref = byLocation.get(key.location());
        if (ref == null) throw new IllegalStateException("Missing key in " + this.key + ": " + key);
        return ref;
    }

    public Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag) {
        HolderSet.Named<T> set = tags.get(tag);
        return set == null ? List.of() : set;
    }

    public Stream<Pair<TagKey<T>, HolderSet.Named<T>>> getTags() {
        return tags.entrySet().stream().map(e -> Pair.of(e.getKey(), e.getValue()));
    }

    /** Stub-internal: replaces all tag memberships (filled by the datapack loader). */
    public void bindTags(Map<TagKey<T>, List<T>> bound) {
        Map<TagKey<T>, HolderSet.Named<T>> out = new LinkedHashMap<>();
        Map<Holder.Reference<T>, Set<TagKey<T>>> byHolder = new HashMap<>();
        bound.forEach((tag, values) -> {
            // Unregistered values become direct holders that join the tag's set but carry no tags;
            // Minecraft rejects values from outside the registry.
            List<Holder<T>> holders = values.stream().map(this::wrapAsHolder).distinct().collect(Collectors.toList());
            out.put(tag, new HolderSet.Named<>(tag, holders));
            for (Holder<T> h : holders)
                if (h instanceof Holder.Reference<T> ref) byHolder.computeIfAbsent(ref, r -> new HashSet<>()).add(tag);
        });
        for (Holder.Reference<T> ref : byId) ref.bindTags(byHolder.getOrDefault(ref, Set.of()));
        tags = out;
    }

    @Override
    public String toString() { return "Registry[" + key.location() + "]"; }
}
