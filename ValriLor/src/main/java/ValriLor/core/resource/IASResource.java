package ValriLor.core.resource;

import peltaZa.armaniParser.ParseError;
import peltaZa.core.exceptions.AcmeException;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

//-----------------------------------------------------------
//
// interface IASResource
//   A file the plug-in reads into memory: a design, a family or a visual style.
//
//-----------------------------------------------------------

public interface IASResource
{
    /**
     * The file's path in variable form, e.g. "$AS_GLOBAL_PATH/Pipes.acme".
     */
    public ASPath getASPath();

    /**
     * The file's path for messages, or null while no file is set.
     */
    public String getPath();

    /**
     * A new, empty resource of the same kind.
     */
    public IASResource getNewInstance(IASResource parent) throws CoreException;

    /**
     * Whether the given IFile or File is a file of this kind of resource.
     */
    public boolean isSameType(Object resource);

    /**
     * Points the resource at the file, then reads it.
     */
    public void loadFrom(IFile file) throws CoreException, ParseError, AcmeException;

    /**
     * Points the resource at a plain File, then reads it. Unlike a workspace file, it is not
     * registered in ASModel.
     */
    public void loadFrom(File file) throws CoreException, ParseError, AcmeException;

    /**
     * Reads the file set by loadFrom again.
     */
    public void reload() throws CoreException, ParseError, AcmeException;

    /**
     * Drops the element and forgets the file; the resource is not read again after this.
     */
    public void dispose();
}
