package ValriLor.hosttest;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Closes the modal dialogs (except progress dialogs) that open while the tests run (they would
 * block the UI thread) and records their titles and texts, so that a test can assert on the
 * dialogs its job shows.
 */
public class DialogWatcher {

    /** How often the open shells are checked, in milliseconds. */
    private static final int PERIOD = 300;

    /**
     * Entries read "title: label texts". The check adds them on the UI thread, and takeClosed
     * empties the list.
     */
    private static final List _closed = new ArrayList();
    private static boolean _running = false;
    /** The dialogs a test is waiting to drive itself (Workbench.onDialog); none is closed meanwhile. */
    static int _driving = 0;

    /**
     * Reschedules itself every PERIOD ms for as long as _running stays true.
     */
    private static final Runnable CHECK = new Runnable() {
        public void run() {
            // After stop() the pending run returns here without rescheduling, so the loop ends
            // within one PERIOD.
            if (!_running)
                return;
            Display display = Display.getCurrent();
            Shell[] shells = display.getShells();
            for (int i = 0; i < shells.length; i++) {
                Shell shell = shells[i];
                // progress dialogs close themselves when their operation ends
                if (_driving == 0 && !shell.isDisposed() && shell.isVisible() && !isWorkbenchWindow(shell)
                        && !(shell.getData() instanceof ProgressMonitorDialog)
                        && (shell.getStyle() & (SWT.APPLICATION_MODAL | SWT.PRIMARY_MODAL | SWT.SYSTEM_MODAL)) != 0) {
                    // Only visible modal shells that are neither workbench windows nor progress
                    // dialogs get here, and none while a test is driving a dialog (_driving > 0).
                    String text = shell.getText() + ": " + labels(shell);
                    System.out.println("[hosttest] closing dialog " + text);
                    _closed.add(text);
                    shell.close();
                }
            }
            // Rescheduled after the scan, so two checks are always at least PERIOD ms apart.
            display.timerExec(PERIOD, this);
        }
    };

    static void start() {
        _running = true;
        // Display.getCurrent() is null off the UI thread, so start() must run on it.
        Display.getCurrent().timerExec(PERIOD, CHECK);
    }

    static void stop() {
        _running = false;
    }

    /** The dialogs closed since the last call ("title: texts"), emptied by the call. */
    public static List takeClosed() {
        // A copy is returned, so the caller's list is unaffected by the clear and by later
        // closings.
        List list = new ArrayList(_closed);
        _closed.clear();
        return list;
    }

    private static boolean isWorkbenchWindow(Shell shell) {
        IWorkbenchWindow[] windows = PlatformUI.getWorkbench().getWorkbenchWindows();
        for (int i = 0; i < windows.length; i++)
            if (windows[i].getShell() == shell)
                return true;
        return false;
    }

    /** The texts of the shell's labels, in widget order. */
    private static String labels(Control control) {
        StringBuffer buf = new StringBuffer();
        if (control instanceof Label)
            buf.append(((Label) control).getText()).append(' ');
        // Depth first: the control's own label, then its children's. Every text gets a trailing
        // space, e.g. "Hello: Line one Line two ".
        if (control instanceof org.eclipse.swt.widgets.Composite) {
            Control[] children = ((org.eclipse.swt.widgets.Composite) control).getChildren();
            for (int i = 0; i < children.length; i++)
                buf.append(labels(children[i]));
        }
        return buf.toString();
    }
}
