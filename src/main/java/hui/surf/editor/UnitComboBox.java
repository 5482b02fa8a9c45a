/*
 * Combo box listing the name of every ShapeType constant in declaration order; getSelectedUnitName
 * maps the selected index back to that name, so a selection must exist.
 */
package hui.surf.editor;

import hui.surf.gcode.ShapeType;

import javax.swing.JComboBox;

public class UnitComboBox extends JComboBox<String> {

  private static final long serialVersionUID = 1L;
  String[] unitNames = null;

  public UnitComboBox() {
    ShapeType[] units = ShapeType.copyValues();
    int unitSize = units.length;
    this.unitNames = new String[unitSize];
    for(int j = 0; j < unitSize; j++) {
      this.unitNames[j] = units[j].toString();
      this.addItem(unitNames[j]);
    }
  }
  public String getSelectedUnitName() {
   int i = this.getSelectedIndex();
   return unitNames[i];
  }
}
