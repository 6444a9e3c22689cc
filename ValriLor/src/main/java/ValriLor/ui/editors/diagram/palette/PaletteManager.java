/*
 * Builds and maintains the GEF palette for a diagram editor. The palette holds a control group
 * with selection and marquee tools, a "Global Typespace" drawer, and one drawer for each family
 * declared in the system and each of its supertype families. The constructor builds the palette at
 * once. reset removes the drawers listed in _topLevelEntries and rebuilds them; dispose disposes
 * their template entries and drops its references. Each typed template entry has this manager as a
 * listener, so a "$TemplChange$" event makes the editor refresh its palette.
 */
package ValriLor.ui.editors.diagram.palette;

import ValriLor.ValriLorPlugin;
import ValriLor.ui.editors.DiagramEditor;
import ValriLor.util.ImageManager;

import peltaZa.core.container.AcmeEnumeration;
import peltaZa.elements.AcmeComponent;
import peltaZa.elements.AcmeComponentType;
import peltaZa.elements.AcmeConnector;
import peltaZa.elements.AcmeConnectorType;
import peltaZa.elements.AcmeDesign;
import peltaZa.elements.AcmeElementType;
import peltaZa.elements.AcmeFamily;
import peltaZa.elements.AcmePort;
import peltaZa.elements.AcmePortType;
import peltaZa.elements.AcmeRole;
import peltaZa.elements.AcmeRoleType;
import peltaZa.elements.AcmeSystem;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.gef.palette.CombinedTemplateCreationEntry;
import org.eclipse.gef.palette.MarqueeToolEntry;
import org.eclipse.gef.palette.PaletteContainer;
import org.eclipse.gef.palette.PaletteDrawer;
import org.eclipse.gef.palette.PaletteEntry;
import org.eclipse.gef.palette.PaletteGroup;
import org.eclipse.gef.palette.PaletteRoot;
import org.eclipse.gef.palette.SelectionToolEntry;
import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Manager for Acme type palette templates.
 */
public class PaletteManager implements PropertyChangeListener {
    /** Palette root in edit domain */
    protected PaletteRoot _root;
    /** Parent System this Palette is tied to. */
    protected AcmeSystem _acmeSystem;
    /** Design this system is tied to. */
    protected AcmeDesign _acmeDesign;
    /** My editor */
    protected DiagramEditor _diagramEditor;
    /** Root level entries. */
    protected List _topLevelEntries = new ArrayList(2);

    /**
     * Ctor
     * @param system System element of palette.
     * @param parent Parent diagram editor.
     */
    public PaletteManager(AcmeSystem system, DiagramEditor parent) {
        // The system may be null; then _acmeDesign stays null, and the palette gets only the
        // control group and a global drawer with its four generic entries.
        _acmeSystem = system;
        if (_acmeSystem != null)
            _acmeDesign = system.getParentDesign();
        _diagramEditor = parent;
        // The palette is built last because createPalette reads _acmeSystem and _acmeDesign, which
        // must already be set.
        _root = createPalette();
    }

    /**
     * Retrieve the palette's root element.
     * @return PaletteRoot
     */
    public PaletteRoot getPaletteRoot() { return _root; }

    /**
     * Create the Acme root palette.
     * @return PaletteRoot
     */
    protected PaletteRoot createPalette() {
        PaletteRoot acmePalette = new PaletteRoot() {
        };
        List entries = new ArrayList();
        // The control group goes first so it sits at the top, and building it also sets the root's
        // default tool; it is kept out of _topLevelEntries, so reset and dispose never walk it.
        entries.add(createControlGroup(acmePalette));
        // _topLevelEntries is replaced on every build, so reset and dispose see only the drawers
        // of the current root.
        _topLevelEntries = createCategories();
        entries.addAll(_topLevelEntries);
        acmePalette.addAll(entries);
        // Users cannot rearrange or customize this palette.
        acmePalette.setUserModificationPermission(PaletteRoot.PERMISSION_NO_MODIFICATION);
        return acmePalette;
    }

    /**
     * Create the root-level categories from which palettes are identified.
     * @return List of PaletteContainers.
     */
    protected List createCategories() {
        List categories = new ArrayList();
        // The global drawer is always the first category, whether or not a system is present.
        categories.add(createElementsCategory());

        if (_acmeSystem != null) {
            Set familySet = new HashSet();
            // Type names are the dedupe key, so any family named "system" is skipped, as is a
            // second family with a name already seen.
            familySet.add("system"); // Never create a palette entry for system
            // Each declared type is cast to AcmeFamily.
            AcmeEnumeration families = _acmeSystem.getDeclaredTypes();
            while (families.moreItems()) {
                AcmeFamily fam = (AcmeFamily)families.getNextItem();
                // Only create each family once; this also stops families that
                // refer to each other from recursing forever.
                if ((!familySet.contains(fam.getTypeName()))) {
                    familySet.add(fam.getTypeName());
                    categories.add(createFamilyCategory(fam));
                    // Supertypes are added depth first right after their family. Example: declared
                    // types A and C, with A extending B and B extending C, give drawers A, B, C; C
                    // is then skipped when reached as a declared type.
                    processSuperFamilies(fam, categories, familySet);
                }
            }
            return categories;
        }
        return categories;
    }

    /**
     * Walks a family's supertypes recursively, adding a drawer for each unseen name; the shared
     * familySet marks a name before recursing, which ends cycles.
     */
    private void processSuperFamilies(AcmeFamily fam, List categories, Set familySet) {
        AcmeEnumeration families = fam.getSuperTypes().enumerate();
        while (families.moreItems()) {
            AcmeFamily f = (AcmeFamily)families.getNextItem();
            if (!familySet.contains(f.getTypeName())) {
                familySet.add(f.getTypeName());
                categories.add(createFamilyCategory(f));
                processSuperFamilies(f, categories, familySet);
            }
        }
    }

    /**
     * Builds a drawer named after the family, holding Components, Connectors, Ports and Roles
     * groups filled from the family's types. It dereferences _acmeSystem, so it is only reached
     * when a system exists.
     */
    protected PaletteContainer createFamilyCategory(AcmeFamily fam) {
        ImageManager.createImage("icons/elements.gif", ValriLorPlugin.class.getResourceAsStream("icons/elements.gif"));
        ImageDescriptor folderIcon = ImageDescriptor.createFromFile(ValriLorPlugin.class,"icons/elements.gif");
        PaletteDrawer famCategory = new PaletteDrawer(fam.getTypeName());
        List famList = new ArrayList();
        PaletteGroup componentsCategory = new PaletteGroup("Components");
		famList.add(componentsCategory);
        PaletteGroup connectorsCategory = new PaletteGroup("Connectors");
		famList.add(connectorsCategory);
        PaletteGroup portsCategory = new PaletteGroup("Ports");
		famList.add(portsCategory);
        PaletteGroup rolesCategory = new PaletteGroup("Roles");
		famList.add(rolesCategory);
        // Orders typed template entries by their own compareTo; any other pair compares as equal.
        Comparator compTo = new Comparator() {
            public int compare(Object o1, Object o2) {
                if (o1 instanceof AcmeTypeTemplateEntry && o2 instanceof AcmeTypeTemplateEntry) {
                    AcmeTypeTemplateEntry t1 = (AcmeTypeTemplateEntry)o1;
                    AcmeTypeTemplateEntry t2 = (AcmeTypeTemplateEntry)o2;
                    return t1.compareTo(t2);
                }
                return 0;
            }
        };
        List compList = new ArrayList();
        List connList = new ArrayList();
        List roleList = new ArrayList();
        List portList = new ArrayList();

        AcmeEnumeration types = _acmeSystem.getAvailableTypes();
        types = fam.getTypes();
        // Argument order is components, connectors, ports, roles, matching the parameter order of
        // processTypesIntoLists.
        processTypesIntoLists(compList, connList, portList, roleList, types);
        Collections.sort(compList, compTo);
        Collections.sort(connList, compTo);
        Collections.sort(roleList, compTo);
        Collections.sort(portList, compTo);
        componentsCategory.addAll(compList);
        connectorsCategory.addAll(connList);
        portsCategory.addAll(portList);
        rolesCategory.addAll(roleList);
        // A drawer takes no PaletteGroup; a container of unknown type is drawn as a group.
        for (Iterator i = famList.iterator(); i.hasNext(); )
            ((PaletteGroup)i.next()).setType(PaletteEntry.PALETTE_TYPE_UNKNOWN);
        // All four groups are added in fixed order even when empty.
        famCategory.addAll(famList);
        return famCategory;
    }

    /**
     * Create the category for all elements in the Global Typespace.
     * @return PaletteDrawer
     */
    protected PaletteContainer createElementsCategory() {
        ImageManager.createImage("icons/elements.gif", ValriLorPlugin.class.getResourceAsStream("icons/elements.gif"));
        ImageDescriptor folderIcon = ImageDescriptor.createFromFile(ValriLorPlugin.class,"icons/elements.gif");
        // The four generic entries come first; design types follow, unsorted, in the order
        // components, connectors, ports, roles.
        PaletteDrawer globalCategory = new PaletteDrawer("Global Typespace");
        List globalList = new ArrayList();
        List connectorsList = new ArrayList();
        List portsList = new ArrayList();
        List rolesList = new ArrayList();
        List componentsList = new ArrayList();
        CombinedTemplateCreationEntry template;
        template = new GlobalTemplatePaletteEntry(AcmeComponent.class, "Component");
        globalList.add(template);
        template = new GlobalTemplatePaletteEntry(AcmeConnector.class, "Connector");
        globalList.add(template);
        template = new GlobalTemplatePaletteEntry(AcmePort.class, "Port");
        globalList.add(template);
        template = new GlobalTemplatePaletteEntry(AcmeRole.class, "Role");
        globalList.add(template);
        // Without a design, only the four generic entries are added.
        if (_acmeDesign != null) {
            AcmeEnumeration types = _acmeDesign.getAvailableTypes();
            processTypesIntoLists(componentsList, connectorsList, portsList, rolesList, types);
            globalList.addAll(componentsList);
            globalList.addAll(connectorsList);
            globalList.addAll(portsList);
            globalList.addAll(rolesList);
        }
        globalCategory.addAll(globalList);
        return globalCategory;
    }

    /**
     * Sorts element types, but not families, into four lists by kind and wraps each in a template
     * entry with this manager as listener. A type is checked as component, then connector, then
     * role, then port; a type of none of these kinds gets no entry.
     */
    private void processTypesIntoLists(List componentsList, List connectorsList, List portsList, List rolesList, AcmeEnumeration types) {
        while (types.moreItems()) {
            Object o = types.getNextItem();
            if ((o instanceof AcmeElementType) && (!(o instanceof AcmeFamily))) {
                AcmeElementType type = (AcmeElementType)o;
                List theList = null;
                if (type instanceof AcmeComponentType)
                    theList = componentsList;
                else if (type instanceof AcmeConnectorType)
                    theList = connectorsList;
                else if (type instanceof AcmeRoleType)
                    theList = rolesList;
                else if (type instanceof AcmePortType)
                    theList = portsList;
                // theList stays null for element types of other kinds, which are dropped.
                if (theList != null) {
                    CombinedTemplateCreationEntry template = new AcmeTypeTemplateEntry(type, type.getTypeName());
                    // This registration is what lets propertyChange react when a template changes.
                    template.addPropertyChangeListener(this);
                    theList.add(template);
                }
            }
        }
    }

    private PaletteContainer createControlGroup(PaletteRoot root) {
        PaletteGroup controlGroup = new PaletteGroup("Control");
        List entries = new ArrayList();
        ToolEntry tool = new SelectionToolEntry("Select");
        // The selection tool becomes the tool active by default.
        root.setDefaultEntry(tool);
        entries.add(tool);
        entries.add(new MarqueeToolEntry("Marqee"));
        controlGroup.addAll(entries);
        return controlGroup;
    }

    private static final List EMPTYLIST = new ArrayList();

    /**
     * Observe changes to the template palettes.
     * @param evt PropertyChangeEvent
     */
    public void propertyChange(PropertyChangeEvent evt) {
        // if a template changed, then we need to refresh the palette ui.
        if (evt.getPropertyName().equals("$TemplChange$")) {
            // Any other property name is ignored; only this one refreshes the editor's palette.
            _diagramEditor.refreshPalette();
        }
    }

    /**
     * Collects entries depth first through nested containers, keeping only the two template entry
     * kinds; tool entries and other children are skipped.
     */
    private List digOutTemplateEntries(PaletteContainer c) {
        List entries = new ArrayList();
        List children = c.getChildren();
        Iterator i = children.iterator();
        while (i.hasNext()) {
            Object child = i.next();
            if (child instanceof PaletteContainer)
                entries.addAll(digOutTemplateEntries((PaletteContainer)child));
            else if ((child instanceof AcmeTypeTemplateEntry) || (child instanceof GlobalTemplatePaletteEntry)) {
                entries.add(child);
            }
        }
        return entries;
    }

    /**
     * Reset this palette.  Note: this palette manager can be reused after a
     * reset.  Clears out entries and rebuilds the palette.
     */
    public void reset() {
        List acmeTemplates = new ArrayList();
        Iterator i = _topLevelEntries.iterator();
        while (i.hasNext()) {
            // Each top-level entry is cast to PaletteContainer; createCategories only adds
            // drawers.
            PaletteContainer c = (PaletteContainer)i.next();
            // Collect the template entries of this container and its nested containers
            acmeTemplates.addAll(digOutTemplateEntries(c));
            // Removing each drawer from the root keeps it from holding entries that are about to
            // be replaced.
            _root.remove(c);
        }
        i = acmeTemplates.iterator();
        while (i.hasNext()) {
            CombinedTemplateCreationEntry entry = (CombinedTemplateCreationEntry)i.next();
            // The old template entries are left with no small or large icon.
            entry.setSmallIcon(null);
            entry.setLargeIcon(null);
        }
        // A new root replaces the field; a root returned earlier by getPaletteRoot keeps the old
        // content, so callers must fetch it again.
        _root = createPalette();
    }

    /**
     * Disposes this palette.  To remove listener, but more importantly,
     * unlink elements associated with this system and palette.
     */
    public void dispose() {
        List acmeTemplates = new ArrayList();
        // The null check lets dispose run a second time: the list is already null, so the second
        // call only clears the remaining fields.
        if (_topLevelEntries != null) {
            Iterator i = _topLevelEntries.iterator();
            while (i.hasNext()) {
                PaletteContainer c = (PaletteContainer)i.next();
                acmeTemplates.addAll(digOutTemplateEntries(c));
                // _root is checked before removing drawers; if it is null, the drawers are still
                // collected.
                if (_root != null)
                    _root.remove(c);
            }
            _topLevelEntries.clear();
            _topLevelEntries = null;
        }
        Iterator i = acmeTemplates.iterator();
        while (i.hasNext()) {
            Object e = i.next();
            // Each collected entry is disposed through its own class, since both kinds have a
            // dispose method.
            if (e instanceof AcmeTypeTemplateEntry) {
                AcmeTypeTemplateEntry entry = (AcmeTypeTemplateEntry)e;
                entry.dispose();
            } else if (e instanceof GlobalTemplatePaletteEntry) {
                GlobalTemplatePaletteEntry entry = (GlobalTemplatePaletteEntry)e;
                entry.dispose();
            }
        }
        acmeTemplates.clear();
        // Dropping the editor and root ends this manager's links to the editor and palette;
        // propertyChange needs _diagramEditor, which is null after this call.
        _diagramEditor = null;
        _root = null;
    }
}
