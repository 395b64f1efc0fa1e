package Client;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class Config {

    @SuppressWarnings("deprecation")
    public static final URL ClientUpdate() throws MalformedURLException {
        return new URL("https://downloads.example/GameClient.jar");
    }

    public static String getClientSystemLocation() {
        String os = System.getProperty("user.home");

        return os + "/" + "Exiled06" + "/";
    }

    public static File ClientVersionCheck() {
        return new File(getClientSystemLocation() + "version.properties");
    }
}
