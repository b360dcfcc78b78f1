/*
 * Opens an existing database read-only and shows up to 100 consecutive keys, starting at a shared
 * cursor c, beneath a text field. Arrow and page keys move c with next or prev and then redraw.
 * Any other key reparses the field into a new key, moves c from it with next, and redraws without
 * overwriting what was typed. display lists keys from a copy of c, so listing never moves the
 * shared position.
 */
package de.dorlevex.btree;

import de.dorlevex.btree.cursor.Cu;
import de.dorlevex.btree.cursor.EntityClass;

import java.awt.BorderLayout;
import java.awt.FileDialog;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;
import java.util.StringTokenizer;

import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class DbViewer extends JFrame {
	
	private static final long serialVersionUID = 1L;
	
	private BTree tree;
	private Cu c = Cu.alloc();
	private DefaultListModel<String> model;
	private JList<String> list;
	/**
	 * The field both shows the current position and accepts a typed position to jump to.
	 */
	private JTextField cursor;

	public DbViewer() throws IOException {
		this(null);
	}

	public DbViewer(String path) throws IOException {
		super("BTree viewer");
		
		JPanel block = new JPanel(new BorderLayout());
		add(block);
		
		model = new DefaultListModel<>();

		list = new JList<>(model);
		list.setFocusable(false);
		block.add(list, BorderLayout.CENTER);
		cursor = new JTextField();
		block.add(cursor, BorderLayout.SOUTH);

		cursor.addKeyListener(new KeyListener() {
			@Override
			public void keyTyped(KeyEvent e) {
			}
			
			@Override
			public void keyReleased(KeyEvent e) {
				try {
					// These navigation keys are already handled in keyPressed. Skipping them here
					// stops their release from reparsing the field and moving c a second time.
					switch (e.getKeyCode()) {
					case KeyEvent.VK_DOWN:
					case KeyEvent.VK_UP:
					case KeyEvent.VK_PAGE_UP:
					case KeyEvent.VK_PAGE_DOWN:
						break;
					default:
						parseCursor(cursor.getText());
						// Passing false leaves the typed text in place while the user is still
						// editing it.
						display(false);
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}

			@Override
			public void keyPressed(KeyEvent e) {
				try {
					// This is the visible row count minus one. For example, rows 0 to 20 on screen
					// give 20 steps, and an empty list gives -1 - -1 = 0 steps.
					int rows = list.getLastVisibleIndex() - list.getFirstVisibleIndex();
					if (e.getKeyCode() == KeyEvent.VK_DOWN) {
						// The return value is ignored, so at the end of the tree c stays wherever
						// next leaves it.
						tree.next(c);
						display(true);
					} else if (e.getKeyCode() == KeyEvent.VK_PAGE_DOWN) {
						for (int n = 0; n < rows; n++) {
							tree.next(c);
						}
						display(true);
					} else if (e.getKeyCode() == KeyEvent.VK_UP) {
						tree.prev(c);
						display(true);
					} else if (e.getKeyCode() == KeyEvent.VK_PAGE_UP) {
						for (int n = 0; n < rows; n++) {
							tree.prev(c);
						}
						display(true);
					}
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		});
		cursor.requestFocus();
		
		setSize(600, 400);

		if (path == null) {
			FileDialog dialog = new FileDialog(this, "Open database...");
			dialog.setModal(true);
			dialog.setVisible(true);
			path = dialog.getDirectory() + dialog.getFile();
		}
		open(path);
	}
	
	/**
	 * Open existing database
	 * 
	 * @param path
	 * @throws IOException
	 */
	
	private void open(String path) throws IOException {
		setTitle(path);
		System.out.println("Opening " + path + "...");
		tree = BTreeFactory.open(path, false);
		tree.first(c,  0);
		display(true);
	}
	
	private void display(boolean updateCursor) throws IOException {
		if (updateCursor) {
			cursor.setText(c.toString());
		}
		int rows = 100;
		// The listing advances only the copy, leaving c on the first row shown.
		Cu c2 = c.getCopy();
		model.clear();
		// The current key is added before each advance. The loop stops after 100 rows, or right
		// after the last key when next returns false.
		for (int n = 0; n < rows; n++) {
			model.addElement(c2.toString());
			if (!tree.next(c2)) {
				break;
			}
		}
	}

	public static void main(String[] args) {
		try {
			DbViewer viewer = new DbViewer();
			viewer.setVisible(true);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Tokens are separated by whitespace: "E<n>" appends new EntityClass(n) and a plain number
	 * appends that int. For example, "E101 42 7" yields entity 101 followed by 42 and 7.
	 */
	private void parseCursor(String content) {
		try {
			StringTokenizer t = new StringTokenizer(content);
			c.clear();
			while (t.hasMoreTokens()) {
				String token = t.nextToken();
				int i;
				if (token.startsWith("E")) {
					token = token.substring(1);
					i = Integer.parseInt(token);
					c.append(new EntityClass(i));
				} else {
					i = Integer.parseInt(token);
					c.append(i);
				}
			}

			System.out.println("JUMP " + c);
			// The list then starts at whatever key next yields from the typed position, which need
			// not equal the typed key.
			tree.next(c);
			System.out.println("-->" + c);
		} catch (Throwable e) {
			e.printStackTrace();
			try {
				tree.first(c);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}

}
