package hui.surf.render2;

/**
 * A mesh is a range of indexed triangles in the vertex buffer that is drawn
 * with a shader program.
 */
public class Mesh {

    /**
     * When drawing, this is added to every index through glDrawElementsBaseVertex.
     */
    private int baseVertex;
    /**
     * Where the mesh starts in the buffer
     * @return  
     */
    public int getBaseVertex() {return baseVertex;}

    /**
     * This counts indices, not bytes. Renderer multiplies it by 4.
     */
    private int indexOffset;
    /**
     * Offset of the first index of this mesh in the index buffer
     * @return
     */
    public int getIndexOffset() {return indexOffset;}

    private int triangleCount;
    /**
     * How many triangles are in this mesh
     * @return
     */
    public int getTriangleCount() { return triangleCount; }

    private ShaderProgram program;
    /**
     * Call this program when rendering the mesh
     * @return
     */
    public ShaderProgram getProgram() { return program; }
    
    /**
     * Starts null until setMode is called. Renderer.drawMesh switches on it, which throws
     * NullPointerException when null.
     */
    private DrawMode2 mode;
    public DrawMode2 getMode() {return mode;}
    public void setMode(DrawMode2 mode) {this.mode = mode;}

    public static enum DrawMode2 {
       TRIANGLES, LINES, POINTS;
       public static DrawMode2[] copyValues() {
           return values().clone();
       }

       public static DrawMode2 fromName(String name) {
           return Enum.valueOf(DrawMode2.class, name);
       }
    }
    
    /**
     * Create a mesh
     * @param baseVertex offset in main buffer of the vertex
     * @param indexOffset offset of the first index
     * @param triCount number of triangles
     * @param program shader program used to draw the mesh
     */
    public Mesh(int baseVertex, int indexOffset, int triCount, ShaderProgram program) {
        this.baseVertex = baseVertex;
        this.indexOffset = indexOffset;
        this.triangleCount = triCount;
        this.program = program;
    }
    
}
