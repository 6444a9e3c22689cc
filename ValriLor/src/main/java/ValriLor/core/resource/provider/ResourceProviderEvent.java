package ValriLor.core.resource.provider;

/**
 * ResourceProviderEvent class
 */
public class ResourceProviderEvent {

    /** no event at all
     */
    public final static int NONE = 0;
	/**  provider is about to be removed
	 */
    public final static int ABOUT_TO_REMOVE = 1;
	/**  resource has changed
	 */
    public final static int AS_RESOURCE_CHANGED = 2;
	/**  synch status has changed
	 */
    public final static int SYNC_STATUS_CHANGED = 4;
	/**
	 * Allocates a new ResourceProviderEvent
	 */
    public ResourceProviderEvent (ASResourceProvider prov, int kind) {
        _prov = prov;
        // The kind may combine several constants with a bitwise OR, because ResourceWatcher
        // accumulates them. For example, AS_RESOURCE_CHANGED | SYNC_STATUS_CHANGED = 6.
        _kind = kind;
    }
	/** getProvider method
	* @return ASResourceProvider
	*/
    public ASResourceProvider getProvider () {
        return _prov;
    }
	/** getKind method
	* @return int
	*/
    public int getKind () {
        return (_kind);
    }

	/**  resource provider
	 */
    private ASResourceProvider _prov = null;
	/**  event kind
	 */
    private int _kind = NONE;
}
