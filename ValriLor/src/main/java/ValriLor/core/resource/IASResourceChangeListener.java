package ValriLor.core.resource;

//-----------------------------------------------------------
//
// interface IASResourceChangeListener
//
//-----------------------------------------------------------

public interface IASResourceChangeListener
{
    /**
     * Called after the state of a resource changed.
     */
    public void resourceChanged(IASResourceChangeEvent evt);
}
