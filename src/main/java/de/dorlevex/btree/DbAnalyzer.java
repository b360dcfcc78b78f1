/*
 * Opens an existing database read-only in a Swing window and browses its node structure rather
 * than its key sequence. A stack holds the path of nodes from the root to the node on display.
 * Clicking a row of a NonLeaf pushes the child at that row's index, and Back pops one level. After
 * each change, display lists the keys of the top node and writes its type and the node-number path
 * into the title.
 */
package de.dorlevex.btree;

import de.dorlevex.btree.cursor.Cu;
import de.dorlevex.btree.impl.BTreeImpl;
import de.dorlevex.btree.impl.Node;
import de.dorlevex.btree.impl.NonLeaf;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.util.Stack;

import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class DbAnalyzer extends JFrame {
	
	private static final long serialVersionUID = 1L;
	
	private BTree tree;
	private Cu c = Cu.alloc();
	private DefaultListModel<String> model;
	private JList<String> list;
	
	/**
	 * The root sits at the bottom of this stack and the displayed node at the top. The stack is
	 * empty only until open pushes the root.
	 */
	private Stack<Node> nodes = new Stack<>();

	public DbAnalyzer() throws IOException {
		this(null);
	}

	public DbAnalyzer(String path) throws IOException {
		super("BTree viewer");
		
		JPanel block = new JPanel(new BorderLayout());
		add(block);
		
		model = new DefaultListModel<>();
		
		Button back = new Button("Back");
		block.add(back, BorderLayout.NORTH);
		back.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					// The root is never popped, so nodes.lastElement() always has an element to
					// return.
					if (nodes.size() <= 1) {
						return;
					}
					nodes.pop();
					display(true);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		});

		list = new JList<>(model);
		list.setFocusable(false);
		block.add(new JScrollPane(list), BorderLayout.CENTER);

		list.addMouseListener(new MouseListener() {
			@Override
			public void mouseClicked(MouseEvent e) {
			}
			
			@Override
			public void mousePressed(MouseEvent e) {
			}
			
			@Override
			public void mouseReleased(MouseEvent e) {
				try {
					// The index is -1 when no row is selected, for example after a click on empty
					// space below the rows.
					int i = list.getSelectedIndex(); 
					if (i == -1) {
						return;
					}
					Node node = nodes.lastElement();
					// Leaf rows have no children, so clicking one changes nothing. For a NonLeaf,
					// row i is taken as child i.
					if (node instanceof NonLeaf) {
						NonLeaf nonLeaf = (NonLeaf) node;
						Node child = nonLeaf.getChild(i);
						nodes.add(child);
						display(true);
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			
			@Override
			public void mouseExited(MouseEvent e) {
			}
			
			@Override
			public void mouseEntered(MouseEvent e) {
			}
		});

		setSize(600, 400);

		
		if (path == null) {
			FileDialog dialog = new FileDialog(this, "Open database...");
			dialog.setModal(true);
			dialog.setVisible(true);
			// If the dialog is cancelled, both getters return null. String concatenation then
			// yields a path that normally does not exist, and BTreeFactory.open throws.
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
	
	public void open(String path) throws IOException {
		setTitle(path);
		System.out.println("Opening " + path + "...");
		// The tree is opened read-only, with the factory defaults.
		tree = BTreeFactory.open(path, false);
		tree.first(c,  0);
		// The cast requires the factory to return a BTreeImpl, because the root node is only
		// reachable there.
		nodes.add(((BTreeImpl)tree).getRoot());
		display(true);
	}
	
	private void display(boolean updateCursor) throws IOException {
		// A fresh model is built on every call and then swapped into the list. The field therefore
		// always refers to the model currently shown.
		model = new DefaultListModel<>();
		Node node = nodes.lastElement();
		for (int n = 0; n < node.recordCount; n++) {
			Cu key = node.getKey(n);
			model.addElement(n + ": " + key.getArrayAsString());
		}
		
		list.setModel(model);
		
		// For example, viewing node 7 reached from root 1 produces the title "NonLeaf /1/7".
		String type = node instanceof NonLeaf ? "NonLeaf " : "Leaf ";
		for (Node n : nodes) {
			type += "/" + n.number;
		}
		setTitle(type);
	}

	public static void main(String[] args) {
		try {
			DbAnalyzer viewer = new DbAnalyzer();
			viewer.setVisible(true);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
