/*
 * Stand-in for the SpringUtilities helper of the Swing tutorials, which no registry serves: the one method
 * the Board Manager calls, laying a SpringLayout container out as a grid.
 */
package ui.layout;

import java.awt.Component;
import java.awt.Container;

import javax.swing.Spring;
import javax.swing.SpringLayout;

public class SpringUtilities {

	/**
	 * Lays the first rows * cols children of parent, which uses a SpringLayout, out row by row in a grid
	 * whose cells all take the size of the largest child, starting at (initialX, initialY) with xPad and
	 * yPad between the cells; the parent's size follows the grid.
	 */
	public static void makeGrid(Container parent, int rows, int cols, int initialX, int initialY, int xPad, int yPad) {
		// A parent with another layout throws ClassCastException in this stub, unlike the tutorial
		// helper, which prints an error and returns.
		SpringLayout layout = (SpringLayout) parent.getLayout();
		int n = Math.min(rows * cols, parent.getComponentCount());
		Spring width = Spring.constant(0);
		Spring height = Spring.constant(0);
		for (int i = 0; i < n; i++) {
			SpringLayout.Constraints c = layout.getConstraints(parent.getComponent(i));
			width = Spring.max(width, c.getWidth());
			height = Spring.max(height, c.getHeight());
		}
		for (int i = 0; i < n; i++) {
			Component child = parent.getComponent(i);
			SpringLayout.Constraints c = layout.getConstraints(child);
			int row = i / cols, col = i % cols;
			c.setX(Spring.sum(Spring.constant(initialX + col * xPad), scale(width, col)));
			c.setY(Spring.sum(Spring.constant(initialY + row * yPad), scale(height, row)));
			c.setWidth(width);
			c.setHeight(height);
		}
		SpringLayout.Constraints pc = layout.getConstraints(parent);
		pc.setConstraint(SpringLayout.EAST, Spring.sum(Spring.constant(initialX + (cols - 1) * xPad + xPad), scale(width, cols)));
		pc.setConstraint(SpringLayout.SOUTH, Spring.sum(Spring.constant(initialY + (rows - 1) * yPad + yPad), scale(height, rows)));
	}

	private static Spring scale(Spring s, int times) {
		Spring sum = Spring.constant(0);
		for (int i = 0; i < times; i++) {
			sum = Spring.sum(sum, s);
		}
		return sum;
	}
}
