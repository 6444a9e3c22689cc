package ValriLor.ui.editors;

import ValriLor.ValriLorPlugin;
import ValriLor.core.resource.provider.IResourceProviderListener;
import ValriLor.core.resource.provider.ResourceProviderEvent;
import ValriLor.ui.editors.text.AcmeSourceViewerConfiguration;
import ValriLor.ui.editors.text.TextRegionManager;
import ValriLor.ui.editors.text.actions.TextEditorTypeHierarchyAction;
import ValriLor.ui.editors.text.filters.FilterOutVisAction;

import peltaZa.AcmeObject;
import peltaZa.core.io.Region;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IKeyBindingService;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.texteditor.DefaultRangeIndicator;
import org.eclipse.ui.texteditor.IDocumentProvider;

/**
 * <b>The AcmeTextEditor is the Default Acme Text Editor, which takes an
 * instance of ASEditorInput as its input.  The input is responsible for
 * managing the underlying resource or stream that this editor works on. This
 * class should be pretty simple relying on the parent editor's resource
 * provider as its document provider. </b>
 * 
 */
public class AcmeTextEditor
	extends TextEditor 
	implements ISelectionProvider, IResourceProviderListener, ISelectionChangedListener
	{

	/** 
	 * The parent editor reference 
	 */
	private MultiPageAcmeEditor _parentEditor; 
	
	/**
	 * Flag to dictate whether this text editor is active and expected to 
	 * implement the scheme of saving and committing pending changes. 
	 */
	private boolean _canEdit = true;

	/**
	 * Hold onto our cursor position - saving across saves and invalidates. 
	 */
	private int _cursorPos = 0;
	
	private AcmeObject _selectedObject;

	/**
	 * Default constructor. Takes a reference to the parent so it can get 
	 * a reference to the DocumentProvider. 
	 * @param parentEditor
	 */
	public AcmeTextEditor(MultiPageAcmeEditor parentEditor) 
	{
		super();
		this._parentEditor = parentEditor;
		// The parent's resource provider serves as the document provider, so this editor and the
		// parent share one document source.
		this.setDocumentProvider(parentEditor.getResourceProvider());	
	} 
	/**
	 * Implementation of ResourceProviderListener to respond to and propagate the
	 * event appropriately for this AcmeTextEditor
	 */
	public void providerChanged(ResourceProviderEvent event) 
	{
		// A provider change replaces the input with the provider's current text editor input.
		IEditorInput input = event.getProvider().getTextEditorInput();
		this.setInput(input);
	}  
	
	/** 
	 * override so that we don't get a new parent menu 
	 * @see org.eclipse.ui.IEditorPart#close(boolean)
	 */
	   public void close(boolean save) 
	   {
		setSite(_parentEditor.getSite());
		super.close(save);
	   }
	   
	   public void dispose() {
	   		_parentEditor = null;
		   super.dispose();
	   }

	/*
	 * @see org.eclipse.ui.editors.text.TextEditor#doSetInput(org.eclipse.ui.IEditorInput)
	 */
	protected void doSetInput(IEditorInput input) throws CoreException {
		super.doSetInput(input);
	}

	protected void initializeEditor() {
		super.initializeEditor();
		setSourceViewerConfiguration(new AcmeSourceViewerConfiguration());
		setRangeIndicator(new DefaultRangeIndicator());
		setEditorContextMenuId("#AcmeTextEditorContext");
		setRulerContextMenuId("#AcmeTextEditorRuleContext");
	} 

	/**
	 * Outline page requests are delegated to the parent editor.
	 * @see org.eclipse.ui.IWorkbenchPart#getAdapter(java.lang.Class)
	 */
	static Class outlinePageClass;
	public Object getAdapter(Class adapter) {
		// The outline interface is looked up by name once and cached in a static field. A missing
		// class is rethrown as NoClassDefFoundError.
		if (outlinePageClass == null)
			try {
				outlinePageClass = Class.forName("org.eclipse.ui.views.contentoutline.IContentOutlinePage");
			}catch(ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
		if (adapter == outlinePageClass)
			return this._parentEditor.getAdapter(adapter);
		return super.getAdapter(adapter);
	}

	
	public int getCursorOffset()
	{
		return _cursorPos;
	}
	
	public void setCursorPos(int cursorPos) {
		_cursorPos = cursorPos;
	}

	protected void setDocumentProvider(IDocumentProvider provider) {
		super.setDocumentProvider(provider);
	}

	public void setFocus() {
		ISourceViewer viewer = getSourceViewer();
		StyledText widget = viewer.getTextWidget();
		// The saved position can lie past the end of a shortened document, so it is clamped to the
		// character count first.
		if(_cursorPos > widget.getCharCount())
			_cursorPos = widget.getCharCount();
		
		// scroll so that the cursor line is roughly centered
		int halfScreenLines = (viewer.getBottomIndex() - viewer.getTopIndex())/2;
		// Example: top line 10 and bottom line 40 give 15 half-screen lines. A cursor on line 50
		// then puts line 35 at the top, while a cursor on line 5 would give -10, which is clamped
		// to 0.
		int newTop = widget.getLineAtOffset(_cursorPos) - halfScreenLines;
		if(newTop < 0)
			newTop = 0;
		viewer.setTopIndex(newTop);
		widget.setSelection(_cursorPos);
		
		super.setFocus();
	}
	
	public void doSave(IProgressMonitor monitor) 
	{
		// The position is captured before saving so setFocus can restore it afterwards.
		saveCursorPosition();
			
		super.doSave(monitor);		
	}

	public boolean isEditable()
	{
		// Editable only while both this editor's flag and the inherited state allow it.
		if (_canEdit  &&  super.isEditable())
			return true;
		else 
			return false;
	}
	public void setEditable(boolean b)	
	{
		_canEdit = b;
		// Refreshes the editor state for the current input so the new flag takes effect.
		updateState(getEditorInput());
	}
	private boolean _generatingSelection = false;	
	protected void handleCursorPositionChanged() 
	{
		super.handleCursorPositionChanged();
		
		//save the cursor position
		saveCursorPosition();	
		
		//If the selection we're seeing now is one that we just generated
		//(by changing our text selection on the basis of some model element
		//being selected), we stop here.
		if(_generatingSelection) //because we're selected by someone else, not by the user moving the cursor.
		{
			return;
		}		
		
		//Otherwise, we check to see which Acme model element is at this 
		//selected text region and process this selection change.
		TextRegionManager rMgr = this._parentEditor.getResourceProvider().getRegionManager();
		// The lookup runs only while the provider reports its region manager as valid; otherwise
		// the cursor move produces no selection.
		if (_parentEditor.getResourceProvider().isRegionManagerValid()) {
			AcmeObject o = rMgr.getAcmeObjectAtPos(getCursorOffset());
			processSelection(o);
		}
	}
	
	protected void processSelection(AcmeObject o)
	{
		// A null object, meaning no element at the cursor, leaves the selection untouched.
		if(o!=null)
		{
			SelectionChangedEvent evt = new SelectionChangedEvent(this, new StructuredSelection(o));
			//remember the selected object and notify the editor.
			_selectedObject = o;
			_parentEditor.selectionChanged(evt);
		}
	}
	
	private void saveCursorPosition() 
	{
		// The caret offset is relative to the visible region, so the region's start is added to
		// get a document offset. For example, a region starting at 120 with the caret at 30 gives
		// 150.
		_cursorPos = getSourceViewer().getVisibleRegion().getOffset() + getSourceViewer().getTextWidget().getCaretOffset();
	}
	
	/** 
	 * Responds to selection events sent by other selection providers by
	 * highlighting the text region of the selected Acme object.
	 */	
	public void selectionChanged(SelectionChangedEvent event) 
	{
		//If we are the selection provider, we don't acknowledge our own selection messages	
		if (event.getSelectionProvider() == this)
			return;

		//Process the selection if it is an instance of IStructuredSelection
		if (event.getSelection() instanceof IStructuredSelection) 
		{
			IStructuredSelection iss = (IStructuredSelection)event.getSelection(); //id'ing the selection
			//how to get the first element out of the selection
			Object selObj = iss.getFirstElement();
			//if it's in my model, then we're clear and we can do our work
			if (selObj instanceof AcmeObject) 
			{
				AcmeObject selAcmeObj = (AcmeObject)selObj; 
				// Ignoring the object this editor selected last keeps its own selection from
				// coming back and moving the highlight again.
				if(selAcmeObj == _selectedObject)
					return; //we don't want to regenerate a selection for ourselves

				Region region = this._parentEditor.getResourceProvider().getRegion(selAcmeObj);
				if(region==null || !region.isValid())
					return;
				ISourceViewer viewer = getSourceViewer();
				StyledText widget = viewer.getTextWidget();
				
				int i = (viewer.getBottomIndex() - viewer.getTopIndex())/2;
				int bIdx = region.getBeginIndex();
				int eIdx = region.getEndIndex();
				int endOffset = viewer.getBottomIndexEndOffset();
					// The flag brackets the highlight call so that the cursor move it causes is
					// recognized in handleCursorPositionChanged and not sent to the parent as a
					// new selection. For example, a region from 40 to 95 is highlighted with
					// length 55.
					_generatingSelection = true;
					setHighlightRange(bIdx, eIdx - bIdx, true);
					_generatingSelection =false;
			}//selected Acme obj
		}//selection is appropriate type	
	}//end of selection changed

	protected void setSite(IWorkbenchPartSite site) {
		super.setSite(site);
	}	
	/**
	 * Listeners are not kept. Selection changes go straight to the parent editor through
	 * processSelection.
	 */
	public void addSelectionChangedListener(ISelectionChangedListener listener) {
	}

	/*
	 * @see ISelectionProvider#getSelection()
	 */
	public ISelection getSelection() {
		// Returns null rather than an empty selection when nothing has been selected.
		if (_selectedObject != null)
			return new StructuredSelection(_selectedObject);
		else
			return null;
	}

	/*
	 * @see ISelectionProvider#removeSelectionChangeListener(ISelectionChangedListener)
	 */
	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
	}

	/*
	 * @see ISelectionProvider#setSelection(ISelection)
	 */
	public void setSelection(ISelection selection) {
	
		// Only records the object; no highlight or notification happens here.
		if (selection instanceof IStructuredSelection)
			if (((IStructuredSelection)selection).getFirstElement() instanceof AcmeObject)
				_selectedObject = (AcmeObject)((IStructuredSelection)selection).getFirstElement();

	}

	
	public void registerKeyBindings() 
	{		
		IKeyBindingService kbs = getEditorSite().getKeyBindingService();
		IAction action;
		
		action = getAction("undo");
		kbs.registerAction(action);
			
		action = getAction("redo");
		kbs.registerAction(action);
		
		action = getAction("copy");
		kbs.registerAction(action);
		
		action = getAction("cut");
		kbs.registerAction(action);
		
		action = getAction("paste");
		kbs.registerAction(action);
		
	
	}	
	
	protected void createActions() {
		super.createActions();

		IAction action = new FilterOutVisAction(this);
		setAction("$FOUTVIS$", action);
		action = new TextEditorTypeHierarchyAction(ValriLorPlugin.getDefault().getResourceBundle(),"", this);
		setAction("$OITH$", action);
		// Marked selection-dependent so the inherited editor updates it whenever the selection
		// changes.
		markAsSelectionDependentAction("$OITH$", true);
	}

	protected void editorContextMenuAboutToShow(IMenuManager menu) {
        super.editorContextMenuAboutToShow(menu);
		// The type hierarchy action appears in the context menu only while the editor is editable.
		if (isEditable())
			addAction(menu, "group.rest", "$OITH$");
	}		

	
} // END CLASS AcmeTextEditor
