package ValriLor.core.resource;

import ValriLor.core.ASStatus;
import ValriLor.ui.editors.diagram.styles.VisualStyle;
import ValriLor.util.Debug;

import peltaZa.elements.AcmeFamily;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

//-----------------------------------------------------------
//
// class ASVisualStyle
//   The visual-style file of a design's family: an XML document whose root element is the
//   "visstyle" element of VisualStyle.export. The design that owns it is the parent resource.
//
//-----------------------------------------------------------

public class ASVisualStyle extends ASResource
{
    /**
     * Looked up when the class loads; a missing key makes loading the class fail.
     */
    public static String FILE_EXT = _resource_nls.getString("ASResource.styleExt");

    private ASDesign    _owner = null;
    private VisualStyle _style = null;

    public ASVisualStyle(ASDesign owner)
    {
        // No provider, so the file is never registered in ASModel, and markers have no regions.
        super(owner, null);
        _owner = owner;
    }

    public IASResource getNewInstance(IASResource parent) throws CoreException
    {
        // Any parent that is not a design is refused.
        if (!(parent instanceof ASDesign))
            throw new CoreException(new ASStatus(IStatus.ERROR, ASStatus.RESOURCE_TYPE_UNRECOGNIZED,
                    "A visual style belongs to a design resource.", null));
        return new ASVisualStyle((ASDesign) parent);
    }

    public boolean isSameType(Object resource)
    {
        String ext = getFileExt(resource);
        // A case-sensitive match of the whole extension.
        return ext != null && ext.equals(FILE_EXT);
    }

    /**
     * The style read from the file or set by the style editors, or null.
     */
    public VisualStyle getVisualStyle()
    {
        return _style;
    }

    /**
     * Replaces the style; null drops it, so the family is drawn with the default style. The next
     * save writes a new style to the style file.
     */
    public void setVisualStyle(VisualStyle style)
    {
        _style = style;
    }

    /**
     * Reads the style from the XML stream. A file that is not a readable style is reported in the
     * log and leaves the family without a style, so the design still opens.
     */
    public synchronized void loadStream(IProgressMonitor monitor, InputStream input) throws CoreException
    {
        try
        {
            // Overrides the design read: setElement is never called, so this resource's element
            // stays null. _parseError is never set, so hasParseError stays false.
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input);
            // The stream is not closed here; load closes it.
            _style = VisualStyle.importVisualStyle(doc.getDocumentElement());
        }
        catch (SAXException e)
        {
            Debug.errorln("ASVisualStyle: " + getPath() + " is not a visual style: " + e.getMessage());
            _style = null;
        }
        catch (IOException e)
        {
            Debug.errorln(e);
            _style = null;
        }
        catch (ParserConfigurationException e)
        {
            Debug.errorln(e);
            _style = null;
        }
    }

    /**
     * Writes a changed style. A style that has no file yet goes next to its design's file, named
     * after the design's family. An unchanged or absent style needs no writing.
     */
    protected boolean doSave(IProgressMonitor monitor) throws CoreException
    {
        // Answers true, so save still takes a new stamp even though nothing was written.
        if (_style == null || !_style.isDirty())
            return true;

        // On the first save of a new style the file is picked from the owner's family and file.
        if (_resource == null)
        {
            Object file = defaultFile();
            if (file instanceof IFile)
                setFile((IFile) file);
            else
                _resource = file;
        }
        // With no family or no owner file there is nowhere to write, and save answers false.
        if (_resource == null)
            return false;

        byte[] bytes = export();
        if (_resource instanceof IFile)
        {
            IFile ifile = (IFile) _resource;
            InputStream in = new ByteArrayInputStream(bytes);
            // setContents overwrites an existing file and create makes a new one; both pass force
            // as true.
            if (ifile.exists())
                ifile.setContents(in, true, true, monitor);
            else
                ifile.create(in, true, monitor);
        }
        else
        {
            try
            {
                // An existing file is overwritten from the start.
                FileOutputStream out = new FileOutputStream((File) _resource);
                out.write(bytes);
                out.close();
            }
            catch (IOException e)
            {
                throw new CoreException(new ASStatus(IStatus.ERROR, ASStatus.IO_ERROR, e.getMessage(), e));
            }
        }
        // The dirty flag is cleared only after the bytes were written.
        _style.setDirty(false);
        return true;
    }

    /**
     * A style file changed by itself means its design must be read again, which reloads the style.
     */
    protected void doSelfChanged()
    {
        // _owner is null after dispose, and then nothing is passed on.
        if (_owner != null)
            _owner.setSelfChanged(true);
    }

    public void dispose()
    {
        // Cleared before super.dispose, which clears the shared state and the file.
        _style = null;
        _owner = null;
        super.dispose();
    }

    private byte[] export() throws CoreException
    {
        try
        {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            doc.appendChild(_style.export(doc));
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // The XML is written with indentation.
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            transformer.transform(new DOMSource(doc), new StreamResult(out));
            return out.toByteArray();
        }
        catch (ParserConfigurationException e)
        {
            throw new CoreException(new ASStatus(IStatus.ERROR, ASStatus.IO_ERROR, e.getMessage(), e));
        }
        catch (TransformerException e)
        {
            throw new CoreException(new ASStatus(IStatus.ERROR, ASStatus.IO_ERROR, e.getMessage(), e));
        }
    }

    /**
     * "<family>.<FILE_EXT>" in the folder of the owner's file, or null if the owner has no file or
     * no family.
     */
    private Object defaultFile()
    {
        AcmeFamily fam = (_owner != null) ? _owner.getFamily() : null;
        Object ownerFile = (_owner != null) ? _owner.getFile() : null;
        if (fam == null || ownerFile == null)
            return null;

        // For a family named "Pipes" this is "Pipes." followed by FILE_EXT.
        String name = fam.getName() + "." + FILE_EXT;
        if (ownerFile instanceof IFile)
            return ((IFile) ownerFile).getParent().getFile(new Path(name));
        // Taken from the absolute file, so a relative File still has a parent folder.
        return new File(((File) ownerFile).getAbsoluteFile().getParentFile(), name);
    }
}
