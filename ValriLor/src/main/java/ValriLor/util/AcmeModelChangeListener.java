package ValriLor.util;

/**
 * A listener to changes of the Acme model. Listeners register with
 * {@link ValriLorChangeManager#registerListener(AcmeModelChangeListener)} and are told of every
 * change announced through the global change manager.
 */
public interface AcmeModelChangeListener {

	/**
	 * Called after a change of the model has been made.
	 *
	 * @param evt the change: its type code, target, source, data and announcer
	 */
	public void changeModel(ValriLorChangeManager.ValriLorChangeEvent evt);
}
