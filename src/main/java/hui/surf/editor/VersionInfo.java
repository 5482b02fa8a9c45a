/*
 * Builds version strings from fixed constants: a dotted major.minor.revision form, a form that
 * adds the build number, and one that also adds the build date.
 */
package hui.surf.editor;

/** Version and build information of the application.
 */
public final class VersionInfo {
   private final static int MAJOR = 2;
   private final static int MINOR = 2;
   private final static int REVISION = 11;
   private final static int BUILD_NUMBER = 29;
   private final static String BUILD_DATE = "13 July 2018";
   private final static String SUFFIX = "";

   public static String getVersion() {

      String version = String.format("%d.%d.%d", MAJOR, MINOR, REVISION);
      if (hasSuffix()) {
         version += "-";
      }
      return version;
   }

   public static String getBuildNumber() {
      // %03d pads the build number to at least three digits, so 7 becomes 007.
      return String.format("%03d", BUILD_NUMBER);
   }

   public static String getFullVersion() {
      String version = String.format("%d.%d.%d.%03d", MAJOR, MINOR, REVISION, BUILD_NUMBER);
      if (hasSuffix()) {
         version += "-";
      }
      return version;
   }

   public static String getFullVersionWithDate() {
      String version = String.format("%d.%d.%d.%03d    Build Date: %s", MAJOR, MINOR, REVISION, BUILD_NUMBER, BUILD_DATE);
      if (hasSuffix()) {
         version += "-";
      }
      return version;
   }

   public static boolean hasSuffix() {
      // With an empty SUFFIX this is false, so none of the getters appends a dash.
      boolean result = ! SUFFIX.isEmpty();
      return result;
   }

}
