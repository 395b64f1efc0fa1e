/*
 * Builds the download and install locations: the server base comes from the downloads.url system
 * property with a built-in default, and client files live in a folder under the user's home
 * directory.
 */
package Client;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class Config {

    public static final String DOWNLOADS_URL = System.getProperty("downloads.url", "https://downloads.example/");

    @SuppressWarnings("deprecation")
    public static final URL ClientUpdate() throws MalformedURLException {
        return new URL(DOWNLOADS_URL + "GameClient.jar");
    }

    public static String getClientSystemLocation() {
        return System.getProperty("user.home") + "/" + "Exiled06" + "/";
    }

    public static File ClientVersionCheck() {
        return new File(getClientSystemLocation() + "version.properties");
    }
}
