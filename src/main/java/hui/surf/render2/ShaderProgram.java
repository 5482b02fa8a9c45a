package hui.surf.render2;

import com.jogamp.opengl.GL3;

import org.apache.commons.math3.linear.RealMatrix;

/**
 * An OpenGl Shader Program linking a vertex shader and a fragment shader
 */
public class ShaderProgram extends Renderable {
    /**
     * handle to the shader program
     */
    public int getProgramId() {return programId;}

    /**
     * Support for two sided rendering
     */
    public Face getFace() {return face;}
    
    /**
     * Set the face mode
     * @param face
     */
    public void setFace(Face face) {
        this.face = face;
    }    
    private int programId;
    
    private ShaderProgram2 vertexShader;
    /**
     * The vertex shader
     */
    public ShaderProgram2 getVertexShader() {return vertexShader;}
    
    private Shader fragmentShader;
    /**
     * The fragment shader
     */
    public Shader getFragmentShader() {return fragmentShader;}
    

    /**
     * Starts as BACK.
     */
    private Face face = Face.BACK;

    enum Face {
        FRONT, BACK, NONE;
            public static Face[] copyValues() {
             return values().clone();
         }

         public static Face fromName(String name) {
             // An unknown name throws IllegalArgumentException.
             return Enum.valueOf(Face.class, name);
         }
    }

    public ShaderProgram(Renderer renderer, GL3 gl, ShaderProgram2 vertexShader, Shader fragmentShader) {
        
        // Registers with the renderer before the shaders are stored or linked.
        super(renderer);
        
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
        
        link(gl);
    }
    
    @Override
    public void dispose(GL3 gl) {  
    }
    
    /**
     * Shaders must be attached before glLinkProgram. Attaching later has no effect until the
     * program is relinked.
     */
    private void link(GL3 gl) {
        
        // the program object must exist before shaders can be attached
        programId = gl.glCreateProgram();

        // link shader program to vertex shader
        gl.glAttachShader(programId, vertexShader.getShaderId());
        gl.glAttachShader(programId, fragmentShader.getShaderId());
        gl.glLinkProgram(programId);

        // validate!
        gl.glValidateProgram(programId);
    }

    /**
     * How to turn on a shader program
     * <p>
     * @param gl context
     * @param model object matrix
     * @param projection projection matrix
     * @param view camera view
     */
    public void use(GL3 gl, RealMatrix model, RealMatrix projection, RealMatrix view) {
        
        gl.glUseProgram(programId);
    }

    /**
     * How to turn off a shader program
     * <p>
     */
    public void unuse() {
       // don't need to do anything
    }

}
