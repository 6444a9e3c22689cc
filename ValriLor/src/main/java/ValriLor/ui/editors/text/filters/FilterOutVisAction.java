package ValriLor.ui.editors.text.filters;

import ValriLor.core.resource.provider.ASResourceProvider;
import ValriLor.core.resource.provider.IResourceProviderListener;
import ValriLor.core.resource.provider.ResourceProviderEvent;
import ValriLor.ui.editors.AcmeTextEditor;
import ValriLor.util.Debug;
import ValriLor.util.ImageManager;

import peltaZa.elements.AcmeDesign;
import peltaZa.tools.WalkerElementOperation;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.Action;

/**
 * change the status of this action based on when the
 * resources are in sync
 */
public class FilterOutVisAction extends Action implements IResourceProviderListener {

	private boolean _wasEditable = false;
	
	/**
	 * Action ID
	 */
	public final static java.lang.String ID = "$FOUTVIS$";
	
	AcmeTextEditor _editor = null;
	AcmeDesign	   _origDesign;
	
	public FilterOutVisAction(AcmeTextEditor editor) {
		super();
		_editor = editor;
		if (_editor != null){
			ASResourceProvider provider = 
				(ASResourceProvider)_editor.getDocumentProvider();
			// Registered so providerChanged can track sync. The action starts enabled only if the
			// provider already matches the text.
			provider.addResourceProviderListener(this);
			this.setEnabled(provider.isSynchedWithText());
		}
		setId(ID);
		setImageDescriptor(ImageManager.getImageDescriptor("ID_NO_VIS"));
	}

	/**
	 * @see java.lang.Object#finalize()
	 */
	protected void finalize() throws Throwable {
		// Unregisters from the provider so it no longer calls back into this action.
		if (_editor != null){
			ASResourceProvider provider = (ASResourceProvider)_editor.getDocumentProvider();
			if (provider != null)
				provider.removeResourceProviderListener(this);
			_editor = null;
		}
		super.finalize();
	}

	/**
	 * Ask the document provider to filter out the visualizations.
	 * Need to make sure the text editor is not editable while 
	 * we do this trick.
	 */
	public void run() {
		if (_editor != null){
			try {
				// Checked means the filter is on. Unchecking restores the design and brings back
				// the editable state saved when the filter was applied.
				if (!isChecked()){
					//put it back again
					((ASResourceProvider)_editor.getDocumentProvider()).restoreDesign();
					_editor.setEditable(_wasEditable);
				} else {
					ASResourceProvider provider = (ASResourceProvider)_editor.getDocumentProvider();
					provider.filterDesign(new WalkerElementOperation[]{new VisualizationWalker()});
					// The editable state is saved before locking so unchecking can restore it.
					// Editing stays off while the filtered design is shown.
					_wasEditable = _editor.isEditable();
					_editor.setEditable(false);
				} 
			} catch (CoreException e){
				// The failure is only logged. The editable state is left as it was before the call
				// that failed.
				Debug.errorln(e);
			}
		}
	}

	/**
	 * @see IResourceProviderListener#providerChanged(ResourceProviderEvent)
	 */
	public void providerChanged(ResourceProviderEvent event){
		// Keeps the action available only while the provider reports the text and design in sync.
		setEnabled(event.getProvider().isSynchedWithText());	
	}
}
