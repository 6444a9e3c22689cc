package ValriLor.ui.views;

import ValriLor.ValriLorPlugin;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.help.WorkbenchHelp;
import org.eclipse.ui.part.IContributedContentsView;
import org.eclipse.ui.part.IPage;
import org.eclipse.ui.part.IPageBookViewPage;
import org.eclipse.ui.part.IPageSite;
import org.eclipse.ui.part.MessagePage;
import org.eclipse.ui.part.PageBook;
import org.eclipse.ui.part.PageBookView;

/**
 * Displays Acme model elements
 */
public class ElementView extends PageBookView implements
		ISelectionProvider, ISelectionChangedListener {

	/**
	 * Gives the help id "org.eclipse.ui.content_outline_context".
	 */
	static public final String PREFIX = "org.eclipse.ui.";

	/**
	 * Help context id for the content outline view
	 */
	public static final String CONTENT_OUTLINE_VIEW_HELP_CONTEXT_ID
		= PREFIX + "content_outline_context";
		  
   /*
	* Creates an element view.
	*/
	public ElementView() {
	}

	/**
	* see ISelectionProvider#addSelectionChangedListener(ISelectionChangedListener)
	*/
	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		// Selection calls are forwarded to the view's selection provider, which tracks the current
		// page.
		getSelectionProvider().addSelectionChangedListener(listener);
	}

	/**
	 * Read once when the view is constructed.
	 */
	private String defaultText = ValriLorPlugin.getMessage("ElementView.noElement");
	/*
	* The <code>PageBookView</code> implementation of this <code>IWorkbenchPart</code>
	* method creates a <code>MessagePage</code> with an initial message.
	*/
	protected IPage createDefaultPage(PageBook book) {
		// initPage runs before createControl so the page has its site; the message is set once the
		// control exists.
		MessagePage page = new MessagePage();
		initPage(page);
		page.createControl(book);
		page.setMessage(defaultText);
		return page;
	}

	/*
	* Creates the control for the element view.
	*/
	public void createPartControl(Composite parent) {
		super.createPartControl(parent);

		// register the default context-sensitive help.
		WorkbenchHelp.setHelp(getPageBook(), CONTENT_OUTLINE_VIEW_HELP_CONTEXT_ID);
	}

	/*
	* The <code>PageBookView</code> implementation of this <code>PageBookView</code>
	* method creates a page for the element view from the part's
	* <code>IElementViewPage</code> adapter, if it has one.
	*/
	protected PageRec doCreatePage(IWorkbenchPart part) {
		// A part without an IElementViewPage adapter gets null, so the view keeps its default
		// message page.
		Object obj = part.getAdapter(IElementViewPage.class);
		if (obj instanceof IElementViewPage) {
			IElementViewPage page = (IElementViewPage) obj;
			// Only IPageBookViewPage pages can be given a page site.
			if (page instanceof IPageBookViewPage)
				initPage((IPageBookViewPage) page);
			page.createControl(getPageBook());
			return new PageRec(part, page);
		}
		return null;
	}

	/**
	* The <code>PageBookView</code> implementation of this <code>PageBookView</code>
	* method disposes the page and the page record.
	*/
	protected void doDestroyPage(IWorkbenchPart part, PageRec rec) {
		// The page is disposed before its record.
		IElementViewPage page = (IElementViewPage)rec.page;
		page.dispose();
		rec.dispose();
	}

	/*
	* Returns an <code>IContributedContentsView</code> adapter that reports
	* the contributing part; other keys are passed to the superclass.
	*/
	public Object getAdapter(Class key) {
		if (key == IContributedContentsView.class) {
			// A new adapter on each call; the contributing part is looked up when it is asked for,
			// not when the adapter is made.
			return new IContributedContentsView() {
				public IWorkbenchPart getContributingPart() {
					return getContributingEditor();
				}
			};
		}
		return super.getAdapter(key);
	}

	/*
	* The <code>PageBookView</code> implementation of this
	* <code>PageBookView</code> method returns the active editor, or null
	* if there is no page.
	*/
	protected IWorkbenchPart getBootstrapPart() {
		// With no workbench page there is no bootstrap part, and the default page stays.
		IWorkbenchPage page = getSite().getPage();
		if (page != null) {
			return page.getActiveEditor();
		}
		return null;
	}

	/*
	* Returns the part that contributes the current page.
	*/
	private IWorkbenchPart getContributingEditor() {
		return getCurrentContributingPart();
	}

	/*
	* see IWorkbenchPart#getSelection
	*/
	public ISelection getSelection() {
		return getSelectionProvider().getSelection();
	}

	/*
	* The <code>PageBookView</code> implementation of this
	* <code>PageBookView</code> method returns whether the given part is an editor.
	*/
	protected boolean isImportant(IWorkbenchPart part) {
		// Only editors get element pages; other views leave the current page as it is.
		return part instanceof IEditorPart;
	}

	/*
	* Treats bringing a part to the top as activating it.
	*/
	public void partBroughtToTop(IWorkbenchPart part) {
		// Bringing an editor to the front counts as activating it, so the view follows editor tab
		// switches.
		partActivated(part);
	}

	/*
	* see ISelectionProvider#removeSelectionChangedListener(ISelectionChangedListener)
	*/
	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
		getSelectionProvider().removeSelectionChangedListener(listener);
	}

	/*
	 * see ISelectionChangedListener#selectionChanged
	 */
	public void selectionChanged(SelectionChangedEvent event) {
		getSelectionProvider().selectionChanged(event);
	}

	/*
	 * see IWorkbenchPart#setSelection
	 */
	public void setSelection(ISelection selection) {
		getSelectionProvider().setSelection(selection);
	}

	/* (non-Javadoc)
	 * Method declared on PageBookView.
	 * Shows a particular page, making the page its site's selection provider
	 * if the site has none.
	 */
	protected void showPageRec(PageRec pageRec) {
		IPageSite pageSite = getPageSite(pageRec.page);
		ISelectionProvider selectionProvider = pageSite.getSelectionProvider();
		// The page becomes the site's selection provider only if the page set none itself. This
		// happens before super.showPageRec, so the view's forwarding provider sees it.
		if (selectionProvider == null && pageRec.page instanceof IElementViewPage) {
			pageSite.setSelectionProvider((IElementViewPage)pageRec.page);
		}
		
		super.showPageRec(pageRec);
	}

}
