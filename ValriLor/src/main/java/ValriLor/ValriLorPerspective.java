package ValriLor;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * The ValriLor perspective (id "ValriLor", the value of ValriLorPlugin.valrilorPerspective): the
 * editor area with the Navigator on its left, the Element view below it, and the Outline and the
 * Type Hierarchy view on its right.
 */
public class ValriLorPerspective implements IPerspectiveFactory {

    /** The Element view's id. */
    public static final String ELEMENT_VIEW = "ValriLor.ui.views.ElementView";

    /** The Type Hierarchy view's id. */
    public static final String TYPE_HIERARCHY_VIEW = "ValriLor.ui.views.TypeHierarchyView";

    public void createInitialLayout(IPageLayout layout) {
        String editorArea = layout.getEditorArea();

        // Each folder splits the editor area as it stands at that moment, and the ratio is the
        // share kept by the top or left part. The Navigator gets 22% of the width, and the editor
        // keeps 68% of the height above the Element view.
        IFolderLayout left = layout.createFolder("ValriLor.left", IPageLayout.LEFT, 0.22f, editorArea);
        left.addView(IPageLayout.ID_RES_NAV);
        IFolderLayout bottom = layout.createFolder("ValriLor.bottom", IPageLayout.BOTTOM, 0.68f, editorArea);
        bottom.addView(ELEMENT_VIEW);
        // This split comes after the bottom one, so it divides only the upper part. The Outline
        // folder takes 25% of that width, and the Element view runs beneath both it and the
        // editor.
        IFolderLayout right = layout.createFolder("ValriLor.right", IPageLayout.RIGHT, 0.75f, editorArea);
        right.addView(IPageLayout.ID_OUTLINE);
        right.addView(TYPE_HIERARCHY_VIEW);

        layout.addShowViewShortcut(ELEMENT_VIEW);
        layout.addShowViewShortcut(TYPE_HIERARCHY_VIEW);
        layout.addShowViewShortcut(IPageLayout.ID_OUTLINE);
        layout.addShowViewShortcut(IPageLayout.ID_RES_NAV);
        layout.addNewWizardShortcut("org.eclipse.ui.wizards.new.project");
        layout.addNewWizardShortcut("org.eclipse.ui.wizards.new.file");
        layout.addActionSet("ValriLor.actionSet");
    }
}
