/*
 * Carries the resource a change came from and an integer change type. Both are fixed at
 * construction and only read back through the getters.
 */
package ValriLor.core.resource;

//-----------------------------------------------------------
//
// class ASResourceChangeEvent
//
//-----------------------------------------------------------

public class ASResourceChangeEvent implements IASResourceChangeEvent
{
    private IASResource _source = null;
    private int         _type   = 0;

    public ASResourceChangeEvent(IASResource source, int type)
    {
        _source = source;
        _type   = type;
    }

    public IASResource getSource()
    {
        return _source;
    }

    public int getType()
    {
        return _type;
    }
}
