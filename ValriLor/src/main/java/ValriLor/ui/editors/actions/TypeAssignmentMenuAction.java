/*
 * Builds context submenus that assign or unassign types and families on the Acme elements selected
 * in the diagram, and runs the chosen entry. The group instance decides whether it is enabled from
 * the selection and from the system held by the editor's root edit part. Its buildMenu creates or
 * reuses leaf instances, each holding one type and the edit parts selected at build time. Running
 * a leaf turns that pair into a single TypeAssignmentCommand, or, when several parts are selected,
 * into a ModelCompoundCommand with one such command per element. Unassign entries are the types
 * that all selections share; assign entries come from the first selection's available types.
 */
package ValriLor.ui.editors.actions;

import ValriLor.model.ModelCompoundCommand;
import ValriLor.model.TypeAssignmentCommand;
import ValriLor.ui.editors.DiagramEditor;
import ValriLor.ui.editors.diagram.parts.ElementEditPart;
import ValriLor.ui.editors.diagram.parts.SystemEditPart;
import ValriLor.util.IMenuBuilder;

import peltaZa.AcmeObject;
import peltaZa.core.container.AcmeEnumeration;
import peltaZa.core.filters.AcmeObjectFilter;
import peltaZa.core.filters.ComponentTypeEnumFilter;
import peltaZa.core.filters.ConnectorTypeEnumFilter;
import peltaZa.core.filters.PortTypeEnumFilter;
import peltaZa.core.filters.RoleTypeEnumFilter;
import peltaZa.elements.AcmeComponent;
import peltaZa.elements.AcmeConnector;
import peltaZa.elements.AcmeElement;
import peltaZa.elements.AcmeElementType;
import peltaZa.elements.AcmeFamily;
import peltaZa.elements.AcmePort;
import peltaZa.elements.AcmeRole;
import peltaZa.elements.AcmeSystem;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editparts.AbstractEditPart;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;

public class TypeAssignmentMenuAction extends SelectionAction implements
		IMenuBuilder {

	 /**
	  * Leaf actions keyed by type, with one table for assign entries and one for unassign entries,
	  * so repeated builds reuse the same objects.
	  */
	 private Map _assignActionCache = new Hashtable();
	 private Map _unassignActionCache = new Hashtable();

	private Request _request;

	/**
	 * True for the group instance; leaves built by buildMenu clear it, which gates run and
	 * getCommand.
	 */
	private boolean isGroupAction = true;
	private AcmeElementType _targetType;
	/**
	 * The selection list captured at the last menu build; getCommand reads the models of these
	 * edit parts.
	 */
	private List _targetElements;

	public TypeAssignmentMenuAction(IEditorPart editor, String type) {
		super(editor);
		if (type.equals("$AssignType$"))
			setText("Assign Type");
		else if(type.equals("$UnAssignType$"))
			setText("Unassign Type");
		else if (type.equals("$UnAssignFamily$"))
			setText("Unassign Family");
		else if (type.equals("$AssignFamily$"))
			setText("Assign Family");
		setId(type);
		_request = new Request(type);


	}

	/**
	 * Leaf actions are always enabled. The group "Assign Family" action stays enabled for the system
	 * (an empty selection or the single system edit part) even when no family is available, so its
	 * menu can still offer the import entry.
	 */
	protected boolean calculateEnabled() {
		if (isGroupAction == false)
			return true;
		if(isGroupAction && _request.getType().equals("$AssignFamily$")
				&& (getSelectedObjects().size() == 0
				|| (getSelectedObjects().size() == 1 && getSelectedObjects().get(0) instanceof SystemEditPart)))
			return true;
		// Otherwise the action is enabled if either the system-level check or the element-level
		// check passes.
		if (calculateFamilyEnabled() || calculateElementEnabled())
			return true;
		return false;
	}

	/**
	 * Applies only when nothing is selected or the single selection is the system edit part, and
	 * the system comes from the editor's root edit part. Assign needs at least one family
	 * available to the system, while unassign needs at least one type declared on it. Any other
	 * selection, editor or key returns false.
	 */
	protected boolean calculateFamilyEnabled() {
		if ((getSelectedObjects().size() == 0)
				|| (getSelectedObjects().size() == 1 && getSelectedObjects().get(
						0) instanceof SystemEditPart)) {
			IEditorPart ep = (IEditorPart)getWorkbenchPart();
			if (ep instanceof DiagramEditor
					&& ((DiagramEditor) ep).getRootEditPart() != null) {
				DiagramEditor de = (DiagramEditor) ep;
				AcmeSystem system = (AcmeSystem) de.getRootEditPart()
						.getModel();
				if (_request.getType().equals("$AssignFamily$")) {
					if (getAvailableTypes(system).getSize() != 0)
						return true;
				} else if (_request.getType().equals("$UnAssignFamily$")) {
					if (system.getDeclaredTypes().getSize() != 0)
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * Judges from the first selection, whose model must be a non-system component, connector, port
	 * or role with at least one available type.
	 */
	protected boolean calculateElementEnabled() {
		if (getSelectedObjects().size() > 0) {
			Object selObj = getSelectedObjects().get(0);

			AcmeElement selection = null;
			if (selObj instanceof ElementEditPart) {
				Object obj = ((ElementEditPart) selObj).getModel();
				if (obj instanceof AcmeElement && !(obj instanceof AcmeSystem)) {
					selection = (AcmeElement) obj;

					if(getAvailableTypes(selection).getSize() == 0)
						return false;

					if (selection instanceof AcmeComponent
							|| selection instanceof AcmeConnector
							|| selection instanceof AcmePort
							|| selection instanceof AcmeRole) {
						if (_request.getType().equals("$AssignType$")) {
							// With several parts selected, assign is enabled only if every model
							// has exactly the first model's class: two components pass, but a
							// component together with a port fails.
							if(getSelectedObjects().size() > 1) {
								EditPart ep = (EditPart) getSelectedObjects().get(0);
								if(ep.getModel() instanceof AcmeElement) {
									AcmeElement same = (AcmeElement) ep.getModel();
									boolean ok = true;
									for(int i=1; i<getSelectedObjects().size();i++) {
										ep = (EditPart) getSelectedObjects().get(i);
										if(!ep.getModel().getClass().equals(same.getClass()))
											ok = false;
									}							
									return ok;	
								}
							}
							return true;
						} else if (_request.getType().equals("$UnAssignType$")) {
							// Unassign needs at least one type shared by every selection.
							if (getSharedTypes(getSelectedObjects()).size() > 0)
								return true;
						}
					}
				}
			}

		}
		return false;
	}

	protected void setIndividualAction() {
		isGroupAction = false;
	}

	/**
	 * Narrows the element's available types to its own kind, or to families for a system; any
	 * other element kind gets no candidates.
	 */
	protected AcmeEnumeration getAvailableTypes(AcmeElement element) {
		AcmeEnumeration types = element.getAvailableTypes();
		if (element instanceof AcmeComponent) {
			types = types.castToAcmeVector().enumerate(
					new ComponentTypeEnumFilter());
		} else if (element instanceof AcmeConnector) {
			types = types.castToAcmeVector().enumerate(
					new ConnectorTypeEnumFilter());
		} else if (element instanceof AcmePort) {
			types = types.castToAcmeVector().enumerate(
					new PortTypeEnumFilter());
		} else if (element instanceof AcmeRole) {
			types = types.castToAcmeVector().enumerate(new RoleTypeEnumFilter());
		} else if (element instanceof AcmeSystem) {
			types = types.castToAcmeVector().enumerate(new AcmeObjectFilter() {
				public boolean test(AcmeObject o) {
					return (o instanceof AcmeFamily);
				}
			});
		} else
			types = new AcmeEnumeration();
		return types.castToAcmeSetVector().enumerate();
	}

	/**
	 * Starts from the first selection's declared plus instantiated types and intersects them with
	 * the same union from each later edit part whose model is an element. Other selections are
	 * skipped and do not shrink the set: for example {A,B} followed by {B,C} gives {B}. The first
	 * item is cast without a check, so it must be an ElementEditPart.
	 */
	protected Set getSharedTypes(List selections) {
		Set sharedTypes = new HashSet();
		if (selections.size() > 0) {
			AcmeElement baseElement = (AcmeElement) ((ElementEditPart) selections
					.get(0)).getModel();
			sharedTypes = convertAcmeEnumerationToSet(baseElement
					.getDeclaredTypes());
			sharedTypes.addAll(convertAcmeEnumerationToSet(baseElement
					.getInstantiatedTypes()));
			for (int i = 1; i < selections.size(); i++) {
				Object model = null;
				if (selections.get(i) instanceof AbstractEditPart) {
					AbstractEditPart ep = (AbstractEditPart) selections.get(i);
					model = ep.getModel();
					if (model != null && model instanceof AcmeElement) {
						AcmeElement elem = (AcmeElement) model;
						Set types = convertAcmeEnumerationToSet(elem.getDeclaredTypes());
						types.addAll(convertAcmeEnumerationToSet(elem.getInstantiatedTypes()));
						sharedTypes = intersect(sharedTypes, types);
					}
				}
			}
			return sharedTypes;
		}
		return sharedTypes;
	}

	/**
	 * Builds a new set holding the members of set1 that set2 also contains; neither input is
	 * changed.
	 */
	private static Set intersect(Set set1, Set set2) {
		Set ret = new HashSet();
		for (Iterator i = set1.iterator(); i.hasNext();) {
			Object o = i.next();
			if (set2.contains(o))
				ret.add(o);
		}
		return ret;
	}

	/**
	 * Reads items until moreItems reports false, so repeated items collapse into one.
	 */
	private static Set convertAcmeEnumerationToSet(AcmeEnumeration enumeration) {
		Set ret = new HashSet();
		while (enumeration.moreItems())
			ret.add(enumeration.getNextItem());
		return ret;
	}

	/**
	 * Returns an empty menu unless the first selection is an ElementEditPart whose model is an
	 * element.
	 */
	public IMenuManager buildMenu() {
		MenuManager manager = new MenuManager(getText());
		if (getSelectedObjects().size() == 0)
			return manager;

		if (getSelectedObjects().get(0) instanceof ElementEditPart) {
			ElementEditPart ep = (ElementEditPart) getSelectedObjects().get(0);
			if (ep.getModel() instanceof AcmeElement) {
				AcmeElement element = (AcmeElement) ep.getModel();
				if (_request.getType().equals("$UnAssignType$")
						|| _request.getType().equals("$UnAssignFamily$")) {

					// Both unassign keys list the types common to all selected elements.
					Set types = getSharedTypes(getSelectedObjects());
					
					Iterator i = types.iterator();
					while (i.hasNext()) {
						AcmeElementType type = (AcmeElementType)i.next();
						TypeAssignmentMenuAction action = null;
							if (_unassignActionCache.containsKey(type)) {
								action = (TypeAssignmentMenuAction) _unassignActionCache.get(type);	
							} else {
								action = new TypeAssignmentMenuAction(
										(IEditorPart)getWorkbenchPart(), (String) _request.getType());
								action.setIndividualAction();
								action._targetType = type;
								_unassignActionCache.put(type, action);
							}
							// Every build points the leaf at the current selection list, so a
							// cached leaf acts on whatever is selected now.
							action._targetElements = getSelectedObjects();
							action.setText(type.getTypeName());
							manager.add(action);
					}
					return manager;
				}
				if (_request.getType().equals("$AssignType$")
						|| _request.getType().equals("$AssignFamily$")) {
					// Assign candidates come only from the first selected element;
					// calculateElementEnabled limits multi-selection assign to parts whose models
					// share one class.
					AcmeEnumeration types = getAvailableTypes(element);
					while (types.moreItems()) {
						AcmeElementType type = (AcmeElementType) types
								.getNextItem();
						TypeAssignmentMenuAction action = null;
						if (_assignActionCache.containsKey(type)) {
							action = (TypeAssignmentMenuAction) _assignActionCache.get(type);
						} else {
							action = new TypeAssignmentMenuAction(
									(IEditorPart)getWorkbenchPart(), (String) _request.getType());
							action.setIndividualAction();
							action._targetType = type;
							_assignActionCache.put(type, action);
						}
						action._targetElements = getSelectedObjects();
						action.setText(type.getTypeName());
						manager.add(action);
					}

					// The import entry is added after the family candidates.
					if (_request.getType().equals("$AssignFamily$")) {
						// add an Import action at the end of the menu
						ImportFamilyAction action = new ImportFamilyAction(
								(IEditorPart)getWorkbenchPart());
						manager.add(action);
					}
					return manager;

				}
			}
		}
		return manager;
	}
	
	/**
	 * Only leaves act; unassigning a family first asks for confirmation, and cancelling leaves the
	 * model untouched.
	 */
	public void run() {
		if (isGroupAction == false) {
			if (_request.getType().equals("$UnAssignFamily$")) {
				// This is a dangerous method, warn user
				if (MessageDialog.openConfirm(Display.getDefault()
						.getActiveShell(), "Command confirm",
						"This command cannot be undone"))
					execute(getCommand());
			} else
				execute(getCommand());
		}
	}
	
	
	/**
	 * Requires a prior menu build to have set _targetElements. A single target becomes one command
	 * built from its ElementEditPart model. Several targets become a compound named by the request
	 * key, with one command for each edit part whose model is an element; other entries are
	 * skipped.
	 */
	protected Command getCommand() {
		if (isGroupAction == false) {
			if(_targetElements.size() == 1) {
				Command command = new TypeAssignmentCommand (
						(String) _request.getType(), 
						(AcmeElement)((ElementEditPart) _targetElements.get(0)).getModel(), 
						_targetType, true, null);
				
				return command;
			} else {
				ModelCompoundCommand command = new ModelCompoundCommand((String)_request.getType());
				Iterator i = _targetElements.iterator();
				while(i.hasNext()) {
					Object next = i.next();
					if (!(next instanceof EditPart)
							|| !(((EditPart) next).getModel() instanceof AcmeElement))
						continue;
					AcmeElement element = (AcmeElement)((EditPart) next).getModel();
					command.add(new TypeAssignmentCommand(
							(String) _request.getType(), element, 
							_targetType, true, null));
				}

				return command;
			}
		}
		
		return null;
	}
}
