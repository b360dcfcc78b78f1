/*
 * Draws one clickable entry of the start screen: a bold blue title over a gray, read-only
 * description, both on white.
 */
package de.dorlevex.firststeps;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class FirstStepsItem extends JPanel {

  private static final long serialVersionUID = 1L;

  public FirstStepsItem(String title, String description, MouseListener l) {
    super(new BorderLayout());

    setBackground(Color.WHITE);

    JPanel contentPanel = new JPanel(new BorderLayout());
    add(contentPanel, BorderLayout.CENTER);
    contentPanel.setBackground(Color.WHITE);

    JLabel titleLabel = new JLabel(title);
    titleLabel.setBackground(Color.WHITE);
    titleLabel.setFont(new Font("Arial", Font.BOLD, 16));
    // The listener is attached only to the title label, so only clicks on the title trigger the
    // entry's action.
    titleLabel.addMouseListener(l);
    titleLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    // The 75-pixel left inset here and in the description border keeps title and text aligned in
    // one indented column.
    titleLabel.setBorder(BorderFactory.createEmptyBorder(5, 75, 5, 50));
    titleLabel.setForeground(Color.BLUE);
    contentPanel.add(titleLabel, BorderLayout.NORTH);

    // A null description becomes an empty text area, so entries without text still keep the same
    // layout.
    if (description == null) description = "";

    JTextArea descriptionLabel = new JTextArea(description);
    descriptionLabel.setEditable(false);
    descriptionLabel.setWrapStyleWord(true);
    descriptionLabel.setFont(new Font("Arial", Font.PLAIN, 12));
    descriptionLabel.setBorder(BorderFactory.createEmptyBorder(0, 75, 15, 50));
    descriptionLabel.setForeground(Color.DARK_GRAY);
    contentPanel.add(descriptionLabel, BorderLayout.CENTER);
  }
}
