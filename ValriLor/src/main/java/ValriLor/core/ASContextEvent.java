/*
 * Snapshot handed to context listeners that tells which of project, design and editor differ from
 * their previous values. The constructor receives the previous values and compares each one with
 * what ASContext.current() reports at that moment, so it must run after the new values are stored.
 */
package ValriLor.core;

import ValriLor.ui.editors.MultiPageAcmeEditor;
import ValriLor.util.Debug;

import peltaZa.elements.AcmeDesign;

import org.eclipse.core.resources.IProject;

public class ASContextEvent {

    /**
     * A null previous value never counts as a change, so the first project chosen after startup
     * reports no project change.
     */
    private boolean _hasProjectChanged = false, _hasDesignChanged = false, _hasEditorChanged = false;

    private IProject _activeProject = null;

    private AcmeDesign _activeDesign = null;

    private MultiPageAcmeEditor _activeEditor = null;

    /**
     * equals is called on the old value, so a change from a non-null value to null does count as a
     * change.
     */
    public ASContextEvent (IProject oldProj, AcmeDesign oldDesign, MultiPageAcmeEditor oldEditor) {
        try {
            Debug.traceln ("ASContextEvent.<init>: Here I am");
            _activeProject = oldProj;
            _activeDesign = oldDesign;
            _activeEditor = oldEditor;
            Debug.traceln ("ASContextEvent.<init>: Initialized members");
Debug.traceln ("oldProj = " + oldProj + ", oldDesign = " + oldDesign + ", oldEditor = " + oldEditor);
Debug.traceln ("ASContext.current () = " + ASContext.current ());
            // Any exception below is printed and swallowed; flags set before it keep their values
            // and the rest stay false.
            if (oldProj != null && !oldProj.equals (ASContext.current ().getActiveProject ())) {
                Debug.traceln ("ASContextEvent.<init>: Project changed");
                _hasProjectChanged = true;
            }
            if (oldDesign != null && !oldDesign.equals (ASContext.current ().getActiveDesign ())) {
                Debug.traceln ("ASContextEvent.<init>: Design changed");
                _hasDesignChanged = true;
            }
            if (oldEditor != null && !oldEditor.equals (ASContext.current ().getActiveEditor ())) {
                Debug.traceln ("ASContextEvent.<init>: Editor changed");
                _hasEditorChanged = true;
            }
        }
        catch (Exception e) {
            Debug.traceln ("ASContextEvent.<init> raised exception");
            e.printStackTrace ();
        }
        Debug.traceln ("ASContextEvent.<init>: Done");
    }

    public boolean hasDesignChanged () {
        return _hasDesignChanged;
    }

    public boolean hasEditorChanged () {
        return _hasEditorChanged;
    }

    public boolean hasProjectChanged () {
        return _hasProjectChanged;
    }

}
