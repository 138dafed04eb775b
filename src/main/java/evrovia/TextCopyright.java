/*
 * A small text area showing a two-line credit and version notice in 10-point Arial, dark blue on
 * the parent's background.
 */
package evrovia;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JTextArea;

public class TextCopyright extends JTextArea {
  private Font font = new Font("Arial", Font.PLAIN, 10);
  private String version = "0.9.6";

  public TextCopyright(Component parent) {
    append("Sample Vision Lab, 2006. Version:" + version + "\n");

    append("Example University (EXU)");
    setFont(font);
    // The background is copied once, so later changes to the parent's colour are not followed.
    setBackground(parent.getBackground());
    setForeground(new Color(0, 32, 128));
  }
}
