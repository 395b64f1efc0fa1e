// Stand-in for the game client that the download server serves as GameClient.jar:
// stubs/serve builds it into that jar. It only opens a small window.
import javax.swing.JFrame;

public class GameClient {

    public static void main(String[] args) {
        JFrame frame = new JFrame("Game client");
        frame.setSize(320, 200);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }
}
