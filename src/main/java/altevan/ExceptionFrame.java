/*
 * Builds a window split into two equal rows, each a caption over a scrolling text area, and hands
 * out the captions and text areas through getters so the caller can fill in the text. The
 * constructor does not make the window visible.
 */
package altevan;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The window StartDummy shows when the program files can not be downloaded:
 * a heading over the explanation and a caption over the stack trace.
 * Closing it ends the program.
 */
public class ExceptionFrame extends JFrame {

    JLabel jLabel1 = new JLabel("Dietist Net could not be started");
    JLabel jLabel2 = new JLabel("Details");
    JTextArea message = new JTextArea(12, 60);
    JTextArea errorMessage = new JTextArea(12, 60);

    public ExceptionFrame() {
        super("Dietist Net");
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        // Only the explanation wraps at word boundaries; the details area keeps its lines as
        // given, so long stack-trace lines scroll sideways.
        message.setLineWrap(true);
        message.setWrapStyleWord(true);
        JPanel top = new JPanel(new BorderLayout());
        top.add(jLabel1, BorderLayout.NORTH);
        top.add(new JScrollPane(message), BorderLayout.CENTER);
        JPanel bottom = new JPanel(new BorderLayout());
        bottom.add(jLabel2, BorderLayout.NORTH);
        bottom.add(new JScrollPane(errorMessage), BorderLayout.CENTER);
        // Two rows in one column give the explanation and the details the same height, whatever
        // their text.
        getContentPane().setLayout(new GridLayout(2, 1));
        getContentPane().add(top);
        getContentPane().add(bottom);
        pack();
        setLocationRelativeTo(null);
    }

    public JLabel getjLabel1() {
        return jLabel1;
    }

    public JLabel getjLabel2() {
        return jLabel2;
    }

    public JTextArea getMessage() {
        return message;
    }

    public JTextArea getErrorMessage() {
        return errorMessage;
    }
}
