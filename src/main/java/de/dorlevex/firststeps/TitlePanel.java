/*
 * Shows a single line of plain text between the header and the entries, with generous space above
 * and below.
 */
package de.dorlevex.firststeps;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class TitlePanel extends JPanel {

  private static final long serialVersionUID = 1L;

  public TitlePanel(String title) {
    super(new BorderLayout());

    setBackground(Color.WHITE);

    JPanel contentPanel = new JPanel(new BorderLayout());
    add(contentPanel, BorderLayout.CENTER);
    contentPanel.setBackground(Color.WHITE);

    JLabel titleLabel = new JLabel(title);
    titleLabel.setBackground(Color.WHITE);
    titleLabel.setFont(new Font("Arial", Font.PLAIN, 12));
    titleLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    // The 25-pixel top and bottom insets make the gap around the subtitle, and the 15-pixel left
    // inset matches the icon's inset in the header.
    titleLabel.setBorder(BorderFactory.createEmptyBorder(25, 15, 25, 5));
    contentPanel.add(titleLabel, BorderLayout.NORTH);
  }
}
