/*
 * Stand-in for IDEWorkbenchAdvisor of org.eclipse.ui.ide.application 3.3 (not served by any
 * registry): registers the IDE adapters, the problem-marker images and the Save As banner, opens the resource perspective on the workspace root and
 * saves the workspace on shutdown. Nothing else of the real advisor (no workspace chooser, no
 * restore of the last session).
 */
package valrilor.ide.application;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.eclipse.ui.internal.ide.IDEInternalWorkbenchImages;
import org.eclipse.ui.internal.ide.model.WorkbenchAdapterBuilder;
import org.osgi.framework.Bundle;

/** The workbench advisor of the stand-in IDE application. */
public class IdeWorkbenchAdvisor extends WorkbenchAdvisor {

    /** The perspective the first window opens with. */
    public static final String RESOURCE_PERSPECTIVE = "org.eclipse.ui.resourcePerspective";

    public void initialize(IWorkbenchConfigurer configurer) {
        configurer.setSaveAndRestore(false);
        // IWorkbenchAdapter and friends for projects, folders, files and markers (Navigator, dialogs)
        WorkbenchAdapterBuilder.registerAdapters();
        // the problem-marker images the Problems view asks for (the real advisor declares them)
        Bundle ide = Platform.getBundle("org.eclipse.ui.ide");
        configurer.declareImage(IDEInternalWorkbenchImages.IMG_OBJS_ERROR_PATH,
                ImageDescriptor.createFromURL(ide.getEntry("icons/full/obj16/error_tsk.gif")), true);
        configurer.declareImage(IDEInternalWorkbenchImages.IMG_OBJS_WARNING_PATH,
                ImageDescriptor.createFromURL(ide.getEntry("icons/full/obj16/warn_tsk.gif")), true);
        configurer.declareImage(IDEInternalWorkbenchImages.IMG_OBJS_INFO_PATH,
                ImageDescriptor.createFromURL(ide.getEntry("icons/full/obj16/info_tsk.gif")), true);
        configurer.declareImage(IDEInternalWorkbenchImages.IMG_ETOOL_PROBLEM_CATEGORY,
                ImageDescriptor.createFromURL(ide.getEntry("icons/full/etool16/problem_category.gif")), true);
        // the banner of the Save As dialog
        configurer.declareImage(IDEInternalWorkbenchImages.IMG_DLGBAN_SAVEAS_DLG,
                ImageDescriptor.createFromURL(ide.getEntry("icons/full/wizban/saveas_wiz.png")), true);
    }

    public String getInitialWindowPerspectiveId() {
        return RESOURCE_PERSPECTIVE;
    }

    public IAdaptable getDefaultPageInput() {
        return ResourcesPlugin.getWorkspace().getRoot();
    }

    public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
        return new IdeWindowAdvisor(configurer);
    }

    public void postStartup() {
        System.out.println("[valrilor.ide.application] workbench started");
    }

    public boolean preShutdown() {
        try {
            ResourcesPlugin.getWorkspace().save(true, null);
        } catch (CoreException e) {
            e.printStackTrace();
        }
        return true;
    }
}
