package hui.surf.bezier;

import hui.surf.gcode.Board;

/**
 * Table of x positions along the board with the lower and upper heights of an
 * intermediate slice at each position.
 */
public final class ClearanceTable {

  private static final int DEFAULT_SAMPLES = 100;

  private Board surface;

  /** 3 column table of x, lower height and upper height. */
  private double[][] table;

  /**
   * Build the table with 100 samples.
   * @param surface board
   */
  public ClearanceTable(Board surface) {
    this(surface, DEFAULT_SAMPLES);
  }

  /**
   * Build the table with an arbitrary number of samples.
   * @param surface board
   * @param samples number of steps
   */
  public ClearanceTable(Board surface, int samples) {
    this.surface = surface;
    // There are samples + 1 rows, one per grid position including both ends.
    table = new double[samples + 1][];
    double max = surface.getLength();
    double stepValue = max / samples;
    // Example: length 200 with 100 samples gives x = 0.001, 2, 4, ..., 198, and the last row at
    // 199.999.
    double x = 1.0e-3;
    boolean first = true;
    for (int index = 0; index <= samples; index++) {
      double y = surface.getBottomAt(x);
      Slice.Interpolation interpolation = Slice.makeIntermediateSlice(surface, x, -1);
      double standardHeight = interpolation.getCrossing().getY();
      // Both heights are raised by the bottom at x, so they are absolute heights on the same scale
      // as the board bottom.
      table[index] = new double[]{x, y + standardHeight, y + interpolation.getMaxValue()};
      // The first sample is taken just past 0; the following ones on the regular grid.
      if (first) {
        first = false;
        // Resetting x to 0 puts the second row on the regular grid instead of offsetting it by
        // 0.001.
        x = 0;
      }
      x += stepValue;
      // This keeps the last sample 0.001 inside the board length.
      if (x >= max) {
        x = max - 1.0e-3;
      }
    }
  }

    /**
     * Report clearance table.
     * @return table of x, lower and upper height
     */
  public double[][] getTable() {
    return table;
  }

  /**
   * Difference between the lower table entry nearest x and the bottom of the board,
   * or 0 if the entry is not below the bottom.
   *
   * @param x coordinate
   * @return offset below the bottom or 0
   */
  public double offsetBelow(double x) {
    // An x outside the table range returns 0 rather than an error.
    int index = nearestIndex(x);
    if (index == -1) {
      return 0;
    }
    x = table[index][0];
    double lower = table[index][1];
    double bottom = surface.getBottomAt(x);
    if (lower >= bottom - .005) {
      return 0;
    } else {
      // The result is negative. Example: an entry of 1.0 over a bottom of 1.2 gives -0.2. Entries
      // within 0.005 below count as 0.
      return lower - bottom;
    }
  }

  /**
   * Difference between the top of the board and the upper table entry nearest x,
   * or 0 if the entry is not above the top.
   * @param x
   * @return offset above the top or 0
   */
  public double offsetAbove(double x) {
    int index = nearestIndex(x);
    if (index == -1) {
      return 0;
    }
    x = table[index][0];
    double upper = table[index][2];
    double top = surface.getBottomAt(x) + surface.getThicknessAt(x);
    if (upper <= top + .01) {
      return 0;
    } else {
      // The result is negative. Example: a top of 5 and an entry of 5.3 give -0.3. Entries up to
      // 0.01 above count as 0.
      return top - upper;
    }
  }

    /**
     * Locate the index of the table interval containing x.
     * @param x base value
     * @return index or -1
     */
  private int indexBelow(double x) {
    for (int index = 0; index < table.length - 1; index++) {
      // At a shared boundary, the first interval matching x wins.
      if (x >= table[index][0] && x <= table[index + 1][0]) {
        return index;
      }
    }

    return -1;
  }

    /**
     * Index of the table entry nearest x.
     * @param x base value
     * @return index or -1
     */
  private int nearestIndex(double x) {
    for (int index = 0; index < table.length - 1; index++) {
      if ((x >= table[index][0] && x <= table[index + 1][0])) {
          // At equal distance, the upper entry is chosen.
          return x - table[index][0] < table[index + 1][0] - x ?
                  index : index + 1;
      }
    }

    return -1;
  }

  /**
   * Upper curve.
   * @param x location
   * @return z
   */
  public double interpolateUpper(double x) {
    int index = indexBelow(x);
    if (index == -1) {
      // An x outside the first and last table positions has no interval and is rejected.
      throw new IllegalArgumentException();
    } else {
      return interpolate(
          table[index][0],
          x,
          table[index + 1][0],
          table[index][2],
          table[index + 1][2]);
    }
  }

  /**
   * Lower curve.
   * @param x location
   * @return z
   */
  public double interpolateLower(double x) {
    int index = indexBelow(x);
    if (index == -1) {
      throw new IllegalArgumentException();
    } else {
      return interpolate(
          table[index][0],
          x,
          table[index + 1][0],
          table[index][1],
          table[index + 1][1]);
    }
  }

  private double interpolate(double z0, double x, double z1, double y0, double y1) {
    return ((z1 - x) * y0 + (x - z0) * y1) / (z1 - z0);
  }

}
