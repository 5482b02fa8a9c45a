package hui.surf.board.format;

import hui.surf.app.ShaperApp;

import java.io.File;
import java.util.Scanner;

/**
 * Guesses a board's format from content when its name alone does not decide it.
 */
public class BoardFormatDetector
{
    public static BoardFormat detectFormat(File file) {
        BoardFormat format;

        if (!file.exists()) {
            // A file that does not exist yet is treated as a brd board.
            format = new BrdBoardFormat(); // default
        } else {
            Scanner scanner;
            try {
                // Read as Latin-1, where every byte is a character, so the encrypted body of a
                // .brd cannot fail to decode. Only the first line is read; an empty file throws
                // here and falls back to brd in the catch.
                scanner = new Scanner(file, "ISO-8859-1");

                String line = scanner.nextLine();
                if (line.contains("<?xml")) {
                    format = new XmlBoardFormat();
                } else {
                    format = new BrdBoardFormat(); // default
                }

                scanner.close();
            } catch (Exception e) {
                ShaperApp.logger.warning("Unable to identify file format of board file:" + file);
                format = new BrdBoardFormat(); // default
            }
        }

        return format;
    }
}
