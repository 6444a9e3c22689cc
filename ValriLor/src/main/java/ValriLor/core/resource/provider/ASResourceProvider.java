package ValriLor.core.resource.provider;

import ValriLor.ValriLorPlugin;
import ValriLor.core.ASContext;
import ValriLor.core.ASModel;
import ValriLor.core.ASStatus;
import ValriLor.core.resource.ASDesign;
import ValriLor.core.resource.ASVisualStyle;
import ValriLor.core.resource.IASResource;
import ValriLor.core.resource.IASResourceChangeEvent;
import ValriLor.core.resource.IASResourceChangeListener;
import ValriLor.ui.editors.MultiPageAcmeEditor;
import ValriLor.ui.editors.text.AcmePartitionScanner;
import ValriLor.ui.editors.text.TextRegionManager;
import ValriLor.ui.editors.text.filters.FilteredDesignSynchronizer;
import ValriLor.util.ASEditorInput;
import ValriLor.util.AcmeModelChangeListener;
import ValriLor.util.ValriLorChangeManager;
import ValriLor.util.Debug;
import ValriLor.util.Helper;

import peltaZa.AcmeObject;
import peltaZa.armaniParser.ParseError;
import peltaZa.core.exceptions.AcmeException;
import peltaZa.core.io.AcmeOutputStream;
import peltaZa.core.io.Region;
import peltaZa.elements.AcmeDesign;
import peltaZa.elements.AcmeFamily;
import peltaZa.elements.AcmeSystem;
import peltaZa.tools.GraphWalker;
import peltaZa.tools.WalkerElementOperation;
import peltaZa.typeManagement.AcmeTypeManager;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.rules.FastPartitioner;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.editors.text.FileDocumentProvider;
import org.eclipse.ui.part.FileEditorInput;

/**
 * This class provides access to Acme design elements.  There is exactly one provider for every Acme design.
 * This provider expects that it will be registered with an ValriLor MultiPageAcmeEditor.
 * 
 */
public class ASResourceProvider extends FileDocumentProvider implements IAdaptable, AcmeModelChangeListener, IASResourceChangeListener {

	//
	// --- instance/static fields ---
	//
	private boolean _usingFilteredDesign;
	private AcmeDesign _filteredDesign;
	
	private static AcmePartitionScanner _scanner = new AcmePartitionScanner();

	private MultiPageAcmeEditor _editor = null;
	private IEditorInput _editorInput = null;
	private IFile _file = null;
	private IEditorInput[] _famEditorInputs = null;
	private IEditorInput _textEditorInput = null;

	private ASDesign _asDesign = null;
	private boolean _isDirty = false;
	private boolean _isInTextEditor = false;
	private boolean _isSynchedWithText = true;
	private boolean _isEditorActive = false;
	private ASDocumentListener _documentListener = null;
	private ASElementStateListener _elementListener = null;
	private PartListener _partListener = null;
	private ResourceChangeListener _resourceChangeListener = null;
	private ResourceWatcher _resourceWatcher = null;
	private TextRegionManager _regionManager = null;
	private boolean _regionManagerValid = false;
	private boolean _isConnected = false;
	/**
	 * Runs on the UI thread via reloadFromText. The run signature allows only
	 * InvocationTargetException and InterruptedException, so a CoreException from reloading or
	 * regenerating the text is wrapped here and unwrapped again by reloadFromText.
	 */
	private IRunnableWithProgress reloadOp = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				Debug.traceln("In IRunnableWithProgress# run()");
				try {
					getASDesign().reloadError();
					forceUpdateText();
				} catch (CoreException e) {
					throw new InvocationTargetException(e);
				}
			}
		};
		
	private FilteredDesignSynchronizer _synchronizer;

	//
	// --- constructor ---
	//
	public ASResourceProvider() {
		// Registration happens at construction, so model change events reach changeModel even
		// before connect. changeModel ignores them until connected, because isDirty reports true
		// then.
		ValriLorChangeManager.registerListener(this);
	}

	/**
     * Called when this object is garbage collected.  This performs cleanup operations.  This
     * includes disconnecting the provider.
     */
	protected void finalize() throws Throwable {
		disconnect();
		super.finalize();
	}

    /**
     * Returns an object which is an instance of the given class associated with this object.
     * Returns <code>null</code> if no such object can be found.
     * <p>
     * This <code>ASResourceProvider</code> supports the retrieval of various model
     * objects associated with the Acme file open in the editor.  The current list of
     * adapter classes returned via <code>getAdapter</code> includes:
     * <ul>
     *   <li><code>ASResourceProvider</code></li>
     * </ul>
     * </p>
     * 
     * @param adapter  the adapter class to look up
     * @return an object of the given class, or <code>null</code> if this object does not
     *			have an adapter for the given class
     */
    public Object getAdapter(Class adapter) {
        if( adapter == ASResourceProvider.class )
            return this;

        return null;
    }

	/**
	 * This is an implementation of the AcmeModelChangeListener interface.  This method should be 
	 * called when changes occur to the Acme model.  This is done through 
	 * ValriLorChangeManager.notifyListeners().  This method updates the dirty flag.
	 * 
	 * @param evt
	 */
	public void changeModel(ValriLorChangeManager.ValriLorChangeEvent evt) {
        // If we're already dirty, don't do anything else.
        if( isDirty() ) return;
        
        // If the change involves our design, and we're not filtered
        if( Helper.eventRelatedToDesign( evt, getAcmeDesign() ) && !this.usingFilteredDesign() ) {

            // Make sure to sync with text if not editing text
            if( !isInTextEditor() )
                setSynchedWithText(false);

            // Always set the file dirty.
            setDirty(true);

        }else if( Helper.eventRelatedToDesign( evt, _filteredDesign ) && this.usingFilteredDesign() ) {

            try {
                // We have to resync immediately when we're filtered, otherwise the tab totally updates
                // _really_ slowly.
                forceUpdateText();

                // Re-color the source annotations (prevents later recoloring on edit event
                getASDesign().processErrors();
            } catch( CoreException e ) {
                Debug.errorln(e);
            }

        }
	}

    /**
     * This is an implementation of the IASResourceChangeListener interface.  This method should
     * be called whenever the state of an IASResource changes (specifically a system).  This is done
     * via IASResourceChangeEvent.occurred().  This root tries to reload itself in response to this
     * change.
     */
	public void resourceChanged(IASResourceChangeEvent evt) {
        // Any change to a watched resource triggers a full reload through setFile.
        reconnect();
	}

	/**
	 * Connect to and initialize the specified Acme design.
	 * @param editor
	 * @throws CoreException
	 */
	public void connect(IEditorPart editor) throws CoreException, ParseError {

        // Set the file and editor for this provider
        if( editor == null )
            throw new CoreException( new ASStatus(IStatus.ERROR, 0x1004, ValriLorPlugin.getMessage("ASResourceProvider.badEditorInput"), null) );
        // The editor must be a MultiPageAcmeEditor; any other part fails this cast.
        this._editor = (MultiPageAcmeEditor)editor;
        this._editorInput = _editor.getEditorInput();
        // Only file-based inputs are accepted, because loading, resource tracking and the text
        // input all depend on an IFile.
        if(_editorInput instanceof IFileEditorInput) {
            this._file = ((IFileEditorInput)_editorInput).getFile();
        }else{
            disconnect();
            throw new CoreException( new ASStatus(IStatus.ERROR, 0x1004, ValriLorPlugin.getMessage("ASResourceProvider.badEditorInput"), null) );
        }

        Display display = _editor.getEditorSite().getShell().getDisplay();
        _resourceWatcher = new ResourceWatcher(this, display);
        _resourceWatcher.start();
        
		// The watcher must exist before this call. connectInternal calls setSynchedWithText, which
		// fires provider changes through _resourceWatcher.
		connectInternal();
	}

	/**
	 * Connect to and initialize the specified Acme design.
	 * @throws CoreException
	 */
	protected void connectInternal() throws CoreException, ParseError {

        // Return immediately if we were given a null resource.
        if( _editor == null )
            return;

        // Create the element state listener for this client.
        _elementListener = new ASElementStateListener(this);
        _documentListener = new ASDocumentListener(this);

        // Add a part listener so we know when our editor is active/deactive.
        _partListener = new PartListener();
        ValriLorPlugin.getActiveWindow().getPartService().addPartListener(_partListener);

        // Set a listener to detect when files are added/moved/changed/removed.
        _resourceChangeListener = new ResourceChangeListener();
        // Only POST_CHANGE events are requested, and those are the only type
        // ResourceChangeListener handles.
        ResourcesPlugin.getWorkspace().addResourceChangeListener( _resourceChangeListener, IResourceChangeEvent.POST_CHANGE );

        // This is set before super.connect because getTextEditorInput returns null while the
        // provider is not connected.
        _isConnected = true;
		super.connect(this.getTextEditorInput());

        // Retrieve and initialize the ASDesign for the input or throw an exception.
        try {
            // An AcmeException is ignored and loading carries on. A ParseError leaves the document
            // with the file's own text: listeners are attached so text edits are still tracked,
            // but the model is never exported over the text, and the error is rethrown.
            loadFile();
        }catch(AcmeException ae) {
        }catch(ParseError pe) {

            // We need to be synched with the text document in order to support correct editing with
            // the text editor.
            this.synchronize(this.getTextEditorInput());
            getDocument(getTextEditorInput()).addDocumentListener(_documentListener);
            addElementStateListener(_elementListener);
            throw pe;
        }

        // Initially render the document using the Acme model.
        // Make sure we see that the model is out of sync with the document... make sure we force an update
        this.setSynchedWithText(false);
        this.synchronize(this.getTextEditorInput());
        this.updateText();
        getASDesign().processErrors();

        // Disconnect/sync during changes to the Acme or text models.
		getDocument(this.getTextEditorInput()).addDocumentListener(_documentListener);
		addElementStateListener(_elementListener);

        // Always force the ASDesign object to sync with the document
        setDirty(false);

	}

	/**
	 * This function tells the provider to reconnect itself - really... its just a hack.  Basically, this
	 * function needs to be called when the provide cannot load the file into memory the first time.  There
	 * are ways of getting around this, but they are not simple.  Solution:  call the reconnect function.
	 * This simple function will restart the loading process.  This will not be necessary if the editor
	 * is configured to work without a TextEditor (want to get out of a parse error prison?)
	 */
	public void reconnect() {
		// This reloads the same file through setFile. If _file is already null, no reload happens;
		// setFile only fires a provider change.
		setFile(_file);
	}
	
	/**
	 * Disconnect from the current Acme design.
	 */
	public void disconnect() {
        
        // This makes disconnect a no-op when called again, for example from finalize after the
        // part was closed.
        if( !isConnected() )
            return;

		// Stop synchronizing during changes to the Acme or text models.
		if (_resourceWatcher != null) {
			_resourceWatcher.terminate();
            _resourceWatcher = null;
        }

        // Disconnect internal elements.
        disconnectInternal();

		// Dispose of the design resource.
		if (_asDesign != null) {
            _asDesign.dispose();
            _asDesign = null;
        }
        
        _editor = null;
	}

    /**
     * Disconnect internally from the current Acme design.
     */
    protected void disconnectInternal() {

        // Return immediately if we never were completely connected.
        if( _editor == null )
            return;

        // Unregister listeners.
        super.disconnect(this.getTextEditorInput());
        this._editorInput = null;
        
        if (_elementListener != null) {
            removeElementStateListener(_elementListener);
            _elementListener = null;
        }

        // _isConnected is still true at this point, so getTextEditorInput returns the cached input
        // and the listener can be removed from its document.
        if (getTextEditorInput() != null) {
            IDocument doc = getDocument(this.getTextEditorInput());
            if (doc != null && _documentListener != null) {
                doc.removeDocumentListener(_documentListener);
                _documentListener = null;
            }
        }

        if( _partListener != null ) {
            ValriLorPlugin.getActiveWindow().getPartService().removePartListener(_partListener);
            _partListener = null;
        }

        if( _resourceChangeListener != null ) {
            ResourcesPlugin.getWorkspace().removeResourceChangeListener(_resourceChangeListener);
            _resourceChangeListener = null;
        }

        _file = null;
        _famEditorInputs = null;
        _textEditorInput = null;
        _isConnected = false;
    }


    /**
     * Add a resource provider listener to this provider.
     * @param listener
     */
    public void addResourceProviderListener( IResourceProviderListener listener ) {

        // Listeners added while disconnected are dropped, because there is no watcher to hold
        // them.
        if( !isConnected() )
            return;

        _resourceWatcher.addProviderListener(listener);
        
    }


    /**
     * Remove a resource provider listener from this provider.
     * @param listener
     */
    public void removeResourceProviderListener( IResourceProviderListener listener ) {

        if( !isConnected() )
            return;

        _resourceWatcher.removeProviderListener(listener);
        
    }


	/**
	 * Update the found model from the text document.
	 * 
	 * @throws CoreException
	 */
	public synchronized void reloadFromText() throws CoreException {

		if (isSynchedWithText())
			return;

        try {
            // The first false (fork) keeps the operation on the calling UI thread, which the
            // document update needs. The second false makes the dialog non-cancelable, so the
            // reload cannot stop halfway.
            new ProgressMonitorDialog(_editor.getSite().getShell()).run(false,false,reloadOp);
        }
        catch (InterruptedException e) {
            Debug.diagnoseln(e);
        }
        catch (InvocationTargetException e) {
            // This restores the CoreException wrapped inside reloadOp so callers see the original
            // status. Any other wrapped failure is only logged.
            if(e.getTargetException() instanceof CoreException) {
                throw (CoreException)e.getTargetException();
            }
            Debug.errorln(e);
        }
	}

	/**
	 * Update the document from the found model.
	 * 
	 * @throws CoreException
	 */
	public synchronized void updateText() throws CoreException {

		if (isSynchedWithText())
			return;
        forceUpdateText();

	}
    protected synchronized void forceUpdateText() throws CoreException {

        IDocument doc = this.getTextDocument();
        if (doc == null)
            return;

        AcmeOutputStream aos = new AcmeOutputStream();
        
        try {
        	AcmeDesign design = null;
            if(this.usingFilteredDesign()) {
            	design = _filteredDesign;
            } else {
                design = getASDesign().getDesign();
            }
			design.exportArmani(aos);
            aos.close();

            // Replacing the whole document passes through the document listeners. The saved flag
            // is put back afterwards so that regenerating the text does not by itself change the
            // editor's dirty state.
            boolean wasDirty = this.isDirty();
            doc.set(aos.toString());
            this.setDirty(wasDirty);
            this.setSynchedWithText(true);
            
            // Region offsets are kept only for text exported from the full design. Filtered text
            // has different offsets, so the manager is marked invalid and getRegion returns null
            // until the design is restored.
            if (!this.usingFilteredDesign()) {
				_regionManager = new TextRegionManager(aos.getRegionManager());
				this.setRegionManagerValid(true);

				// If the auto-typecheck option is on, recheck the syntax of the file.
				IPreferenceStore store = ValriLorPlugin.getDefault().getPreferenceStore();
				if (store.getBoolean("TextEditor.AutoTypecheck")) {
					this.getASDesign().getDesign().typecheck();
					AcmeTypeManager.typecheckingErrorStack.disconnect();
				}
            } else {
            	this.setRegionManagerValid(false);
            }
        } catch (IOException e) {
            throw new CoreException( new ASStatus(IStatus.ERROR, 0x1006, "ASResourceProvider.updateText() failed!", e) );
        } catch (AcmeException e) {
        	throw new CoreException( new ASStatus(IStatus.ERROR, 12289, "ASResourceProvider.updateText() failed!", e) );
        }

    }

	/**
	 * Return the text region manager.
	 * 
	 * @return Returns the text region manager.
	 */
	public TextRegionManager getRegionManager() {
		return _regionManager;
	}

	/**
	 * Set the region manager for this design.
	 * 
	 * @param regionManager
	 *            The text region manager to set.
	 */
	public void setRegionManager(TextRegionManager regionManager) {
		// This only takes effect when no region manager exists yet. An existing one is replaced
		// only by forceUpdateText.
		if (_regionManager == null) {
			_regionManager = regionManager;
			this.setRegionManagerValid(true);
		}
		
	}

	/**
	 * Return true if there is a valid on open Acme design for this provider.
	 * @return boolean
	 */
	public boolean canOpenDesign() {

        // Just return false if we've been disconnected.
        if( !isConnected() )
            return false;

		if( !getASDesign().hasParseError() )
			return true;

		return false;
	}


	/**
	 * Return the asDesign for this provider.
	 * 
	 * @return Returns the ASDesign representing this provider.
	 */
	public ASDesign getASDesign() {
		return _asDesign;
	}

	/**
	 * Return the Acme design associated with this provider.
	 * 
	 * @return Returns the Acme design associated with this provider or null
	 *         if parsing of the file was unsuccessful (will fail if there is no Acme
     * design associated with ASDesign).
	 */
	public AcmeDesign getAcmeDesign() {
        // This returns null when disconnected or when the design has a parse error, so callers
        // must handle null.
        return isConnected()?( canOpenDesign()?getASDesign().getDesign():null ):null;
	}

	/**
     * Get the first Acme family elements from the Acme design.
	 * 
	 * @return Returns the Acme family element from the design or null.
	 */
	public AcmeFamily getAcmeFamily() {
		return isConnected()?getASDesign().getFamily():null;
	}
    /**
     * Get a list of all directly accessible Acme family elements.
     * 
     * @return Returns a list of Acme family elements within the design, or null if not connected.
     */
    public List getAcmeFamilies() {
    	return isConnected()?getASDesign().getFamilies():null;
    }

    /**
     * Return all Acme families imported/exported directly or indirectly from this provider design.
     * 
     * @return Returns a non-null list of direct and indirect families.
     */
    public List getAllFamilies() {
        // The result is always a non-null list, and it is empty while disconnected.
        List families = new ArrayList();
		
		if( !isConnected() )
			return families;
        
        // Add the directly accessible families from the main package and the imports directly.
        families.addAll( getASDesign().getFamilies() );
        
        // Add the indirectly accessible families from the imports.
        Iterator iter = getASDesign().getImports().iterator();
        while( iter.hasNext() ) {
            AcmeDesign design = (AcmeDesign)iter.next();
            families.addAll( Helper.getAcmeFamilies(design) );
        }
        
        return families;
    }


	/**
	 * Return an IEditorInput which represents the provided system.
	 * 
	 * @return Returns an IEditorInput representing the requested system.
	 */
	public IEditorInput getSystemEditorInput(AcmeSystem sys) {
		return isConnected()?new ASEditorInput(this, sys):null;
	}
	
	/**
	 * Return an IEditorInput which represents the provided family.
	 * 
	 * @return Returns an IEditorInput representing the requested family.
	 */
	public IEditorInput getFamilyEditorInput(AcmeFamily fam) {
		return isConnected()?new ASEditorInput(this, fam):null;
	}
	
    /**
     * Return an array of editor inputs that contain all accessible Acme families, directly and indirectly.
     */
	public IEditorInput[] getFamilyEditorInputs() {
		
		if( !isConnected() )
			return null;

		// The inputs are built once per connection and cached. Families added later appear only
		// after disconnectInternal clears the cache.
		if (_famEditorInputs != null)
			return _famEditorInputs;

        List fams = getAllFamilies();
        _famEditorInputs = new IEditorInput[fams.size()];
        Iterator i = fams.iterator();
        // The index bound keeps writes inside the array sized from the list.
        for (int j=0; i.hasNext() && j < fams.size(); j++) {
            AcmeFamily fam = (AcmeFamily)i.next();
            _famEditorInputs[j] = this.getFamilyEditorInput(fam);
        }
        
		return _famEditorInputs;
	}
	
	/**
	 * Return the matching text editor input for the current file for this provider.
	 * 
	 * @return Returns the matching text editor input for the current file.
	 */
	public IEditorInput getTextEditorInput() {
        
		if( !isConnected() )
			return null;

		if (_textEditorInput != null)
			return _textEditorInput;

		// The input is created once from _file and cached until disconnectInternal clears it.
		return _textEditorInput = new FileEditorInput(_file);
	}
	
	/**
	 * Return the document for this provider.
	 * 
	 * @return Returns the document for this provider.
	 */
	public IDocument getTextDocument() {
		IDocument doc = null;
        if( isConnected() && this.getTextEditorInput() != null)
            doc = this.getDocument(this.getTextEditorInput());
        return doc;
    }

	/**
	 * Return the region within the document for the specified object.
	 * 
	 * @param o Object for which to return the region.
	 * @return Returns the specified region.
	 */
	public Region getRegion( AcmeObject o ) {
		// This returns null while disconnected or when there is no valid region manager, such as
		// while a filter is active.
		return isConnected() && this.isRegionManagerValid()?_regionManager.getRegion(o):null;
	}
	
	/**
	 * Return the element state listener.
	 * 
	 * @return Returns the ASElementStateListener associated with this provider.
	 */
	public ASElementStateListener getElementListener() {
		return isConnected()?_elementListener:null;
	}

	/**
	 * Return the IFile object for this file.
	 * 
	 * @return Returns the IFile represented by this provider.
	 */
	public IFile getFile() {
		return isConnected()?_file:null;
	}

    /**
     * Return whether this provider is currently connected with the editor.
     */
    public boolean isConnected() {
        return _isConnected;
    }

    /**
	 * Return true if this provider has an unsaved model.
	 * 
	 * @return Returns true or false depending on whether the provider
	 *         has an unsaved model.
	 */
	public boolean isDirty() {
		// When disconnected this reports true. isInTextEditor and isSynchedWithText below also
		// report true in that state, so changeModel, updateText and reloadFromText all do nothing
		// after disconnect.
		if (isConnected() && !_isDirty)
			return false;

		return true;
	}

	/**
	 * Return true if the text editor is being accessed for this provider.
	 * 
	 * @return Returns true or false depending on whether the text editor is
	 *         being accessed by this provider.
	 */
	public boolean isInTextEditor() {
		if (isConnected() && !_isInTextEditor)
			return false;

		return true;
	}

	/**
	 * Return true if the text document and the model are synchronized
	 * for this provider.
	 * 
	 * @return Returns true or false depending on whether the text document
	 *         and the model are synchronized for this provider.
	 */
	public boolean isSynchedWithText() {
		if (isConnected() && !_isSynchedWithText)
			return false;

		return true;
	}
    
    /**
     * Sets whether this provider's model is dirty, that is, whether it contains changes that
     * are not in its uncommitted to its resources.
     * 
     * @param isDirty
     */
    public void setDirty(boolean isDirty) {
        if( !isConnected() )
            return;

        // The editor is notified only when the value actually changes.
        if( isDirty == _isDirty )
            return;
        _isDirty = isDirty;
        _editor.setDirty(isDirty);
    }

    /**
     * Sets whether this provider is connected with its editor's text editor.
     * 
     * @param isTextEditor
     */
    public void setInTextEditor(boolean isTextEditor) {
        if( !isConnected() )
            return;

        this._isInTextEditor = isTextEditor;
    }
    
    /**
     * Sets whether this provider's model is synched with its text document.
     * 
     * @param isSynchedWithText
     */
    public void setSynchedWithText(boolean isSynchedWithText) {
        if( !isConnected() )
            return;

        // A provider change is fired only on a real transition, so repeated calls with the same
        // value stay silent.
        if( isSynchedWithText == _isSynchedWithText )
            return;
        _isSynchedWithText = isSynchedWithText;
        this.fireProviderChanged(ResourceProviderEvent.SYNC_STATUS_CHANGED);
    }

    
    /**
     * Part listener class for the provider.
     * 
     */
	public class PartListener implements IPartListener {

		public void partActivated(IWorkbenchPart part) {
			if (part.equals(_editor))
				setEditorActive(true);
		}
	
		public void partBroughtToTop(IWorkbenchPart part) {
		}
	
		public void partClosed(IWorkbenchPart part) {
			if (part.equals(_editor)) {
				setEditorActive(false);
                // Closing the editor disconnects the provider and releases all its listeners.
                disconnect();
			}
		}
	
		public void partDeactivated(IWorkbenchPart part) {
			if (part.equals(_editor))
				setEditorActive(false);
		}
	
		public void partOpened(IWorkbenchPart part) {
		}

	}
	
	/**
	 * Resource change listener and visitor classes for the provider.
	 *
	 */
	public class ResourceChangeListener implements IResourceChangeListener {
		public void resourceChanged(IResourceChangeEvent event) {
	
			event.getResource();
	        switch (event.getType()) {
	        	case IResourceChangeEvent.POST_CHANGE:
	        		try {
						event.getDelta().accept(new DeltaVisitor());
					} catch (CoreException e) {
						Debug.errorln(e);
					}
			        break;
	        }
	
		}
	}

	public class DeltaVisitor implements IResourceDeltaVisitor {

        public boolean visit(IResourceDelta delta) {
        	
        	IResource res = delta.getResource();
        	// Returning true keeps the visitor descending into folders and projects to reach the
        	// files.
        	if (!(res instanceof IFile))
        		return true;
        	
        	switch (delta.getKind()) {
				case IResourceDelta.ADDED: {
    				Debug.traceln("Resource "+res.getFullPath()+" added");
					// A move shows up as an ADDED delta carrying MOVED_FROM. When it comes from
					// the current file, the provider follows the file to its new location.
					if ((delta.getFlags() & IResourceDelta.MOVED_FROM) != 0 && getFile() != null && delta.getMovedFromPath().equals(getFile().getFullPath())) {
						setFile((IFile)res);
					}
					break;
				}
				case IResourceDelta.REMOVED: {
    				Debug.traceln("Resource "+res.getFullPath()+" removed");
					// REMOVED without MOVED_TO means the file was deleted; moves are handled by
					// the ADDED case above. Passing null only clears _file and fires a change
					// without reconnecting.
					if ((delta.getFlags() & IResourceDelta.MOVED_TO) == 0 && getFile() != null && delta.getFullPath().equals(getFile().getFullPath())) {
						setFile(null);
					}
					break;
				}
			}
        	
        	return true;
        }
    }

	/**
	 * Sets the current file for this provider.
	 * 
	 * @param newFile
	 */
	protected void setFile( final IFile newFile ) {
		
		if( !isConnected() )
			return;
		
		// If we were provided a null file, then disconnect this provider and return immediately.
		if( newFile == null ) {
			_file = null;
			this.fireProviderChanged(ResourceProviderEvent.ABOUT_TO_REMOVE);
			return;
		}

		// Since setFile() can be called from other threads, we need to make sure we operate in
		// the UI thread as we will be reconnecting components and generally messing with the
		// UI.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {

				// Turn off any other resource changes while we perform this operation.
				if (_resourceWatcher != null)
					_resourceWatcher.setReloadingInProgress(true);

				// Modify the file and reload the connection.
				try {
                    // disconnectInternal clears _file, _textEditorInput and _isConnected. The new
                    // file must be assigned after it and before connectInternal, which rebuilds
                    // the text editor input from _file.
                    disconnectInternal();
					_file = newFile;
                    connectInternal();
				} catch( CoreException e ) {
					Debug.errorln(e);
				} catch( ParseError e ) {
					Debug.errorln(e);
				} finally {
					fireProviderChanged(ResourceProviderEvent.AS_RESOURCE_CHANGED);
					
					// The reloading flag is cleared in finally so that a failed reconnect does not
					// leave later resource changes suppressed.
					if (_resourceWatcher != null) {
						_resourceWatcher.setReloadingInProgress(false);
					}
				}
			}
		});
	}

	final void fireProviderChanged( int kind ) {
		_resourceWatcher.providerChangedState(kind);		
	}

	protected void doFireProviderChanged() {
		if( !isConnected() )
			return;

		_resourceWatcher.fireProviderChanged();		
	}
	
    /*
     * Set the partitions appropriately for multi-line Java comments.
     * 
     */
    protected IDocument createDocument( Object element ) throws CoreException {
		IDocument document = super.createDocument(element);
		if( document != null ) {
            // The scanner is static and shared by every provider. Overriding connect calls
            // initialize at once, so the document is partitioned even when connection asks for
            // delayed initialization.
            IDocumentPartitioner part = new FastPartitioner( _scanner, new String[] {"__java_multiline_comment"} ) {
                public void connect( IDocument document, boolean delayInitialization ) {
                    super.connect(document,delayInitialization);
                    this.initialize();
                }
                public IRegion documentChanged2( DocumentEvent event ) {
                    IRegion result = super.documentChanged2(event);
                    return result;
                }
            };
			part.connect(document);
			document.setDocumentPartitioner(part);
        }
        return document;
    }
    
	/**
	 * Create the source annotation model for this resource.
	 * 
	 * @param element
	 * @return the annotation model for this resource
	 * @throws CoreException
	 */
	protected IAnnotationModel createAnnotationModel(Object element) throws CoreException {
		if( element instanceof IFileEditorInput )
			return new AcmeSourceAnnotationModel(this, (IFileEditorInput)element);
		return super.createAnnotationModel(element);
	}
	
	/**
	 * Load the ASDesign for the current file, reusing one from the model if available.
	 * 
	 */
	private void loadFile() throws CoreException, ParseError, AcmeException {

		ASContext.current().setActiveProject(_file.getProject());
		if (getASDesign() == null) {
            IASResource asRes = ASModel.current().getASResourceByFile(_file);
            // An ASDesign already held by the model is reused. If another provider owns it, this
            // provider takes it over and reloads it so its connections point here.
            if( asRes != null && asRes instanceof ASDesign ) {
                _asDesign = (ASDesign)asRes;
                // Make sure we're configured properly - if this is a different editor, we needd to
                // re-load the connections and providers for the _asDesign object.
                if( getASDesign().getProvider() != this ) {
                    getASDesign().setProvider(this);
                    getASDesign().reload();
                }
            }else{
                _asDesign = new ASDesign(null, this);
                getASDesign().loadFrom(_file);
            }
        } else {
        	// A design kept across a reconnect, for example after a rename or save-as, is
        	// repointed at the new file. It is reloaded only when it reports that it should be.
        	getASDesign().setFile(_file);
        	if (getASDesign().shouldReload()) {
        		getASDesign().reload();
        	}
        }
        
	}
	
	public void filterDesign(WalkerElementOperation[] filters) throws CoreException {
		// Filters work on a copy, so the real design is never changed by filtering. Each filter is
		// applied over all elements of that copy.
		_filteredDesign = (AcmeDesign)getASDesign().getDesign().copy();
		for (int i = 0; i < filters.length; i++) {
			GraphWalker.WalkOverAllElements(_filteredDesign, filters[i],
					1);
		}

		setUsingFilteredDesign(true);
		// Only one synchronizer stays registered; the previous one is removed before a new filter
		// set replaces it.
		if (_synchronizer != null) {
			ValriLorChangeManager.removeListener(_synchronizer);
		}
		_synchronizer = new FilteredDesignSynchronizer(getASDesign().getDesign(),
				_filteredDesign, filters);
		ValriLorChangeManager.registerListener(_synchronizer);
		forceUpdateText();
	}
	
	private void setUsingFilteredDesign(boolean b) {
		_usingFilteredDesign = b;
	}
	
	private boolean usingFilteredDesign() {
		return _usingFilteredDesign;
	}

	public void restoreDesign() throws CoreException {
		// The flag is cleared before the text is regenerated. This way the full design is exported
		// and a valid region manager is rebuilt.
		setUsingFilteredDesign(false);
		forceUpdateText();
		// Unfilter errors
		if (_synchronizer != null) {
			ValriLorChangeManager.removeListener(_synchronizer);
			_synchronizer = null;
		}
		_filteredDesign = null;
	}
	
	public boolean isEditorActive() {
		return _isEditorActive;
	}

	protected void setEditorActive(boolean isActive) {
		_isEditorActive = isActive;
	}

	public boolean isRegionManagerValid() {
		if( _regionManager != null && _regionManagerValid )
			return true;
			
		return false;
	}

	public void setRegionManagerValid( boolean regionManagerValid ) {
		_regionManagerValid = regionManagerValid;
	}
    
    
    /**
     * Saves changes to the Acme design.
     * @param monitor
     * @return Returns true if the save operation completed successfully, or false if an error occurred.
     * @throws CoreException
     */
    public boolean saveText( IProgressMonitor monitor ) throws CoreException {
        
        if( !isConnected() )
            return false;

        // Save the family/system.  First must force the document to update, just in case...
		boolean successSys = getASDesign().save(monitor);
        if( successSys ) {
            synchronize(this.getTextEditorInput()); // if we're synched here, this shouldn't do anything
            updateText();
            getASDesign().processErrors();
        }

		// Save the families and their visual styles.
        boolean successVis = true;
		Iterator iter = getASDesign().getFamilies().iterator();
		while( successSys && iter.hasNext() ) {
			successVis = false; // need to temporarily invalidate success (iff local visual style is found...)
			AcmeFamily fam = (AcmeFamily)iter.next();
			if (fam == null) {
				Debug.warnln("ASResourceProvider.saveText():  unexpected null family encountered while saving visual style; ignored.");
			} else {
				ASVisualStyle asVStyle = ASModel.current().getASVisualStyle(fam);
				if (asVStyle != null) // only save if found
					successVis = asVStyle.save(monitor);
				else
					successVis = true;
			}
		}

		// Make sure all saves were successful.
		if( !successSys || !successVis )
			return false;
		
		// Written: the design is clean, also when its text was not regenerated (a style change)
		setDirty(false);
		return true;

    }

    /**
     * Implement the saveAs() method.
     * 
     * @param monitor
     * @param path
     * @return the input of the file now edited: the new file, or the old one if the save failed
     */
    public IEditorInput saveAsText(IProgressMonitor monitor, IPath path) throws CoreException {
        
        if( !isConnected() )
            return null;

        // setFile reconnects asynchronously, so the editor switches to the new file only after
        // this method returns. The dirty flag is cleared right away.
        IFile ifile = ValriLorPlugin.getRoot().getFile(path);
        boolean success = this.getASDesign().saveTo( ifile, monitor );
        if( success ) {
            // reload the new resource into the editor and process any errors.
            setFile(ifile);
            setDirty(false);
        }
        
        return success ? new FileEditorInput(ifile) : getTextEditorInput();
    }

    /**
     * Resets the text document of the input to the file's contents (ReloadOperation then puts the
     * unparsed text back).
     */
    public void resetTextEditorInput(IEditorInput input) throws CoreException {
        resetDocument(input);
    }

}
