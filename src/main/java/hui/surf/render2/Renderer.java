package hui.surf.render2;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL3;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.awt.GLJPanel;
import javax.swing.JFrame;

import org.apache.commons.math3.linear.RealMatrix;

/**
 * A panel that draws render items with OpenGl
 */
public class Renderer extends GLJPanel {
    

    private RealMatrix projectionMatrix;
    private RealMatrix viewMatrix;
    
    /**
     * Renderables registered with this renderer; they are disposed when the context goes down
     */
    private final List<Renderable> renderables = new ArrayList<Renderable>();
    
    /**
     * Items drawn on every frame
     */
    private final List<RenderItem> renderItems = new ArrayList<RenderItem>();
    
    /**
     * Duplicates are drawn once per entry. removeItem removes only the first match.
     */
    public void addItem(RenderItem item) {
        renderItems.add(item);
    }
    
    public void removeItem(RenderItem item) {
        renderItems.remove(item);
    }
    
    /**
     * Look up a mesh by key; currently always null
     */
    public Mesh getMesh(int key) {
        return null;
    }

    /**
     * Renderables register themselves here so that they get dispose calls
     * @param renderable
     */
    public void addRenderable(Renderable renderable) {
        // Entries are never removed or checked for duplicates, so one added twice is disposed
        // twice.
        renderables.add(renderable);
    }
    
    /**
     * Initialize by setting the size
     */
    public Renderer() {
        super();
        
        setPreferredSize(new Dimension(800, 600));
        
        // These callbacks run with the GL context current.
        this.addGLEventListener(new GLEventListener() {

            /**
             * Initialize the OpenGl context
             * <p>
             * @param drawable
             */
            @Override
            public void init(GLAutoDrawable drawable) {

                // context may have gone down and back up, so there is nothing
                // to clean up
                // but it is a good time to init opengl
                Renderer.this.setupGl();
            }

            /**
             * Context is about to go down, remember to call dispose method in every renderable
             * <p>
             * 
             * @param drawable
             */
            @Override
            public void dispose(GLAutoDrawable drawable) {

                final GL3 gl = drawable.getContext().getGL().getGL3();
                
                for (Renderable r : renderables) {
                    r.dispose(gl);
                }
            }

            /**
             * Code that actually draws things.
             */
            @Override
            public void display(GLAutoDrawable drawable) {
                // Elapsed time is always passed as 0.0.
                Renderer.this.render(0.0);
            }

            /**
             * Drawing area changed; nothing to do
             * <p>
             * 
             * @param drawable
             * @param x
             * @param y
             * @param width
             * @param height
             */
            @Override
            public void reshape(GLAutoDrawable drawable, int x, int y, int width,
                    int height) {
            }
        });

    }
 
    
    /**
     * Set some vars. This has to happen every time the context has been created.
     * <p>
     */
    private void setupGl() {
        // getGL is used here only while the context is current, inside init.
        GL gl = getGL();

        // just a couple setups
        gl.glEnable(GL.GL_DEPTH_TEST);
        gl.glEnable(GL.GL_CULL_FACE);
        gl.glCullFace(GL.GL_BACK);
        gl.glClearColor(0.25F, 0.25F, 0.5F, 1.0F);
        // Must stay paired with GL_GREATER below. With the default GL_LESS, no fragment would pass
        // a depth cleared to 0.
        gl.glClearDepth(0.0);

        // depth is cleared to 0, so greater depths pass the test
        gl.glDepthFunc(GL.GL_GREATER);

    }
    

    /**
     * Code that actually draws things
     * 
     * @param n
     *            previous frame elapsed time in milliseconds
     */
    public void render(double n) {
        drawItems(n);
    }
    

    /**
     * Clear the buffers and draw every item
     * <p>
     * 
     * @param n elapsed last time in milliseconds
     */
    private void drawItems(double n) {
        
        getGL().glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);
        
        // Items are drawn in insertion order. Changing renderItems during this loop throws
        // ConcurrentModificationException.
        for (RenderItem ri : renderItems) {
            drawItem(ri);
        }
    }
    
    
    /**
     * Either draw a mesh, a node or a layer, depending on the item's type
     * 
     * @param ri item to draw
     */
    private void drawItem(RenderItem ri) {
        
        // The first matching type wins. Items of any other type are skipped.
        if (ri instanceof MeshItem) {
            drawMesh((MeshItem) ri);
            return;
        }
        
        if (ri instanceof ShapeInfo) {
            drawNode((ShapeInfo) ri);
            return;
        }
        
        if (ri instanceof LayerItem) {
            drawLayer((LayerItem) ri);
            return;
        }
    }
    
    
    /**
     * Render a mesh item
     * @param meshItem
     */
    private void drawMesh(MeshItem meshItem) {

        final Mesh mesh = getMesh(meshItem.getMeshKey());

        int mode;
        // Any mode other than LINES or POINTS draws triangles. The count is always triangleCount *
        // 3; for example, 10 triangles at indexOffset 6 give 30 indices from byte 24.
        switch (mesh.getMode()) {
        case LINES:
            mode = GL.GL_LINES;
            break;
        case POINTS:
            mode = GL.GL_POINTS;
            break;
        default:
            mode = GL.GL_TRIANGLES;
            break;
        }

        final GL3 gl = getGL().getGL3();
        
        // use must come before the draw and unuse after it.
        mesh.getProgram().use(gl, meshItem.getMatrix(), projectionMatrix, viewMatrix);

        // indices are unsigned ints, 4 bytes each
        gl.glDrawElementsBaseVertex(mode, mesh.getTriangleCount() * 3, GL.GL_UNSIGNED_INT,
                mesh.getIndexOffset() * 4, mesh.getBaseVertex());

        mesh.getProgram().unuse();
    }

    
    /**
     * Render a node
     * 
     * @param ni
     */
    private void drawNode(ShapeInfo ni) {}
    
    /**
     * A layer 
     * @param li
     */
    private void drawLayer(LayerItem li) {}
    
        
    /**
     * Show a renderer in a frame
     * @param args
     */
    public static void main(String[] args) {
        
        JFrame frame = new JFrame("Renderer Test");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.add(new Renderer());
        frame.pack();
        frame.setVisible(true);
    }
    
}
