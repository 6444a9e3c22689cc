package ValriLor.core.resource;

import ValriLor.core.ASModel;
import ValriLor.core.ASStatus;
import ValriLor.core.resource.provider.ASResourceProvider;
import ValriLor.util.Debug;
import ValriLor.util.Helper;

import peltaZa.AcmeObject;
import peltaZa.armaniParser.ParseError;
import peltaZa.armaniParser.ParseException;
import peltaZa.armaniParser.Token;
import peltaZa.core.container.AcmeEnumeration;
import peltaZa.core.exceptions.AcmeException;
import peltaZa.core.io.Region;
import peltaZa.elements.AcmeDesign;
import peltaZa.elements.AcmeElement;
import peltaZa.elements.AcmeFamily;
import peltaZa.elements.AcmeImportedDesignRecord;
import peltaZa.errorManagement.AcmeError;
import peltaZa.errorManagement.AcmeErrorManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.widgets.Display;

//-----------------------------------------------------------
//
// class ASResource
//   A file (IFile in the workspace, or a plain File) and the model element read from it. The
//   design is read through the plug-in's parse pipeline (Helper); subclasses write it back
//   (doSave) and may read other formats (ASVisualStyle).
//
//-----------------------------------------------------------

public abstract class ASResource implements IASResource, Comparable
{
    /**
     * Read when the class is first loaded; a missing bundle makes loading this class fail.
     */
    protected static ResourceBundle _resource_nls = ResourceBundle.getBundle("ValriLor.core.asmodel");

    /**
     * The file: an IFile or a File, null until loadFrom or setFile.
     */
    protected Object _resource = null;

    private IASResource        _parent   = null;
    private ASResourceProvider _provider = null;
    private AcmeElement        _element  = null;
    private ASPath             _asPath   = null;

    /**
     * The file's modification stamp (IFile) or time (File) when it was last read or written.
     */
    private long       _stamp       = 0L;
    /**
     * Set only through setSelfChanged and cleared by a load or a successful save; while set,
     * shouldReload answers true whatever the stamps say.
     */
    private boolean    _selfChanged = false;
    /**
     * True only while this resource is inside load or reloadStream. isAncestorChanged reads it
     * from the resources this one imports.
     */
    private boolean    _loading     = false;
    /**
     * The last parse failure. Only a loadStream that obtains a design clears it.
     */
    private ParseError _parseError  = null;

    /**
     * @param parent the resource that imports this one, or null
     * @param provider the provider of the editor that shows this resource, or null
     */
    public ASResource(IASResource parent, ASResourceProvider provider)
    {
        _parent = parent;
        _provider = provider;
    }

    /**
     * Writes the element to _resource. Returns false when nothing could be written.
     */
    protected abstract boolean doSave(IProgressMonitor monitor) throws CoreException;

    /**
     * Called when the resource is marked as changed by itself (setSelfChanged(true)).
     */
    protected abstract void doSelfChanged();

    //
    // --- element ---
    //

    public AcmeElement getElement()
    {
        return _element;
    }

    public void setElement(AcmeElement element)
    {
        _element = element;
    }

    /**
     * The element's design, or null while nothing is loaded.
     */
    public AcmeDesign getDesign()
    {
        if (_element instanceof AcmeDesign)
            return (AcmeDesign) _element;
        // An element that is not itself a design answers with the design that contains it.
        return (_element != null) ? _element.getParentDesign() : null;
    }

    /**
     * The first family declared in the design, or null.
     */
    public AcmeFamily getFamily()
    {
        AcmeDesign design = getDesign();
        return (design != null) ? Helper.getAcmeFamily(design) : null;
    }

    /**
     * The families declared in the design itself (not those of its imports).
     */
    public List getFamilies()
    {
        AcmeDesign design = getDesign();
        // A new empty list each time, so callers may add to it.
        return (design != null) ? Helper.getAcmeFamilies(design) : new ArrayList();
    }

    /**
     * The imported designs that could be resolved.
     */
    public List getImports()
    {
        List imports = new ArrayList();
        for (Iterator i = getImportedRecords().iterator(); i.hasNext();)
        {
            // Records whose design could not be resolved are skipped, so this list can be shorter
            // than getImportedRecords.
            AcmeDesign design = ((AcmeImportedDesignRecord) i.next()).getResolvedDesign();
            if (design != null)
                imports.add(design);
        }
        return imports;
    }

    /**
     * The AcmeImportedDesignRecords of the design, in import order.
     */
    public List getImportedRecords()
    {
        List records = new ArrayList();
        AcmeDesign design = getDesign();
        if (design != null)
        {
            AcmeEnumeration e = design.getImportedDesigns().enumerate();
            while (e.moreItems())
                records.add(e.getNextItem());
        }
        return records;
    }

    /**
     * Whether a resource above this one (the one importing it, and so on) is being read again or
     * should be.
     */
    public boolean isAncestorChanged()
    {
        // Walks up the parents while they are ASResources; any other parent ends the walk.
        for (IASResource res = _parent; res instanceof ASResource; res = ((ASResource) res)._parent)
        {
            ASResource ancestor = (ASResource) res;
            if (ancestor._loading || ancestor.shouldReload())
                return true;
        }
        return false;
    }

    //
    // --- loading ---
    //

    /**
     * Reads a design from the stream through the plug-in's parse pipeline and makes it the
     * element. A resource that only stands for an import of its parent (it has no provider) takes
     * the design the parent resolved from the same file, so that lookups by design find it. A
     * ParseError leaves the earlier element in place; hasParseError then answers true.
     */
    public synchronized void loadStream(IProgressMonitor monitor, InputStream input) throws CoreException, ParseError, AcmeException
    {
        // An import-only resource takes its parent's design, and the stream is then not read at
        // all.
        AcmeDesign design = importedDesign();
        if (design == null)
        {
            try
            {
                design = Helper.getAcmeDesignFromInputStream(monitor, input);
            }
            catch (ParseException e)
            {
                // Kept so that hasParseError and processErrors see it. setElement is not reached,
                // so the earlier element stays.
                _parseError = new ParseError(e);
                throw _parseError;
            }
            // The pipeline can return null without throwing; that is turned into an AcmeException
            // and leaves the earlier element in place.
            if (design == null)
                throw new AcmeException("The design in " + getPath() + " could not be read.");
        }
        // Cleared only once a design is in hand.
        _parseError = null;
        setElement(design);
    }

    /**
     * Reads the design from the given text, e.g. an editor's document, without touching the file.
     */
    public void reloadStream(IProgressMonitor monitor, ByteArrayInputStream input) throws CoreException, ParseError, AcmeException
    {
        // Set around the read so that resources importing this one see it through
        // isAncestorChanged.
        _loading = true;
        try
        {
            loadStream(monitor, input);
        }
        finally
        {
            _loading = false;
        }
    }

    public void loadFrom(IFile file) throws CoreException, ParseError, AcmeException
    {
        setFile(file);
        load();
    }

    public void loadFrom(File file) throws CoreException, ParseError, AcmeException
    {
        // Unregisters the old file. A plain File is never registered, so nothing is registered
        // here.
        unregisterFile();
        _resource = file;
        _asPath = null;
        load();
    }

    public void reload() throws CoreException, ParseError, AcmeException
    {
        if (_resource != null)
            load();
    }

    /**
     * Reads the design again from the text of the provider's editor. A text that does not parse
     * keeps the earlier design, is marked in the file and is reported as a CoreException. After a
     * successful read the provider is told, so that its editor rebuilds its pages. The provider
     * reconnects for that, later on the UI thread, and comes back clean; unsaved text stays
     * unsaved, so its dirty state is put back after the reconnect.
     */
    public void reloadError() throws CoreException
    {
        final ASResourceProvider provider = _provider;
        // Without a provider or an open text document there is nothing to read.
        IDocument doc = (provider != null) ? provider.getTextDocument() : null;
        if (doc == null)
            return;
        // Taken before the read, because the provider's reconnect clears the dirty state.
        boolean wasDirty = provider.isDirty();

        try
        {
            // getBytes uses the platform's default charset.
            reloadStream(new NullProgressMonitor(), new ByteArrayInputStream(doc.get().getBytes()));
        }
        catch (ParseError e)
        {
            // Markers are written before the exception leaves, so the editor shows where the text
            // failed.
            processErrors();
            throw new CoreException(new ASStatus(IStatus.ERROR, ASStatus.ACME_ERROR, e.getMessage(), e));
        }
        catch (AcmeException e)
        {
            throw new CoreException(new ASStatus(IStatus.ERROR, ASStatus.ACME_ERROR, e.getMessage(), e));
        }
        // Only reached after a successful read.
        fireResourceChanged(IASResourceChangeEvent.RELOADED);
        if (wasDirty)
        {
            // Queued after the provider's reconnect, which runs in the same display queue.
            Display.getDefault().asyncExec(new Runnable()
            {
                public void run()
                {
                    provider.setDirty(true);
                }
            });
        }
    }

    /**
     * True when the file changed since it was last read or written, or when the resource was
     * marked as changed. A file that no longer exists has nothing to reload.
     */
    public boolean shouldReload()
    {
        if (_selfChanged)
            return true;
        // A missing file answers false even when its stamp differs. A resource marked as changed
        // still answers true, because _selfChanged is checked first.
        if (_resource instanceof IFile && !((IFile) _resource).exists())
            return false;
        if (_resource instanceof File && !((File) _resource).exists())
            return false;
        // With no file the stamp check never runs, so the answer is false.
        return _resource != null && currentStamp() != _stamp;
    }

    public boolean hasParseError()
    {
        return _parseError != null;
    }

    /**
     * Shows the parse error, or the errors the model library recorded for this design, as problem
     * markers on the workspace file (the text editor shows them as annotations). Errors are placed
     * on the text region of their element when the provider knows it.
     */
    public void processErrors() throws CoreException
    {
        // Markers can only go on an existing workspace file; a plain File gets none.
        if (!(_resource instanceof IFile) || !((IFile) _resource).exists())
            return;

        IFile file = (IFile) _resource;
        // Deletes every problem marker on this file, subtypes included, before any new one is
        // made.
        file.deleteMarkers(IMarker.PROBLEM, true, IResource.DEPTH_ZERO);
        if (_parseError != null)
        {
            IMarker marker = file.createMarker(IMarker.PROBLEM);
            marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
            marker.setAttribute(IMarker.MESSAGE, _parseError.getMessage());
            // With a parse error only that error is marked; the library's errors for the old
            // design are not shown.
            marker.setAttribute(IMarker.LINE_NUMBER, parseErrorLine());
            return;
        }

        AcmeDesign design = getDesign();
        if (design == null)
            return;
        // The manager's errors are not limited to this design; the checks below keep only those of
        // elements in it.
        AcmeEnumeration errors = AcmeErrorManager.getErrors();
        // the typechecker records an element's error again at each run: one marker for each error
        List shown = new ArrayList();
        while (errors.moreItems())
        {
            AcmeError error = (AcmeError) errors.getNextItem();
            Object source = error.getSource();
            if (!(source instanceof AcmeElement))
                continue;
            if (source != design && ((AcmeElement) source).getParentDesign() != design)
                continue;
            // Arrays.asList compares element by element, so an equal source and message pair is
            // found by contains. The search is linear for each error.
            List key = java.util.Arrays.asList(new Object[] { source, error.getErrorMessage() });
            if (shown.contains(key))
                continue;
            shown.add(key);

            IMarker marker = file.createMarker(IMarker.PROBLEM);
            // Every message type other than WARNING becomes an error marker.
            marker.setAttribute(IMarker.SEVERITY, (error.getMsgType() == AcmeError.WARNING)
                    ? IMarker.SEVERITY_WARNING : IMarker.SEVERITY_ERROR);
            marker.setAttribute(IMarker.MESSAGE, error.getErrorMessage());
            Region region = (_provider != null) ? _provider.getRegion((AcmeObject) source) : null;
            // Without a valid region the marker has no position and stands for the whole file.
            if (region != null && region.isValid())
            {
                // The region's lines count from 0 and the marker's from 1. The marker's end is one
                // past the region's end index: a region from 10 to 14 becomes CHAR_START 10 and
                // CHAR_END 15.
                marker.setAttribute(IMarker.LINE_NUMBER, region.getBeginLine() + 1);
                marker.setAttribute(IMarker.CHAR_START, region.getBeginIndex());
                marker.setAttribute(IMarker.CHAR_END, region.getEndIndex() + 1);
            }
        }
    }

    //
    // --- saving ---
    //

    /**
     * Writes the element to the file. The new file stamp is taken, so the resource's own write
     * does not count as a change to reload.
     */
    public boolean save(IProgressMonitor monitor) throws CoreException
    {
        boolean saved = doSave(monitor);
        if (saved && _resource != null)
        {
            // Taken only after a successful write to a known file. A failed save keeps the old
            // stamp and _selfChanged as they were.
            _stamp = currentStamp();
            _selfChanged = false;
        }
        return saved;
    }

    public boolean saveTo(IFile file, IProgressMonitor monitor) throws CoreException
    {
        // setFile does nothing when the file is already set.
        setFile(file);
        return save(monitor);
    }

    //
    // --- file ---
    //

    public Object getFile()
    {
        return _resource;
    }

    /**
     * Points the resource at another workspace file, e.g. after a move or Save As. The file is
     * not read.
     */
    public void setFile(IFile file)
    {
        // Passing the current file again keeps both the registration and the cached ASPath.
        if (file != null && file.equals(_resource))
            return;
        unregisterFile();
        _resource = file;
        _asPath = null;
        // Registers the new file only when this resource has a provider.
        registerFile();
    }

    /**
     * The extension of an IFile or File, or null for anything else.
     */
    public String getFileExt(Object resource)
    {
        if (resource instanceof IFile)
            return ((IFile) resource).getFileExtension();
        // A directory or a missing path gives null. "a.b.acme" gives "acme", a name with no dot
        // gives null, and "name." gives an empty string.
        if (resource instanceof File && ((File) resource).isFile())
        {
            String name = ((File) resource).getName();
            int dot = name.lastIndexOf('.');
            return (dot < 0) ? null : name.substring(dot + 1);
        }
        return null;
    }

    public ASPath getASPath()
    {
        // Computed on first use and reset whenever the file changes.
        if (_asPath == null && _resource != null)
            _asPath = ASPath.pathFor(getLocation());
        return _asPath;
    }

    public String getPath()
    {
        if (_resource instanceof IFile)
            return ((IFile) _resource).getFullPath().toString();
        if (_resource instanceof File)
            return ((File) _resource).getPath();
        return null;
    }

    /**
     * Orders resources by path, so that ASRegistry can sort resources of the same name.
     */
    public int compareTo(Object obj)
    {
        // String.valueOf turns a missing path into "null", so resources without a file sort under
        // that text. Any other type of object throws ClassCastException.
        String path = String.valueOf(getPath());
        return path.compareTo(String.valueOf(((ASResource) obj).getPath()));
    }

    //
    // --- provider, state ---
    //

    public ASResourceProvider getProvider()
    {
        return _provider;
    }

    public void setProvider(ASResourceProvider provider)
    {
        _provider = provider;
    }

    /**
     * Marks the resource as changed by itself (e.g. its file changed on disk and the user asked to
     * take the change), so that shouldReload answers true until it is read again.
     */
    public void setSelfChanged(boolean changed)
    {
        _selfChanged = changed;
        if (changed)
            doSelfChanged();
    }

    /**
     * Drops the element (ASDesign also drops the resources of its imports) and forgets the file.
     */
    public void dispose()
    {
        if (getElement() != null)
        {
            AcmeDesign design = getDesign();
            // The design's mapping is removed only while it points at this resource, so another
            // resource for the same design keeps its entry.
            if (design != null && ASModel.current().getASResourceByDesign(design) == this)
                ASModel.current().removeDesign2ASResource(design);
            setElement(null);
        }
        // Must come before _resource is cleared, since unregisterFile looks the file up by
        // _resource.
        unregisterFile();
        _resource = null;
        _asPath = null;
        _parseError = null;
        _provider = null;
        _parent = null;
    }

    //
    // --- helpers ---
    //

    /**
     * Tells the provider of this resource's editor about a change.
     */
    protected void fireResourceChanged(int type)
    {
        if (_provider != null)
            _provider.resourceChanged(new ASResourceChangeEvent(this, type));
    }

    /**
     * Opens the file, takes its stamp and reads it through loadStream. The stamp is kept even if
     * the contents do not parse, so a broken file is not read again until it changes; the parse
     * error is marked in the file.
     */
    private void load() throws CoreException, ParseError, AcmeException
    {
        // Opened first: if opening throws, the stamp and flags keep their old values.
        InputStream input = openFile();
        // Taken before the read, so a change that lands after this point still differs from the
        // stamp.
        _stamp = currentStamp();
        _selfChanged = false;
        _loading = true;
        try
        {
            loadStream(new NullProgressMonitor(), input);
        }
        catch (ParseError e)
        {
            try
            {
                processErrors();
            }
            catch (CoreException markerError)
            {
                // The parse error itself is what the caller must see.
                Debug.errorln(markerError);
            }
            // Rethrown after the markers are written, whether or not writing them worked.
            throw e;
        }
        finally
        {
            _loading = false;
            try
            {
                // Closed on every path, including an AcmeException.
                input.close();
            }
            catch (IOException e)
            {
                // The contents have been read; nothing more to do with the stream.
            }
        }
    }

    private InputStream openFile() throws CoreException
    {
        if (_resource instanceof IFile)
        {
            IFile file = (IFile) _resource;
            // Refreshes a file that changed outside the workspace, so its contents and
            // modification stamp are current.
            if (!file.isSynchronized(IResource.DEPTH_ZERO))
                file.refreshLocal(IResource.DEPTH_ZERO, null);
            return file.getContents(true);
        }
        if (_resource instanceof File)
        {
            try
            {
                return new FileInputStream((File) _resource);
            }
            catch (FileNotFoundException e)
            {
                throw new CoreException(new ASStatus(IStatus.ERROR, ASStatus.FILE_NOT_FOUND, e.getMessage(), e));
            }
        }
        throw new CoreException(new ASStatus(IStatus.ERROR, ASStatus.NULL_ASRESOURCE_FILE,
                "No file to read for " + getClass().getName(), null));
    }

    private long currentStamp()
    {
        if (_resource instanceof IFile)
            return ((IFile) _resource).getModificationStamp();
        if (_resource instanceof File)
            return ((File) _resource).lastModified();
        // 0 with no file. File.lastModified also gives 0 for a missing file.
        return 0L;
    }

    /**
     * The file-system path of the file.
     */
    private String getLocation()
    {
        if (_resource instanceof IFile)
        {
            IPath location = ((IFile) _resource).getLocation();
            // An IFile that is not on the local file system has no location; its workspace path is
            // used instead.
            return (location != null) ? location.toString() : ((IFile) _resource).getFullPath().toString();
        }
        return (_resource instanceof File) ? ((File) _resource).getAbsolutePath() : null;
    }

    /**
     * The design the parent resolved from this resource's file, for a resource that stands only
     * for an import (no provider), or null.
     */
    private AcmeDesign importedDesign()
    {
        // Only a resource without a provider whose parent is an ASResource takes the design its
        // parent resolved.
        if (_provider != null || !(_parent instanceof ASResource) || _resource == null)
            return null;
        File file = new File(getLocation());
        for (Iterator i = ((ASResource) _parent).getImportedRecords().iterator(); i.hasNext();)
        {
            AcmeImportedDesignRecord record = (AcmeImportedDesignRecord) i.next();
            // Canonical files are compared, so different spellings of one path still match.
            if (record.getResolvedDesign() != null && sameFile(file, new File(record.getCanonicalFilename())))
                return record.getResolvedDesign();
        }
        return null;
    }

    private static boolean sameFile(File a, File b)
    {
        try
        {
            return a.getCanonicalFile().equals(b.getCanonicalFile());
        }
        catch (IOException e)
        {
            // If a canonical path cannot be worked out, absolute paths are compared instead.
            return a.getAbsoluteFile().equals(b.getAbsoluteFile());
        }
    }

    /**
     * The line (from 1) of the token the parser failed on.
     */
    private int parseErrorLine()
    {
        if (_parseError.getCause() instanceof ParseException)
        {
            Token token = ((ParseException) _parseError.getCause()).currentToken;
            // The parser's currentToken is the last token it accepted; the next token is the one
            // it failed on.
            if (token != null && token.next != null)
                token = token.next;
            if (token != null && token.beginLine > 0)
                return token.beginLine;
        }
        return 1;
    }

    /**
     * Only resources that belong to an editor are found by file in ASModel, so a second editor of
     * the same file takes over the first one's resource. Imports and the registry's resources
     * are not shared that way.
     */
    private void registerFile()
    {
        // Resources without a provider are never entered here.
        if (_resource instanceof IFile && _provider != null)
            ASModel.current().addFile2ASResource((IFile) _resource, this);
    }

    private void unregisterFile()
    {
        // Removes the mapping only while it points at this resource, so another editor's resource
        // for the file keeps its entry.
        if (_resource instanceof IFile && ASModel.current().getASResourceByFile((IFile) _resource) == this)
            ASModel.current().removeFile2ASResource((IFile) _resource);
    }
}
