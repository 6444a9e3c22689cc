/*
 * Stand-in for the IDE application of org.eclipse.ui.ide.application 3.3 (not served by any
 * registry): the application valrilor.ide.application.workbench, which creates the display and runs
 * the workbench with IdeWorkbenchAdvisor.
 */
package valrilor.ide.application;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

/** Starts the workbench on the workspace given by -data and returns when it closes. */
public class IdeApplication implements IApplication {

    public Object start(IApplicationContext context) throws Exception {
        return run(new IdeWorkbenchAdvisor());
    }

    /** Runs the workbench with the given advisor; also used by the in-host test application. */
    public static Object run(IdeWorkbenchAdvisor advisor) {
        Display display = PlatformUI.createDisplay();
        try {
            int rc = PlatformUI.createAndRunWorkbench(display, advisor);
            return rc == PlatformUI.RETURN_RESTART ? IApplication.EXIT_RESTART : IApplication.EXIT_OK;
        } finally {
            display.dispose();
        }
    }

    public void stop() {
        if (!PlatformUI.isWorkbenchRunning())
            return;
        final IWorkbench workbench = PlatformUI.getWorkbench();
        final Display display = workbench.getDisplay();
        display.syncExec(new Runnable() {
            public void run() {
                if (!display.isDisposed())
                    workbench.close();
            }
        });
    }
}
