/*
 * Lists the representations of the selected Acme element in a two-column table, with an overview
 * thumbnail first and the representation name second. createControl builds the TableViewer and
 * wires its parts together: the content provider enumerates the input element's representations,
 * the label provider draws each thumbnail from a matching SystemView in the active editor, and a
 * double-click switches that editor to the representation's system. setInput, setFocus and
 * handleDoubleClick use _viewer, so createControl must run before them.
 */
package ValriLor.ui.views.parts;

import ValriLor.core.ASContext;
import ValriLor.ui.editors.DiagramEditor;
import ValriLor.ui.editors.MultiPageAcmeEditor;
import ValriLor.ui.editors.diagram.figures.SystemView;
import ValriLor.ui.views.IElementViewPage;
import ValriLor.util.HoverHelp;
import ValriLor.util.ImageManager;
import ValriLor.util.Utils;

import peltaZa.AcmeObject;
import peltaZa.core.container.AcmeEnumeration;
import peltaZa.elements.AcmeComponent;
import peltaZa.elements.AcmeConnector;
import peltaZa.elements.AcmeElement;
import peltaZa.elements.AcmeSystem;
import peltaZa.representations.AcmeRepresentation;

import java.util.Vector;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * Shows the representations of the currently selected element.
 */
public class RepresentationList extends ElementViewPart
{
	/** column indices */
	private static final int OVERVIEWCOL = 0;
	/**
	 * These indices are used both to create the TableColumns in createControl and to pick the
	 * column in the label provider, so the two must stay in step.
	 */
	private static final int NAMECOL = 1;

	/**
	 * Shared array returned for any input that is not an AcmeElement, so such input gives a table
	 * with no rows.
	 */
	private static final Object[] emptySystems = new Object[0];
		
	private TableViewer _viewer = null;
	private AcmeObject _selectedObject = null;
	private IElementViewPage _parentView = null;
	private Action _doubleClickAction;
	private IContributionItem[] _myContributions = new IContributionItem[0];
	
	class ViewContentProvider implements IStructuredContentProvider
	{
		@Override
		public void inputChanged( Viewer v, Object oldInput, Object newInput )
		{
		}
		@Override
		public void dispose()
		{
		}
		@Override
		public Object[] getElements( Object parent )
		{
			Object[] representations = emptySystems;
			if( parent instanceof AcmeElement )
			{
				AcmeElement element = (AcmeElement)parent;
				AcmeEnumeration reps = element.getRepresentations();
				// The array is sized from getSize and then filled while moreItems holds, which
				// assumes the enumeration yields exactly that many items.
				representations = new Object[reps.getSize()];
				int index = 0;
				while( reps.moreItems() )
				{
					representations[index++] = reps.getNextItem();
				}
				return representations;
			}
			return representations;
		}
	}
	static class ViewLabelProvider extends LabelProvider implements ITableLabelProvider
	{
		final RepresentationList owner;
		ViewLabelProvider( RepresentationList owner )
		{
			this.owner = owner;
		}
		@Override
		public String getColumnText( Object obj, int index )
		{
			// Only the name column carries text; the overview column shows just an image, so it
			// gets an empty string.
			String label = "";
		    if( obj instanceof AcmeRepresentation
		    	  && index == NAMECOL )
		    {
		    	label = ((AcmeRepresentation)obj).getName();
		    }
		    return label;
		}
		@Override
		public Image getColumnImage( Object obj, int index )
		{
			Image icon = null;
			// Rows come from getElements, which fills them with the items of getRepresentations.
			AcmeRepresentation acmeRep = (AcmeRepresentation)obj;
			switch( index )
			{
				case OVERVIEWCOL:
					MultiPageAcmeEditor mp = ASContext.current().getActiveEditor();
					if( mp != null )
					{
						//get the first SystemView associated with the rep, should only be one.
						Vector editors = mp.getSystemEditors();
						SystemView systemView = null;
						// Editors are searched in order, and the first one that has a figure for
						// the representation's system supplies the SystemView.
						for(int i=0; i<editors.size(); i++)
						{
							DiagramEditor editor = (DiagramEditor)editors.get(i);
							systemView = (SystemView)editor.getFigure( acmeRep.getSystem() );
							if( systemView != null )
								break;
						}
						if( systemView != null )
						{
							// The overview is painted before getOverview is read, so the thumbnail
							// matches the current diagram.
							systemView.paintOverview();
							//get the image, resize it, put it in the image cache.
							Image img = systemView.getOverview();
							if( img != null )
							{
								ImageData imgData = img.getImageData();
								// The width is scaled to 100 pixels and the height keeps the
								// aspect ratio: a 400x300 overview gives an aspectRatio of 4.0 and
								// a scaled height of 75, so the result is 100x75.
								double aspectRatio = (double)imgData.width/ (double)100;
								int scaledHeight = Utils.zeroGuard( (int)(imgData.height/aspectRatio) );
								imgData = imgData.scaledTo( 100, scaledHeight );
								// The cache key is the system model's name plus a fixed suffix, so
								// the same system always maps to the same key.
								String key = new StringBuffer(String.valueOf(systemView.getModel().getName())).append("_overview_RepView").toString();
								//make a copy of this, want to have a different one to show in the table.
								ImageManager.disposeImage( key );
								icon = ImageManager.createImage( key, imgData );
							}
						}
					}
					break;
				case NAMECOL:
					break;
			}
			return icon;
		}
		
		@Override
		public Image getImage( Object obj )
		{
			// Every row gets the workbench's shared generic element icon here.
			return (PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_ELEMENT));
		}
	}
	static class NameSorter extends ViewerSorter
	{
		final RepresentationList owner;
		/**
		 * This adds no comparison of its own, so the ordering is whatever ViewerSorter inherits.
		 */
		NameSorter( RepresentationList owner )
		{
			this.owner = owner;
		}
	}

	/**
	 * Runs the double-click action when an entry of the viewer is double-clicked.
	 */
	private void hookDoubleClickAction()
	{
		_viewer.addDoubleClickListener( new IDoubleClickListener()
				{
					@Override
					public void doubleClick( DoubleClickEvent event )
					{
						// _doubleClickAction is assigned in createControl before this listener is
						// added, so it is set by the time any event arrives.
						_doubleClickAction.run();
					}
				}
				);
	}
	/**
	 * Makes further actions specific to this viewer; there are none yet.
	 */
	private void makeActions()
	{
	}
	/** Create and register a context menu with this viewer. */
	private void hookContextMenu()
	{
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		// The menu is emptied each time it opens and rebuilt through fillContextMenu.
		menuMgr.setRemoveAllWhenShown( true );
		menuMgr.addMenuListener(
				new IMenuListener()
				{
					@Override
					public void menuAboutToShow( IMenuManager manager )
					{
						RepresentationList.this.fillContextMenu( manager );
					}
				}
		);
		Menu menu = menuMgr.createContextMenu( _viewer.getControl() );
		_viewer.getControl().setMenu( menu );
		// register the menu with the site of the parent view.
		if( _parentView != null )
		{
			// The menu is registered only when a parent view was supplied; its id is used for
			// contributions from outside this class.
			_parentView.getSite().registerContextMenu( "RepresentationList", menuMgr, _viewer );
		}
	}
	/** Make the context menu specific to the viewer. */
	private void fillContextMenu( IMenuManager manager )
	{
	}
	
	/** Display the object associated with the current selection. */
	public void handleDoubleClick()
	{
		ISelection selection = _viewer.getSelection();
		try
		{
			// The first selected element is cast to a representation to get its system. The parent
			// system passed below is found by walking up from that system's parent representation
			// through two getParent calls. An empty selection makes getFirstElement return null,
			// and the resulting NullPointerException is caught, so nothing happens.
			AcmeSystem selectedSystem =
				((AcmeRepresentation)((IStructuredSelection)selection).getFirstElement()).getSystem();
			
			MultiPageAcmeEditor mp = ASContext.current().getActiveEditor();
			if( mp != null )
				mp.swapDiagramEditor(
						selectedSystem, 
						(AcmeSystem)selectedSystem.getParentRepresentation().getParent().getParent() );
		}
		catch( java.lang.ClassCastException e )
		{
			// if we aren't a system, then don't do anything for now.
			;
		}
		catch( NullPointerException e )
		{
			;
		}
	}
	
	/** Sets the selected element. */
	@Override
	public void setInput( AcmeObject o )
	{
		// A null input is stored but not given to the viewer, so the rows shown earlier stay
		// visible.
		_selectedObject = o;
		if( o != null )
			_viewer.setInput( o );
	}
	/** Gives the focus to the viewer. */
	@Override
	public boolean setFocus()
	{
		return _viewer.getControl().setFocus();
	}
	@Override
	public IContributionItem[] getContributions()
	{
		return _myContributions;
	}
	
	/**
	 * Is this a valid view for viewing the given object type:
	 * components, connectors and systems.
	 */
	@Override
	public boolean isValidFor( AcmeObject o )
	{
		// Only components, connectors and systems are accepted.
		return  o instanceof AcmeComponent ||
				o instanceof AcmeConnector ||
				o instanceof AcmeSystem;
	}
	/**
	 * Creates the table viewer with its columns, actions and context menu.
	 */
	@Override
	public void createControl( Composite parent, int style, IElementViewPage viewPage )
	{
		// The superclass call creates the composite that getComposite returns below.
		super.createControl( parent, style, viewPage );
		
		FillLayout fillLayout = new FillLayout();
		this.getComposite().setLayout( fillLayout );
        _viewer = new TableViewer( this.getComposite(), 66370 );
        _viewer.setContentProvider( new ViewContentProvider() );
        _viewer.setLabelProvider( new ViewLabelProvider( this ) );
        _viewer.setSorter( new NameSorter( this ) );
        // The starting input is the active design; the content provider yields rows for it only if
        // it is an AcmeElement.
        _viewer.setInput( ASContext.current().getActiveDesign() );
        Table table = _viewer.getTable(); 
        table.setHeaderVisible( false );
        table.setLinesVisible( true );
        new TableColumn( table, SWT.CENTER, OVERVIEWCOL );
        new TableColumn( table, SWT.LEFT, NAMECOL );        
        // The 105-pixel overview column holds the 100-pixel-wide thumbnails; neither column can be
        // resized.
        ColumnLayoutData overviewLayout = new ColumnPixelData(105, false);
        ColumnLayoutData nameLayout = new ColumnPixelData(500, false);
        
        TableLayout layout = new TableLayout();        
        
        layout.addColumnData(overviewLayout);
        layout.addColumnData(nameLayout);
        
        table.setLayout(layout);
        
        // The action must exist before hookDoubleClickAction runs, because the listener calls it.
        _doubleClickAction = new Action()
					{
						public void run()
						{
							RepresentationList.this.handleDoubleClick();
						}
					};
        hookDoubleClickAction();
        makeActions();
        hookContextMenu();
        
        table.setVisible( true );
        
        HoverHelp help = new HoverHelp();
		// Hover help is attached directly to the underlying SWT table.
		help.activateHoverHelp(_viewer.getTable());
		
		// This view contributes no items, so getContributions returns an empty array.
		_myContributions = new IContributionItem[0];
	}
}
