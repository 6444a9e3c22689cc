package ValriLor.hosttest.runner;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.ui.IWorkbenchPreferenceConstants;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;

import valrilor.ide.application.IdeApplication;
import valrilor.ide.application.IdeWorkbenchAdvisor;

/**
 * The in-host test application: starts the workbench as the IDE application does and, once the
 * window is up, runs the suite of the plug-in's test fragment (ValriLor.hosttest.HostTestRunner) in
 * the UI thread, then closes the workbench. The runner prints "N passed, N failed"; host/test.sh
 * reads that line. It lives in a bundle of its own so that loading it does not start the plug-in
 * before the workbench exists (the plug-in's constructor needs the active window).
 */
public class TestApplication implements IApplication {

    /**
     * Stays -1 if the queued runnable never runs, so start then returns 1 rather than success.
     */
    private int _failed = -1;

    public Object start(IApplicationContext context) throws Exception {
        IdeApplication.run(new IdeWorkbenchAdvisor() {
            public void postStartup() {
                super.postStartup();
                // no minimize/restore animations: they may still run while the workbench closes
                PlatformUI.getPreferenceStore().setValue(IWorkbenchPreferenceConstants.ENABLE_ANIMATIONS, false);
                // Queued with asyncExec so the suite runs in the UI thread after postStartup
                // returns and the window is up.
                PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
                    public void run() {
                        _failed = runSuite();
                        // Closing the workbench lets IdeApplication.run return, so start can
                        // report the result.
                        PlatformUI.getWorkbench().close();
                    }
                });
            }
        });
        // Any failure, or a suite that never ran, gives exit code 1.
        return _failed == 0 ? IApplication.EXIT_OK : new Integer(1);
    }

    public void stop() {
    }

    /** Loads the runner through the plug-in (its fragment's class) and runs it; returns the failures. */
    private static int runSuite() {
        try {
            Bundle plugin = Platform.getBundle("ValriLor");
            if (plugin == null)
                throw new IllegalStateException("the plug-in ValriLor is not installed or not resolved");
            // The runner is reached by reflection through the plug-in bundle, so this bundle has
            // no link to the plug-in's classes when it is loaded.
            Class runner = plugin.loadClass("ValriLor.hosttest.HostTestRunner");
            // run must be static and take no arguments, and it returns the failure count as an
            // Integer.
            return ((Integer) runner.getMethod("run", new Class[0]).invoke(null, new Object[0])).intValue();
        } catch (Throwable t) {
            System.out.println("[hosttest] the suite could not run:");
            t.printStackTrace(System.out);
            // Keeps the summary line present, so the script still sees a failure.
            System.out.println("0 passed, 1 failed");
            return 1;
        }
    }
}
