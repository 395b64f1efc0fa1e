/*
 * Drives the whole launcher end to end inside the test JVM: a loopback HTTP server serves the
 * splash image, version files, a cache zip and a client jar from the shared site map, and each
 * test edits that map or the files on disk before starting main.Main. A security manager installed
 * once turns the launcher's final System.exit into a released semaphore permit and counts each
 * started java process. The tests then read the request log, the extracted files and the recorded
 * versions. freshSite must run before each test so that every run begins with no cache, no client
 * and the default downloads.
 */
package GUI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Client.CacheManager;
import Client.Config;
import com.sun.net.httpserver.HttpServer;
import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;
import main.Main;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Starts the launcher as a user does, main.Main then a click on the play button, against a loopback download server. */
class LauncherTest {
    /**
     * Bodies the server returns, keyed by request path without its leading slash; a key that is
     * absent yields a 404.
     */
    private static final Map<String, byte[]> site = new ConcurrentHashMap<>();
    /**
     * Every path the launcher requested since the last reset, in arrival order, so tests can check
     * that a download was skipped.
     */
    private static final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Gets one permit for each exit that was refused; play waits on it and failure expects none.
     */
    private static final Semaphore exits = new Semaphore(0);
    private static final AtomicInteger gamesStarted = new AtomicInteger();
    private static HttpServer server;
    private static Path home;
    private static Path cacheDir;
    private static Path clientDir;

    @BeforeAll
    static void serve() throws Exception {
        // Points user.home at a fresh temp folder before the launcher classes are first touched
        // below, so that any paths taken from it land there.
        home = Files.createTempDirectory("home");
        System.setProperty("user.home", home.toString());
        // Port 0 lets the system pick a free port, and backlog 0 takes the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Strips the leading slash so "/version.txt" matches the site key "version.txt".
            String name = exchange.getRequestURI().getPath().substring(1);
            requests.add(name);
            byte[] body = site.getOrDefault(name, "Not found".getBytes());
            // The length is known in advance, so each response is sent with a fixed size instead
            // of chunked.
            exchange.sendResponseHeaders(site.containsKey(name) ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        System.setProperty("downloads.url", base);
        System.setProperty("splash.url", base + "logo-splash.png");

        // CACHE_DIR is a private static field, so it is read by reflection with a null target.
        Field cache = CacheManager.class.getDeclaredField("CACHE_DIR");
        cache.setAccessible(true);
        cacheDir = Path.of((String) cache.get(null));
        clientDir = Path.of(Config.getClientSystemLocation());

        // The launcher ends with System.exit(0): count it and refuse it (EXIT_ON_CLOSE only asks), and count the game it starts.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExec(String cmd) {
                // The game counts only when the command is exactly "java"; the process is still
                // allowed to start.
                if (cmd.equals("java")) gamesStarted.incrementAndGet();
            }

            @Override
            public void checkExit(int status) {
                // A real System.exit reaches this check through Runtime.exit, whereas a frame that
                // sets EXIT_ON_CLOSE calls checkExit directly, so only the first is counted and
                // refused.
                if (StackWalker.getInstance().walk(frames -> frames.anyMatch(f -> f.getClassName().equals("java.lang.Runtime")))) {
                    exits.release();
                    throw new SecurityException("exit " + status);
                }
            }
        });
    }

    @AfterAll
    static void stop() {
        System.setSecurityManager(null);
        server.stop(0);
    }

    @BeforeEach
    void freshSite() throws IOException {
        for (Path path : List.of(cacheDir, clientDir, home.resolve("outside.txt"))) {
            if (Files.exists(path)) {
                try (Stream<Path> walk = Files.walk(path)) {
                    // Reverse path order visits children before their folder, because File.delete
                    // cannot remove a folder that is not empty.
                    walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                }
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 300 by 200 image, so the splash size asserted later can only come from this file.
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", png);
        site.put("logo-splash.png", png.toByteArray());
        site.put("version.txt", "1.0\n".getBytes());
        site.put("GameClient.jar", jar("1.0"));
        site.put("cache_version.txt", "2\n".getBytes());
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            // Each entry holds its own name as text; the third climbs one folder up, so the tests
            // can check that no stray file appears outside the cache folder.
            for (String name : List.of("readme.txt", "data/maps.txt", "../outside.txt")) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes());
            }
        }
        site.put("cache.zip", zip.toByteArray());
        requests.clear();
        // Drops any exit permit left by an earlier test so that it cannot satisfy the next wait.
        exits.drainPermits();
        gamesStarted.set(0);
    }

    @AfterEach
    void closeWindows() {
        // Disposing every frame means the next start finds only the window opened by its own run.
        for (Frame frame : Frame.getFrames()) frame.dispose();
    }

    @Test
    void startShowsTheSplashThenTheLauncherWindow() throws Exception {
        List<Window> opened = new CopyOnWriteArrayList<>();
        AWTEventListener listener = e -> {
            if (e.getID() == WindowEvent.WINDOW_OPENED) opened.add(((WindowEvent) e).getWindow());
        };
        Toolkit.getDefaultToolkit().addAWTEventListener(listener, AWTEvent.WINDOW_EVENT_MASK);
        UI ui = start();
        // Running an empty task on the event thread first delivers any queued WINDOW_OPENED events
        // before the listener is removed.
        SwingUtilities.invokeAndWait(() -> { });
        Toolkit.getDefaultToolkit().removeAWTEventListener(listener);

        // The splash must open before the launcher window, and must already be disposed when the
        // UI is shown.
        assertEquals(List.of(Main.getSplash(), ui), opened);
        assertEquals(new Dimension(300, 200), Main.getSplash().getSize());
        assertFalse(Main.getSplash().isDisplayable());
        assertTrue(ui.playButton.isShowing());
    }

    @Test
    void splashIsAPlainFrameWhenItsImageCannotBeRead() throws Exception {
        site.remove("logo-splash.png");
        start();
        // With the image answering 404, the splash falls back to 500 by 500.
        assertEquals(new Dimension(500, 500), Main.getSplash().getSize());
    }

    @Test
    void outdatedCacheIsExtractedInsideTheCacheFolderAndItsVersionRecorded() throws Exception {
        // The recorded "1" is older than the served "2", so the cache must be fetched and
        // unpacked.
        recordCache("1");
        play();
        assertEquals("readme.txt", Files.readString(cacheDir.resolve("readme.txt")));
        assertEquals("data/maps.txt", Files.readString(cacheDir.resolve("data/maps.txt")));
        assertFalse(Files.exists(home.resolve("outside.txt")));
        assertFalse(Files.exists(cacheDir.resolve("cache.zip")));
        assertEquals("2", Files.readString(cacheDir.resolve("cache_version.txt")));
    }

    @Test
    void failedCacheDownloadIsShownAndNothingElseDone() throws Exception {
        // Without the zip the cache step fails, and the client must then never be requested.
        site.remove("cache.zip");
        assertEquals("Cache update failed", failure());
        assertFalse(requests.contains("GameClient.jar"));
    }

    @Test
    void currentCacheDownloadsNothing() throws Exception {
        recordCache("2");
        play();
        assertFalse(requests.contains("cache.zip"));
    }

    @Test
    void firstInstallDownloadsTheClientRecordsItsVersionAndStartsIt() throws Exception {
        play();
        assertEquals(Map.of("game/version.txt", "1.0"), entries(clientDir.resolve("game.jar")));
        assertEquals("1.0", recordedVersion());
        assertEquals(1, gamesStarted.get());
    }

    @Test
    void outdatedClientIsReplacedAndTheNewVersionRecorded() throws Exception {
        recordClient("0.9");
        Files.write(clientDir.resolve("game.jar"), jar("0.9"));
        play();
        assertEquals(Map.of("game/version.txt", "1.0"), entries(clientDir.resolve("game.jar")));
        assertEquals("1.0", recordedVersion());
        assertEquals(1, gamesStarted.get());
    }

    @Test
    void failedClientDownloadIsShownAndNothingStarted() throws Exception {
        recordClient("0.9");
        site.remove("GameClient.jar");
        assertEquals("Client update failed", failure());
    }

    @Test
    void clientWithoutARecordedVersionIsUpdated() throws Exception {
        // The folder exists but holds no version.properties, which must still count as outdated.
        Files.createDirectories(clientDir);
        play();
        assertTrue(requests.contains("GameClient.jar"));
        assertEquals("1.0", recordedVersion());
    }

    @Test
    void equalVersionsStartTheGameWithoutDownloadingIt() throws Exception {
        // Both recorded versions match what the server offers, so nothing is downloaded and the
        // game starts directly.
        recordCache("2");
        recordClient("1.0");
        UI ui = play();
        assertFalse(requests.contains("GameClient.jar"));
        assertEquals("Loading client..", ui.statusLabel.getText());
        assertEquals(356, ui.loadingInsidePanel.getWidth());
        assertEquals(1, gamesStarted.get());
    }

    private static UI start() {
        Main.main(new String[0]);
        // Picks the launcher window that is showing; orElseThrow fails the test if main did not
        // open one.
        return (UI) Arrays.stream(Frame.getFrames()).filter(f -> f instanceof UI && f.isShowing()).findFirst().orElseThrow();
    }

    private static UI play() throws Exception {
        UI ui = start();
        // The click runs on the event thread; the launcher then works on its own, and its exit is
        // awaited below.
        SwingUtilities.invokeAndWait(ui.playButton::doClick);
        assertTrue(exits.tryAcquire(30, TimeUnit.SECONDS), "the launcher closes");
        return ui;
    }

    /** Clicks play on a launcher that must fail: it stays open, starts no game and shows why. */
    private static String failure() throws Exception {
        UI ui = start();
        SwingUtilities.invokeAndWait(ui.playButton::doClick);
        // Polls at most 100 times with 100 ms pauses, about 10 seconds, until the status reports a
        // failure.
        for (int i = 0; i < 100 && !ui.statusLabel.getText().endsWith("failed"); i++) Thread.sleep(100);
        // Waits two more seconds to make sure no exit follows the failure.
        assertFalse(exits.tryAcquire(2, TimeUnit.SECONDS), "the launcher stays open");
        assertEquals(0, gamesStarted.get());
        return ui.statusLabel.getText();
    }

    private static void recordCache(String version) throws IOException {
        Files.createDirectories(cacheDir);
        Files.writeString(cacheDir.resolve("cache_version.txt"), version);
    }

    private static void recordClient(String version) throws IOException {
        Files.createDirectories(clientDir);
        // Written in properties form, "version=0.9", the same form that recordedVersion reads
        // back.
        Files.writeString(clientDir.resolve("version.properties"), "version=" + version + "\n");
    }

    private static String recordedVersion() throws IOException {
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(clientDir.resolve("version.properties"))) {
            properties.load(in);
        }
        return properties.getProperty("version");
    }

    private static byte[] jar(String version) throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream out = new JarOutputStream(bytes, manifest)) {
            out.putNextEntry(new JarEntry("game/version.txt"));
            // The jar's only entry holds the version text, so jar("0.9") and jar("1.0") can be
            // told apart by entries.
            out.write(version.getBytes());
        }
        return bytes.toByteArray();
    }

    private static Map<String, String> entries(Path jar) throws IOException {
        Map<String, String> entries = new HashMap<>();
        try (JarInputStream in = new JarInputStream(Files.newInputStream(jar))) {
            // JarInputStream reads the manifest separately, so only game/version.txt ends up in
            // the map.
            for (JarEntry entry; (entry = in.getNextJarEntry()) != null; ) {
                entries.put(entry.getName(), new String(in.readAllBytes()));
            }
        }
        return entries;
    }
}
