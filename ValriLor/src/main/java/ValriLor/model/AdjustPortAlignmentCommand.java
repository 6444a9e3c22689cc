/*
 * Undoable command that swaps the order of two named ports on a component. After each swap it
 * reports the change to the global change manager, passing the announcer. Execute and redo call
 * exchangePortOrder with the names in one order, and undo calls it with them reversed. The command
 * type is passed to the superclass. For the four move types it also sets a label such as "Move Up"
 * followed by the port name.
 */
package ValriLor.model;

import ValriLor.util.ValriLorChangeManager;
import ValriLor.util.Helper;

import peltaZa.elements.AcmeComponent;
import peltaZa.elements.AcmePort;

public class AdjustPortAlignmentCommand extends ModelCommand {

    private static final String MOVEUP_REQUEST =  "$MoveUpPort$";
    private static final String MOVEDOWN_REQUEST =  "$MoveDownPort$";
    private static final String MOVELEFT_REQUEST =  "$MoveLeftPort$";
    private static final String MOVERIGHT_REQUEST =  "$MoveRightPort$";
    private static final String SWAP_REQUEST =  "$SwapPorts$";
    private static final String ADJUST_REQUEST =  "$AdjustPortAlignment$";

    /**
     * Public aliases of the request strings, used as command types and compared by equals in the
     * constructor.
     */
    public static final String MOVEUP    = MOVEUP_REQUEST;
    public static final String MOVEDOWN  = MOVEDOWN_REQUEST;
    public static final String MOVELEFT  = MOVELEFT_REQUEST;
    public static final String MOVERIGHT = MOVERIGHT_REQUEST;
    public static final String SWAP      = SWAP_REQUEST;
    public static final String ADJUST    = ADJUST_REQUEST;

    private AcmeComponent _acmeComponent;
    private Object        _announcer;
    private String        _portName;
    private String        _portToExchange;
    private String        _commandType;

    public AdjustPortAlignmentCommand (String commandType, AcmeComponent acmeComponent, String portName, String portToExchange, Object announcer) {
    	super (commandType);

    	_announcer          = announcer;
    	_portName           = portName;
    	_portToExchange     = portToExchange;
    	_acmeComponent      = acmeComponent;
    	_commandType        = commandType;

    	// SWAP and ADJUST get no label in this constructor.
    	if (_commandType.equals(AdjustPortAlignmentCommand.MOVEUP))     setLabel("Move Up "    + portName);
    	if (_commandType.equals(AdjustPortAlignmentCommand.MOVEDOWN))   setLabel("Move Down "  + portName);
    	if (_commandType.equals(AdjustPortAlignmentCommand.MOVELEFT))   setLabel("Move Left "  + portName);
    	if (_commandType.equals(AdjustPortAlignmentCommand.MOVERIGHT))  setLabel("Move Right " + portName);
	}


    /**
     * Execution is allowed only when the component has both named ports; if either lookup returns
     * null, the result is false.
     */
    public boolean canExecute() {
        AcmePort  portA = _acmeComponent.getPort(_portName);
        AcmePort  portB = _acmeComponent.getPort(_portToExchange);
        if (portA!=null && portB!=null) {
            return true;
        }
        else
            return false;
    }

    /**
     * Always true, because undo repeats the swap with the names reversed.
     */
    public boolean canUndo() {
        return true;
    }

    public void execute() {

   		// The order of the names matters; undo passes them the other way round to restore the
   		// earlier order.
   		Helper.exchangePortOrder(_acmeComponent, _portName, _portToExchange);
        // Listeners learn of the new order only through this call, made after the swap.
        ValriLorChangeManager.globalChangeManager.onAlignPorts(_acmeComponent, _announcer);
    }

    public void redo() {
        execute();
    }

    public void undo() {
   		Helper.exchangePortOrder(_acmeComponent, _portToExchange, _portName);
        ValriLorChangeManager.globalChangeManager.onAlignPorts(_acmeComponent, _announcer);
    }


}
