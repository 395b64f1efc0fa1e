/*
 * Downloads the game client jar and launches it in a separate JVM, keeping the installed version
 * in a shared properties file. isClientOutdated loads the local version and compares it with the
 * first line of the server's version file. run then streams the remote jar entry by entry into
 * game.jar, reports percent to an optional ProgressListener, records the new version in tidyUp,
 * and finally starts the jar and exits the launcher. The jar streams are opened in update and
 * closed in tidyUp, so those steps must run in that order.
 */
package Client;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;

import main.Main;

public class Client_2 extends Thread {

    /**
     * Static, so every instance reads and writes the same version values; loadProperties fills it,
     * and saveVersion and tidyUp store it.
     */
    public static Properties properties = new Properties();
    /**
     * Timing of update, set at its start and in tidyUp once the streams close; run prints the
     * difference.
     */
    long start;
    long end;
    private String latest = "";
    private boolean requiresUpdate = false;
    private int inputState = 0;
    private int totalSize = 0;
    private int block = 0;
    /**
     * Guards the connection setup so a second call to update reuses the streams already opened
     * instead of reconnecting.
     */
    private boolean startedDownload = false;
    private JarInputStream bufferedInput = null;
    private JarOutputStream fileOutput = null;
    private static final int BUFFER_SIZE = 2048;
    private byte[] bytes = new byte[BUFFER_SIZE];

    private ProgressListener progressListener;

    public void setProgressListener(ProgressListener listener) {
        this.progressListener = listener;
    }

    /**
     * Called on the downloading thread after each chunk with a value from 0 to 100.
     */
    public interface ProgressListener {
        void onProgress(int progress);
    }

    /**
     * Update failures are rethrown unchecked before launchJar is reached, so a broken download is
     * never started.
     */
    @Override
    public void run() {
        requiresUpdate = true;

        try {
            update();
        } catch (IOException e) {
            e.printStackTrace();
            throw new UncheckedIOException("Client update failed", e);
        }

        launchJar();
        System.out.println("The game was successfully updated in " + (end - start) + "ms");
    }

    private void update() throws IOException {
        start = System.currentTimeMillis();

        if (!startedDownload) {
            try {
                HttpURLConnection httpConn = (HttpURLConnection) Config.ClientUpdate().openConnection();
                httpConn.setRequestMethod("GET");
                httpConn.connect();

                // A missing or zero length is rejected because it is the divisor of the progress
                // calculation below.
                int contentLength = httpConn.getContentLength(); // Obtain file size
                if (contentLength <= 0) {
                    throw new IOException("Unable to determine content length.");
                }
                System.out.println("Content length: " + contentLength);

                // JarInputStream reads the manifest itself and does not return it as an entry, so
                // it is handed to JarOutputStream to be written back; without it the copied jar
                // would lack the main-class entry that java -jar needs.
                bufferedInput = new JarInputStream(httpConn.getInputStream());
                File outputDir = new File(Config.getClientSystemLocation());
                if (!outputDir.exists()) {
                    outputDir.mkdirs();
                }
                File outputFile = new File(outputDir, "game.jar");
                fileOutput = new JarOutputStream(new FileOutputStream(outputFile), bufferedInput.getManifest());
                startedDownload = true;

                totalSize = contentLength;
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }

        try {
            long totalBytesWritten = 0;
            JarEntry currentEntry;
            while ((currentEntry = bufferedInput.getNextJarEntry()) != null) {
                // Only the name is copied; the output stream chooses compression and fills the
                // remaining entry fields itself.
                fileOutput.putNextEntry(new JarEntry(currentEntry.getName()));

                int bytesRead;
                // read returns -1 at the end of the current entry, which ends this inner loop and
                // moves on to the next entry.
                while ((bytesRead = bufferedInput.read(bytes, 0, bytes.length)) != -1) {
                    totalBytesWritten += bytesRead;

                    fileOutput.write(bytes, 0, bytesRead);

                    // Calcular el progreso
                    int progress = (int) ((totalBytesWritten / (double) totalSize) * 100);
                    // Counted bytes are uncompressed entry data while totalSize is the compressed
                    // download length, so the ratio can run past 100; for example 3000 bytes
                    // written against 2000 gives 150, shown as 100.
                    progress = Math.min(progress, 100); // Asegurarse de que no pase del 100%
                    System.out.println("Download progress: " + progress + "%");

                    // Actualizar la barra de progreso
                    if (progressListener != null) {
                        progressListener.onProgress(progress);
                    }
                }
                System.out.println("Block written. Total bytes written: " + totalBytesWritten);
            }
            System.out.println("No more entries, download finished.");

            // tidyUp closes both streams, so the jar file is complete before run launches it.
            tidyUp();
        } catch (IOException e) {
            e.printStackTrace();
            // Both streams are closed here because tidyUp is skipped on failure.
            bufferedInput.close();
            fileOutput.close();
            throw e;
        }
    }

    private void tidyUp() {
        requiresUpdate = false;

        // The version is fetched again from the server rather than reused from isClientOutdated; a
        // null or blank answer leaves the stored version unchanged.
        latest = getLatestVersion();
        if (latest != null && !latest.trim().isEmpty()) {
            properties.setProperty("version", latest);
            saveVersion(latest);
        } else {
            System.out.println("Warning: No latest version to save!");
        }

        // Overwrites the file that saveVersion just wrote, storing the same properties with an
        // empty comment line. The jar output is closed only here, which writes its central
        // directory, and end is recorded after that.
        try (FileOutputStream stream = new FileOutputStream(Config.ClientVersionCheck().getPath(), false)) {
            properties.store(stream, "");
            bufferedInput.close();
            fileOutput.close();
            end = System.currentTimeMillis();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Main.getSplash().dispose();
    }

    /**
     * Starts a separate java process on the downloaded jar without waiting for it, then gives it
     * one second before exiting this JVM with status 0. A start failure is rethrown unchecked and
     * the launcher stays open.
     */
    public void launchJar() {
        String path = Config.getClientSystemLocation() + "/" + "game.jar";
        ProcessBuilder builder = new ProcessBuilder("java", "-jar", path);
        try {
            builder.start();
        } catch (IOException e) {
            System.out.println("Failed to launch jar");
            throw new UncheckedIOException("Failed to launch jar", e);
        }

        try {
            System.out.println("Game JAR launched. Closing launcher...");
            Thread.sleep(1000);
            System.exit(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns only the first line, untrimmed, or null when the read fails or the file is empty.
     */
    public static String getLatestVersion() {
        try {
            URL obj = new URL(Config.DOWNLOADS_URL + "version.txt");
            BufferedReader in = new BufferedReader(new InputStreamReader(obj.openStream()));
            String version = in.readLine();
            in.close();
            return version;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A null latest version, as after a network failure, counts as outdated so the update is
     * attempted; any exception does the same.
     */
    public boolean isClientOutdated() {
        try {
            loadProperties();
            String current = properties.getProperty("version", "0.0.0").trim();
            latest = getLatestVersion();
            if (current.isEmpty()) current = "0.0.0";
            System.out.println("Current version: " + current + " vs " + latest);
            return latest == null || !current.equals(latest);
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    /**
     * A missing or empty file is seeded with "0.0.0" through saveVersion; otherwise the file's
     * keys are loaded into the static properties.
     */
    public void loadProperties() {
        File version_file = Config.ClientVersionCheck();

        if (!version_file.exists() || version_file.length() == 0) {
            System.out.println("Version file not found or empty, creating a new one...");
            saveVersion("0.0.0");
        } else {
            try (FileInputStream fis = new FileInputStream(version_file)) {
                properties.load(fis);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Blank input is ignored so a failed server read never overwrites a real version. The value is
     * trimmed before storing, and write errors are only printed.
     */
    private void saveVersion(String version) {
        if (version == null || version.trim().isEmpty()) {
            System.out.println("Warning: Tried to save an empty version. Skipping...");
            return;
        }

        File version_file = Config.ClientVersionCheck();
        properties.setProperty("version", version.trim());

        try (FileOutputStream fos = new FileOutputStream(version_file)) {
            properties.store(fos, "Client Version");
            System.out.println("Saved version: " + version);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
