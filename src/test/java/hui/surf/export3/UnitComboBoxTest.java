/*
 * Checks that StlOptionsPanel2 starts in centimetres, and that choosing "in" or "mm" in the
 * panels' UnitComboBox changes the unit they report. It also checks the CM conversion factors to
 * millimetres and inches.
 */
package hui.surf.export3;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import hui.surf.export.Unit;

/**
 * The unit chooser of the STL and OBJ export options.
 */
class UnitComboBoxTest {

	@Test
	void theChosenUnitReachesTheWriterWithItsFactor() {
		StlOptionsPanel2 stl = new StlOptionsPanel2();
		assertEquals(Unit.CM, stl.getUnit());
		UnitComboBox box = (UnitComboBox) hui.surf.editor.FrameFixture.find(stl, UnitComboBox.class, b -> true);
		// The combo is set by its display text, which maps to the Unit value.
		box.setSelectedItem("in");
		assertEquals(Unit.IN, stl.getUnit());
		ObjOptionsPanel obj = new ObjOptionsPanel();
		hui.surf.editor.FrameFixture.find(obj, UnitComboBox.class, b -> true).setSelectedItem("mm");
		assertEquals(Unit.MM, obj.getUnit());
		assertEquals(10, Unit.CM.factorTo(Unit.MM), 1e-12);
		// 1 cm is 10 mm and 1 / 2.54 inches.
		assertEquals(1 / 2.54, Unit.CM.factorTo(Unit.IN), 1e-12);
	}
}
