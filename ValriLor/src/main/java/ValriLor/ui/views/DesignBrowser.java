/*
 * Shows the active Acme design as a sorted tree in an outline page, with an overview canvas that
 * can take the tree's place in the same page book. createControl sets up the tree viewer, its
 * providers and sorter, and the actions. It then loads the display options from the plugin's
 * dialog settings, creates the overview canvas and registers for model changes. Selections made
 * elsewhere move the tree selection through setFocus, and model changes announced by others
 * refresh the affected subtree. createControl must run before the actions, resetPreferences or
 * setFocus are used, since they read the fields it fills.
 */
package ValriLor.ui.views;

import ValriLor.ValriLorPlugin;
import ValriLor.core.ASContext;
import ValriLor.core.resource.provider.ASResourceProvider;
import ValriLor.ui.editors.MultiPageAcmeEditor;
import ValriLor.ui.views.parts.DesignBrowserPreferencesDialog;
import ValriLor.ui.views.providers.AcmeViewContentProvider;
import ValriLor.ui.views.providers.AcmeViewLabelProvider;
import ValriLor.util.AcmeModelChangeListener;
import ValriLor.util.ValriLorChangeManager;
import ValriLor.util.ImageManager;

import peltaZa.AcmeObject;
import peltaZa.core.container.AcmeEnumeration;
import peltaZa.designRules.DesignAnalysis;
import peltaZa.elements.AcmeComponent;
import peltaZa.elements.AcmeConnector;
import peltaZa.elements.AcmeDesign;
import peltaZa.elements.AcmeElement;
import peltaZa.elements.AcmePort;
import peltaZa.elements.AcmeRole;
import peltaZa.elements.AcmeSystem;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.PageBook;
import org.eclipse.ui.views.contentoutline.ContentOutlinePage;

/**
 * A class to view the outline of the current design
 */
public class DesignBrowser extends ContentOutlinePage
						   implements ISelectionChangedListener,
						   			  AcmeModelChangeListener {

	/**
	 * Sorts the browser's elements by their labels
	 */
	static class NameSorter extends ViewerSorter {
		  private static final int CAT_COMP = 0;
		  private static final int CAT_CONN = 1;
		  private static final int CAT_ROLE = 2;
		  private static final int CAT_PORT = 3;
		  private static final int CAT_ANAL = 4;
		  private static final int CAT_SYS  = 5;
		  private static final int CAT_NONE = 6;
		  
		  final DesignBrowser browser;
		  
		  NameSorter(DesignBrowser browser) {
			  super();
			  this.browser = browser;
		  }

		  /**
		   * Maps an element to a rank constant by runtime type. The first matching test wins, so
		   * DesignAnalysis is tested before the element types, and anything unmatched gets
		   * CAT_NONE.
		   */
		  public int category(Object element) {
			  if(element instanceof DesignAnalysis) {
				  return CAT_ANAL;  
			  } else if (element instanceof AcmeComponent) {
				  return CAT_COMP;
			  } else if (element instanceof AcmeConnector) {
				  return CAT_CONN;
			  } else if (element instanceof AcmePort) {
				  return CAT_PORT;
			  } else if (element instanceof AcmeRole) {
				  return CAT_ROLE;
			  } else if (element instanceof AcmeSystem) {
				  return CAT_SYS;
			  } else {
				  return CAT_NONE;
			  }
		  }
		  
		  /**
		   * Returns a negative, zero, or positive number depending on whether
		   * the first element is less than, equal to, or greater than
		   * the second element.
		   * <p>
		   * Categories are not taken into account; the elements are compared
		   * only by their labels using <code>String.compareTo</code>.
		   * </p>
		   *
		   * @param viewer the viewer
		   * @param e1 the first element
		   * @param e2 the second element
		   * @return a negative number if the first element is less  than the 
		   *  second element; the value <code>0</code> if the first element is
		   *  equal to the second element; and a positive number if the first
		   *  element is greater than the second element
		 */  
		public int compare(Viewer viewer, Object e1, Object e2) {
			// Compares toString results rather than the label provider's text. String.compareTo is
			// case-sensitive, so "Zeta" sorts before "alpha" because uppercase letters have lower
			// char values.
			String name1 = e1.toString();
			String name2 = e2.toString();

			// use the comparator to compare the strings
			return name1.compareTo(name2);
		  }
	}
		
	
	public DesignBrowser() {
		super();
	}

	public DesignBrowser(AcmeDesign design) {
		super();
		this.setAcmeDesign(design);
	}

	private static final AcmeEnumeration emptyEnum = AcmeEnumeration.EMPTY;

	/** A tree viewer to show all aspects of the current design */
	TreeViewer _viewer;
	private AcmeViewContentProvider _contentProvider;
	/**
	 * Taken from the active editor in createControl and stays null if no editor is active then.
	 * The show-properties and preferences actions and setFocus read the design through it.
	 */
	ASResourceProvider _provider = null;
	Action _showPropertiesAction;
	private Action _preferencesAction,
		   _doubleClickAction;
	Action _showOverviewAction,
		   _showOutlineAction;

	/**
	 * Flipped by the show-properties action and written to the settings. resetPreferences sets the
	 * action's check state from this field.
	 */
	boolean _showProperties = false;
	private boolean _showInstancesOnly = false;
	private boolean _showHiddenProperties = false;
	private boolean _hideRepresentations = false;
	private boolean _hidePorts = false;
	private boolean _hideComponents = false;
	private boolean _hideConnectors = false;
	private boolean _hideRoles = false;
	private boolean _hideAnalyses = false;

	/**
	 * Set at the end of createControl so that setFocus does nothing until the viewer and provider
	 * exist.
	 */
	private boolean _partCreated = false;

	/**
	 * Keys for the browser's boolean options in the plugin dialog settings. resetPreferences reads
	 * all of them, and only SHOW_PROPERTIES_OPTION is written in this class.
	 */
	public static final String
		SHOW_PROPERTIES_OPTION = "DesignBrowser.showProperties",
		SHOW_INSTANCES_ONLY_OPTION = "DesignBrowser.showInstancesOnly",
		SHOW_HIDDEN_PROPERTIES_OPTION = "DesignBrowser.showHiddenProperties",
		HIDE_REPRESENTATIONS_OPTION = "DesignBrowser.hideRepresentations",
		HIDE_PORTS_OPTION = "DesignBrowser.hidePorts",
		HIDE_COMPONENTS_OPTION = "DesignBrowser.hideComponents",
		HIDE_CONNECTORS_OPTION = "DesignBrowser.hideConnectors",
		HIDE_ROLES_OPTION = "DesignBrowser.hideRoles";


	/**
	 * Captured only when the parent is a PageBook; the show-overview and show-outline actions
	 * switch pages on it.
	 */
	PageBook _pageBook = null;

	/**
	 * Order matters here: super.createControl builds the tree viewer, the content provider must
	 * exist before resetPreferences writes options into it, and makeActions must run first because
	 * resetPreferences sets the check state of _showPropertiesAction.
	 */
	public void createControl(Composite parent) {
		if (parent instanceof PageBook) {
			_pageBook = (PageBook)parent;
		}
		
		super.createControl(parent);		
		ImageManager.loadIcons();
		_viewer = this.getTreeViewer();
		_contentProvider = new AcmeViewContentProvider();
		_viewer.setContentProvider(_contentProvider);
		_viewer.setLabelProvider(new AcmeViewLabelProvider());
		_viewer.setSorter(new NameSorter(this));
		// Uses whatever design the shared context holds, which setAcmeDesign may have stored
		// before this control existed.
		_viewer.setInput(ASContext.current().getActiveDesign());
		makeActions();
		hookDoubleClickAction();
		resetPreferences();
		
		_viewer.addSelectionChangedListener(this);

		// Created in the same parent as the tree, so the page book can show it in place of the
		// tree.
		_overview = new Canvas(parent, SWT.NONE);
		MultiPageAcmeEditor editor 
			= ASContext.current().getActiveEditor();
		if (editor != null) {
			// The editor draws its diagram overview into the canvas.
			editor.getOverview(_overview);
			_provider = editor.getResourceProvider();
		}
		// Removed again in dispose; until then changeModel is called for model changes.
		ValriLorChangeManager.registerListener(this);
		_partCreated = true;
	}

	/**
	 * IDialogSettings.getBoolean yields false for a key that was never stored, so on first use
	 * every option starts off.
	 */
	final void resetPreferences() {
		IDialogSettings settings =
			ValriLorPlugin.getDefault().getDialogSettings();
		_contentProvider.setShowProperties(settings.getBoolean(SHOW_PROPERTIES_OPTION));
		_contentProvider.setShowInstancesOnly(settings.getBoolean(SHOW_INSTANCES_ONLY_OPTION));
		_contentProvider.setShowHiddenProperties(settings.getBoolean(SHOW_HIDDEN_PROPERTIES_OPTION));
		_contentProvider.setHideComponents(settings.getBoolean(HIDE_COMPONENTS_OPTION));
		_contentProvider.setHideConnectors(settings.getBoolean(HIDE_CONNECTORS_OPTION));
		_contentProvider.setHidePorts(settings.getBoolean(HIDE_PORTS_OPTION));
		_contentProvider.setHideRoles(settings.getBoolean(HIDE_ROLES_OPTION));
		_contentProvider.setHideRepresentations(settings.getBoolean(HIDE_REPRESENTATIONS_OPTION));
		_showPropertiesAction.setChecked(_showProperties);
	}
		
	private void hookContextMenu() {
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		// The menu is emptied before each showing, and the listener below refills it through
		// fillContextMenu each time.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				DesignBrowser.this.fillContextMenu(manager);
			}
		});
		Menu menu = menuMgr.createContextMenu(_viewer.getControl());
		_viewer.getControl().setMenu(menu);
	}

	private void contributeToActionBars() {
	}

	private void fillLocalPullDown(IMenuManager manager) {
		manager.add(_showOutlineAction);
		manager.add(_showOverviewAction);
		manager.add(new Separator());
		manager.add(_showPropertiesAction);
		manager.add(new Separator());
		manager.add(_preferencesAction);
	}

	private void fillContextMenu(IMenuManager manager) {
		manager.add(_showOutlineAction);
		manager.add(_showOverviewAction);
		manager.add(new Separator());
		manager.add(_showPropertiesAction);
		manager.add(_preferencesAction);
		// Gives other contributors the standard "Additions" group in which to place their items.
		manager.add(new Separator("Additions"));
	}

	private void fillLocalToolBar(IToolBarManager manager) {
		manager.add(_showOutlineAction);
		manager.add(_showOverviewAction);
		manager.add(_showPropertiesAction);
		manager.add(_preferencesAction);
		manager.add(new Separator());
	}

	private void makeActions() {
		_showPropertiesAction = new Action() {				
			public void run() {
				IDialogSettings settings =
					ValriLorPlugin.getDefault().getDialogSettings();
				// Flips the flag, saves it, passes it to the content provider and syncs the
				// checkbox. It then refreshes from the design root with label updates so property
				// nodes appear or vanish.
				_showProperties = !_showProperties;
				settings.put(SHOW_PROPERTIES_OPTION, _showProperties);
				_contentProvider.setShowProperties(_showProperties);
				_showPropertiesAction.setChecked(_showProperties);
				_viewer.refresh(_provider.getAcmeDesign(),true);
			}

			// Returning AS_CHECK_BOX makes the workbench render this action as a toggle item.
			public int getStyle() {
				return IAction.AS_CHECK_BOX;
			}
		};

		_showPropertiesAction.setText("Display Properties");
		_showPropertiesAction.setToolTipText("Displays non-hidden properties in the browser");
		_showPropertiesAction.setImageDescriptor(
			ImageManager.getSmallImageDescriptor("ID_PROPERTY"));
		_showPropertiesAction.setChecked(_showProperties);

	   /**
	    * Opens the preferences for this design browser.
		* The preferences can change such things as:
		* <ul>
		* <li>Whether or not to display properties</li>
		* <li>Whether or not to show ports, roles, components, connectors etc.</li>
		* </ul>
	    */
		_preferencesAction = new Action() {
			public void run() {
				Shell shell =
					ValriLorPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell();
				DesignBrowserPreferencesDialog dbpd
					= new DesignBrowserPreferencesDialog(shell);
				// Only on OK are the settings reloaded and the tree refreshed; a cancelled dialog
				// leaves the view as it was.
				if (dbpd.open() == Dialog.OK) {
					resetPreferences();
					_viewer.refresh(_provider.getAcmeDesign(),true);
				}
			}
		};
		_preferencesAction.setText("Preferences...");
		_preferencesAction.setToolTipText("Changes the preferences for this view");
		_preferencesAction.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().
				getImageDescriptor(ISharedImages.IMG_OBJS_TASK_TSK));
		
		// The two show actions are not a radio group, so each one sets both check states itself.
		// This one shows the canvas and turns on the thumbnail of the editor active at run time.
		_showOverviewAction = new Action() {
			public void run() {
				_showOverviewAction.setChecked(true);
				_showOutlineAction.setChecked(false);
				_pageBook.showPage(_overview);
				MultiPageAcmeEditor editor = 
					ASContext.current().getActiveEditor();
				editor.setThumbnailVisible(true);
			}
		};
		
		_showOverviewAction.setText("Show Overview");
		_showOverviewAction.setToolTipText("Displays the overview of the diagram");
		_showOverviewAction.setImageDescriptor(ImageManager.getImageDescriptor("ID_OVERVIEW"));
		_showOverviewAction.setChecked(false);

		// Mirror of the overview action: it checks itself, shows the tree's control and hides the
		// editor thumbnail.
		_showOutlineAction = new Action() {
			public void run() {
				_showOverviewAction.setChecked(false);
				_showOutlineAction.setChecked(true);
				_pageBook.showPage(getTreeViewer().getControl());
				MultiPageAcmeEditor editor = 
					ASContext.current().getActiveEditor();
				editor.setThumbnailVisible(false);
			}
		};

		_showOutlineAction.setText("Show outline");
		_showOutlineAction.setToolTipText("Displays the outline of the design");
		_showOutlineAction.setImageDescriptor(
				ImageManager.getImageDescriptor("ID_OUTLINE"));
		// Starts checked because the tree is the page shown first.
		_showOutlineAction.setChecked(true);
	}
	
	private void hookDoubleClickAction() {
		_viewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				// Double-clicks do nothing unless a double-click action has been assigned.
				if (_doubleClickAction!= null)
					_doubleClickAction.run();
			}
		});
	}
	
	private void showMessage(String message) {
		MessageDialog.openInformation(
			_viewer.getControl().getShell(),
			"Design Browser",
			message);
	}

	public void setFocus() {
		_viewer.getControl().setFocus();
	}
	private AcmeObject _selectedObject = null;
	
	/**
	 * A design resets the tree input to the provider's design. Any other object is selected and
	 * revealed, unless it is the same instance as the last object passed here; for example,
	 * passing component A twice returns early the second time.
	 */
	public void setFocus(AcmeObject object) {
		if (!_partCreated) return;
		  if (object instanceof AcmeDesign) {
			 _viewer.setInput(_provider.getAcmeDesign());
		  } else {
			 if (_selectedObject == object)
				 return;  // objects equal
			 _selectedObject = object;
			 _viewer.setSelection(new StructuredSelection(object),true);
		  }
	}

	/**
	 * The design goes into the shared context even before the viewer exists; createControl later
	 * reads it from there as the input.
	 */
	public void setAcmeDesign(AcmeDesign design) {
		ASContext.current().setActiveDesign(design);
		if (_viewer != null)
			_viewer.setInput(design);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ISelectionChangedListener#selectionChanged(org.eclipse.jface.viewers.SelectionChangedEvent)
	 */
	public void selectionChanged(SelectionChangedEvent event) {
		// Events from its own viewer or from any DesignBrowser are ignored. A single AcmeElement
		// selection is followed only when it differs from the tree's current selection.
		if(event.getSelection() instanceof IStructuredSelection
		  && event.getSource() != _viewer
		  && !(event.getSource() instanceof DesignBrowser)) {
			IStructuredSelection iss = (IStructuredSelection) event.getSelection();
		  	if ((iss.size() == 1)
				&& (iss.getFirstElement() instanceof AcmeElement)) {
					if((( event.getSelection() != null) &&
						( _viewer != null) && !( event.getSelection().equals( _viewer.getSelection() )))) {
						AcmeElement element = (AcmeElement)iss.getFirstElement();
						this.setFocus(element);
					}
				}							
		}
	}

	/**
	 * Ignores changes this browser announced and events that arrive after the tree control is
	 * disposed. Otherwise it refreshes the target and its children with label updates, whatever
	 * the event type.
	 */
	public void changeModel(ValriLorChangeManager.ValriLorChangeEvent evt) {
	  if ((evt.getAnnouncer() != this)
	  	  && !_viewer.getControl().isDisposed()) {
		  switch (evt.getEventType()) {
			  case 26:
			  	_viewer.refresh(evt.getTarget(), true); break;
		  	  default: _viewer.refresh(evt.getTarget(), true);
		  }
		  
	  }
	}

	/**
	 * Adds this page's actions to the view menu and toolbar after the superclass has made its
	 * contributions.
	 */
	public void makeContributions(IMenuManager menuManager,
								  IToolBarManager toolBarManager,
								  IStatusLineManager statusLineManager) {
		super.makeContributions(menuManager, toolBarManager,
								statusLineManager);
		fillLocalPullDown(menuManager);
		fillLocalToolBar(toolBarManager);
		fillContextMenu(menuManager);
	}

	/**
	 * Registers a selection listener with this selection provider.  An
	 * existing identical registration is not re-registered.
	 *
	 * @param listener a selection listener
	 *
	 * @see ISelectionChangedListener
	 */
	public void addSelectionChangedListener(
			ISelectionChangedListener listener) {
		// Listeners added before createControl reach only the superclass; once the viewer exists,
		// they are also attached to the tree viewer directly.
		super.addSelectionChangedListener(listener);
		if (_viewer != null)
			_viewer.addSelectionChangedListener(listener);
	}
	 
	 Canvas _overview = null;
	int currentPage = 0;
	
	/**
	 * Disposes this page and unhook all listeners.
	 */
	public void dispose() {
		// Unregisters before the viewer is nulled. The overview canvas was created by this class
		// and is disposed here; super.dispose runs last.
		ValriLorChangeManager.removeListener(this);
		if (_viewer != null) {
			_viewer.removeSelectionChangedListener(this);
			_viewer = null;
		}
		if (_overview != null) {
			_overview.dispose();
			_overview = null;
		}
		_pageBook = null;
		super.dispose();
	}
}
