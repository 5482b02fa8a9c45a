package hui.surf.render2;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import hui.surf.app.ShaperApp;

import com.jogamp.opengl.GL2;

/**
 * An OpenGl fragment shader
 * 
 */
public class Shader {
    
    /**
     * Kept for compile and finalize. It must be current when the constructor runs.
     */
    private GL2 gl;

    
    /**
     * Handle of the compiled shader
     * @return handle, or -1 if compiling failed
     */
    public int getShaderId() {
        return shaderId;
    }
   private int shaderId;

   /**
    * Construct a fragment shader from a String
    * @param gl
    */
   public Shader(String shaderSource, GL2 gl) {
       
       this.gl = gl;
       // This is -1 when compiling failed.
       shaderId = compile(shaderSource);
   }
   
   
   /**
    * How to compile a shader; on failure the info log is printed
    * <p>
    */
   private int compile(String shaderSource) {
       
       IntBuffer compileStatus = IntBuffer.allocate(1);
       
       // for a shader
       final int shaderObject = gl.glCreateShader(GL2.GL_FRAGMENT_SHADER);
       
       gl.glShaderSource(shaderObject, 1, new String[]{shaderSource}, null);
       
       gl.glCompileShader(shaderObject);
       gl.glGetShaderiv(shaderObject, GL2.GL_COMPILE_STATUS, compileStatus);
       
       if (compileStatus.get(0) == GL2.GL_FALSE) {
           IntBuffer logLength = IntBuffer.allocate(1);
           gl.glGetShaderiv(shaderObject, GL2.GL_INFO_LOG_LENGTH, logLength);
           
           final ByteBuffer errorBuffer = ByteBuffer.allocateDirect(logLength.get(0));
           gl.glGetShaderInfoLog(shaderObject, logLength.get(0), null, errorBuffer);
           
           try {
               for(int i = 0; i < logLength.get(0); i++) {
                   // the log is single-byte characters
                   System.out.print((char) errorBuffer.get(i));
               }
           } catch (Exception e) {
               ShaperApp.logError(e);
               e.printStackTrace();
           }
           
           // A failed shader object is deleted before -1 is returned.
           gl.glDeleteShader(shaderObject);
           
           return -1;
       }
       
       return shaderObject;
   }
   
   /**
    * Delete the shader when this object is collected, if its context is current on this thread
    */
  @Override
  public void finalize() {
      if (shaderId != -1 && gl.getContext().isCurrent()) {
          gl.glDeleteShader(shaderId);
      }
  }
}
