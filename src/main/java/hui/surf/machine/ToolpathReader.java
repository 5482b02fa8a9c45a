package hui.surf.machine;

import hui.surf.bezier.ContourException;
import hui.surf.gcode.CodeSink;
import hui.surf.gcode.Machine;
import hui.surf.gcode.WriterFactory;
import hui.surf.util.Side;

import java.io.File;
import java.io.IOException;

public class ToolpathReader {

    private File file;
    private CsvOptions settings;

    public ToolpathReader(File file, CsvOptions settings) {
        this.file = file;
        this.settings = settings;
    }

    /**
     * Stores the absolute path as the source file name in the settings before the writer is built
     * from them, and has the writer write into the job's file. The write call gets true only for
     * Side.TOP, so a null side passes false.
     */
    public void run() throws ContourException, IOException {
        settings.setSourceFileName(file.getAbsolutePath());

        // write the file
        CodeSink writer = WriterFactory.create(settings);
        ((Machine) writer).outputFile = file;
        writer.writeSide(settings.getSide() == Side.TOP);
    }

    public File getFile() {
        return file;
    }

    public CsvOptions getSettings() {
        return settings;
    }
}
