/*
 * Gives a diagram connection selection handles at both of its ends. Requests and move feedback are
 * passed on unchanged to the GEF endpoint policy it extends.
 */
package ValriLor.ui.editors.diagram.policies;

import ValriLor.ui.editors.diagram.parts.BindingEditPart;

import java.util.List;
import java.util.Vector;

import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.ConnectionEndpointEditPolicy;
import org.eclipse.gef.handles.ConnectionEndHandle;
import org.eclipse.gef.handles.ConnectionStartHandle;
import org.eclipse.gef.requests.ReconnectRequest;

public class BindingEditPolicy extends ConnectionEndpointEditPolicy{
    
    /**
     * Builds a fresh list with the end handle first and then the start handle. The host must be a
     * ConnectionEditPart, or the cast fails.
     */
    protected List createSelectionHandles() {
    	
    	List list = new Vector();
    	// The handles are built on the host connection itself.
    	ConnectionEditPart bep = (ConnectionEditPart) getHost();
    	list.add(new ConnectionEndHandle(bep));
    	list.add(new ConnectionStartHandle(bep));  //create the handles
    	return list;

    }
	
    /**
     * Passes the request through untouched, so commands come only from the inherited policy.
     */
    public Command getCommand(Request request) {
		  
	    Command command = super.getCommand(request);
	    return command;			
	}
	
    protected void showConnectionMoveFeedback(ReconnectRequest request) {
		super.showConnectionMoveFeedback(request);
	}
}
