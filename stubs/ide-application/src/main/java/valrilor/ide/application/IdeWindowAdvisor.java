/*
 * Stand-in for the IDE window advisor of org.eclipse.ui.ide.application 3.3 (not served by any
 * registry): a window with menu bar, tool bar, perspective bar and status line.
 */
package valrilor.ide.application;

import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

/** Configures each workbench window and gives it the IDE menus. */
public class IdeWindowAdvisor extends WorkbenchWindowAdvisor {

    public IdeWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
        super(configurer);
    }

    public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer configurer) {
        return new IdeActionBarAdvisor(configurer);
    }

    public void preWindowOpen() {
        IWorkbenchWindowConfigurer c = getWindowConfigurer();
        c.setInitialSize(new Point(1200, 900));
        c.setShowMenuBar(true);
        c.setShowCoolBar(true);
        c.setShowStatusLine(true);
        c.setShowPerspectiveBar(true);
        c.setShowProgressIndicator(true);
        c.setTitle("ValriLor - Eclipse 3.3");
    }
}
