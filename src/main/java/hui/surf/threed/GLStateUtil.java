/*
 * Static helpers that set fixed-function OpenGL state on a GL2 context before drawing: polygon
 * offset for filled faces, lit colour-material surfaces, and translucent smoothed overlay lines.
 * The GL state they set stays in force until changed, so callers must switch it back themselves.
 */
package hui.surf.threed;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GL2GL3;

public class GLStateUtil {
    public static void enablePolygonOffset(GL2 gl) {
        gl.glEnable(GL2GL3.GL_POLYGON_OFFSET_FILL);
        // Factor and units of 1 push filled polygons slightly back in depth, so lines drawn at the
        // same depth show on top.
        gl.glPolygonOffset(1.0f, 1.0f);
    }

    public static void disablePolygonOffset(GL2 gl) {
        gl.glDisable(GL2GL3.GL_POLYGON_OFFSET_FILL);
    }

    public static void setupMaterial(GL2 gl) {
        gl.glEnable(GL2.GL_LIGHTING);
        gl.glEnable(GL2.GL_COLOR_MATERIAL);
        // With colour material on, the glColor call that follows sets both ambient and diffuse
        // material for front and back faces.
        gl.glColorMaterial(GL.GL_FRONT_AND_BACK, GL2.GL_AMBIENT_AND_DIFFUSE);
        gl.glColor3f(1.0f, 1.0f, 1.0f);
        gl.glMaterialf(GL.GL_FRONT, GL2.GL_SHININESS, 0.0f);
        gl.glDisable(GL.GL_CULL_FACE);
    }

    public static void setupOverlay(GL2 gl) {
        gl.glDisable(GL2.GL_LIGHTING);
        gl.glDisable(GL.GL_DEPTH_TEST);
        gl.glEnable(GL.GL_DEPTH_TEST);
        gl.glEnable(GL.GL_BLEND);
        gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
        gl.glEnable(GL2.GL_LINE_SMOOTH);
        gl.glHint(GL2.GL_LINE_SMOOTH_HINT, GL.GL_DONT_CARE);
        gl.glLineWidth(1.0f);
        // Black at half alpha, blended through GL_SRC_ALPHA, so overlay lines show the surface
        // beneath.
        gl.glColor4d(0.0, 0.0, 0.0, 0.5);
    }
}
