// Stand-in for the NeoForge launcher and the Minecraft 1.21.1 integrated server: the host program of this project.
package net.neoforged.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.mojang.authlib.GameProfile;
import com.obnerel.money.Money;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.world.level.GameType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Does the host's part: loads the mods (once per JVM), starts a server on a world folder with the data packs
 * and the mods' config files ({@code config/} in the game directory), attaches one client and joins one
 * operator player, ticks, runs that player's chat commands and stops.
 *
 * <pre>java net.neoforged.host.Host [--world run/world] [--player Dev] [--mods skills,retail,litematica] [--gametest]</pre>
 * With {@code --world} each line of standard input is a command of the player; what the player is told is
 * printed. End of input or {@code /stop} stops the server and saves the world. Without it the client starts
 * in the game directory {@code run} on its title screen, and lines go to the player once a world is open;
 * the program ends when the client stops. {@code --gametest} runs the mods' game tests ({@link GameTestServer}).
 */
public final class Host {
    private static final Logger LOGGER = LoggerFactory.getLogger("Host");
    private static final List<String> ALWAYS = List.of("minecraft", "neoforge", "money", "tycoonmarket");
    private static final Pattern MOD_ID = Pattern.compile("^\\s*modId\\s*=\\s*\"([^\"]+)\"");
    private static final String[] VANILLA = { "net.minecraft.world.level.block.Blocks", "net.minecraft.world.item.Items",
            "net.minecraft.world.level.material.Fluids", "net.minecraft.world.item.crafting.RecipeType",
            "net.minecraft.world.item.crafting.RecipeSerializer", "net.minecraft.world.inventory.MenuType",
            "net.minecraft.world.level.block.entity.BlockEntityType", "net.minecraft.world.item.CreativeModeTabs",
            "net.minecraft.world.entity.ai.village.poi.PoiTypes" };

    /** The mods constructed in this JVM, by id, each with its own mod bus. */
    private static final Map<String, ModContainer> MODS = new LinkedHashMap<>();
    /** The loaded mods' classes marked {@code @GameTestHolder}. */
    static final List<Class<?>> TEST_HOLDERS = new ArrayList<>();
    private static Host current;

    private final MinecraftServer server;
    private final ServerPlayer player;
    private final ConfigFiles configs;
    private final List<String> backlog = new ArrayList<>();
    private boolean stopped;

    /**
     * Boots the server with the mods on the world folder and joins the player. {@code optionalMods}: the
     * optional companions to load ("tycoonskills", "tycoonretail", "litematica", "forgematica_printer"; the
     * short names "skills", "retail", "litematica" work too). A running host of this JVM is stopped first.
     */
    public static synchronized Host start(Path worldDir, String playerName, Set<String> optionalMods) {
        load(optionalMods);
        Path world = worldDir.toAbsolutePath().normalize();
        return open(world.getParent(), world, playerName, null);
    }

    /** Loads the mods with these optional companions, unless this JVM has loaded them already. */
    static void load(Set<String> optionalMods) {
        Set<String> ids = new LinkedHashSet<>(ALWAYS);
        ids.addAll(modIds(optionalMods));
        ModList.setLoaded(ids);
        try {
            if (MODS.isEmpty()) loadMods(ids);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Stub-internal: starts a server of the loaded mods on the world folder and joins the player with the client
     * attached; a running host of this JVM is stopped first. {@code playerName} null: no player and no client,
     * as on the game test server. {@code newWorld}: the game type of a world created now (null: survival).
     */
    public static synchronized Host open(Path gameDir, Path worldDir, String playerName, GameType newWorld) {
        if (current != null) {
            LOGGER.warn("A host is still running; stopping it first");
            current.stop();
        }
        try {
            current = new Host(gameDir.toAbsolutePath().normalize(), worldDir.toAbsolutePath().normalize(), playerName, newWorld);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return current;
    }

    private static List<String> modIds(Collection<String> names) {
        List<String> out = new ArrayList<>();
        for (String n : names) {
            switch (n.strip()) {
                case "" -> { }
                case "skills" -> out.add("tycoonskills");
                case "retail" -> out.add("tycoonretail");
                case "litematica" -> out.addAll(List.of("litematica", "forgematica_printer"));
                default -> out.add(n.strip());
            }
        }
        return out;
    }

    private static ClassLoader loader() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        return cl != null ? cl : Host.class.getClassLoader();
    }

    // ---- mod loading (once per JVM) ----

    private static void loadMods(Set<String> ids) throws IOException {
        ClassLoader cl = loader();
        for (String name : VANILLA) {
            try {
                Class.forName(name, true, cl);
            } catch (ClassNotFoundException e) {
                LOGGER.debug("No {}", name);
            }
        }
        Money.init();

        // Roots holding a mods.toml are mods; the stand-ins' root holds the companions.
        Set<Path> roots = new LinkedHashSet<>();
        Set<String> declared = new LinkedHashSet<>();
        for (Enumeration<URL> e = cl.getResources("META-INF/neoforge.mods.toml"); e.hasMoreElements(); ) {
            URL toml = e.nextElement();
            declared.addAll(readModIds(toml));
            roots.add(rootOf(toml.toString(), "META-INF/neoforge.mods.toml"));
        }
        roots.add(Path.of(URI.create(Host.class.getProtectionDomain().getCodeSource().getLocation().toString())));
        LOGGER.info("Mods declared: {}; loaded: {}", declared, ids);

        List<Class<?>> mods = new ArrayList<>();
        List<Class<?>> subscribers = new ArrayList<>();
        for (Path root : roots) {
            for (String name : candidates(root)) {
                Class<?> c;
                try {
                    c = Class.forName(name, false, cl);
                } catch (ClassNotFoundException | LinkageError ex) {
                    continue;
                }
                Mod mod = c.getAnnotation(Mod.class);
                if (mod != null && ids.contains(mod.value()) && Arrays.asList(mod.dist()).contains(Dist.CLIENT)) mods.add(c);
                GameTestHolder holder = c.getAnnotation(GameTestHolder.class);
                if (holder != null && ids.contains(holder.value())) TEST_HOLDERS.add(c);
                EventBusSubscriber sub = c.getAnnotation(EventBusSubscriber.class);
                if (sub != null && (sub.modid().isEmpty() || ids.contains(sub.modid()))
                        && Arrays.asList(sub.value()).contains(Dist.CLIENT)) subscribers.add(c);
            }
        }
        // Common mods before client-only ones; the market after its companions.
        mods.sort(Comparator.<Class<?>, Boolean>comparing(c -> c.getAnnotation(Mod.class).dist().length == 1)
                .thenComparing(c -> c.getAnnotation(Mod.class).value().equals("tycoonmarket")));
        // NeoForge orders construction by the dependencies declared in mods.toml; the sort above
        // ignores them.
        for (Class<?> c : mods) construct(c, container(c.getAnnotation(Mod.class).value()));
        for (Class<?> c : subscribers) subscribe(c, c.getAnnotation(EventBusSubscriber.class));

        List<Registry<?>> registries = new ArrayList<>();
        BuiltInRegistries.REGISTRY.forEach(registries::add);
        registries.sort(Comparator.comparingInt(r -> r.key() == Registries.BLOCK ? 0 : r.key() == Registries.ITEM ? 1 : 2));
        for (Registry<?> r : registries) postModBus(new RegisterEvent(r));
        postModBus(new RegisterCapabilitiesEvent());
        postModBus(new RegisterPayloadHandlersEvent());
        FMLCommonSetupEvent setup = postModBus(new FMLCommonSetupEvent());
        setup.runWork();
        postModBus(new RegisterKeyMappingsEvent());
        postModBus(new RegisterMenuScreensEvent());
        LOGGER.info("Loaded mods {}: {} items, {} blocks", MODS.keySet(), BuiltInRegistries.ITEM.size(), BuiltInRegistries.BLOCK.size());
    }

    private static ModContainer container(String modId) {
        return MODS.computeIfAbsent(modId, id -> new ModContainer(id, new EventBus()));
    }

    private static <T extends Event> T postModBus(T event) {
        for (ModContainer mc : MODS.values()) mc.getEventBus().post(event);
        return event;
    }

    private static List<String> readModIds(URL toml) throws IOException {
        List<String> out = new ArrayList<>();
        String section = "";
        try (BufferedReader r = new BufferedReader(new InputStreamReader(toml.openStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                if (line.strip().startsWith("[")) section = line.strip();
                Matcher m = MOD_ID.matcher(line);
                // Only modId lines inside a [[mods]] section are read; NeoForge parses the whole
                // file as TOML.
                if (section.equals("[[mods]]") && m.find()) out.add(m.group(1));
            }
        }
        return out;
    }

    private static Path rootOf(String url, String suffix) {
        String root = url.substring(0, url.length() - suffix.length());
        if (root.startsWith("jar:")) root = root.substring(4, root.length() - 2); // jar:file:/x.jar!/
        return Path.of(URI.create(root));
    }

    /** Classes of a root whose bytes name the @Mod, @EventBusSubscriber or @GameTestHolder annotation. */
    private static List<String> candidates(Path root) throws IOException {
        List<String> out = new ArrayList<>();
        if (Files.isDirectory(root)) {
            try (Stream<Path> s = Files.walk(root)) {
                for (Path f : s.filter(p -> p.toString().endsWith(".class")).toList())
                    if (marked(Files.readAllBytes(f)))
                        out.add(className(root.relativize(f).toString().replace('\\', '/')));
            }
        } else if (Files.isRegularFile(root)) {
            try (JarFile jar = new JarFile(root.toFile())) {
                for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                    JarEntry entry = e.nextElement();
                    if (!entry.getName().endsWith(".class")) continue;
                    try (InputStream in = jar.getInputStream(entry)) {
                        if (marked(in.readAllBytes())) out.add(className(entry.getName()));
                    }
                }
            }
        }
        return out;
    }

    private static String className(String file) {
        return file.substring(0, file.length() - ".class".length()).replace('/', '.');
    }

    private static boolean marked(byte[] bytes) {
        // NeoForge finds these annotations by scanning each mod file with ASM; this only searches
        // the raw bytes for their descriptors.
        String s = new String(bytes, StandardCharsets.ISO_8859_1);
        return s.contains("Lnet/neoforged/fml/common/Mod;") || s.contains("Lnet/neoforged/fml/common/EventBusSubscriber;")
                || s.contains("Lnet/neoforged/neoforge/gametest/GameTestHolder;");
    }

    private static void construct(Class<?> modClass, ModContainer container) {
        LOGGER.info("Constructing {} ({})", modClass.getName(), container.getModId());
        try {
            // Takes the first declared constructor, private ones too; NeoForge requires exactly
            // one public constructor.
            Constructor<?> ctor = modClass.getDeclaredConstructors()[0];
            // Parameters of any other type get null; NeoForge refuses a constructor that asks for
            // them.
            Object[] args = Arrays.stream(ctor.getParameterTypes()).map(t -> t == IEventBus.class ? container.getEventBus()
                    : t == ModContainer.class ? container : t == Dist.class ? Dist.CLIENT : null).toArray();
            ctor.setAccessible(true);
            ctor.newInstance(args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException r) throw r;
            throw new IllegalStateException("Mod " + container.getModId() + " failed to construct", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Static @SubscribeEvent methods go to the bus the annotation names: the mod's bus or the game bus (the default). */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static void subscribe(Class<?> c, EventBusSubscriber sub) {
        for (Method m : c.getDeclaredMethods()) {
            if (!m.isAnnotationPresent(SubscribeEvent.class) || !Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 1)
                continue;
            Class<?> type = m.getParameterTypes()[0];
            // An empty modid goes to tycoonmarket's bus; NeoForge uses the mod whose file holds
            // the class.
            IEventBus bus = sub.bus() == EventBusSubscriber.Bus.MOD
                    ? container(sub.modid().isEmpty() ? "tycoonmarket" : sub.modid()).getEventBus() : NeoForge.EVENT_BUS;
            m.setAccessible(true);
            bus.addListener((Class) type, e -> EventBus.invoke(m, null, e));
        }
    }

    // ---- one server run ----

    private Host(Path gameDir, Path worldDir, String playerName, GameType newWorld) throws IOException {
        boolean fresh = !Files.exists(worldDir.resolve("level.dat"));
        Files.createDirectories(worldDir);
        LOGGER.info("Starting server on {}", worldDir);
        configs = new ConfigFiles(gameDir);
        configs.load(MODS.values());
        // With a player its client is attached, as in singleplayer; the game test server has neither.
        server = playerName != null ? new IntegratedServer(gameDir, worldDir) : new MinecraftServer(gameDir, worldDir);
        if (fresh && newWorld != null) server.setDefaultGameMode(newWorld);
        ServerLifecycleHooks.setCurrentServer(server);

        DataPacks packs = DataPacks.load(loader(), worldDir);
        int tags = packs.bindTags(BuiltInRegistries.ITEM, "item");
        int recipes = packs.loadRecipes(server.getRecipeManager());
        LOGGER.info("Loaded {} item tags and {} recipes", tags, recipes);
        AddReloadListenerEvent reload = NeoForge.EVENT_BUS.post(new AddReloadListenerEvent());
        for (PreparableReloadListener l : reload.getListeners()) l.onReload(packs);
        NeoForge.EVENT_BUS.post(new TagsUpdatedEvent());
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher(), new CommandBuildContext() { }));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        LOGGER.info("Server started");
        if (playerName == null) {
            player = null;
            return;
        }

        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + playerName).getBytes(StandardCharsets.UTF_8));
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(new GameProfile(id, playerName), false);
        player = new ServerPlayer(server, server.overworld(), cookie.gameProfile(), cookie.clientInformation());
        // The client is attached before the join posts PlayerLoggedInEvent, so what the mods send then reaches it.
        NetworkRegistry.setClientPlayer(player);
        Minecraft.attach(server, player, gameDir);
        server.getPlayerList().placeNewPlayer(new Connection(PacketFlow.SERVERBOUND), player, cookie);
        LOGGER.info("{} joined", playerName);
    }

    public MinecraftServer server() {
        return server;
    }

    public ServerPlayer player() {
        return player;
    }

    /** Runs n server ticks, each followed by a client tick. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(server));
            server.tick();
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
            Minecraft mc = Minecraft.getInstance();
            if (mc != null) mc.tick();
            configs.tick(MODS.values());
        }
    }

    /** Runs a chat command as the player (leading "/" optional); returns what the player was told meanwhile. */
    public List<String> command(String line) {
        backlog.addAll(drain());
        String cmd = line.strip();
        server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), cmd.startsWith("/") ? cmd.substring(1) : cmd);
        return drain();
    }

    /** What the player was told since the last call or command (ticks, joins). */
    public List<String> messages() {
        List<String> out = new ArrayList<>(backlog);
        backlog.clear();
        out.addAll(drain());
        return out;
    }

    private List<String> drain() {
        return player.drainMessages().stream().map(Component::getString).toList();
    }

    /** The player leaves, the world is saved and the server stops. */
    public synchronized void stop() {
        if (stopped) return;
        stopped = true;
        if (player != null) {
            Minecraft mc = Minecraft.getInstance();
            if (mc != null) mc.detach();
            NetworkRegistry.setClientPlayer(null);
            server.getPlayerList().remove(player);
        }
        server.stopServer();
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        ServerLifecycleHooks.setCurrentServer(null);
        if (current == this) current = null;
        LOGGER.info("Server stopped");
    }

    public static void main(String[] args) throws Exception {
        Path world = null;
        String name = "Dev";
        List<String> mods = new ArrayList<>();
        boolean gametest = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--world" -> world = Path.of(args[++i]);
                case "--player" -> name = args[++i];
                case "--mods" -> mods.addAll(Arrays.asList(args[++i].split(",")));
                case "--gametest" -> gametest = true;
                default -> throw new IllegalArgumentException("Unknown argument " + args[i]);
            }
        }
        if (gametest) {
            System.exit(GameTestServer.run(new LinkedHashSet<>(mods)) == 0 ? 0 : 1);
        }
        if (world != null) {
            print(start(world, name, new LinkedHashSet<>(mods)).messages());
        } else {
            load(new LinkedHashSet<>(mods));
            Minecraft.start(Path.of("run").toAbsolutePath(), name);
        }

        BlockingQueue<Optional<String>> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(Optional.of(line));
            } catch (IOException e) {
                LOGGER.error("stdin: {}", e.toString());
            }
            lines.add(Optional.empty());
        }, "stdin");
        reader.setDaemon(true);
        reader.start();

        long tickNanos = TimeUnit.MILLISECONDS.toNanos(50);
        long next = System.nanoTime() + tickNanos;
        boolean ended = false; // end of input ends a --world run, not the client of the title screen
        while (Minecraft.getInstance() == null || Minecraft.getInstance().isRunning()) {
            long wait = next - System.nanoTime();
            Optional<String> line = current != null && !ended && wait > 0 ? lines.poll(wait, TimeUnit.NANOSECONDS) : null;
            if (line == null) {
                if ((current == null || ended) && wait > 0) TimeUnit.NANOSECONDS.sleep(wait);
                if (current != null) {
                    current.tick(1);
                    print(current.messages());
                } else {
                    Minecraft.getInstance().tick();
                }
                next = Math.max(next + tickNanos, System.nanoTime() - 20 * tickNanos);
                continue;
            }
            if (line.isEmpty()) {
                if (world != null) break;
                ended = true;
                continue;
            }
            String cmd = line.get().strip();
            if (cmd.isEmpty() || cmd.startsWith("#")) continue;
            if (cmd.equals("stop") || cmd.equals("/stop")) break;
            print(current.command(cmd));
        }
        if (current != null) current.stop();
    }

    private static void print(List<String> messages) {
        messages.forEach(System.out::println);
        System.out.flush();
    }
}
