/*
 * Specializes ASDesign for family files, with its own extension, its own shared null instance, and
 * a factory that returns families. It claims a resource only when that resource's extension equals
 * FILE_EXT.
 */
package ValriLor.core.resource;

import org.eclipse.core.runtime.CoreException;

//-----------------------------------------------------------
//
// class ASFamily
//   This class represents a family file and its associated family data structure.
//
//-----------------------------------------------------------

public class ASFamily extends ASDesign
{
    public static String   FILE_EXT      = _resource_nls.getString("ASResource.familyExt");

    protected static IASResource _nullInstance = null;

    public ASFamily(IASResource parent)
    {
        super(parent, null);
    }

    public static IASResource nullInstance()
    {
        if (_nullInstance == null)
            _nullInstance = new ASFamily(null);
        return _nullInstance;
    }

    public IASResource getNewInstance(IASResource parent) throws CoreException
    {
        return new ASFamily(parent);
    }

    /**
     * A null extension from getFileExt, or any other extension, gives false.
     */
    public boolean isSameType(Object resource)
    {
        boolean retVal = false;
        String ext = getFileExt(resource);
        if (ext != null && ext.equals(FILE_EXT))
            retVal = true;
        return retVal;
    }
}
