/*
 * Wraps an Acme design as a workspace resource and keeps the current ASModel's design-to-resource
 * map in step with it. setElement unregisters the old design, registers the new one and loads or
 * reloads every design it imports. loadStream parses content through the superclass, then builds
 * the visual style once and on later loads only reloads it when needed. doSave writes the cached
 * design to an IFile or a plain File, and dispose clears both cached fields.
 */
package ValriLor.core.resource;

import ValriLor.ValriLorPlugin;
import ValriLor.core.ASModel;
import ValriLor.core.ASStatus;
import ValriLor.core.resource.provider.ASResourceProvider;
import ValriLor.util.Debug;
import ValriLor.util.Helper;
import ValriLor.util.Utils;

import peltaZa.armaniParser.ParseError;
import peltaZa.core.exceptions.AcmeException;
import peltaZa.elements.AcmeDesign;
import peltaZa.elements.AcmeElement;
import peltaZa.elements.AcmeFamily;
import peltaZa.elements.AcmeImportedDesignRecord;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;

public class ASDesign extends ASResource implements IASResource
{
    /**
     * Read from the resource bundle; ASFamily declares its own FILE_EXT, so each class keeps its
     * own extension.
     */
    public static String FILE_EXT   = _resource_nls.getString("ASResource.systemExt");

    /**
     * ASFamily declares a field of the same name, so each class's nullInstance() returns an object
     * of its own type.
     */
    protected static IASResource _nullInstance = null;
    private AcmeDesign           _design       = null;
    private ASVisualStyle        _asVStyle     = null;

    public ASDesign(IASResource parent, ASResourceProvider prov)
    {
        super(parent, prov);
    }

    /**
     * Creates the parentless, providerless instance on the first call and returns that same object
     * on every later call.
     */
    public static IASResource nullInstance()
    {
        if (_nullInstance == null)
            _nullInstance = new ASDesign(null, null);
        return _nullInstance;
    }

    /**
     * The visual style is disposed and nulled before the superclass runs, so a later loadStream
     * builds a new one instead of reloading a disposed one.
     */
    public void dispose()
    {
        if (_asVStyle != null)
        {
            _asVStyle.dispose();
            _asVStyle = null;
        }

        _design = null;
        super.dispose();
    }

    public IASResource getNewInstance(IASResource parent) throws CoreException
    {
        return new ASDesign(parent, null);
    }

    /**
     * Passing the current element returns at once, so repeated calls neither re-register the
     * design nor reload its imports.
     */
    public void setElement(AcmeElement element)
    {
        if (element == getElement())
            return;

        ASModel asModel = ASModel.current();
        if (getElement() != null)
        {
            // _design still holds the design cached by the previous call, so its map entry is
            // removed before the new design's entry is added.
            asModel.removeDesign2ASResource(_design);

            // Only dispose imported ASResources upon remove of a design if the ancestor has not changed
            if (!this.isAncestorChanged())
            {
                // For each import record, the model resource mapped to its resolved design is
                // disposed; imports with no mapped resource are skipped.
                for (Iterator i = getImportedRecords().iterator(); i.hasNext();)
                {
                    AcmeImportedDesignRecord record = (AcmeImportedDesignRecord) i.next();
                    AcmeDesign design = record.getResolvedDesign();

                    IASResource asRes = asModel.getASResourceByDesign(design);
                    if (asRes != null)
                        asRes.dispose();
                }
            }
        }

        super.setElement(element);
        // Cached here so that getDesign and doSave use the design of the element just set.
        _design = super.getDesign();
        if (_design != null)
        {
            asModel.addDesign2ASResource(_design, this);

            // Load all the imports
            for (Iterator i = getImportedRecords().iterator(); i.hasNext();)
            {
                AcmeImportedDesignRecord record = (AcmeImportedDesignRecord) i.next();
                AcmeDesign design = record.getResolvedDesign();

                // Check if design has already been loaded
                IASResource asRes = asModel.getASResourceByDesign(design);
                // A failed reload is only logged, and the loop goes on to the next import, so one
                // broken import does not stop the rest from loading.
                if (asRes != null)
                {
                    try
                    {
                        asRes.reload();
                    }
                    catch (CoreException e)
                    {
                        Debug.diagnoseln(e);
                    }
                    catch (ParseError e)
                    {
                        Debug.diagnoseln(e);
                    }
                    catch (AcmeException e)
                    {
                        Debug.diagnoseln(e);
                    }
                }
                else
                {
                    // Determine whether the family is within the workspace or
                    // out, and act accordingly.
                    ASFamily asFam = new ASFamily(this);
                    // The import is loaded as a new ASFamily whose parent is this design;
                    // getFileForLocation maps the canonical filename to a workspace file, and a
                    // null or nonexistent result falls back to reading it as a plain file.
                    IPath path = new Path(record.getCanonicalFilename());

                    try
                    {
                        IFile ifile = ValriLorPlugin.getRoot().getFileForLocation(path);
                        if (ifile != null && ifile.exists())
                            asFam.loadFrom(ifile);
                        else
                        {
                            // The path is outside of the workspace, so load it
                            // as a plain file.
                            File file = new File(record.getCanonicalFilename());
                            asFam.loadFrom(file);
                        }
                    }
                    catch (CoreException e)
                    {
                        Debug.diagnoseln(e);
                    }
                    catch (ParseError e)
                    {
                        Debug.diagnoseln(e);
                    }
                    catch (AcmeException e)
                    {
                        Debug.diagnoseln(e);
                    }
                }
            }
        }
    }

    /**
     * A design never claims a resource by type; ASFamily overrides this with an extension check.
     */
    public boolean isSameType(Object resource)
    {
        return false;
    }

    public ASVisualStyle getASVisualStyle()
    {
        return _asVStyle;
    }

    /**
     * Falls back to the superclass design until setElement has cached one.
     */
    public AcmeDesign getDesign()
    {
        AcmeDesign design = _design;
        if (_design == null)
            design = super.getDesign();
        return design;
    }

    /**
     * A family named Client gives the filename "Client." plus ASVisualStyle.FILE_EXT. The search
     * tries the design's folder, then its corrected family folder, moving up through parent
     * folders in each, and finally the plugin's search paths.
     */
    public synchronized void loadStream(IProgressMonitor monitor, InputStream input) throws CoreException, ParseError, AcmeException
    {
        super.loadStream(monitor, input);

        if (_asVStyle == null)
        {
            _asVStyle = new ASVisualStyle(this);

            AcmeFamily fam = this.getFamily();
            if (fam != null)
            {
                String name = fam.getName();
                String filename = name + "." + ASVisualStyle.FILE_EXT;
                Object obj = null;
                // Only designs stored as workspace files get the folder search; a design held as a
                // plain File goes straight to findFileInPaths.
                if (this.getFile() instanceof IFile)
                {
                    // Utilize Utils.validateFamilyPath()
                    IFile designFile = (IFile) (this.getFile());
                    // Folders to search, in order
                    List folders = new ArrayList();

                    // Add the actual path of the design file
                    IFolder designDir = designFile.getParent() instanceof IFolder ? (IFolder) designFile.getParent() : null;
                    // designDir is null when the file sits directly under a project; it is still
                    // added, and the loop skips null entries.
                    folders.add(designDir);

                    // Add the 'corrected' path of the design file, if different from the actual path
                    IFolder validDir = designDir == null ? null : (IFolder) Utils.validateFamilyPath(designDir.getFullPath());
                    // The corrected folder is only added when its full path differs, so the same
                    // folder is never searched twice.
                    if (designDir != null && validDir != null && !designDir.getFullPath().equals(validDir.getFullPath()))
                        folders.add(validDir);

                    // The loop ends as soon as obj holds a file handle for an existing file.
                    for (Iterator i = folders.iterator(); (obj == null || !((IFile) obj).exists()) && i.hasNext();)
                    {
                        IFolder dir = (IFolder) i.next();

                        if (dir != null && dir.exists())
                            obj = dir.getFile(filename);

                        // Keeps moving to the parent folder until an existing file is found or the
                        // folder path has two or fewer segments.
                        while ((obj == null || !((IFile) obj).exists()) && dir != null && dir.getFullPath().segmentCount() > 2)
                        {
                            dir = dir.getFolder("..");
                            obj = dir.getFile(filename);
                        }
                    }
                }

                // findFileInPaths may return an IFile or a File, and the branch below handles both
                // types.
                if (obj == null || !((IFile) obj).exists())
                    obj = ValriLorPlugin.findFileInPaths(filename);

                // When nothing is found, the visual style stays empty but non-null, so later loads
                // take the reload branch.
                if (obj != null)
                {
                    if (obj instanceof IFile)
                        _asVStyle.loadFrom((IFile) obj);
                    else if (obj instanceof File)
                        _asVStyle.loadFrom((File) obj);
                }
            }
        }
        else
        {
            // Visual style has changed
            if (_asVStyle.shouldReload())
                _asVStyle.reload();
        }
    }

    /**
     * Returns true only when a design is cached and its bytes are written without error. An
     * IOException is logged and yields false. A resource that is neither an IFile nor a File
     * raises a CoreException with code 4099.
     */
    protected boolean doSave(IProgressMonitor monitor) throws CoreException
    {
        boolean successSys = false;
        try
        {
            if (_design != null)
            {
                // The design is first written through Helper.getOutputStream into this in-memory
                // buffer, and the same bytes then go to either kind of target.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                Helper.getOutputStream(_design, out);

                if (_resource instanceof IFile)
                {
                    Debug.traceln("ASDesign.doSave(): saving design as IFile...");
                    InputStream findoc = new ByteArrayInputStream(out.toByteArray());

                    IFile ifile = (IFile) _resource;
                    // An existing file gets setContents with force and history kept; otherwise it
                    // is created with force set.
                    if (ifile.exists())
                        ifile.setContents(findoc, true, true, monitor);
                    else
                        ifile.create(findoc, true, monitor);
                }
                else if (_resource instanceof File)
                {
                    Debug.traceln("ASDesign.doSave(): saving design as File...");
                    PrintStream pstream = new PrintStream(new FileOutputStream((File) _resource));
                    pstream.write(out.toByteArray());
                    pstream.close();
                }
                else
                    throw new CoreException(new ASStatus(IStatus.ERROR, 4099, ValriLorPlugin
                            .getMessage("ASResource.resourceTypeUnrecognized"), null));

                out.close();
                successSys = true;
            }

            Debug.traceln("ASDesign.doSave(): AcmeSystem file saved without error.");
        }
        catch (IOException e)
        {
            Debug.error("ASDesign.doSave(): ");
            Debug.errorln(e);
        }

        return successSys;
    }

    /**
     * Left empty, so a change to this resource triggers no extra work here.
     */
    protected void doSelfChanged()
    {}
}
