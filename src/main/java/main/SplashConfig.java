/*
 * Supplies the splash image URL from the splash.url system property or a built-in default; a
 * malformed value throws MalformedURLException.
 */
package main;

import java.net.MalformedURLException;
import java.net.URL;

public class SplashConfig {

	public static final URL SplashScreen() throws MalformedURLException {
		return new URL(System.getProperty("splash.url", "https://ravenfall.example/downloads/logo-splash.png"));
	}

}
