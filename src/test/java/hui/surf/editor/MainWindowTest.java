/*
 * Checks that the shared main window starts with a new board of positive length, eight tabs and a
 * File > Save As item.
 */
package hui.surf.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MainWindowTest {

	@Test
	void startsWithItsTabsMenusAndANewBoard() throws Exception {
		ShaperFrame2 frame = FrameFixture.frame();
		assertNotNull(frame.getBoard());
		assertTrue(frame.getBoard().getLength() > 0);
		assertEquals(8, FrameFixture.onEdt(() -> frame.getPanelTabs().getTabCount()));
		assertNotNull(FrameFixture.item("File", "Save As"));
	}
}
