/* Stand-in for the outside sandbox: installs a security manager that allows everything but asks the installed AbstractInteractiveChecker before every connection. */
package ro.dalvetec.security.manager;

import java.security.AccessControlException;
import java.security.Permission;

import ro.dalvetec.security.AbstractInteractiveChecker;
import ro.dalvetec.security.UntrustedHostException;

/**
 * Installs the sandbox security manager.
 */
public class SandboxSecurityManagerInstaller {

  /**
   * Installs the sandbox security manager, unless it is installed already.
   */
  @SuppressWarnings("removal")
  public static synchronized void installSecurityManager() {
    if (!(System.getSecurityManager() instanceof SandboxSecurityManager)) {
      System.setSecurityManager(new SandboxSecurityManager());
    }
  }

  /**
   * Allows everything, except the connections the checker refuses.
   */
  @SuppressWarnings("removal")
  private static class SandboxSecurityManager extends SecurityManager {
    @Override
    public void checkPermission(Permission perm) {
      // Allowed.
    }

    @Override
    public void checkPermission(Permission perm, Object context) {
      // Allowed.
    }

    @Override
    public void checkConnect(String host, int port) {
      AbstractInteractiveChecker checker = AbstractInteractiveChecker.getInstance();
      if (checker != null) {
        try {
          checker.verifyHost(host, port == -1 ? host : host + ":" + port);
        } catch (UntrustedHostException e) {
          throw new AccessControlException(e.getMessage());
        }
      }
    }

    @Override
    public void checkConnect(String host, int port, Object context) {
      checkConnect(host, port);
    }
  }
}
