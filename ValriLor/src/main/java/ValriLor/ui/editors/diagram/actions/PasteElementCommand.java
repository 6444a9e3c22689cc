package ValriLor.ui.editors.diagram.actions;

import ValriLor.model.CreateElementCommand;
import ValriLor.ui.editors.diagram.figures.SystemView;
import ValriLor.ui.editors.diagram.parts.SystemEditPart;
import ValriLor.util.ValriLorChangeManager;
import ValriLor.util.Debug;
import ValriLor.util.Helper;

import peltaZa.armaniParser.ArmaniParser;
import peltaZa.armaniParser.ParseException;
import peltaZa.core.container.AcmeEnumeration;
import peltaZa.core.exceptions.AcmeIllegalNameException;
import peltaZa.elements.AcmeAttachment;
import peltaZa.elements.AcmeComponent;
import peltaZa.elements.AcmeComponentType;
import peltaZa.elements.AcmeConnector;
import peltaZa.elements.AcmeConnectorType;
import peltaZa.elements.AcmeDesign;
import peltaZa.elements.AcmeElement;
import peltaZa.elements.AcmeElementType;
import peltaZa.elements.AcmePort;
import peltaZa.elements.AcmePortType;
import peltaZa.elements.AcmeRole;
import peltaZa.elements.AcmeRoleType;
import peltaZa.elements.AcmeSystem;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPart;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;

/**
 * A command to paste ACME elements from a script.  Relies heavily on
 * the CreateElementCommand class.
 */
public class PasteElementCommand extends CreateElementCommand {
	private EditPart _editPart = null;
	private AcmeElement  _acmeHost = null;
	private String _childType = null;
	private String _childName = null;
	private String _parentName = null;
	private String _script = null;
	private AcmeSystem _acmeSystem = null;
	private ArmaniParser _parser = null;
	private Clipboard _clipboard = null;
	/**
	 * Filled by prepareToPaste; doPaste, undo and the stitch methods all walk this same list.
	 */
	private List _pastedElements;
	
	public PasteElementCommand(EditPart editPart) {
		super(editPart);
		_editPart = editPart;

		if (editPart != null) {
			Object obj = editPart.getModel();
			if (obj instanceof AcmeElement) {
				_acmeHost = (AcmeElement)obj;

				// The clipboard is read when the command is built, so the label and canExecute
				// reflect its content at that moment.
				_clipboard = new Clipboard(Display.getCurrent());				
				readClipboard();

      			// Set the Label, which is what will appear in the Edit menu

				String toPaste = "";
				// With no child name the label is just "Paste".
				if (_childName != null)
      				toPaste = new StringBuffer(" ").append(_childName).toString();

      			setLabel(new StringBuffer("Paste").append(toPaste).toString());
      			
      			SystemEditPart systemEditPart = null;
      			// A system edit part holds the view itself; for any other element the parent edit
      			// part must be a SystemEditPart, or the cast fails.
      			if ( obj instanceof AcmeSystem) {
      			    systemEditPart = (SystemEditPart)editPart; 
      			} else {
      				systemEditPart = (SystemEditPart)editPart.getParent();
      			}
				SystemView systemView = (SystemView)systemEditPart.getFigure();
				setSystemView(systemView);
			}
		}
	}

	public boolean canExecute() {
		// True only when the clipboard held text whose first line is the "AcmeElement" tag.
		if ( _clipboard != null && _script != null)
			return true;
		
		return false;
	}

	private void readClipboard() {
		//Get the clipboard system-based object.
		Transfer transferType = TextTransfer.getInstance();
		//Get its contents
		String text = (String)_clipboard.getContents(transferType);
		// Non-text clipboard content leaves _script null, which disables the command.
		if (text == null) {
			return;
		}
		
		//Decompose the string into lines.
		StringTokenizer st = new StringTokenizer(text,"\n");
		String tag = null;
		//Check the content of the first line, and 
		//if it is ours, continue on.
		if (st.hasMoreTokens()) {
			tag = st.nextToken();
			// The tag must match exactly; lines are split on "\n" only, so a preceding "\r" makes
			// the content not ours.
			if (!tag.equals("AcmeElement")) {
				return;
			}
		}
		//Now its ours; figure out our ACME format string.
		if (!text.startsWith("AcmeElement\n")) {
			return;
		}
		_script = text.substring("AcmeElement\n".length());
		
		//Get the _acmeSystem in which the paste target resides.
		_acmeSystem = Helper.getRootAcmeSystem(_acmeHost);
	}

	/**
	 * Performs actual work of parsing
	 * the elements and integrating them into the design.  
	 * The script we've been manipulating is in ACME format.
	 */
	public void execute() {
	    // Parsing and renaming happen once here; redo repeats only doPaste, re-adding the same
	    // element objects.
	    prepareToPaste(_script);		
	    doPaste();
	}

	/**
	 * Undoing a paste requires removing all of the children that were
	 * actually part of the paste
	 */
	public void undo() {
		// Each cast of _acmeHost matches the host kind chosen in prepareToPaste for that element
		// kind.
		Iterator i = _pastedElements.iterator();
		while (i.hasNext()) {
			AcmeElement el = (AcmeElement)i.next();
			if (el instanceof AcmeConnector) {
				((AcmeSystem)_acmeHost).removeConnector((AcmeConnector)el);
				ValriLorChangeManager.globalChangeManager.onRemoveConnector(
					(AcmeSystem)_acmeHost, (AcmeConnector)el, null);
			} else if (el instanceof AcmeComponent) {
				((AcmeSystem)_acmeHost).removeComponent((AcmeComponent) el);
				ValriLorChangeManager.globalChangeManager.onRemoveComponent(
					(AcmeSystem)_acmeHost, (AcmeComponent)el, null);
			} else if (el instanceof AcmePort) {
				((AcmeComponent)_acmeHost).removePort((AcmePort) el);
 			    ValriLorChangeManager.globalChangeManager.onRemovePort( 
 			        (AcmeComponent)_acmeHost, (AcmePort)el, null );
			} else if (el instanceof AcmeRole) {
				((AcmeConnector)_acmeHost).removeRole((AcmeRole) el);
				ValriLorChangeManager.globalChangeManager.onRemoveRole(
					(AcmeConnector)_acmeHost, (AcmeRole)el, null);
			} else if ((Object) el instanceof AcmeAttachment) {
				((AcmeSystem)_acmeHost).removeAttachment((AcmeAttachment) (Object) el);
				ValriLorChangeManager.globalChangeManager.onRemoveAttachment(
					(AcmeSystem)_acmeHost, (AcmeAttachment) (Object) el, null);
			}
		}
	}
	
	public void redo() {
	    doPaste();
	}

	/**
	 * The default child name is the paste target label
	 * followed by the phrase " Copy ".  If that doesn't
	 * work, additional numbers are appended until the
	 * resulting name is not in use.
	 * @return a child name not yet used in the system
	 */
	private String generateUniqueChildName() {
		Object obj = null;
		// With _childName "Server", names "Server Copy 1", "Server Copy 2", and so on are tried
		// until one is unused.
		String name = new StringBuffer(String.valueOf(_childName)).append(" Copy ").toString();
		int i=0;
		do {
            i++;
			obj = _acmeSystem.lookupName(new StringBuffer(name).append(i).toString(),false);
		} while (obj != null);
		return new StringBuffer(name).append(i).toString();
	}
	
	/**
	 * Parses the ACME elements, and integrates them into the markup 
	 * where the paste operation is target.
	 * @param script
	 */
    private void prepareToPaste(String script) {
        setParent(_acmeHost);
        setSystem(_acmeSystem);
		// Pasted elements are taken from the system named ClippedSystem in the clipboard script.
		_pastedElements = new ArrayList();
		AcmeSystem clippedSystem = parseAcmeSystem(_script);
		if (clippedSystem == null) {
			return;
		}
		clippedSystem.resolveInstanceReferences();
		
		// Components and connectors can only be added to a system, so the paste target moves up to
		// the parent.
		if ( !(_acmeHost instanceof AcmeSystem) &&
		   	 (clippedSystem.getComponents().getSize() != 0 || clippedSystem.getConnectors().getSize() != 0)
		   ) {
			// if _acmeHost isn't a system but we're trying to paste components or connectors. 
			// Change pasting target to parent element
			// That element should be a System.
			_acmeHost = _acmeHost.getParent();
		}
		// The host kind decides which children of the clipped system are pasted: components,
		// connectors and attachments for a system, roles for a connector, ports for a component.
		if (_acmeHost instanceof AcmeSystem) {
            //If the paste target's parent is the system, then the clipped system ought to
			//have a set of connectors, components and attachments
			//TODO: link this code with the AcmeElementMarkupAdapter's means of getting the Representation's children.
			_pastedElements = Helper.convertAcmeEnumerationToList(clippedSystem.getComponents());
			_pastedElements.addAll(Helper.convertAcmeEnumerationToList(clippedSystem.getConnectors()));
			_pastedElements.addAll(Helper.convertAcmeEnumerationToList(clippedSystem.getAttachments()));
		} else if (_acmeHost instanceof AcmeConnector) {
            //If the paste target is a connector, then the clipped system ought to
			//have a set of roles
			_pastedElements = Helper.convertAcmeEnumerationToList(clippedSystem.getRoles());
		} else if (_acmeHost instanceof AcmeComponent) {
			_pastedElements = Helper.convertAcmeEnumerationToList(clippedSystem.getPorts());
		} 
		
		// Elements are renamed before doPaste adds them, so their names are unique within the
		// host.
		stitchInNames();
		stitchInPositions();
	}


	/**
	 * If anything is being pasted over top of another thing,
	 * offset it just enough to be visible without hiding the original.
	 */
	private void stitchInPositions() {
		Iterator i = _pastedElements.iterator();

		while (i.hasNext()) {
			AcmeElement el = (AcmeElement) i.next();
			Point location = SystemView.getLocation(el,true);
			// Each copy is shifted by 25 in both directions, e.g. (100,40) becomes (125,65), so
			// the original stays visible.
			location.translate(25, 25);
			SystemView.setLocation(el, location);
			
			// Ports take their location from the system view, get the same offset, and are then
			// normalized against their parent component.
			if (el instanceof AcmePort ) {
				location = getSystemView().getPortLocation((AcmePort)el);
				location.translate(25, 25);
				SystemView.setLocation(el, location);
				
				this.getSystemView().normalizePortPosition(
						(AcmePort)el, (AcmeComponent)el.getParent(), location, null);
			}
		}
	}

	
	/**
	 * By definition when an element is pasted, the pasted object 
	 * is given a new unique
	 * name.  This is done to prevent immediate name conflict in the _acmeSystem.
	 */
	private void stitchInNames() {
		String name;
		Map nameMap = new HashMap();
		Iterator i = _pastedElements.iterator();

		while (i.hasNext()) {
			AcmeElement el = (AcmeElement) i.next();
			// Attachments are left out of renaming.
			if (! ((Object) el instanceof AcmeAttachment) ) {
				// Uniqueness is checked against the current host, possibly the parent chosen in
				// prepareToPaste.
				name = Helper.getUniqueName(_acmeHost, el.getName());
				nameMap.put(el.getName(),name);
				// If renaming fails, the element keeps its clipboard name and the paste goes on.
				try {
					el.setName(name);
				} catch (AcmeIllegalNameException e) {
				    // We won't terminate execution if we're unable
				    // to rename an element.
				}
			}
		}
	}

	/**
	 * Guarantee that types of elements refer to declared types that
	 * actually exist in the system.  Also, that the element is compatible
	 * with the type list.
	 * TODO: fill these individual references in with actual types. 
	 * @param elements a list of AcmeElements
	 */
	private void stitchInTypes(List elements) {
		Iterator i = elements.iterator();

		while (i.hasNext()) {
			AcmeElement el = (AcmeElement) i.next();
			// Types are gathered before being cleared; only types found by name in the host are
			// kept.
			List stitchedInDeclaredTypes = getStitchedInTypes(el.getDeclaredTypes());
			List stitchedInInstantiatedTypes = getStitchedInTypes(el.getInstantiatedTypes());
			
			//Re-install types.
			el.removeAllDeclaredTypes();
			el.removeAllInstantiatedTypes();
			
			// Of those, only kind-compatible types are re-added, e.g. a component type is dropped
			// from a port.
			Iterator j = stitchedInDeclaredTypes.iterator();
			while (j.hasNext()) {
				AcmeElementType type = (AcmeElementType)j.next();
				if ( typeCompatible(el, type))
				el.addDeclaredType(type);
			}
			j = stitchedInInstantiatedTypes.iterator();
			while (j.hasNext()) {
				AcmeElementType type = (AcmeElementType)j.next();
				if ( typeCompatible (el,type))
				el.addInstantiatedType(type);
			}
			
			// Ports of components and roles of connectors get the same treatment recursively.
			if (el instanceof AcmeComponent) {
				AcmeEnumeration ports = ((AcmeComponent)el).getPorts();
				stitchInTypes(Helper.convertAcmeEnumerationToList(ports));
			} else if (el instanceof AcmeConnector) {
				AcmeEnumeration roles = ((AcmeConnector)el).getRoles();
				stitchInTypes(Helper.convertAcmeEnumerationToList(roles));
			}
		}
	}
	
	private void doPaste() {
	    Iterator i = _pastedElements.iterator();
	    
	    while (i.hasNext()) {
	        AcmeElement el = (AcmeElement) i.next();
	        try {
	            
	            // Each element is added to its host before its references are resolved and before
	            // the change manager is notified.
	            if (el instanceof AcmeConnector) {
					((AcmeSystem)_acmeHost).addConnector((AcmeConnector)el);
					el.resolveTypeReferences();
					el.resolveInstanceReferences();
					ValriLorChangeManager.globalChangeManager.onAddConnector(
					    (AcmeSystem)_acmeHost, (AcmeConnector)el, null);
				} else if (el instanceof AcmeComponent) {
					((AcmeSystem)_acmeHost).addComponent((AcmeComponent)el);
					el.resolveTypeReferences();
					// Only components also instantiate elements from their types.
					el.instantiateElements();
					el.resolveInstanceReferences();
					ValriLorChangeManager.globalChangeManager.onAddComponent(
					    (AcmeSystem)_acmeHost, (AcmeComponent)el, null);
				} else if (el instanceof AcmePort) {
					((AcmeComponent)_acmeHost).addPort((AcmePort)el);
					el.resolveTypeReferences();
                    el.resolveInstanceReferences();
					ValriLorChangeManager.globalChangeManager.onAddPort(
					    (AcmeComponent)_acmeHost, (AcmePort)el, null);
				} else if (el instanceof AcmeRole) {
					((AcmeConnector)_acmeHost).addRole((AcmeRole)el);
                    el.resolveTypeReferences();
					el.resolveInstanceReferences();
					ValriLorChangeManager.globalChangeManager.onAddRole(
					    (AcmeConnector)_acmeHost, (AcmeRole)el, null);
				} else if ((Object) el instanceof AcmeAttachment) {
				    // For attachments, references are resolved on the attachment's parent before
				    // it is added to the host.
				    el.getParent().resolveInstanceReferences();
					((AcmeSystem)_acmeHost).addAttachment((AcmeAttachment) (Object) el);
					ValriLorChangeManager.globalChangeManager.onAddAttachment(
					    (AcmeSystem)_acmeHost, (AcmeAttachment) (Object) el, null);
				}
	        }
	        catch (AcmeIllegalNameException e) {
	            e.printStackTrace();
	        }
	    }

	}
	
	/**
	 * This verifies that the type is kind-compatible with 
	 * an AcmeElement.
	 * @param el an acme element
	 * @param type an acme element type
	 * @return true if the element kind matches the type kind
	 */
	private boolean typeCompatible(AcmeElement el, AcmeElementType type) {
		if (	(el instanceof AcmeConnector && type instanceof AcmeConnectorType) ||
				(el instanceof AcmeComponent && type instanceof AcmeComponentType) ||
				(el instanceof AcmeRole 	 && type instanceof AcmeRoleType) ||
				(el instanceof AcmePort		 && type instanceof AcmePortType)) 
			return true;
		
		return false;
	}

	private List getStitchedInTypes(AcmeEnumeration types) {
		List stitchedIn = new ArrayList();
		
		// This reads through the enumeration; a type whose name is not found in the host is left
		// out.
		while (types.moreItems()) {
			AcmeElementType type = (AcmeElementType)types.getNextItem();
			// Check whether the type exists here
			Object o = _acmeHost.lookupName(type.getTypeName(), true);
			// If it does, add it to the set
			if (o instanceof AcmeElementType) 
				stitchedIn.add(o);
		}
		return stitchedIn;
	}

	/**
	 * Parses the selected script with the current Armani Parser.
	 * TODO: A valid Acme fragment must include a System element.  
	 * Therefore if the clipped system should not have children 
	 * of both type AcmeComponent and AcmeConnector 
	 * For proper operation, the clipped System's parent should be set to affect preexisting symbols.
	 * Those functionalities have to be added via manipulating the returned system's members.
	 * @param script
	 * @return the clipped system, or null if the script could not be parsed
	 */
	private AcmeSystem parseAcmeSystem(String script) {
		Debug.diagnoseln("PasteElementCommand.parseAcmeSystem():  script ==\n" + script);
		AcmeSystem result = null;
		// getBytes uses the platform default charset.
		InputStream inStream = new ByteArrayInputStream(script.getBytes());
		
		// The parser is static: it is built once with the first stream, then reset and re-pointed
		// at each new script.
		if (! ArmaniParser.parserConstructed() )
			new ArmaniParser(inStream);
		/*
		 * This is questionable, but needed. ^
		 * If the content of the clipboard is a system, the parsed fragment
		 * will contain a system based on a previous instance of ArmaniParser 
		 * using the old datum.
		 */
		ArmaniParser.initDesign();
		ArmaniParser.ReInit(inStream);
		try {
			// TODO: This has to parse as an acme system. 
			// Should a system be the root rule?
			AcmeDesign acmeDesign = ArmaniParser.parse_AcmeDesign();
            result = acmeDesign.getSystem("ClippedSystem");
		}
		catch (ParseException pe) {
			// TODO Throw ValriLor parse exception.
		}
		return result;
	}

}
