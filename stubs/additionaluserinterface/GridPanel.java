/*
 * Stand-in for the additionaluserinterface library of the program's maker: a panel that lays its
 * components on a grid.
 */
package additionaluserinterface;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;

public class GridPanel extends JPanel {
	private final int space;

	/** @param space spacing around each component, in pixels */
	public GridPanel(int space) {
		super(new GridBagLayout());
		this.space = space;
	}

	public void place(int row, int col, Component comp) {
		place(row, col, 1, 1, comp);
	}

	public void place(int row, int col, int width, int height, Component comp) {
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = col;
		c.gridy = row;
		c.gridwidth = width;
		c.gridheight = height;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(space, space, space, space);
		add(comp, c);
	}
}
