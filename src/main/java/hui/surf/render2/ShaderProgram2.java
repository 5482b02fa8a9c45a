/*
 * Compiles GLSL source into a vertex shader on the given GL2 context during construction and keeps
 * the resulting id, which is -1 if compilation failed. The context must be current on the thread
 * that runs the constructor. finalize deletes the shader later, but only if that same context is
 * current on the finalizing thread.
 */
package hui.surf.render2;

import hui.surf.app.ShaperApp;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import com.jogamp.opengl.GL2;

/**
 * Compiles a vertex shader (JOGL).
 */
public class ShaderProgram2 {
	private GL2 gl;
	private int shaderId;
	
	public int getShaderId() {
		return shaderId;
	}

	public ShaderProgram2(String shaderCode, GL2 theGl) {
		this.gl = theGl;
		shaderId = compileShader(shaderCode);
		 
	}

	

	private int compileShader(String code) {
		IntBuffer success = IntBuffer.allocate(1);
		int shaderId = gl.glCreateShader(GL2.GL_VERTEX_SHADER);
		gl.glShaderSource(shaderId, 1, new String[] {code}, null);
		gl.glCompileShader(shaderId);
		gl.glGetShaderiv(shaderId, GL2.GL_COMPILE_STATUS, success);
		// On failure, the info log is printed to standard output one byte at a time, the failed
		// shader is deleted, and -1 is returned so callers can tell a failure apart from a real
		// id.
		if(success.get(0) == 0) {
			IntBuffer intBuffer = IntBuffer.allocate(1);
			gl.glGetShaderiv(shaderId, GL2.GL_INFO_LOG_LENGTH, intBuffer);
			// This is a direct buffer sized by the reported log length, which in OpenGL counts the
			// terminating null character.
			ByteBuffer errorBuffer = ByteBuffer.allocateDirect(intBuffer.get(0));
			gl.glGetShaderInfoLog(shaderId, intBuffer.get(0), null, errorBuffer);
			try {
				for(int i = 0; i< intBuffer.get(0); i++ ) {
					System.out.print((char) errorBuffer.get(i));
				}
			}catch(Exception ex) {
				ShaperApp.logError(ex);
				ex.printStackTrace();
			}
			gl.glDeleteShader(shaderId);
			return -1;
		}else {
			return shaderId;
		}
	}

	/**
	 * Deletes the shader when this object is released, if its GL context is current on the releasing thread.
	 */
	@Override
	public void finalize( ) { 
		// The -1 check skips shaders that failed to compile, since compileShader has already
		// deleted them.
		if(shaderId != -1 && gl.getContext().isCurrent()) {
			gl.glDeleteShader(shaderId);
		}
	}

	

}
