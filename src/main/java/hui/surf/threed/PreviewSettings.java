/*
 * Holds the observable preview state shared by the controls panel and the 3D view. Fields are
 * public and written directly, and such writes notify no one, so callers must call notifyChanged
 * afterwards. Angles are kept near -180..180 by reflecting values that pass the bound, and the
 * slide is stored as an integer percentage clamped to 0..100 and saved to preferences.
 */
package hui.surf.threed;

import hui.surf.app.PreferenceStore;
import hui.surf.app.ShaperApp;

import java.util.Observable;

/**
 * The model for all controls used for preview.
 */
public class PreviewSettings extends Observable {

  /**
   * The display mode associated with the rendering preference.
   */
  public enum RenderMode {
    SOLID ( "Solid" ),
    SLICED ( "Sliced" ),
    WIREFRAME ( "Wireframe" ),
    CURVES ( "Curves" ),
    HIDDEN ( "Hidden" );

    /**
     * Display text returned by toString, which is what combo boxes show.
     */
    private String label;
    /**
     * a list of all values of the RenderMode enum
     */
    public static RenderMode[] allValues() {
      return values().clone();
    }

    public static RenderMode parse( String text ) {
      // Matches the constant name, not the label: "SOLID" works, while "Solid" throws
      // IllegalArgumentException.
      return Enum.valueOf(RenderMode.class, text );
    }

    private RenderMode( String label ) {
      this.label = label;
    }

    @Override
    public String toString() {
      return label;
    }
  }

  public enum PreviewMode {
    NONE ( "None" ),
    TOP ( "Preview Top Cuts" ),
    BOTTOM ( "Preview Bottom Cuts" );

    private String label;
    /**
     * a list of all values of the PreviewMode enum
     */
    public static PreviewMode[] allValues() {
      return values().clone();
    }

    public static PreviewMode parse( String text ) {
      return Enum.valueOf(PreviewMode.class, text );
    }

    private PreviewMode( String label ) {
      this.label = label;
    }

    @Override
    public String toString() {
      return label;
    }
  }

  // -------    RENDERING    ------------------
  public boolean bayVisible;

  public RenderMode renderMode;
  public PreviewMode previewMode;

  // -------    LIGHTING      --------------------
  public float intensity;
  public float lightHeight;

  // -------    CAMERA     ------------------------
  public float distance;
  private float slide;
  public float height;

  // -------   TRANSFORMS      ---------------------
  public float rotation = 0; // -180 to 180 for display
  public float angle = 0;
  public float roll = 0;

  private float pivotX = 0, pivotY = 0, pivotZ = 0;

  public PreviewSettings() {
    bayVisible = ShaperApp.preferences.getBoolean(PreferenceStore.showBayKey, true);
    renderMode = RenderMode.SOLID;
    previewMode = PreviewMode.NONE;

    // configure lighting
    intensity = .5f;
    lightHeight = 0f;
  }

  public void addIntensity(float delta_i) {
    intensity += delta_i;
    // Clamps to 0..1: 0.9 plus 0.2 gives 1.0.
    intensity = Math.max( 0f, Math.min( 1f, intensity));
  }

  /**
   * Values past the bound are folded back and their sign flipped: 190 has magnitude 190, becomes
   * 360 - 190 = 170, and since it was positive returns -170; -190 returns 170.
   */
  private float reflectWithin(float value, float bounds) {
    float magnitude = Math.abs(value);       // just work on same sign
    if (magnitude > bounds) {
      magnitude = 2 * bounds - magnitude;
      if (value > bounds) {
        value = -magnitude;
      }
      else {
        value = magnitude;
      }
    }
    return value;
  }

  /**
   * Cycle through render styles
   */
  public void cycleRenderMode() {
    // HIDDEN is outside the cycle, so calling this while HIDDEN leaves the mode unchanged.
    if ( renderMode == RenderMode.SOLID ) renderMode = RenderMode.SLICED;
    else if ( renderMode == RenderMode.SLICED ) renderMode = RenderMode.WIREFRAME;
    else if ( renderMode == RenderMode.WIREFRAME ) renderMode = RenderMode.CURVES;
    else if ( renderMode == RenderMode.CURVES ) renderMode = RenderMode.SOLID; // roundabout
  }

  /** utility for normalization */
  protected float normalizeAngle(float degrees) {
    // Java remainder keeps the sign: -190 stays -190 and gains 360 to give 170; 270 loses 360 to
    // give -90.
    float degrees_adj = degrees % 360;
    if ( degrees_adj < -180 ) degrees_adj += 360;
    else if ( degrees_adj > 180 ) degrees_adj -= 360;
    return degrees_adj;
  }

  public void flipRotation() {
    // A rotation of 90 gives 270, normalised to -90.
    rotation = normalizeAngle(rotation+180f);
  }

  public double[] getPivot() {
    return new double[]{ (double)pivotX, (double)pivotY, (double)pivotZ };
  }

  public double getSlide() {
    // Stored percentage returned as a fraction: 25 gives 0.25.
    return slide/100d;
  }

  public float[] getRotationAngles() {
    return new float[]{rotation, angle, roll};
  }

  /**
   * Reset the model transform angles
   */
  public void reset() {
    // distance is left unchanged
    height = 0;
    pivotX = 0;
    pivotY = 0;
    pivotZ = 0;
    // Only height, pivot and angles reset; distance, lighting and render modes keep their values.
    setAngles(0, 0, 0);
  }



  /* keeps each angle within -180 to +180 deg
   * e.g.
   * -185 -> 175
   * 185 -> -175
   */
  public void offsetAngles(float rotation_delta, float angle_delta, float roll_delta) {

    rotation += rotation_delta;
    angle += angle_delta;
    roll += roll_delta;
    // Deltas are added first and then reflected: rotation 170 plus 15 is 185, which setAngles
    // turns into -175.
    setAngles(rotation, angle, roll);

  }

  public void setPivot(double[] pivot) {
    // The array needs at least three elements, read as x, y, z.
    pivotX = (float) pivot[0];
    pivotY = (float) pivot[1];
    pivotZ = (float) pivot[2];
  }

  public void setSlide(int slide) {
    // Clamps to 0..100 before saving, so 150 is stored as 100.
    if (slide < 0) slide = 0;
    if (slide > 100) slide = 100;

    ShaperApp.preferences.putInt( PreferenceStore.slideBoardInBayPercentageKey, slide );
    this.slide = slide;
  }

  public void setAngles(float rotation, float angle, float roll) {
    this.rotation = reflectWithin(rotation, 180f);
    this.angle = reflectWithin(angle, 180f);
    this.roll = reflectWithin(roll, 180f);
  }

  public void toggleBay() {
    bayVisible = !bayVisible;
  }

  /**
   * Notifies observers of changed settings
   */
  public void notifyChanged() {
    // java.util.Observable only notifies when the changed flag is set, so setChanged must come
    // first.
    setChanged();
    notifyObservers();
  }


}
