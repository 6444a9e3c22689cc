/*
 * Wraps a list's iterator for the path lists built by ASPath. nextPath casts each element to
 * IPath, and remove deletes the element from the wrapped list.
 */
package ValriLor.core.resource;

import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IPath;

//-----------------------------------------------------------
//
// class ASPathIterator
//
//-----------------------------------------------------------

public class ASPathIterator implements Iterator
{
    private Iterator _pathIter = null;

    public ASPathIterator(List pathList)
    {
        _pathIter = pathList.iterator();
    }

    public boolean hasNext()
    {
        return _pathIter.hasNext();
    }

    public Object next()
    {
        return _pathIter.next();
    }

    /**
     * Throws ClassCastException if the list holds an element that is not an IPath.
     */
    public IPath nextPath()
    {
        return (IPath) next();
    }

    public void remove()
    {
        _pathIter.remove();
    }

}
