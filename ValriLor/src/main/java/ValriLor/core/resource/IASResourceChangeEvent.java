package ValriLor.core.resource;

//-----------------------------------------------------------
//
// interface IASResourceChangeEvent
//   Tells an IASResourceChangeListener that a resource changed.
//
//-----------------------------------------------------------

public interface IASResourceChangeEvent
{
    /**
     * The resource's design was read again from the text of its editor.
     */
    public static final int RELOADED = 1;

    /**
     * The resource that changed.
     */
    public IASResource getSource();

    /**
     * The kind of change, for example RELOADED.
     */
    public int getType();
}
