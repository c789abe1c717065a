/* Stand-in for the outside sandbox: runs an action; the connections it opens are checked by the installed security manager. */
package ro.dalvetec.security;

import java.security.PrivilegedExceptionAction;

/**
 * Runs code in the sandbox.
 */
public class Sandbox {

  /**
   * Runs the action. Its connections are checked by the security manager that
   * {@link ro.dalvetec.security.manager.SandboxSecurityManagerInstaller} installs, when installed.
   * 
   * @param message The message for the user.
   * @param action The action.
   * @return What the action returns.
   * @throws Exception The action's own exception, as it is.
   */
  public static <T> T runWithConnectConfirmation(String message, PrivilegedExceptionAction<T> action) throws Exception {
    return action.run();
  }
}
