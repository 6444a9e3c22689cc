/*
 * Builds one section of the style editor form for a single category of a family, and lets the user
 * edit the family's system visualization from it. The category decides the content: "Family" shows
 * the family's icon and name as labels, "Property" shows a property style list, and any other
 * category shows an element type list built with that category name. A shared context menu,
 * rebuilt each time it opens, offers the visualization editor plus family assignment and type
 * creation actions from the editor. Pressing the family labels selects the family in the editor,
 * and double-clicking them or using the menu entry opens the visualization dialogs.
 */
package ValriLor.ui.editors.style.parts;

import ValriLor.ValriLorPlugin;
import ValriLor.ui.editors.AcmeStyleEditor;
import ValriLor.ui.editors.actions.SuperTypeAssignmentMenuAction;
import ValriLor.ui.editors.diagram.styles.EditSysVisDialog;
import ValriLor.ui.editors.diagram.styles.SystemVisualization;
import ValriLor.ui.editors.diagram.styles.VisualStyle;
import ValriLor.ui.editors.diagram.styles.VisualStyleRegistry;
import ValriLor.ui.editors.diagram.styles.Visualization;
import ValriLor.util.Helper;
import ValriLor.util.ImageManager;

import peltaZa.elements.AcmeElement;
import peltaZa.elements.AcmeElementType;
import peltaZa.elements.AcmeFamily;

import java.util.Hashtable;
import java.util.Vector;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.update.ui.forms.internal.FormWidgetFactory;

public class AcmeStyleFormSection extends StyleFormSection 
											implements ModifyListener, FocusListener, MouseListener {

	/**
	 * Category name given at construction. It is also the section header, and it is compared to
	 * "Family" and "Property" to choose the content.
	 */
	private String _category = null;
	@SuppressWarnings("unchecked")
	private Hashtable _descTable = new Hashtable();
	@SuppressWarnings("unchecked")
	private Hashtable _visTable = new Hashtable();
	private AcmeStyleEditor _styleEditor = null;
	private StyleList _styleList = null;
	/**
	 * Compared with the StyleEditPrefDialog selection; only TO_CREATE makes modifyFamilyStyle
	 * build a fresh VisualStyle.
	 */
	private static final int TO_CREATE = 1;
	private static final int TO_EDIT = 2;
	
	public AcmeStyleFormSection(AcmeStyleEditor page, String category) {
		super(page);
		_category = category;
		_styleEditor = page;
		setHeaderText(category);
	}

	/**
	 * Creates the override client area.
	 * 
	 * @param parent - the section parent
	 * @return the composite representing the section
	 */
	@SuppressWarnings("unchecked")
	public Composite createClient(Composite parent, FormWidgetFactory factory) {
		AcmeFamily acmeFamily = _styleEditor.getFamily();
		Vector acmeTypes = Helper.getTypes(acmeFamily);
		return createStyleList(acmeFamily, acmeTypes, parent, factory);
	}

	/*
	 * Create the layout that contains the lists that house
	 * the entities from the family that should have visual
	 * controls.
	 */
	private Composite createStyleList(AcmeFamily acmeFamily, Vector acmeTypes, Composite parent, 
			FormWidgetFactory factory) {
		Composite container = factory.createComposite(parent);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		layout.marginWidth = 8;
		layout.verticalSpacing = 7;
		layout.horizontalSpacing = 6;
		container.setLayout(layout);
		
		// Try to load the Acme type class for this category.
		String className = new StringBuffer("peltaZa.elements.Acme")
									.append(_category)
									.append("Type").toString();
		try {
			Class.forName(className);
		} catch (Exception e) {
			// Ignore classes not loaded
		}
		
		/*** Context menu ***/
		MenuManager popupMenuManager = new MenuManager();
		IMenuListener listener = new IMenuListener() {
			public void menuAboutToShow(IMenuManager mng) {
				fillContextMenu(mng);
			}
		};
		popupMenuManager.addMenuListener(listener);
		// The menu is emptied before every showing, so fillContextMenu rebuilds it from the
		// editor's current actions each time.
		popupMenuManager.setRemoveAllWhenShown(true);
		Menu menu = popupMenuManager.createContextMenu(container);
		container.setMenu(menu);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		if ( _category.equals("Family") ) {
			Composite containerFamily = factory.createComposite(container);
			layout = new GridLayout();
			layout.numColumns = 2;
			layout.marginWidth = 8;
			layout.verticalSpacing = 7;
			layout.horizontalSpacing = 6;
			containerFamily.setLayout(layout);
			AcmeFamily family = _styleEditor.getFamily();
			String familyName = family.getName();
			// Both labels are created with the family name, and the image label then gets the
			// family's small icon. Both share this section's mouse listener and the context menu,
			// so a press or double-click on either acts on the family.
			Label labelImg = factory.createLabel(containerFamily, familyName);
			Label labelTxt = factory.createLabel(containerFamily, familyName);
			labelImg.setImage(ImageManager.getSmallImageByType(family));
			labelTxt.setText(familyName);
			labelImg.addMouseListener(this);
			labelTxt.addMouseListener(this);
			labelImg.setMenu(menu);
			labelTxt.setMenu(menu);
		} else if ( _category.equals( "Property" ) ) {
			_styleList = new PropertyStyleList(container, SWT.NONE, _styleEditor);
			_styleList.setLayoutData(gd);
			// Fill the viewer
			_styleList.setInput(acmeFamily);
			_styleList.setMenu(menu);
		} else {
			_styleList = new ElementTypeList(container, SWT.NONE, _category, _styleEditor);
			_styleList.setLayoutData(gd);
			// Fill the viewer
			_styleList.setInput(acmeFamily);
			_styleList.setMenu(menu);
		}
		factory.paintBordersFor(container);
		return container;
	 }
	
	private void fillContextMenu ( IMenuManager manager ) {
		SuperTypeAssignmentMenuAction assFamAction = 
					(SuperTypeAssignmentMenuAction) _styleEditor.getAction("$AssignFamily$");
					SuperTypeAssignmentMenuAction unassFamAction = 
						(SuperTypeAssignmentMenuAction) 
											_styleEditor.getAction("$UnAssignFamily$");
					// Every entry depends on the family assignment action being registered with
					// the editor; without it the menu stays empty.
					if (assFamAction != null) {
						manager.add(new Action("Edit System Visualization") {
							public void run() {
								modifyFamilyStyle();
							}
						});
						manager.add(new Separator());
						manager.add(assFamAction.buildMenu());
						manager.add(unassFamAction.buildMenu());
						manager.add(new Separator());
						manager.add(_styleEditor.getAction("New Component Type"));
						manager.add(_styleEditor.getAction("New Connector Type"));
						manager.add(_styleEditor.getAction("New Port Type"));
						manager.add(_styleEditor.getAction("New Role Type"));
						manager.add(_styleEditor.getAction("$NewPropType$"));
						manager.add(new Separator("Additions"));
					}
	}
	
	public void modifyText(ModifyEvent e) {
		Object obj = e.getSource();
		if (obj instanceof Text) {
			Text descText = (Text) obj;
			// The Text that fired the event is the key into _descTable. On each modification, its
			// whole current text becomes the description of the mapped type.
			AcmeElementType acmeType = (AcmeElementType) _descTable.get(descText);
			Helper.setDescription( (AcmeElement) acmeType, descText.getText());
		}
	}

	public void focusGained(FocusEvent e) {
	}

	public void focusLost(FocusEvent e) {
	}
	
	public StyleList getStyleList() {
		return _styleList;
	}

	public void mouseDoubleClick(MouseEvent e) {
		if ( _category.equals("Family") ){
			// Class cast and null pointer failures raised while editing are printed instead of
			// propagating out of the mouse handler.
			try {
				modifyFamilyStyle();
			} catch (ClassCastException ex) {ex.printStackTrace();
			} catch (NullPointerException ne) {ne.printStackTrace();}
		}
	}
	
	final void modifyFamilyStyle() {
        Shell shell = 
        	ValriLorPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell();
        AcmeFamily acmeFamily = _styleEditor.getFamily();
        // The current system visualization is captured before any change, so it can be told to
        // reset once a new style is registered.
        Visualization oldVis = VisualStyleRegistry.getSysVis(acmeFamily);
        boolean hasStyle = VisualStyleRegistry.hasVisualStyle(acmeFamily);
        boolean editVis = true;
        int selection = - 1;
        VisualStyle style = VisualStyleRegistry.getVisualStyle(acmeFamily);
        // Only a family without its own visual style gets the preference dialog first. A return
        // code of 1 stops without opening the editor; any other code keeps the dialog's selection.
        if ( ! hasStyle ) {
        	StyleEditPrefDialog sepd = new StyleEditPrefDialog(shell);
        	sepd.open();
        	if ( 1 == sepd.getReturnCode() ) editVis = false;
        	else selection = sepd.getSelection();
        }
        if ( editVis ) {
	        // The third argument is true only when the user chose TO_CREATE. With an existing
	        // style, selection stays -1 and the argument is false.
	        EditSysVisDialog dialog = new EditSysVisDialog(shell, acmeFamily, (selection == TO_CREATE));
	        int retCode = dialog.open();
	        // Code 0 is the JFace OK result; any other result leaves the registry and the dirty
	        // flag untouched.
	        if ( retCode == 0 ) {	
	        	SystemVisualization vis = dialog.getSysVis();
	        	if ( hasStyle && style != null)
	        		style.addSysVis(acmeFamily, vis);
	        	else {
	        		// When the user did not choose to create, style is the one the registry gives,
	        		// its shared default style when the family has none.
	        		if ( selection == TO_CREATE ) style = new VisualStyle();
	        		style.addSysVis(acmeFamily, vis);
	        		VisualStyleRegistry.addStyle(acmeFamily, style);
			        // resetVisualization fires PROP_VIS_RESET carrying the old visualization to
			        // its listeners.
			        oldVis.resetVisualization();
	        	}
		        // The editor's resource is marked dirty so the new visualization is recorded as an
		        // unsaved change.
		        _styleEditor.getResourceProvider().setDirty(true);
	        }
        }
	}
	public void mouseDown(MouseEvent e) {
		if ( _category.equals("Family") ) {
			// A press on the family labels makes the family the editor's selection;
			// refocusStyleLists is given null because no style list item is involved.
			_styleEditor.refocusStyleLists(null);
			_styleEditor.dispatchNewSelection(_styleEditor.getFamily());
		}
	}
	
	public void mouseUp(MouseEvent e) {
	}
}
