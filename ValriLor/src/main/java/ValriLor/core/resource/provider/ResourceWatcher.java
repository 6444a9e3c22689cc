/*
 * Background thread that watches one provider, checking once a second or sooner when interrupted.
 * It posts work to the SWT display thread with asyncExec. Pending change kinds are fired to
 * listeners. A design whose shouldReload is true is reconnected. A file that is out of sync with
 * disk and newer than the last timestamp asked about makes it ask the user about reloading. Each
 * kind of work has a flag, set before posting, that stops a second post while one is pending.
 * terminate clears _watcher, which ends the loop and turns posted runnables into no-ops.
 */
package ValriLor.core.resource.provider;

import ValriLor.ValriLorPlugin;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

class ResourceWatcher
extends Thread {

    /**
     * Interval in milliseconds between checks.
     */
    public final static long SLEEP_TIME = 1000;

    public ResourceWatcher (ASResourceProvider provider, Display display) {
        super("ResourceWatcher");
        _provider = provider;
        _watcher = this;
        _display = display;
        _listeners = new ArrayList();
    }

    public void run () {

        // isWatcherAlive compares _watcher with the running thread, so the loop ends after
        // terminate nulls _watcher.
        _thisThread = Thread.currentThread();
        while (isWatcherAlive()) {
            try {
                // An interrupt from providerChangedState cuts the sleep short, so queued kinds are
                // fired sooner.
                Thread.sleep(SLEEP_TIME);
            } catch (InterruptedException e) {
                //  interrupted; stop sleeping
            }
            //  things possibly changed.
            if (!firingInProgress() && _providerChangedState != 0) {
                setFiringInProgress(true);
                _display.asyncExec(firingOp);
            }
            if (
            	_provider.isEditorActive() &&
            	!reloadingInProgress() &&
            	_provider.getASDesign() != null &&
            	_provider.getASDesign().shouldReload()
            ) {
        		// reloadOp never clears this flag, so no further reload is posted until
        		// setReloadingInProgress(false) is called.
        		setReloadingInProgress(true);
            	_display.asyncExec(reloadOp);
            }
            //  If the file on disk has changed from the copy
            //	last reported, ask the user to reload/merge it
            if (_provider != null) {
                _watchFile = _provider.getFile();
                if (
                	_watchFile != null &&
                	_provider.isEditorActive() &&
                	!queryInProgress()
            	) {
                	// For example, a file changed on disk at time 5000 with _modTimeStamp 0
                	// prompts the user. Once the dialog records 5000, the same change does not
                	// prompt again.
                	if (
            			!_watchFile.isSynchronized(IResource.DEPTH_ZERO) &&
            			_modTimeStamp < _watchFile.getLocation().toFile().lastModified()
            		) {
                		setQueryInProgress(true);
                		_display.asyncExec(querySyncOp);
                	}
                }
            }
        }
        return;
    }

    public void terminate () {
        // With _watcher null, the loop stops after its current pass and every pending runnable
        // does nothing.
        _watcher = null;
        _display = null;
        if (_listeners != null) {
            _listeners.clear();
            _listeners = null;
        }
        _providerChangedState = ResourceProviderEvent.NONE;
        _watchFile = null;
        return;
    }

    private boolean isWatcherAlive () {
        if (_watcher == _thisThread) {
            return (true);
        }
        return (false);
    }

    public void providerChangedState (int kind) {
        synchronized (this) {
            // Kinds are combined as bits. For example, AS_RESOURCE_CHANGED (2) then
            // SYNC_STATUS_CHANGED (4) gives 6, delivered as one event.
            _providerChangedState |= kind;
        }
        _watcher.interrupt();
        return;
    }

    public void addProviderListener (IResourceProviderListener listener) {
        _listeners.add(listener);
        return;
    }

    public void removeProviderListener (IResourceProviderListener listener) {
        _listeners.remove(listener);
        return;
    }

    public void fireProviderChanged () {
        if (_listeners == null) {
            return;
        }
        // The accumulated kinds are taken and reset before delivery, so each kind is reported
        // only once and kinds added during delivery wait for the next firing.
        int kind;
        synchronized (this) {
            kind = _providerChangedState;
            _providerChangedState = ResourceProviderEvent.NONE;
        }
        ResourceProviderEvent event = new ResourceProviderEvent(_provider, kind);
        // Iterating over a copied array means listeners added or removed during delivery do not
        // disturb this loop.
        IResourceProviderListener [] listeners = (IResourceProviderListener [])_listeners.toArray(new IResourceProviderListener[0]);
        for (int i = 0; i < listeners.length; i += 1) {
            if (listeners[i] != null) {
                listeners[i].providerChanged(event);
            }
        }
        return;
    }

    public void setReloadingInProgress (boolean state) {
        _reloadingInProgress = state;
        return;
    }

    public boolean reloadingInProgress () {
        return (_reloadingInProgress);
    }

    private void setFiringInProgress (boolean state) {
        _firingInProgress = state;
        return;
    }

    private boolean firingInProgress () {
        return (_firingInProgress);
    }

    private void setQueryInProgress (boolean state) {
        _queryInProgress = state;
        return;
    }

    private boolean queryInProgress () {
        return (_queryInProgress);
    }

    private final ASResourceProvider _provider;
    private volatile Thread _watcher = null;
    private volatile Thread _thisThread = null;
    private Display _display = null;
    private boolean _firingInProgress = false;
    private int _providerChangedState = ResourceProviderEvent.NONE;
    private List _listeners = null;
    private Runnable firingOp = new Runnable() {
        public void run () {
            // This check runs again on the display thread because terminate may have run after
            // posting. The finally clears the flag even when a listener throws, so firing is not
            // blocked from then on.
            if (isWatcherAlive() && firingInProgress()) {
                try {
                    fireProviderChanged();
                } finally {
                    setFiringInProgress(false);
                }
            }
            return;
        }
    };
    private boolean _reloadingInProgress = false;
    private Runnable reloadOp = new Runnable () {
    	public void run () {
    		if (isWatcherAlive() && reloadingInProgress()) {
    			_provider.reconnect();
    		}
    		return;
    	}
    };
    private boolean _queryInProgress = false;
    private IFile _watchFile = null;
    /**
     * Last-modified time of the file already asked about. It is 0 until the first prompt, so any
     * newer out-of-sync file qualifies.
     */
    private long _modTimeStamp = 0L;
    private Runnable querySyncOp = new Runnable () {
    	public void run () {
    		if (isWatcherAlive() && queryInProgress()) {
    			try {
	                // This runs on the display thread, so the dialog can use the active shell.
	                boolean doSync = MessageDialog.openQuestion (
	                    _display.getActiveShell(),
	                    ValriLorPlugin.getMessage("ResourceWatcher.syncTitle"),
	                    ValriLorPlugin.getMessage("ResourceWatcher.syncResource")
	                );
	                //	only mark the design changed if the user asks...
	                if (doSync) {
	                    if (
	                    	_provider != null &&
	                    	_provider.getASDesign() != null
	                    ) {
	                    	_provider.getASDesign().setSelfChanged (true);
	                    }
	                }
	                if (_watchFile != null) {
	                	// The timestamp is recorded whatever the answer, so a declined change is
	                	// not asked about again until the file changes once more.
	                	_modTimeStamp = _watchFile.getLocation().toFile().lastModified();
	                }
    			}
    			finally {
    				setQueryInProgress(false);
    			}
    		}
    		return;
    	}
    };
}
