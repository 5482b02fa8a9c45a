package app.scene;

/**
 * Preferences shared by the edit handles of the 3D view. One default instance serves them all.
 */
public class HandlePrefs {

  /**
   * Created lazily by getDefault, which is synchronized so concurrent first calls share one
   * instance.
   */
  private static HandlePrefs defaultPrefs = null;

  /**
   * @return the shared default preferences, created on first use
   */
  public static synchronized HandlePrefs getDefault() {
    if (defaultPrefs == null) {
      defaultPrefs = new HandlePrefs();
    }
    return defaultPrefs;
  }
}
