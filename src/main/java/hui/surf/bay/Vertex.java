/*
 * Holds one mesh vertex: a position and a texture coordinate, each stored as floats and handed to
 * TriangleMesh lists as fresh arrays. Each instance keeps its own number formatter, set up in the
 * main constructor, for toString.
 */
package hui.surf.bay;

import java.text.NumberFormat;

import javafx.geometry.Point3D;

public class Vertex {
	
	NumberFormat formatter = NumberFormat.getInstance();
	
	private float texU;
	private float texV;
	
    private float posX;
    private float posY;
    private float posZ;
			
    
    public Vertex(double posX, double posY, double posZ) {
    	this(posX, posY, posZ, 0, 0);
	}

    
    public Vertex(Point3D posPoint) {
    	this(posPoint.getX(), posPoint.getY(), posPoint.getZ(), 0, 0);
	}

    
	/**
	 * All constructors end here; doubles are narrowed to float.
	 */
	public Vertex(double posX, double posY, double posZ,
				        double texU, double texV) {
		
		configureFormatter();
		
		this.posX = (float) posX;
		this.posY = (float) posY;
		this.posZ = (float) posZ;
		
		this.texU = (float) texU;
		this.texV = (float) texV;
	}

	
	/**
	 * The array needs at least three elements, read as x, y, z.
	 */
	public Vertex(double[] position, double texU, double texV) {
    	this(position[0], position[1], position[2], texU, texV);
	}

	
	/**
	 * A new array on each call, so callers may keep or change it without touching this vertex.
	 */
	public float[] getPosition() {
		return new float[] { posX, posY, posZ } ;
	}

	public float[] getTexCoords() {
		return new float[] { texU, texV } ;
	}

	public float getTexU() {
		return texU;
	}
	
	public float getTexV() {
		return texV;
	}
	
	public float getPosX() {
		return posX;
	}
	
	public float getPosY() {
		return posY;
	}
	
	public float getPosZ() {
		return posZ;
	}
	
	
    private void configureFormatter() {
		formatter.setMaximumFractionDigits(2);
		formatter.setMinimumFractionDigits(2);
		// Pads to two integer digits, so 3.5 prints as "03.50".
		formatter.setMinimumIntegerDigits(2);
	}	
	
	
	@Override
    public String toString() {
		
		StringBuilder builder = new StringBuilder();
		builder.append("xyz(");
		builder.append(formatter.format(posX));
		builder.append(",");
		builder.append(formatter.format(posY));		
		builder.append(",");
		builder.append(formatter.format(posZ));
		builder.append(") uv[");
		builder.append(formatter.format(texU));
		builder.append(",");
		builder.append(formatter.format(texV));		
		builder.append("]");
		
		return builder.toString();
	}	
}
