/*
 * Draws the top banner: the logo at the left and a large bold title to its right, separated from
 * the content below by a thin black line.
 */
package de.dorlevex.firststeps;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class HeaderPanel extends JPanel {

  private static final long serialVersionUID = 1L;

  public HeaderPanel(Icon icon, String title) {
    super(new BorderLayout());

    setBackground(Color.WHITE);
    // Only the bottom edge gets a 1-pixel border, which gives the line under the header.
    setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.BLACK));

    JLabel iconLabel = new JLabel(icon);
    add(iconLabel, BorderLayout.WEST);
    iconLabel.setBorder(BorderFactory.createEmptyBorder(5, 15, 5, 15));

    JLabel titleLabel = new JLabel(title);
    titleLabel.setBackground(Color.WHITE);
    titleLabel.setForeground(Color.BLACK);
    titleLabel.setFont(new Font("Arial", Font.BOLD, 20));
    titleLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 1, 5));
    // Bottom alignment sets the title against the lower edge of the row, level with the bottom of
    // the icon.
    titleLabel.setVerticalAlignment(JLabel.BOTTOM);
    add(titleLabel, BorderLayout.CENTER);
  }
}
