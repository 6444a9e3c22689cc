/*
 * Adds or removes a family in a design, either a given family object or the families of a design
 * imported from a file, and announces each change through the global change manager. The command
 * type string chooses the action; any type other than ADD_FAMILY or REMOVE_FAMILY does nothing.
 * Only adds can be undone, by removing again. Execute asks the user to confirm a removal, while
 * redo does not.
 */
package ValriLor.model;

import ValriLor.util.ValriLorChangeManager;

import peltaZa.acmeParser.ParseException;
import peltaZa.core.container.AcmeEnumeration;
import peltaZa.core.exceptions.AcmeIllegalNameException;
import peltaZa.elements.AcmeDesign;
import peltaZa.elements.AcmeFamily;

import org.eclipse.gef.Request;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

public class FamilyCommand extends ModelCommand {
	AcmeFamily _family;
	AcmeDesign _design;
	Object _announcer;
	boolean _import;
	String _filename;

	private Request _request;
	
	public static final String ADD_FAMILY = "$AddFam$";
	public static final String REMOVE_FAMILY = "$DelFam$";
	
	public FamilyCommand(String type, AcmeFamily fam, AcmeDesign des, Object ann) {
		super(type);
		
		_family = fam;
		_design = des;
		// The request only carries the type string that execute, redo, undo and canUndo compare
		// against.
		_request = new Request(type);
		_announcer = ann;
		_import = false;
	}
	
	public FamilyCommand(String type, String file, AcmeDesign des, Object ann) {
		super(type);
		
		_family = null;
		_design = des;
		_request = new Request(type);
		_announcer = ann;
		_import = true;
		_filename = file;
	}
	
	/**
	 * Needs a design and either a family or a file name.
	 */
	public boolean canExecute() {
		if((_family == null && _filename == null)|| _design == null)
			return false;
		else
			return true;
	}
	
	public void execute() {
		if(_request.getType().equals(ADD_FAMILY)) {
			addFamily();
		} else if(_request.getType().equals(REMOVE_FAMILY)) {
			
			
			if(MessageDialog.openConfirm(Display.getDefault().getActiveShell(), "Confirm delete", "This command cannot be undone. Really remove family?"))
				removeFamily();
		}
	}
	
	public void redo() {
		if(_request.getType().equals(ADD_FAMILY))
			addFamily();
		else if(_request.getType().equals(REMOVE_FAMILY))
			removeFamily();
	}
	
	public void undo() {
		// A refused add (a taken name) removes nothing: the family of that name is another one.
		if(_request.getType().equals(ADD_FAMILY) && errorReason == null)
			removeFamily();
	}
	
	public boolean canUndo() {
		if(_request.getType().equals(ADD_FAMILY))
			return true;
		else
			return false;
	}
	
	protected void addFamily() {
		if (!_import) {
			try{
				_design.addFamily(_family);
				_family.setParentDesign(_design);
				ValriLorChangeManager.globalChangeManager.onAddFamily(_design, _family, _announcer);			
			} catch(AcmeIllegalNameException e) {
				errorReason = e;
			}
		} else {
			// The file is registered before resolving; if either parser rejects it, the import is
			// dropped again and the error is kept for checkError.
			_design.addDesignToImport(_filename);
			try {
				_design.resolveImportedDesigns();
				ValriLorChangeManager.globalChangeManager.onImportDesign(_design, _filename, _announcer);
			} catch (ParseException e) {
				errorReason = e;
				_design.removeImportedDesign(_filename);
			} catch (peltaZa.armaniParser.ParseException e) {
				errorReason = e;
				_design.removeImportedDesign(_filename);
			}
				
		}
	}
	
	protected void removeFamily() {
		if (_import) {
			removeImport(_design, _filename, _announcer);
			return;
		}
		// Removal goes by name, so whichever family of that name the design holds is the one
		// removed.
		_design.removeFamily(_family.getName());
		ValriLorChangeManager.globalChangeManager.onRemoveFamily(_design, _family, _announcer);
	}

	/**
	 * Drops the import of the file from the design and announces the removal of the imported
	 * design's families, so their pages close with it.
	 */
	static void removeImport(AcmeDesign design, String filename, Object announcer) {
		// The imported design is looked up before the import is dropped; if none is found for the
		// file, only the import is dropped and nothing is announced.
		AcmeDesign imported = design.getImportedDesign(filename);
		design.removeImportedDesign(filename);
		if (imported == null)
			return;
		AcmeEnumeration families = imported.getFamilies();
		while (families.moreItems())
			ValriLorChangeManager.globalChangeManager.onRemoveFamily(design, (AcmeFamily)families.getNextItem(), announcer);
	}

}
