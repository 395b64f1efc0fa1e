/*
 * Keeps a local resource cache in a hidden folder under the user's home directory in step with a
 * copy on the download server. checkAndUpdateCache compares the version string served next to the
 * archive with the one saved locally. When they differ, downloadAndExtractCache fetches the zip,
 * unpacks it into the folder, deletes the archive and records the new version. Phase text and
 * percent go to the UI through updateStatus while all work runs on the caller's thread. Download
 * and extraction failures surface as UncheckedIOException.
 */
package Client;

import GUI.UI;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class CacheManager {
    private static final String CACHE_DIR = System.getProperty("user.home") + "/.exiled06cache/";
    private static final String CACHE_VERSION_FILE = CACHE_DIR + "cache_version.txt";
    private static final String CACHE_ZIP_URL = Config.DOWNLOADS_URL + "cache.zip";
    private static final String CACHE_VERSION_URL = Config.DOWNLOADS_URL + "cache_version.txt";

    /**
     * Any difference between the two strings counts as outdated, not only a newer number; with no
     * local file the local side reads as "0.0.0".
     */
    public static boolean isCacheOutdated() {
        try {
            String latestVersion = getLatestCacheVersion();
            String currentVersion = getCurrentCacheVersion();
            return !latestVersion.equals(currentVersion);
        } catch (IOException e) {
            e.printStackTrace();
            return true; // Asumimos que necesita actualizarse si no puede leer las versiones
        }
    }

    /**
     * The version file is written only after unzip returns, so a failed download or extraction
     * leaves the old version on disk and the next check tries again. The latest version is fetched
     * a second time here rather than reused from the check.
     */
    public static void downloadAndExtractCache(UI ui) {
        try {
            ui.updateStatus("Downloading cache...", 0);
            System.out.println("Downloading cache...");

            // The folder must exist before FileOutputStream can create the zip inside it.
            File cacheDir = new File(CACHE_DIR);
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }

            File cacheZip = new File(CACHE_DIR + "cache.zip");
            downloadFile(CACHE_ZIP_URL, cacheZip, ui);

            ui.updateStatus("Extracting cache...");
            System.out.println("Extracting cache...");

            unzipFile(cacheZip, CACHE_DIR);
            cacheZip.delete(); // Eliminar el archivo zip después de extraer

            String latestVersion = getLatestCacheVersion();
            saveCurrentCacheVersion(latestVersion);

            System.out.println("Cache update complete.");
        } catch (IOException e) {
            e.printStackTrace();
            // Wrapped unchecked so callers with no throws clause, such as checkAndUpdateCache and
            // the launcher's background worker, still pass the failure on.
            throw new UncheckedIOException("Cache update failed", e);
        }
    }

    private static String getLatestCacheVersion() throws IOException {
        return readFromURL(CACHE_VERSION_URL);
    }

    private static String getCurrentCacheVersion() {
        try {
            return new String(Files.readAllBytes(Paths.get(CACHE_VERSION_FILE))).trim();
        } catch (IOException e) {
            return "0.0.0";
        }
    }

    /**
     * Uses the platform default charset and replaces any earlier content of the file.
     */
    private static void saveCurrentCacheVersion(String version) throws IOException {
        Files.write(Paths.get(CACHE_VERSION_FILE), version.getBytes());
    }

    /**
     * Streams the response in 4 KB chunks and reports percent after each chunk. Example: with a
     * content length of 8192, after the first 4096 bytes progress is (4096/8192)*100 = 50. When
     * the server sends no length, getContentLength returns -1 and progress stays at 0 while the
     * bytes still download.
     */
    private static void downloadFile(String url, File destination, UI ui) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("GET");

        int totalSize = conn.getContentLength();
        int downloadedSize = 0;

        try (InputStream in = conn.getInputStream();
             FileOutputStream out = new FileOutputStream(destination)) {
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
                downloadedSize += bytesRead;
                int progress = totalSize > 0 ? (int) ((downloadedSize / (double) totalSize) * 100) : 0;
                ui.updateStatus("Downloading cache... " + progress + "%", progress);
            }
        }
    }

    private static void unzipFile(File zipFile, String destDir) throws IOException {
        // The trailing separator stops a sibling folder whose name merely begins with the
        // destination name from passing the prefix test below.
        String destPath = new File(destDir).getCanonicalPath() + File.separator;
        try (ZipInputStream zipIn = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            while ((entry = zipIn.getNextEntry()) != null) {
                File newFile = new File(destDir, entry.getName());
                // Skip entries that would be written outside the destination directory
                if (!newFile.getCanonicalPath().startsWith(destPath)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    newFile.mkdirs();
                } else {
                    // Parents are created because an archive need not list a directory entry
                    // before the files inside it.
                    new File(newFile.getParent()).mkdirs();
                    try (FileOutputStream out = new FileOutputStream(newFile)) {
                        byte[] buffer = new byte[4096];
                        int bytesRead;
                        // read returns -1 at the end of the current entry, not of the whole
                        // archive, so this loop copies exactly one file.
                        while ((bytesRead = zipIn.read(buffer)) != -1) {
                            out.write(buffer, 0, bytesRead);
                        }
                    }
                }
            }
        }
    }

    /**
     * Lines are joined without separators and the whole result is trimmed, so a body of "1.2\n"
     * yields "1.2".
     */
    private static String readFromURL(String urlString) throws IOException {
        StringBuilder content = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(urlString).openStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                content.append(line);
            }
        }
        return content.toString().trim();
    }

    /**
     * Runs synchronously, which is why the UI calls it from its background worker; an
     * UncheckedIOException from the download propagates to the caller.
     */
    public static void checkAndUpdateCache(UI ui) {
        if (isCacheOutdated()) {
            ui.updateStatus("Cache is outdated. Downloading new cache...");
            System.out.println("Cache is outdated. Downloading new cache...");
            downloadAndExtractCache(ui);
        } else {
            ui.updateStatus("Cache is up to date.");
            System.out.println("Cache is up to date.");
        }
    }
}
