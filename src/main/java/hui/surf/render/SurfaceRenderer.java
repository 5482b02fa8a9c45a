package hui.surf.render;

import hui.surf.gcode.Board;
import hui.surf.bezier.ContourException;
import hui.surf.bezier.Contours;
import hui.surf.bezier.Slice;

import java.util.List;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;

/**
 * The SurfaceRenderer draws wireframe graphics for a Board model.
 */
public class SurfaceRenderer
{
    /**
     * The station step for profile slices in drawProfiles; it must be positive, or the station
     * loop never ends.
     */
    public double spacing = 5;


    /**
     * Instantiates a new SurfaceRenderer.
     */
    public SurfaceRenderer()
    {
    }


    /**
     * Draws the board model in a simple line wireframe.
     *
     * @param gl The OpenGL drawing context.
     *
     * @param board The Board model to draw in the 3D context.
     *
     * @throws ContourException On error making contours from the board model.
     */
    public void draw(GL2 gl, Board board) throws ContourException
    {
        drawOutline(gl, board);
        drawProfiles(gl, board);
    }


    /**
     * Draws the contour lines of the board model and their mirror images.
     *
     * @param gl The OpenGL drawing context.
     *
     * @param board The Board model to draw in the 3D context.
     *
     * @throws ContourException On error making contours from the board model.
     */
    private void drawOutline(GL2 gl, Board board) throws ContourException
    {
        Contours contours = new Contours(board);
        int sectionCount = contours.getSectionCount();

        // Draw each contour on both sides.
        for(int contourIndex = 0; contourIndex <= sectionCount; contourIndex++) {
            // Draw one side.
            gl.glBegin(GL.GL_LINE_STRIP);
            // The same sampled list feeds both strips, so the mirror matches the first side point
            // for point.
            List<double[]> points = contours.sampleContourPoints(contourIndex);
            for(double[] point : points) {
                gl.glVertex3d(point[0], point[1], point[2]);
            }
            gl.glEnd();

            // Draw the mirrored side.
            gl.glBegin(GL.GL_LINE_STRIP);
            for(double[] point : points) {
                // Only y is negated, mirroring the contour across the y = 0 centre plane.
                gl.glVertex3d(point[0], -point[1], point[2]);
            }
            gl.glEnd();
        }
    }


    /**
     * Draws cross-section slices along the Board model.
     *
     * @param gl The OpenGL drawing context.
     *
     * @param board The Board model to draw in the 3D context.
     */
    private void drawProfiles(GL2 gl, Board board)
    {
        double length = board.getLength();

        // Stations run from 0 up to but not including length, so the far end is reached only by
        // the extra end slices below.
        for (double x = 0; x < length; x += spacing) {
            drawSlice(gl, board, x);
        }

        // Extra slices close to both ends.
        for (double x = .001; x < spacing; x += .5) {
            drawSlice(gl, board, x);
            drawSlice(gl, board, length - x);
        }
    }


    /**
     * Draws a slice on the Board model at a particular station.
     *
     * @param gl The OpenGL drawing context.
     *
     * @param board The Board model to draw in the 3D context.
     *
     * @param x The station
     */
    private void drawSlice(GL2 gl, Board board, double x)
    {
        // The slice is lifted by the height at this station, so its points are offsets from that
        // height.
        double y = board.getBottomAt(x);
        Slice.Interpolation slice = Slice.makeIntermediateSlice(board, x, -1);
        double[][] points = slice.getValues();

        // Draw points in slice contour on both sides.
        gl.glBegin(GL.GL_LINE_STRIP);
        for(int index = 0; index < points.length; index++) {
            gl.glVertex3d(x, points[index][0], y + points[index][1]);
        }
        // This walks back in reverse with negated width, so one strip crosses over to the mirrored
        // half without a jump.
        for(int index = points.length - 1; index >= 0; index--) {
            gl.glVertex3d(x, -points[index][0], y + points[index][1]);
        }
        gl.glEnd();
    }

}
