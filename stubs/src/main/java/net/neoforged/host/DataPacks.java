// Stand-in for the data pack loading of Minecraft 1.21.1 / NeoForge: plain loader written for this host.
package net.neoforged.host;

import java.io.IOException;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.neoforged.fml.ModList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server's data packs: every {@code data/} tree on the classpath (later classpath entries first, so the
 * first entry wins as for class loading; test resources come before the mod's) and then
 * {@code <world>/datapacks/<name>/data/} in name order. A file of a later pack replaces the same id of an
 * earlier one; tag files are merged.
 */
final class DataPacks implements ResourceManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("DataPacks");

    private record Pack(String name, Map<ResourceLocation, Resource> files) {
    }

    private final List<Pack> packs = new ArrayList<>();

    static DataPacks load(ClassLoader loader, Path worldDir) throws IOException {
        DataPacks out = new DataPacks();
        Set<String> roots = new LinkedHashSet<>();
        for (Enumeration<URL> e = loader.getResources("data"); e.hasMoreElements(); ) roots.add(e.nextElement().toString());
        List<String> ordered = new ArrayList<>(roots);
        java.util.Collections.reverse(ordered);
        for (String root : ordered) out.packs.add(new Pack(root, read(new URL(root))));
        Path dir = worldDir.resolve("datapacks");
        if (Files.isDirectory(dir)) {
            try (Stream<Path> s = Files.list(dir)) {
                for (Path pack : s.sorted().toList()) {
                    if (Files.isDirectory(pack.resolve("data")))
                        out.packs.add(new Pack("file/" + pack.getFileName(), readDir(pack.resolve("data"), pack.getFileName().toString())));
                }
            }
        }
        for (Pack p : out.packs) LOGGER.info("Data pack {}: {} files", p.name(), p.files().size());
        return out;
    }

    private static Map<ResourceLocation, Resource> read(URL dataRoot) throws IOException {
        if (dataRoot.getProtocol().equals("file")) return readDir(Path.of(URI.create(dataRoot.toString())), dataRoot.toString());
        Map<ResourceLocation, Resource> files = new TreeMap<>();
        JarURLConnection conn = (JarURLConnection) dataRoot.openConnection();
        conn.setUseCaches(false);
        String jarUrl = conn.getJarFileURL().toString();
        try (JarFile jar = new JarFile(Path.of(URI.create(jarUrl)).toFile())) {
            for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                JarEntry entry = e.nextElement();
                if (entry.isDirectory() || !entry.getName().startsWith("data/")) continue;
                ResourceLocation id = id(entry.getName().substring("data/".length()));
                if (id != null) files.put(id, new Resource(jarUrl, new URL("jar:" + jarUrl + "!/" + entry.getName())));
            }
        }
        return files;
    }

    private static Map<ResourceLocation, Resource> readDir(Path data, String packId) throws IOException {
        Map<ResourceLocation, Resource> files = new TreeMap<>();
        try (Stream<Path> s = Files.walk(data)) {
            for (Path file : s.filter(Files::isRegularFile).toList()) {
                ResourceLocation id = id(data.relativize(file).toString().replace('\\', '/'));
                if (id != null) files.put(id, new Resource(packId, file.toUri().toURL()));
            }
        }
        return files;
    }

    /** {@code <ns>/<path>} to {@code <ns>:<path>}; null for files outside a namespace or with invalid names. */
    private static ResourceLocation id(String relative) {
        int slash = relative.indexOf('/');
        return slash <= 0 ? null : ResourceLocation.tryBuild(relative.substring(0, slash), relative.substring(slash + 1));
    }

    @Override
    public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> out = new TreeMap<>();
        for (Pack pack : packs)
            pack.files().forEach((id, r) -> {
                if (id.getPath().startsWith(path + "/") && filter.test(id)) out.put(id, r);
            });
        return out;
    }

    /** Every pack's file for each id, in pack order. */
    private Map<ResourceLocation, List<Resource>> listResourceStacks(String path) {
        Map<ResourceLocation, List<Resource>> out = new TreeMap<>();
        for (Pack pack : packs)
            pack.files().forEach((id, r) -> {
                if (id.getPath().startsWith(path + "/") && id.getPath().endsWith(".json"))
                    out.computeIfAbsent(id, k -> new ArrayList<>()).add(r);
            });
        return out;
    }

    private static JsonObject json(Resource r) throws IOException {
        try (Reader reader = r.openAsReader()) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    /** Strips {@code <dir>/} and {@code .json} from a file id. */
    private static ResourceLocation strip(ResourceLocation file, String dir) {
        String p = file.getPath();
        return ResourceLocation.fromNamespaceAndPath(file.getNamespace(), p.substring(dir.length() + 1, p.length() - 5));
    }

    /** Reads {@code tags/<kind>/**.json} and binds the tags to the registry; returns how many tags. */
    <T> int bindTags(Registry<T> registry, String kind) {
        String dir = "tags/" + kind;
        Map<ResourceLocation, List<JsonElement>> raw = new LinkedHashMap<>();
        listResourceStacks(dir).forEach((file, stack) -> {
            List<JsonElement> values = new ArrayList<>();
            for (Resource r : stack) {
                try {
                    JsonObject o = json(r);
                    if (o.has("replace") && o.get("replace").getAsBoolean()) values.clear();
                    o.getAsJsonArray("values").forEach(values::add);
                } catch (IOException | RuntimeException e) {
                    LOGGER.error("Couldn't read tag file {} from {}: {}", file, r.sourcePackId(), e.toString());
                }
            }
            raw.put(strip(file, dir), values);
        });
        Map<ResourceLocation, List<T>> resolved = new HashMap<>();
        for (ResourceLocation tag : raw.keySet()) resolve(registry, tag, raw, resolved, new HashSet<>());
        Map<TagKey<T>, List<T>> bound = new LinkedHashMap<>();
        resolved.forEach((tag, values) -> bound.put(TagKey.create(registry.key(), tag), values));
        registry.bindTags(bound);
        return bound.size();
    }

    private static <T> List<T> resolve(Registry<T> registry, ResourceLocation tag, Map<ResourceLocation, List<JsonElement>> raw,
            Map<ResourceLocation, List<T>> resolved, Set<ResourceLocation> visiting) {
        List<T> done = resolved.get(tag);
        if (done != null) return done;
        List<T> out = new ArrayList<>();
        if (!visiting.add(tag)) {
            LOGGER.error("Tag {} refers to itself", tag);
            return out;
        }
        // Unlike vanilla, where a missing required entry or tag makes the whole tag fail to load,
        // here each missing one is only logged and skipped, and the required flag of an object
        // entry is never read.
        for (JsonElement value : raw.getOrDefault(tag, List.of())) {
            String ref = value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString();
            if (ref.startsWith("#")) {
                ResourceLocation sub = ResourceLocation.parse(ref.substring(1));
                if (!raw.containsKey(sub)) LOGGER.warn("Tag {}: unknown tag {}", tag, ref);
                for (T t : resolve(registry, sub, raw, resolved, visiting)) if (!out.contains(t)) out.add(t);
            } else {
                ResourceLocation id = ResourceLocation.parse(ref);
                if (!registry.containsKey(id)) LOGGER.debug("Tag {}: unknown entry {}", tag, id);
                else if (!out.contains(registry.get(id))) out.add(registry.get(id));
            }
        }
        resolved.put(tag, out);
        return out;
    }

    /** Parses {@code recipe/**.json} into the recipe manager; returns how many recipes. */
    int loadRecipes(RecipeManager manager) {
        Map<ResourceLocation, RecipeHolder<?>> recipes = new LinkedHashMap<>();
        int skipped = 0;
        for (Map.Entry<ResourceLocation, Resource> e : listResources("recipe", id -> id.getPath().endsWith(".json")).entrySet()) {
            ResourceLocation id = strip(e.getKey(), "recipe");
            try {
                JsonObject json = json(e.getValue());
                if (conditionsMet(json)) recipes.put(id, RecipeManager.fromJson(id, json));
            } catch (IOException | RuntimeException ex) {
                skipped++;
                LOGGER.debug("Recipe {} skipped: {}", id, ex.toString());
            }
        }
        if (skipped > 0) LOGGER.warn("{} recipes skipped (unknown items or malformed)", skipped);
        manager.replace(recipes);
        return recipes.size();
    }

    /** NeoForge's load conditions ({@code neoforge:conditions}) of a data file. */
    static boolean conditionsMet(JsonObject json) {
        if (!json.has("neoforge:conditions")) return true;
        for (JsonElement c : json.getAsJsonArray("neoforge:conditions")) if (!condition(c.getAsJsonObject())) return false;
        return true;
    }

    private static boolean condition(JsonObject c) {
        String type = c.get("type").getAsString();
        return switch (type) {
            case "neoforge:true" -> true;
            case "neoforge:false" -> false;
            case "neoforge:mod_loaded" -> ModList.get().isLoaded(c.get("modid").getAsString());
            case "neoforge:item_exists" -> net.minecraft.core.registries.BuiltInRegistries.ITEM
                    .containsKey(ResourceLocation.parse(c.get("item").getAsString()));
            case "neoforge:not" -> !condition(c.getAsJsonObject("value"));
            case "neoforge:and" -> {
                boolean all = true;
                for (JsonElement v : c.getAsJsonArray("values")) all &= condition(v.getAsJsonObject());
                yield all;
            }
            case "neoforge:or" -> {
                boolean any = false;
                for (JsonElement v : c.getAsJsonArray("values")) any |= condition(v.getAsJsonObject());
                yield any;
            }
            // Only the condition types above are known here. Any other type, such as NeoForge's
            // neoforge:tag_empty, logs a warning and counts as unmet, so the file it guards is not
            // loaded.
            default -> {
                LOGGER.warn("Unknown load condition {}", type);
                yield false;
            }
        };
    }
}
