/*
 * Implements ApiProvider with getBoard always returning null, so no board is supplied.
 */
package hui.surf.app;

import hui.surf.gcode.Board;

public class NullSettingsSource
        implements ApiProvider
    {

    @Override
    public Board getBoard() {

        return null;
    }
}
