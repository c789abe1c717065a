/* Stand-in for the outside sandbox: the checker the sandbox security manager asks before a connection. */
package ro.dalvetec.security;

/**
 * Decides which hosts, threads and files the sandboxed code may use.
 */
public abstract class AbstractInteractiveChecker {

  /**
   * The checker in use, <code>null</code> when none was set.
   */
  private static volatile AbstractInteractiveChecker instance;

  /**
   * Sets the checker for the whole application.
   * 
   * @param checker The checker.
   */
  public static void setInstance(AbstractInteractiveChecker checker) {
    instance = checker;
  }

  /**
   * @return The checker in use, <code>null</code> when none was set.
   */
  public static AbstractInteractiveChecker getInstance() {
    return instance;
  }

  /**
   * Checks a connection.
   * 
   * @param host The host.
   * @param url The address connected to.
   * @throws UntrustedHostException When the connection is refused.
   */
  public abstract void verifyHost(String host, String url) throws UntrustedHostException;

  /**
   * Checks a thread action.
   * 
   * @param message The message.
   * @param details The details.
   * @throws UntrustedThreadException When the action is refused.
   */
  public abstract void verifyThread(String message, String details) throws UntrustedThreadException;

  /**
   * Checks a file action.
   * 
   * @param path The file.
   * @param action The action.
   * @throws UntrustedFileException When the action is refused.
   */
  public abstract void verifyFile(String path, String action) throws UntrustedFileException;
}
