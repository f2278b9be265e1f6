// Stand-in for the Dietist Net program that AlteVan downloads and starts (the real program is not to be had here).
package dietist;

import javax.swing.JFrame;
import javax.swing.JLabel;

public class Dietist {

    public static void main(String[] args) {
        String text = "Dietist Net stand-in: arguments " + String.join(" ", args)
                + ", dietistType " + System.getProperty("dietistType");
        System.out.println(text);
        JFrame frame = new JFrame("Dietist Net");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.add(new JLabel(text));
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }
}
