/* Stand-in for the outside URL protocol installer: the project names no custom protocol, so there is none to install. */
package ro.dalvetec.net.protocol;

/**
 * Installs URL stream handlers.
 */
public class Installer {

  /**
   * Installs the custom URL stream handlers: none.
   */
  public static void installProtocols() {
    // No custom protocol.
  }
}
