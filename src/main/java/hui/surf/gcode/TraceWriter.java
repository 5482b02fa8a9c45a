/*
 * Writes one 3D polyline as a text DXF file, each group code line followed by its value line. The
 * constructor opens the file, beginPolyline writes the section and polyline header, writeVertex
 * adds one vertex per call, and finish writes the closing markers and closes the file, so calls
 * must come in that order.
 */
package hui.surf.gcode;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes a polyline of 3D vertices to a DXF file.
 */
public class TraceWriter {
	private static final boolean DEBUG = false;
	private static final String EXTENSION = ".dxf";
	public static final String GC_ENTITY = "  0";
	public static final String GC_NAME = "  2";
	public static final String GC_LAYER ="  8";
	public static final String GC_X=" 10";
	public static final String GC_Y=" 20";
	public static final String GC_Z=" 30";
	public static final String GC_VERTICES_FOLLOW = " 66";
	public static final String GC_FLAGS = " 70";
	public static final String SECTION = "SECTION";
	public static final String ENTITIES = "ENTITIES";
	public static final String POLYLINE = "POLYLINE";
	public static final String VERTEX = "VERTEX";
	public static final String SEQEND = "SEQEND";
	public static final String ENDSEC = "ENDSEC";
	public static final String EOF = "EOF";
	public static final String ZERO = "0";
	public static final String ONE = "1";
	public static final String ZERO_DECIMAL = "0.000000";

	private String baseName;
	PrintWriter out;
	boolean top  = true;

	public TraceWriter( String base) throws IOException {
		this.baseName = base;
		// top is initialised to true, so base board opens board_top.dxf.
		if (top) {
			out = new PrintWriter(
					new BufferedWriter(
						new FileWriter( baseName + "_top" +  EXTENSION)));
		} else {
			out = new PrintWriter(
					new BufferedWriter(
						new FileWriter( baseName + "_bot" +  EXTENSION)));
		}
	}

	public void beginPolyline() {
		out.println(GC_ENTITY);
		out.println(SECTION);
		out.println(GC_NAME);
		out.println(ENTITIES);
		out.println(GC_ENTITY);
		out.println(POLYLINE);
		out.println(GC_LAYER);
		out.println(ZERO);
		out.println(GC_FLAGS);
		out.println(ONE);
		// Flag 66 set to 1 announces that VERTEX entities follow, ended by SEQEND in finish.
		out.println(GC_VERTICES_FOLLOW);
		out.println(ONE);
		// The polyline's own point is written as zero; the vertices carry the real coordinates.
		out.println(GC_X);   out.println(ZERO_DECIMAL);
		out.println(GC_Y);   out.println(ZERO_DECIMAL);
		out.println(GC_Z);   out.println(ZERO_DECIMAL);
	}

	/**
	 * @throws IOException once writing to the file has failed
	 */
	public void writeVertex( double x, double y, double z) throws IOException {
		out.println(GC_ENTITY);
		out.println(VERTEX);
	 	out.println(GC_LAYER); out.println(ZERO);
		// Coordinates are narrowed to float, so printed values keep about seven significant
		// digits.
		out.println(GC_X);     out.println((float) x);
		out.println(GC_Y);     out.println((float) y);
		out.println(GC_Z);     out.println((float) z);
		// PrintWriter keeps its errors to itself; checkError reports them.
		if (out.checkError()) {
			// The message names the _top file, the one the constructor opens.
			throw new IOException("Cannot write trace file " + baseName + "_top" + EXTENSION);
		}
	}

	public void finish( ) { 
		out.println(GC_ENTITY); out.println(SEQEND); out.println(GC_LAYER); out.println(ZERO);
		out.println(GC_ENTITY); out.println( ENDSEC);
		out.println(GC_ENTITY); out.println( EOF);	
		// Closing flushes the buffered text; without finish, output may never reach the file.
		out.close();
	}
}
