package hui.surf.step;

import hui.surf.gcode.Board;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/** The base class of the exporters that write a {@link Board} to a 3D file. */

public abstract class ExporterBase {

// ----------------------------------------------------------------------------
/**
* Writes the board to the given file in the exporter's format.
*
* @param board The board to write.
* @param file The file to write to.
* @throws IOException
*/

public abstract void export( Board board, File file ) throws IOException ;

// ----------------------------------------------------------------------------
/**
* Writes the board to the given file; a missing board is an error.
*
* @param board The board to write.
* @param file The file to write to.
* @throws IOException if there is no board or the file cannot be written.
*/

public void write( Board board, File file ) throws IOException {
	// A null board is reported as an IOException, so callers handle it like a failed write and
	// export never receives null from here.
	if ( board == null ) {
		throw new IOException( "Empty Board" ) ;
	}
	export( board, file ) ;
}

// ----------------------------------------------------------------------------
/**
* Opens a text writer on the given file, replacing its contents.
*
* @param file The file to write to.
* @return The writer; the caller closes it.
* @throws IOException
*/

protected BufferedWriter openWriter( File file ) throws IOException {
	// FileWriter truncates an existing file and uses the platform's default charset. The caller
	// must close the writer, or buffered text is lost.
	return new BufferedWriter( new FileWriter( file ) ) ;
}

}
