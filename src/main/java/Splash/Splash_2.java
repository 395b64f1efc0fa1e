/*
 * Builds an undecorated, always-on-top splash window sized to an image read from the configured
 * URL, or an empty 500 by 500 window if loading fails.
 */
package Splash;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.MalformedURLException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

import main.SplashConfig;

public class Splash_2 extends JFrame {

	private BufferedImage img;
	private ImageIcon splashImg;
	private JLabel splashLbl;

	public Splash_2() {
		super("Ravenfall Client Updater");

		init();
	}

	private void init() {
		try {
			img = ImageIO.read(SplashConfig.SplashScreen());
			splashImg = new ImageIcon(img);
			splashLbl = new JLabel(splashImg);
		}
		catch (MalformedURLException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}

		System.out.println("Splash loaded");
		setResizable(false);
		setAlwaysOnTop(true);

		// img stays null on a caught exception, and ImageIO.read can also return null, so every
		// image use below is guarded.
		if (img != null) setSize(splashImg.getIconWidth(), splashImg.getIconHeight());
		else setSize(500, 500);

		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		setLocationRelativeTo(null);
		// Undecorating only works before the frame becomes displayable, and the translucent
		// background needs an undecorated frame, so both happen here before the caller shows it.
		setUndecorated(true);
		setBackground(new Color(0, 0, 0, 0));

		if (img != null) splashLbl.setBounds(0, 0, splashImg.getIconWidth(), splashImg.getIconHeight());

		getContentPane().setLayout(null);

		if (img != null) getContentPane().add(splashLbl);
	}
}
