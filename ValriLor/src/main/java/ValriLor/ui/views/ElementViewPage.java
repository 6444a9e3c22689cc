/*
 * Shows one selected model element in a page: a name field, a description field and a tab folder
 * of parts, some built in and some contributed by plug-in extensions. Selections come in through
 * selectionChanged, which calls setFocus to load the name, the comment and every part. It then
 * asks the design's rule cache to typecheck the element and re-fires the selection to this page's
 * own listeners. Edits in the two text fields are written to the element and announced through the
 * global change manager with this page as announcer, and changeModel drops its own announcements.
 * The handlers return early until createControl has set _parent, and the toolbar shows the
 * contributions of the tab in front.
 */
package ValriLor.ui.views;

import ValriLor.core.ASContext;
import ValriLor.core.ASModel;
import ValriLor.ui.views.parts.ArmaniRulesFilter;
import ValriLor.ui.views.parts.ElementViewPart;
import ValriLor.ui.views.parts.MaintainedTypesList;
import ValriLor.ui.views.parts.PropertyFilter;
import ValriLor.ui.views.parts.PropertyList;
import ValriLor.ui.views.parts.RepresentationList;
import ValriLor.ui.views.parts.RuleList;
import ValriLor.ui.views.parts.StructureList;
import ValriLor.util.AcmeModelChangeListener;
import ValriLor.util.ValriLorChangeManager;
import ValriLor.util.DesignEvaluationCache;
import ValriLor.util.Listeners;

import peltaZa.AcmeObject;
import peltaZa.core.exceptions.AcmeIllegalNameException;
import peltaZa.elements.AcmeDesign;
import peltaZa.elements.AcmeElement;
import peltaZa.elements.AcmeFamily;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IPluginRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.ListenerList;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.part.IPageSite;
import org.eclipse.ui.part.Page;
import org.eclipse.ui.part.PageBook;

/**
 * 
 *         This class extends the Outline view to display information about the
 *         selected element.
 */
public class ElementViewPage extends Page implements IElementViewPage,
		ISelectionChangedListener, AcmeModelChangeListener {
	private class ElementItem {
		Button tabButton;
		Composite tabItem;
	}

	/**
	 * The element on display. setFocus compares against it by identity, so selecting the same
	 * element again does not reload the fields or parts.
	 */
	protected AcmeElement _selectedObject = null;

	/**
	 * Root composite returned by getControl. selectionChanged and changeModel treat null as not
	 * yet created or already disposed and return.
	 */
	private Composite _parent = null;

	/**
	 * Set only when the parent passed to createControl is a PageBook; otherwise it stays null.
	 */
	private PageBook _pageBook = null;

	private Text _name = null;

	private Text _comment = null;

	private TabFolder _folder = null;

	/**
	 * Receives the selections that fireSelectionChanged re-fires, so other views can follow this
	 * page.
	 */
	private ListenerList selectionChangedListeners = new ListenerList();

	/**
	 * Every part shown in a tab, built-in and contributed, in creation order; setFocus,
	 * changeModel, setEnablement and dispose walk this list.
	 */
	private List _views = new ArrayList();

	/**
	 * Maps string ids to parts: the five built-in ids plus the id attribute of each contributed
	 * view. A repeated id replaces the earlier entry.
	 */
	private Map _idToView = new HashMap();

	private PropertyList _propertyList = null;

	private RuleList _rulesList = null;

	private StructureList _structureList = null;

	private MaintainedTypesList _maintainedTypeList = null;

	private RepresentationList _representationList = null;

	/**
	 * The page site's toolbar, cached in createControl and refilled whenever the selected tab
	 * changes.
	 */
	private IToolBarManager _myToolBar = null;
    
	public ElementViewPage(AcmeDesign design) {
        // Makes the design active in the shared context before any widget exists; the page itself
        // keeps no reference to it.
        setAcmeDesign(design);
    }
    
	public void init(IPageSite pageSite) {
		super.init(pageSite);
		// Making this page the site's selection provider lets the workbench deliver the selections
		// that fireSelectionChanged re-fires.
		pageSite.setSelectionProvider(this);
	}

	public void createControl(Composite parent) {
		if (parent instanceof PageBook)
			_pageBook = (PageBook) parent;
		_parent = new Composite(parent, SWT.NONE);
		// Four columns hold the name label, name field, description label and description field on
		// one row, with the folder below them.
		GridLayout layout = new GridLayout(4, false);
		_parent.setLayout(layout);

		Label nL = new Label(_parent, SWT.NONE);
		nL.setText("Name: ");
		_name = new Text(_parent, SWT.SINGLE | SWT.BORDER);
		GridData gdName = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
		gdName.widthHint = 200;
		_name.setLayoutData(gdName);
		addNameSelectionListeners();

		Label cL = new Label(_parent, SWT.NONE);
		cL.setText("Description");
		_comment = new Text(_parent, SWT.SINGLE | SWT.BORDER);
		GridData gdComment = new GridData(GridData.FILL_HORIZONTAL);
		gdComment.widthHint = 50;
		_comment.setLayoutData(gdComment);
		addCommentSelectionListeners();

		_folder = new TabFolder(_parent, SWT.NONE);
		GridData gdFolder = new GridData(GridData.FILL_BOTH);
		gdFolder.horizontalSpan = GridData.FILL_HORIZONTAL;
		_folder.setLayoutData(gdFolder);
		createTabs();
		// The toolbar must be cached before setupContributionManager runs, because that method
		// fills it at once.
		_myToolBar = this.getSite().getActionBars().getToolBarManager();
		// Registration with the change manager is undone first thing in dispose.
		ValriLorChangeManager.registerListener(this);
		this.setupContributionManager();
		// With no element yet, the fields, the folder and every part start disabled until setFocus
		// receives an element.
		this.setEnablement(_selectedObject != null);
	}

	/**
	 * Fixed tab indexes 0 to 4 set the order Properties, Rules, Structure, Types, Representations.
	 * Each part creates its control on the folder before a tab points at it, and the part is
	 * stored as tab data so the folder's selection listener can find its contributions.
	 */
	protected void createTabs() {
		TabItem propertyTab = null;
		propertyTab = new TabItem(this.getFolder(), SWT.NONE, 0);
		propertyTab.setText("Properties");
		_propertyList = new PropertyList();
		_propertyList.createControl(this.getFolder(), SWT.NONE, this);
		propertyTab.setData(_propertyList);
		_propertyList.addFilter("NoArmani", new ArmaniRulesFilter(true));
		_propertyList.addFilter("NoVis", new PropertyFilter(
				new String[] { "vis-" }, true, false));
		propertyTab.setControl(_propertyList.getComposite());
		_views.add(_propertyList);
		_idToView.put("ValriLor.PropertyList", _propertyList);

		TabItem rulesTab = new TabItem(this.getFolder(), SWT.NONE, 1);
		rulesTab.setText("Rules");
		_rulesList = new RuleList();
		_rulesList.createControl(this.getFolder(), 64, this);
		rulesTab.setControl(_rulesList.getComposite());
		rulesTab.setData(_rulesList);
		_views.add(_rulesList);
		_idToView.put("ValriLor.RuleList", _rulesList);

		_structureList = new StructureList();
		_structureList.createControl(this.getFolder(), SWT.NONE, this);
		createTabItem(_structureList, "Structure", 2);
		_idToView.put("ValriLor.StructureList", _structureList);

		_maintainedTypeList = new MaintainedTypesList();
		_maintainedTypeList.createControl(this.getFolder(), SWT.NONE, this);
		createTabItem(_maintainedTypeList, "Types", 3);
		_idToView.put("ValriLor.TypeList", _maintainedTypeList);

		_representationList = new RepresentationList();
		_representationList.createControl(this.getFolder(), 64, this);
		createTabItem(_representationList, "Representations", 4);
		_idToView.put("ValriLor.RepresentationList", _representationList);
		// Contributed views come last, so the fixed index 5 they use is already a valid insertion
		// point.
		createExtensions();
	}

	/**
	 * Inserting at an index shifts later tabs right. With two contributed views both placed at 5,
	 * the first ends at 6 and the second at 5, so contributed tabs appear in reverse order of
	 * reading.
	 */
	protected void createTabItem(ElementViewPart part, String title, int index) {
		TabItem ti = new TabItem(getFolder(), SWT.NONE, index);
		ti.setText(title);
		ti.setControl(part.getComposite());
		ti.setData(part);
		_views.add(part);
	}

	/**
	 * Tabs and property filters come from the "ValriLor.elementViews" extension point. A
	 * CoreException ends the whole scan, so entries after it are skipped.
	 */
	protected void createExtensions() {
		try {
			IPluginRegistry registry = Platform.getPluginRegistry();
			IExtensionPoint point = registry
					.getExtensionPoint("ValriLor.elementViews");
			IExtension[] extensions = point.getExtensions();

			for (int i = 0; i < extensions.length; i++) {
				IConfigurationElement[] elements = extensions[i]
						.getConfigurationElements();
				for (int j = 0; j < elements.length; j++) {
					// For an elementView entry, the class attribute is instantiated as a part, its
					// control built on the folder, its tab titled by the name attribute, and it is
					// registered under its id before its nested filters are read.
					if ("elementView".equals(elements[j].getName())) {
						ElementViewPart object = (ElementViewPart) elements[j]
								.createExecutableExtension("class");
						object.createControl(this.getFolder(), SWT.NONE, this);
						String title = elements[j].getAttribute("name");
						createTabItem(object, title, 5);

						_idToView.put(elements[j].getAttribute("id"), object);
						processElementView(elements[j]);
					} else if ("propertyFilter".equals(elements[j].getName())) {
						String name = elements[j].getAttribute("name");
						IConfigurationElement[] filters = elements[j]
								.getChildren();
						// A top-level propertyFilter is used only when it has exactly one child;
						// with zero or several children nothing is added.
						if (filters.length == 1) {
							IConfigurationElement filter = filters[0];
							String pattern = filter.getAttribute("pattern");
							_propertyList.addFilter(name, new PropertyFilter(
									new String[] { pattern }, true, false));
						}
					}
				}
			}

		} catch (CoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * For each child named propertyFilter, builds one pattern array from the filter attribute of
	 * the view element's children named filter and adds it to the property list under the view's
	 * name attribute.
	 */
	private void processElementView(IConfigurationElement element) {
		IConfigurationElement[] elements = element.getChildren();
		for (int i = 0; i < elements.length; i++) {
			if ("propertyFilter".equals(elements[i].getName())) {
				IConfigurationElement filters[] = element
						.getChildren("filter");
				// One slot per filter child; getAttribute returns null for an absent attribute, so
				// such a slot holds null.
				String[] patterns = new String[filters.length];
				for (int j = 0; j < filters.length; j++) {
					patterns[j] = filters[j].getAttribute("filter");
				}
				_propertyList.addFilter(element.getAttribute("name"),
						new PropertyFilter(patterns, true, false));
			}
		}
	}

	/**
	 * Unregistering from the change manager comes first so no model event reaches widgets being
	 * torn down. Nulling _parent afterwards makes selectionChanged and changeModel return early
	 * for any late call.
	 */
	public void dispose() {
		ValriLorChangeManager.removeListener(this);
		if (_name != null) {
			_name.dispose();
			_name = null;
		}
		if (_comment != null) {
			_comment.dispose();
			_comment = null;
		}
		if (_idToView != null) {
			_idToView.clear();
			_idToView = null;
		}
		if (_views != null) {
			Iterator i = _views.iterator();
			while (i.hasNext()) {
				ElementViewPart part = (ElementViewPart) i.next();
				part.dispose();
			}
			_views.clear();
			_views = null;
		}
		if (_propertyList != null) {
			_propertyList.dispose();
			_propertyList = null;
		}
		if (_rulesList != null) {
			_rulesList.dispose();
			_rulesList = null;
		}
		if (_structureList != null) {
			_structureList.dispose();
			_structureList = null;
		}
		if (_maintainedTypeList != null) {
			_maintainedTypeList.dispose();
			_maintainedTypeList = null;
		}
		if (_representationList != null) {
			_representationList.dispose();
			_representationList = null;
		}
		if (_folder != null) {
			_folder.dispose();
			_folder = null;
		}
		_selectedObject = null;
		_myToolBar = null;
		_pageBook = null;
		_parent = null;
		if (_folder != null) {
			_folder.dispose();
		}
		super.dispose();
	}

	public Control getControl() {
		return _parent;
	}

	public TabFolder getFolder() {
		return _folder;
	}

	/**
	 * Focus goes to the control of the currently selected tab.
	 */
	public void setFocus() {
		if (getActiveTabControl() != null)
			getActiveTabControl().setFocus();

	}

	public void selectionChanged(SelectionChangedEvent event) {
		if (_parent == null)
			return;
		// Only a structured selection of exactly one element updates the page; empty, multiple or
		// other selections leave the shown element as it is.
		if (event.getSelection() instanceof IStructuredSelection) {
			IStructuredSelection iss = (IStructuredSelection) event
					.getSelection();
			if (iss.size() == 1 && iss.getFirstElement() instanceof AcmeElement) {
				AcmeElement element = (AcmeElement) iss.getFirstElement();
				
				setFocus(element);
				// The rule cache is looked up per parent design in the current model, after
				// setFocus has loaded the element into the page.
				DesignEvaluationCache cache = ASModel.current()
						.getRuleManager(element.getParentDesign());
				cache.typecheck(element);
			}
		}
		// Runs for every selection, including those that did not change the shown element.
		fireSelectionChanged(event.getSelection());
	}

	/**
	 * Drops events that arrive before creation, that this page announced itself, or that target
	 * another element. Name and comment events update only their field; every other event type
	 * makes each part reload from the shown element.
	 */
	public void changeModel(ValriLorChangeManager.ValriLorChangeEvent evt) {
		if (_parent == null)
			return;
		// Without this check, an edit announced by a text field's handler would come back and
		// rewrite the same field.
		if (evt.getAnnouncer() == this)
			return;
		if (evt.getTarget() != _selectedObject)
			return;
		switch (evt.getEventType()) {
		case 26: // name changed
			getName().setText((String) evt.getData());
			break;
		case 45: // comment changed
			getComment().setText((String) evt.getData());
			break;
		default:
			Iterator i = _views.iterator();
			while (i.hasNext()) {
				ElementViewPart part = (ElementViewPart) i.next();
				part.setInput(_selectedObject);
			}
			break;
		}
	}

	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		selectionChangedListeners.add(listener);
	}

	public ISelection getSelection() {
		return null;
	}

	public Text getComment() {
		return _comment;
	}

	public Text getName() {
		return _name;
	}

	public PropertyList getPropertyList() {
		return _propertyList;
	}

	public IToolBarManager getToolBar() {
		return _myToolBar;
	}

	/**
	 * Only updates the active design in the shared context; nothing on the page is refreshed.
	 */
	public void setAcmeDesign(AcmeDesign design) {
		ASContext.current().setActiveDesign(design);
	}

	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
		selectionChangedListeners.remove(listener);
	}

	public void setSelection(ISelection selection) {
		if (_folder == null)
			return;
	}

	/**
	 * Enables and reloads everything for a different element, disables for a different non-element
	 * or null, and for the same object disables only when it is null. Selecting the same element
	 * twice therefore does nothing the second time.
	 */
	public void setFocus(AcmeObject o) {
		if (_selectedObject != o) {
			if(o instanceof AcmeElement){
				setEnablement(true);
				_selectedObject = (AcmeElement) o;
				String name = ((AcmeElement) o).getName();
				getName().setText(name == null ? "" : name);
				// A family's name is shown read-only; any other element's name stays editable.
				if (_selectedObject instanceof AcmeFamily) {
					getName().setEditable(false);
				} else {
					getName().setEditable(true);
				}
				String comment = ((AcmeElement) o).getComment();
				// A leading "//" is stripped only from comments longer than two characters: "//x"
				// shows as "x", while "//" alone stays "//".
				if(comment != null && comment.length() > 2 && comment.substring(0,2).equals("//")){
					comment = comment.substring(2);
				}
				getComment().setText(comment == null ? "" : comment);
				Iterator i = _views.iterator();
				while (i.hasNext()) {
					ElementViewPart part = (ElementViewPart) i.next();
					part.setInput(o);
				}
				// refresh the toolbar
				getToolBar().update(true);
				return;
			} 
			setEnablement(false);
		} else {
			if(o == null)
				setEnablement(false);
		}

	}

	/**
	 * Listeners get the same event object. Each call runs through SafeRunnable, so a listener that
	 * throws is reported and then removed and gets no later events. The array is a snapshot, so
	 * removing during the loop does not skip anyone.
	 */
	protected void fireSelectionChanged(final ISelection selection) {
		final SelectionChangedEvent event = new SelectionChangedEvent(this,
				selection);
		Object[] listeners = selectionChangedListeners.getListeners();
		for (int i = 0; i < listeners.length; i++) {
			final ISelectionChangedListener l = (ISelectionChangedListener) listeners[i];
			Platform.run(new SafeRunnable() {
				public void run() {
					l.selectionChanged(event);
				}

				public void handleException(Throwable e) {
					super.handleException(e);
					removeSelectionChangedListener(l);
				}
			});
		}
	}

	/**
	 * Returns null only when the folder is disposed; otherwise it casts the selected tab's control
	 * to Composite.
	 */
	protected Composite getActiveTabControl() {
		Composite activeTab = null;
		if (!_folder.isDisposed()) {
			activeTab = (Composite) _folder.getItem(_folder.getSelectionIndex())
					.getControl();
		}
		return activeTab;
	}

	protected void addContributions(IToolBarManager tbm, IContributionItem[] conts) {
		for (int i = 0; i < conts.length; i++) {
			// Most of the parts' icons are blank, so each button shows its text too.
			if (conts[i] instanceof ActionContributionItem)
				((ActionContributionItem) conts[i]).setMode(ActionContributionItem.MODE_FORCE_TEXT);
			// Items are added in the order the part returns them.
			tbm.add(conts[i]);
		}
	}
	
	protected void setupContributionManager(){
		this.getFolder().addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent evt) {
			}

			public void widgetSelected(SelectionEvent evt) {
				if (evt.item instanceof TabItem) {
					TabItem item = (TabItem) evt.item;
					// Clearing happens on every tab switch, so a tab with no part as data leaves
					// an empty toolbar.
					getToolBar().removeAll();
					getToolBar().update(true);
					if (item.getData() instanceof ElementViewPart) {
						ElementViewPart part = (ElementViewPart) item
								.getData();
						addContributions(getToolBar(), part.getContributions());
						getToolBar().update(true);
					}
				}
			}
		});
		// The initial toolbar carries the property list's items, since no tab switch has happened
		// yet.
		this.addContributions(this.getToolBar(), this.getPropertyList()
				.getContributions());
	}
	/**
	 * The three widgets are null-checked, but each part's composite is used directly, so parts
	 * must have built their controls first.
	 */
	protected void setEnablement(boolean enable){
		if(getName() != null)
			getName().setEnabled(enable);
		if(getComment() != null)
			getComment().setEnabled(enable);
		if(getFolder() != null)
			getFolder().setEnabled(enable);
		Iterator i = _views.iterator();
		while (i.hasNext()) {
			ElementViewPart part = (ElementViewPart) i.next();
			part.getComposite().setEnabled(enable);
		}
	}
	/**
	 * Pressing Enter in the name field triggers default selection, which renames the element and
	 * announces the change with this page as announcer. The following setFocus call receives the
	 * element already shown, so it changes nothing.
	 */
	protected void addNameSelectionListeners() {
		this.getName().addSelectionListener(new SelectionListener() {
			/**
			 * Sent when selection occurs in the receiver.
			 * 
			 * @param e an event containing information about the selection
			 */
			public void widgetSelected(SelectionEvent e) {

			}

			/**
			 * Sent when default selection occurs in the receiver.
			 * 
			 * @param evt an event containing information about the default
			 *        selection
			 */
			public void widgetDefaultSelected(SelectionEvent evt) {
				String newName = getName().getText();

				try {
					_selectedObject.setName(newName);
					ValriLorChangeManager.globalChangeManager.onSetName(
							_selectedObject, newName, ElementViewPage.this);
					ElementViewPage.this.setFocus(_selectedObject);
				} catch (AcmeIllegalNameException e) {
					getName().setText(_selectedObject.getName());
					MessageDialog.openError(Display.getDefault()
							.getActiveShell(), "Naming error", e.getMessage());
				}
			}
		});
		// The verify listener checks keystrokes before they reach the field's text.
		this.getName().addVerifyListener(Listeners.VERIFY_ACMEID);
	}
	/**
	 * Pressing Enter writes the field text as the comment with no validation and announces it. A
	 * "//" prefix hidden by setFocus is not added back, so "//x" is stored as "x" after an edit.
	 */
	protected void addCommentSelectionListeners() {
		this.getComment().addSelectionListener(new SelectionListener() {
			/**
			 * Sent when selection occurs in the receiver.
			 * 
			 * @param e an event containing information about the selection
			 */
			public void widgetSelected(SelectionEvent e) {

			}

			/**
			 * Sent when default selection occurs in the receiver.
			 * 
			 * @param evt an event containing information about the default
			 *        selection
			 */
			public void widgetDefaultSelected(SelectionEvent evt) {
				String newComment = getComment().getText();
				_selectedObject.setComment(newComment);
				ValriLorChangeManager.globalChangeManager.onSetComment(
						_selectedObject, newComment, ElementViewPage.this);
			}
		});

	}

	/**
	 * Opens an information dialog on the shell of the selected tab's control.
	 */
	private void showMessage(String message) {
		MessageDialog.openInformation(getActiveTabControl().getShell(),
				"Element View", message);
	}

}
