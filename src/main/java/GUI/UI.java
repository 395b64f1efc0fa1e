/*
 * Shows the launcher window and drives the update when the play button is pressed. Components are
 * placed by absolute bounds on the frame's layered pane: the background at the default layer, the
 * play button above it, and a hidden progress bar with a shadowed status label on top. Pressing
 * play swaps the button for the bar and runs UpdateWorker, which checks the resource cache, then
 * installs, updates or directly launches the client jar. updateStatus and the worker's listener
 * turn a 0 to 100 percent into the width of the inner bar.
 */
package GUI;

import Client.CacheManager;
import Client.Client_2;
import Client.Config;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;

import main.Main;

public class UI extends JFrame {
    private ImageIcon BG;
    private JLabel Lbl;
    private ImageIcon Favicon;
    JButton playButton = new JButton(); 
    JLabel statusLabel = new JLabel("Loading...", SwingConstants.CENTER); 
    JLabel statusLabelShadow = new JLabel("Loading...", SwingConstants.CENTER); 
    JPanel loadingPanel = new JPanel();
    JPanel loadingInsidePanel = new JPanel();
    /**
     * Frame size in pixels; the component bounds below are computed from these two values.
     */
    int Width = 480;
    int Height = 600;

    public UI() throws IOException {
        System.out.println("Init UI");
        initialize();
    }

    public void initialize() throws IOException {
        Favicon = new ImageIcon(this.getClass().getResource("favicon.png"));
        BG = new ImageIcon(this.getClass().getResource("FrameBG.png"));
        this.setIconImage(Favicon.getImage());
        Lbl = new JLabel(BG);
        Lbl.setSize(Width, Height);
        System.out.println("Set images");

        JLayeredPane layeredPane = this.getLayeredPane();
        layeredPane.add(Lbl, JLayeredPane.DEFAULT_LAYER);

        loadingPanel.setBackground(Color.BLACK);
        // With 480 by 600 this centres a 360-pixel bar at x = 240 - 180 = 60, y = 600 - 180 = 420.
        loadingPanel.setBounds((Width / 2) - 180, Height - 180, 360, 34);
        loadingPanel.setVisible(false);

        loadingInsidePanel.setBackground(new Color(140, 17, 17));
        // Starts 1 pixel wide, inset 2 pixels inside the bar; its width is what shows progress.
        loadingInsidePanel.setBounds(2, 2, 1, 30);
        loadingInsidePanel.setVisible(false);

        // Null layout so the labels and inner bar keep the exact bounds set on them.
        loadingPanel.setLayout(null);
        System.out.println("Loading panel");
        loadingPanel.setBorder(BorderFactory.createLineBorder(new Color(140, 17, 17), 1));

        try {
            BufferedImage originalImage = ImageIO.read(this.getClass().getResource("World1.png"));
            BufferedImage scaledImage = new BufferedImage(150, 118, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = scaledImage.createGraphics();
            g2d.drawImage(originalImage, 0, 0, 150, 118, null);
            g2d.dispose();

            playButton.setIcon(new ImageIcon(scaledImage));
            // x = 240 - 75 - 2 = 163 and y = 370, so the button covers the area where the bar
            // appears; the bar stays hidden until the button is hidden.
            playButton.setBounds(Width / 2 - 75 - 2, Height - 230, 150, 118);
            playButton.setContentAreaFilled(false);
            playButton.setBorderPainted(false);
            playButton.setOpaque(false);
            layeredPane.add(playButton, JLayeredPane.PALETTE_LAYER);
        } catch (Exception e) {
            // If the image cannot be read, the play button is never added to the frame, yet the
            // window still opens.
            System.out.println(e);
        }

        layeredPane.add(loadingPanel, JLayeredPane.MODAL_LAYER);

        statusLabel.setText("Checking files...");
        statusLabelShadow.setText("Checking files...");
        statusLabel.setFont(new Font("Helvetica", Font.BOLD, 13));
        statusLabelShadow.setFont(new Font("Helvetica", Font.BOLD, 13));
        statusLabel.setForeground(Color.WHITE);
        statusLabelShadow.setForeground(Color.BLACK);
        statusLabel.setBounds(0, 0, 360, 34);  
        // The shadow sits 1 pixel down and right of the white text.
        statusLabelShadow.setBounds(1, 1, 360, 34);  

        // Under a null layout, components added earlier are painted on top, so the white label
        // covers its shadow and both cover the inner bar.
        loadingPanel.add(statusLabel);
        loadingPanel.add(statusLabelShadow);
        loadingPanel.add(loadingInsidePanel);

        statusLabel.setVisible(false);
        statusLabelShadow.setVisible(false);

        playButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                playButton.setVisible(false);
                statusLabel.setVisible(true);
                statusLabelShadow.setVisible(true);
                loadingPanel.setVisible(true);
                loadingInsidePanel.setVisible(true);

                // SwingWorker runs the update off the event thread so the window keeps repainting
                // during the download.
                new UpdateWorker().execute();
            }
        });

        System.out.println("Loaded frame");
        this.setTitle("Exiled06 Launcher");
        this.setSize(Width, Height);
        this.setLayout(null);
        this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        this.setLocationRelativeTo(null);
        this.setResizable(false);
        this.setVisible(true);

        Main.getSplash().dispose(); 
    }

    public void updateStatus(String text) {
        statusLabel.setText(text);
        statusLabelShadow.setText(text);
    }

    public void updateStatus(String text, int progress) {
        statusLabel.setText(text);
        statusLabelShadow.setText(text);
        // Inner width is progress/100 of 356, the bar's 360 pixels minus a 2-pixel inset on each
        // side; for example 50 gives 178.
        loadingInsidePanel.setBounds(2, 2, (int) ((progress / 100.0) * 356), 30);
    }

    private class UpdateWorker extends SwingWorker<Void, Void> {
        @Override
        protected Void doInBackground() throws Exception {
            Client_2 updater = new Client_2();

            // The cache is refreshed first; if it throws, the client step never runs and done
            // shows the message.
            CacheManager.checkAndUpdateCache(UI.this);

            updater.loadProperties();

            updater.setProgressListener(new Client_2.ProgressListener() {
                @Override
                public void onProgress(int progress) {
                    statusLabel.setText("Downloading: " + progress + "%");
                    statusLabelShadow.setText("Downloading: " + progress + "%");
                    loadingInsidePanel.setBounds(2, 2, (int) ((progress / 100.0) * 356), 30);
                }
            });

            // No install folder means a first install: the folder is created and the jar
            // downloaded without a version comparison.
            if (!new File(Config.getClientSystemLocation()).exists()) {
                statusLabel.setText("Starting download...");
                statusLabelShadow.setText("Starting download...");
                new File(Config.getClientSystemLocation()).mkdirs();
                // run is called directly rather than through start, so the download executes on
                // this worker thread and, after launching the game, ends the process here.
                updater.run();

            } else if (updater.isClientOutdated()) {
                statusLabel.setText("Client is outdated! Starting update...");
                statusLabelShadow.setText("Client is outdated! Starting update...");
                updater.run();

            } else {
                statusLabel.setText("Loading client..");
                statusLabelShadow.setText("Loading client..");
                // Up to date: the bar is filled to its full 356 pixels before launching.
                loadingInsidePanel.setBounds(2, 2, 356, 30);
                updater.launchJar();
            }

            return null;
        }

        @Override
        protected void done() {
            // get rethrows a doInBackground failure wrapped in an ExecutionException, so the
            // message of the original exception is what the label shows.
            try {
                get();
            } catch (Exception e) {
                updateStatus(e.getCause().getMessage());
            }
        }
    }
}
