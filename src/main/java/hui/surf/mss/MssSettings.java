/*
 * A raw HashMap of MSS options with typed accessors. Most entries are keyed by an MssField's label
 * string; the tail-stop, strut and rail-start entries are keyed by the MssField constant itself,
 * so the two kinds of key are separate entries. Setters return this for chaining, except
 * setRailStartAngle.
 */
package hui.surf.mss;

import hui.surf.editor.settings.MssField;

import java.util.HashMap;

public class MssSettings extends HashMap {
  public boolean isAlignmentCuts() {
    // An absent entry reads as false or 0 through getBooleanOr and getDoubleOr; a value of another
    // type stored under the same label throws ClassCastException on the cast.
    return (getBooleanOr(MssField.AlignmentCuts.getLabel(), false)).booleanValue();
  }

  public boolean isHardRail() {
    return (getBooleanOr(MssField.HardRail.getLabel(), false)).booleanValue();
  }

  public MssSettings setHardRail(boolean hardRail) {
    put(MssField.HardRail.getLabel(), new Boolean(hardRail));
    return this;
  }

  public boolean isFinCuts() {
    return (getBooleanOr(MssField.FinCuts.getLabel(), false)).booleanValue();
  }

  public MssSettings setFinCuts(boolean on) {
    put(MssField.FinCuts.getLabel(), new Boolean(on));
    return this;
  }

  public double getFlipAssistStrut1Offset() {
    return (getDoubleOr(MssField.FlipAssistStrut1Offset.getLabel(), 0)).doubleValue();
  }

  public double getFlipAssistStrut2Offset() {
    return (getDoubleOr(MssField.FlipAssistStrut2Offset.getLabel(), 0)).doubleValue();
  }

  public double getExtraThickness() {
    return (getDoubleOr(MssField.ExtraThickness.getLabel(), 0)).doubleValue();
  }

  public double getMaxAngelWingX() {
    return (getDoubleOr(MssField.MaxAngelWingX.getLabel(), 0.0)).doubleValue();
  }

  public MssSettings setMaxAngelWingX(double val) {
    put(MssField.MaxAngelWingX.getLabel(), new Double(val));
    return this;
  }

  public MssSettings setExtraThickness(double val) {
    put(MssField.ExtraThickness.getLabel(), new Double(val));
    return this;
  }

  public MssSettings setAlignmentCuts(boolean on) {
    put(MssField.AlignmentCuts.getLabel(), new Boolean(on));
    return this;
  }

  public MssSettings setFlipAssistStrut1Offset(double val) {
    put(MssField.FlipAssistStrut1Offset.getLabel(), new Double(val));
    return this;
  }

  public MssSettings setFlipAssistStrut2Offset(double val) {
    put(MssField.FlipAssistStrut2Offset.getLabel(), new Double(val));
    return this;
  }
  
  public MssSettings setTailStopX(double val) {
    // Keyed by the MssField constant itself, which is the key getTailStopX reads.
    put(MssField.TailStopX, new Double(val));
    return this;
  }

  public double getTailStopZ() {
    // No default here: unboxing an absent entry throws NullPointerException, so a Double must
    // already be stored under this MssField key.
    return (Double)get(MssField.TailStopZ);
  }

  public double getTailStopX() {
    return (Double)get(MssField.TailStopX);
  }

  public double getStrut1X() {
    return (Double)get(MssField.Strut1X);
  }

  public double getStrut1Z() {
    return (Double)get(MssField.Strut1Z);
  }

  public double getRailStartAngle() {
    return (Double)get(MssField.RailStartAngle);
  }
  
  public void setRailStartAngle(double value) {
	  put(MssField.RailStartAngle, new Double(value));
  }
  
  // -----------------------------------------------------------------------------------------------------------------------------------------------
  // Private
  // -----------------------------------------------------------------------------------------------------------------------------------------------

  private Double getDoubleOr(String name, double defaultValue) {
    // Only a missing entry, or one mapped to null, gets the default; the result is a Double that
    // callers unbox.
    Double value = (Double)get(name);

    if (null == value)
      value = new Double(defaultValue);

    return value;
  }

  private Boolean getBooleanOr(String name, boolean defaultValue) {
    Boolean value = (Boolean)get(name);

    if (null == value)
      value = new Boolean(defaultValue);

    return value;
  }
}
