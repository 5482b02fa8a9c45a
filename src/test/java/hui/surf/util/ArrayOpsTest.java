package hui.surf.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Rectangle;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The array helpers the cutting-file writers build their numbers and paths with.
 */
class ArrayOpsTest {

	@Test
	void gcodeNumbersKeepTheirPointAndDropTrailingZeros() {
		assertEquals("0.", ArrayOps.formatValue(0));
		assertEquals("0.", ArrayOps.formatValue(-0.00001));
		assertEquals("1.25", ArrayOps.formatValue(1.25));
		assertEquals("-1.5", ArrayOps.formatValue(-1.5));
		assertEquals("100.", ArrayOps.formatValue(100));
		assertEquals("2.1235", ArrayOps.formatValue(2.123456));
	}

	@Test
	void pathArraysAndShapes() {
		assertEquals(6, ArrayOps.range(0, 1, 0.2).length);
		// a cutter centre: the point plus its corrections, shorter vectors padded with zeros
		assertArrayEquals(new double[] { 2, 3, 3 },
				ArrayOps.sum(ArrayOps.pad(0, new double[][] { { 1, 2, 3 }, { 1 }, { 0, 1 } })));
		double[][] m = { { 1, 2 }, { 3, 4 } };
		double[][] flipped = ArrayOps.scaleColumn(m, 0, -1);
		ArrayOps.translate(10, m, 1);
		assertArrayEquals(new double[][] { { 1, 12 }, { 3, 14 } }, m);
		assertArrayEquals(new double[][] { { -1, 2 }, { -3, 4 } }, flipped);
		assertArrayEquals(new double[] { 3, 0 }, ArrayOps.column(new double[][] { { 1, 2, 3 }, { 4, 5 } }, 2));

		// a 2 x 1 rectangle traced clockwise (y up) from its corner
		List<double[]> cw = ArrayOps.shapePoints(new double[] { 0, 0.5, 1 }, new Rectangle(0, 0, 2, 1), true);
		assertEquals(9, cw.size());
		assertArrayEquals(new double[] { 0, 0.5 }, cw.get(1));
		List<double[]> ccw = ArrayOps.shapePoints(new double[] { 0, 0.5, 1 }, new Rectangle(0, 0, 2, 1), false);
		assertArrayEquals(new double[] { 1, 0 }, ccw.get(1));
	}
}
