package com.obnerel.tycoonmarket.terminal;

import com.obnerel.tycoonmarket.Config;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

/**
 * What the terminal trades, filtered by namespace, item and item tag as set in the config.
 */
public record TerminalFilter(
        Set<String> namespaces, Set<String> excludedNamespaces, Set<Item> excludedItems,
        List<TagKey<Item>> excludedTags) {
    /**
     * The parsed filter is cached against the exact config lists it was built from.
     */
    private static TerminalFilter cached;
    private static List<?> cachedFrom;

    /// While set, this filter is used instead of the config.
    private static TerminalFilter override;

    /// The parsed filter, rebuilt only when a config value changed.
    public static TerminalFilter current() {
        // An override wins over any config change and leaves the cache as it is.
        if (override != null) {
            return override;
        }
        List<?> from = List.of(
                Config.TERMINAL_NAMESPACES.get(),
                Config.TERMINAL_EXCLUDED_NAMESPACES.get(),
                Config.TERMINAL_EXCLUDED_ITEMS.get());
        // The cache is rebuilt when any of the three lists differs from the last one by equals.
        if (cached == null || !from.equals(cachedFrom)) {
            cached = of(
                    Config.TERMINAL_NAMESPACES.get(),
                    Config.TERMINAL_EXCLUDED_NAMESPACES.get(),
                    Config.TERMINAL_EXCLUDED_ITEMS.get());
            cachedFrom = from;
        }
        return cached;
    }

    /// Install a filter over the config, or lift it with {@code null}.
    public static void override(TerminalFilter filter) {
        override = filter;
    }

    /// Parse the config shapes: namespace ids as-is, excluded items as ids (or `#tag` pulls).
    public static TerminalFilter of(
            List<? extends String> namespaces,
            List<? extends String> excludedNamespaces,
            List<? extends String> excludedItems) {
        Set<Item> items = new HashSet<>();
        List<TagKey<Item>> tags = new ArrayList<>();
        for (String s : excludedItems) {
            String id = s.trim();
            // A "#" marks a whole tag. A tag that does not parse is skipped without error.
            if (id.startsWith("#")) {
                // Whole item tags, spelled with a leading `#`
                ResourceLocation tag = ResourceLocation.tryParse(id.substring(1));
                if (tag != null) {
                    tags.add(TagKey.create(Registries.ITEM, tag));
                }
                continue;
            }
            ResourceLocation rl = ResourceLocation.tryParse(id);
            if (rl != null) {
                // An id that does not parse, or names no registered item, is dropped without
                // error.
                BuiltInRegistries.ITEM.getOptional(rl).ifPresent(items::add);
            }
        }
        // The result holds immutable copies, so later edits to the inputs do not reach it.
        return new TerminalFilter(Set.copyOf(namespaces), Set.copyOf(excludedNamespaces), Set.copyOf(items), List.copyOf(tags));
    }

    /// Whether the terminal trades this item: its namespace is allowed (an empty list allows all),
    /// and neither its namespace, the item itself nor any of its tags is excluded.
    public boolean allows(Item item) {
        String ns = BuiltInRegistries.ITEM.getKey(item).getNamespace();
        // An empty allow list allows every namespace, but the exclusions below still apply.
        if (!namespaces.isEmpty() && !namespaces.contains(ns)) {
            return false;
        }
        if (excludedNamespaces.contains(ns) || excludedItems.contains(item)) {
            return false;
        }
        for (TagKey<Item> tag : excludedTags) {
            // Tags are checked on the item's built-in holder, so this follows whatever item tags
            // are loaded.
            if (item.builtInRegistryHolder().is(tag)) {
                return false;
            }
        }
        return true;
    }

}
