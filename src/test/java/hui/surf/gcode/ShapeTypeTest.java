package hui.surf.gcode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class ShapeTypeTest {

	@Test
	void controllersAreFoundByTheNameBoardsStore() {
		// Every type must come back from the name it prints as.
		for (ShapeType type : ShapeType.copyValues()) {
			assertEquals(type, ShapeType.byName(type.toString()));
		}
		// A new board has no controller name; it is cut for the default controller.
		assertEquals(ShapeType.AKU_C1, ShapeType.byName(""));
		assertFalse(ShapeType.APS3000.supportsComments());
		// AKU_C1 is both the fallback for an empty name and the first value.
		assertEquals(ShapeType.AKU_C1, ShapeType.copyValues()[0]);
	}
}
