// Stand-in for NeoForge 1.21.1's config files (its TOML reader and file watcher): part of the host program.
package net.neoforged.host;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mods' config files in the game directory's {@code config/} folder: read when a world starts, read again
 * when one changes. Only reads; a missing file leaves the values as they are (their defaults, in a new program).
 */
final class ConfigFiles {
    private static final Logger LOGGER = LoggerFactory.getLogger("ConfigFiles");

    private final Path dir;
    /** The modification time of each config's file when it was last read; null: there was none. */
    private final Map<ModConfig, FileTime> read = new HashMap<>();
    private int ticks;

    ConfigFiles(Path gameDir) {
        dir = gameDir.resolve("config");
    }

    /** Reads the files that are there, then posts {@link ModConfigEvent.Loading} for each config. */
    void load(Collection<ModContainer> mods) {
        for (ModContainer mc : mods)
            for (ModConfig config : mc.configs()) {
                read(config);
                mc.getEventBus().post(new ModConfigEvent.Loading(config));
            }
    }

    /** About once a second: reads the files changed since, posting {@link ModConfigEvent.Reloading} for each. */
    void tick(Collection<ModContainer> mods) {
        if (++ticks % 20 != 0) return;
        for (ModContainer mc : mods)
            for (ModConfig config : mc.configs())
                if (!Objects.equals(modified(config), read.get(config)) && read(config))
                    mc.getEventBus().post(new ModConfigEvent.Reloading(config));
    }

    private FileTime modified(ModConfig config) {
        try {
            return Files.getLastModifiedTime(dir.resolve(config.getFileName()));
        } catch (IOException missing) {
            return null;
        }
    }

    /** Reads the config's file into its spec, if there is one. */
    private boolean read(ModConfig config) {
        Path file = dir.resolve(config.getFileName());
        FileTime time = modified(config);
        read.put(config, time);
        if (time == null) {
            LOGGER.info("Config {}: no file {}", config.getFileName(), file);
            return false;
        }
        List<String> lines;
        try {
            lines = Files.readAllLines(file);
        } catch (IOException e) {
            LOGGER.warn("Config {} not read: {}", file, e.toString());
            return false;
        }
        List<String> notTaken = config.getSpec().load(parse(file, lines));
        LOGGER.info("Config {} read from {}", config.getFileName(), file);
        if (!notTaken.isEmpty()) LOGGER.warn("Config {}: not taken as written: {}", config.getFileName(), notTaken);
        return true;
    }

    /** Plain TOML: [section] headers, key = value lines (booleans, numbers, "strings", arrays), # comments. */
    static Map<String, Object> parse(Path file, List<String> lines) {
        Map<String, Object> out = new LinkedHashMap<>();
        String section = "";
        for (int n = 0; n < lines.size(); n++) {
            String line = lines.get(n).strip();
            try {
                if (line.isEmpty() || line.startsWith("#")) continue;
                if (line.startsWith("[")) {
                    section = line.substring(1, line.indexOf(']')).strip() + ".";
                    continue;
                }
                int eq = line.indexOf('=');
                int[] pos = { eq + 1 };
                Object value = value(line, pos);
                String rest = line.substring(pos[0]).strip();
                if (eq < 1 || !(rest.isEmpty() || rest.startsWith("#"))) throw new IllegalArgumentException("not key = value");
                out.put(section + line.substring(0, eq).strip(), value);
            } catch (RuntimeException e) {
                LOGGER.warn("Config {} line {} skipped: {}", file, n + 1, e.getMessage());
            }
        }
        return out;
    }

    /** The value starting at pos[0] (after blanks); pos[0] ends behind it. */
    private static Object value(String s, int[] pos) {
        while (s.charAt(pos[0]) == ' ' || s.charAt(pos[0]) == '\t') pos[0]++;
        char c = s.charAt(pos[0]);
        if (c == '"') {
            StringBuilder b = new StringBuilder();
            for (int i = pos[0] + 1; ; i++) {
                char ch = s.charAt(i);
                if (ch == '"') {
                    pos[0] = i + 1;
                    return b.toString();
                }
                if (ch == '\\') ch = switch (s.charAt(++i)) {
                    case 'n' -> '\n';
                    case 't' -> '\t';
                    default -> s.charAt(i);
                };
                b.append(ch);
            }
        }
        if (c == '[') {
            List<Object> list = new ArrayList<>();
            for (pos[0]++; ; ) {
                while (", \t".indexOf(s.charAt(pos[0])) >= 0) pos[0]++;
                if (s.charAt(pos[0]) == ']') {
                    pos[0]++;
                    return list;
                }
                list.add(value(s, pos));
            }
        }
        int end = pos[0];
        while (end < s.length() && ",] \t#".indexOf(s.charAt(end)) < 0) end++;
        String word = s.substring(pos[0], end).replace("_", "");
        pos[0] = end;
        if (word.equals("true") || word.equals("false")) return Boolean.valueOf(word);
        return word.matches("[+-]?\\d+") ? (Object) Long.valueOf(word) : (Object) Double.valueOf(word);
    }
}
