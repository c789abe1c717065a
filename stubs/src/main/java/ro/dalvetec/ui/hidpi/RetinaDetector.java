/* Stand-in for the outside HiDPI detector: holds the detector in use; nothing reads it in a headless run. */
package ro.dalvetec.ui.hidpi;

/**
 * Detects high-resolution screens.
 */
public class RetinaDetector {

  /**
   * The detector in use.
   */
  private static volatile RetinaDetector instance;

  /**
   * Sets the detector for the whole application.
   * 
   * @param detector The detector.
   */
  public static void setInstance(RetinaDetector detector) {
    instance = detector;
  }
}
