/*
 * Keeps a mirrored copy of a design in step with its original by listening for model change events
 * and replaying each one on the mirror. changeModel drops events that do not concern the original
 * design, then switches on the event type code. For each code it finds the matching mirror
 * elements by rebuilding qualified names from the original elements, applies the add or remove to
 * the mirror, and reports that mirror change to the global change manager with itself as the
 * listener. Added elements come from the original's copy() or copyType() result. After the switch,
 * applyFilters walks the whole mirrored design once per filter, so the filters run again after
 * each replayed change. The three fields are set once in the constructor and read by both methods.
 */
package ValriLor.ui.editors.text.filters;

import ValriLor.util.AcmeModelChangeListener;
import ValriLor.util.ValriLorChangeManager;
import ValriLor.util.Helper;

import peltaZa.AcmeType;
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
import peltaZa.elements.AcmeFamily;
import peltaZa.elements.AcmeGroup;
import peltaZa.elements.AcmePort;
import peltaZa.elements.AcmePortType;
import peltaZa.elements.AcmeRole;
import peltaZa.elements.AcmeRoleType;
import peltaZa.elements.AcmeSystem;
import peltaZa.properties.AcmeProperty;
import peltaZa.properties.AcmePropertyBearer;
import peltaZa.properties.AcmePropertyType;
import peltaZa.representations.AcmeBinding;
import peltaZa.representations.AcmeBindingsMap;
import peltaZa.representations.AcmeRepresentation;
import peltaZa.tools.GraphWalker;
import peltaZa.tools.WalkerElementOperation;

/**
 * <p> Title: FilteredDesignSynchronizer </p>
 * 
 * <p> Description: Synchronize the filtered design with the base design. Changes
 * to the base design are replayed on the mirrored design, using the event data
 * to locate the matching mirror elements, and the filters are applied again
 * afterwards.
 * </p> 
 *
 */

public class FilteredDesignSynchronizer 
implements AcmeModelChangeListener
{
	/**
	 * Operations that applyFilters runs over the mirrored design, in array order. The array must
	 * be non-null because applyFilters reads its length; an empty array means no filtering takes
	 * place.
	 */
	private WalkerElementOperation _filters[];
	/**
	 * Design whose events are accepted; changeModel returns early for any event that Helper does
	 * not relate to this design.
	 */
	private AcmeDesign _origDesign;
	/**
	 * Design that receives the replayed changes and the filter walks. Its elements are found by
	 * the qualified names of the original elements, so each looked-up path must exist with the
	 * same name in both designs.
	 */
	private AcmeDesign _mirroredDesign;
	
	/**
	 * Keeps the given references as they are, with no checks, so a null filters array only fails
	 * later, when applyFilters reads it.
	 */
	public FilteredDesignSynchronizer(AcmeDesign orig, AcmeDesign mirror, WalkerElementOperation filters[])
	{
		_filters = filters;
		_origDesign = orig;
		_mirroredDesign = mirror;
	}
	
	/**
	 * Makes one full GraphWalker pass over every element of the mirror for each filter. With two
	 * filters the mirror is walked twice: first with _filters[0], then with _filters[1].
	 */
	protected void applyFilters()
	{
		for (int i = 0; i < _filters.length; i++)
		{
			GraphWalker.WalkOverAllElements(_mirroredDesign, _filters[i], 1);
		}
	}
	
	/**
	 * Handles each change event. Unless an exception is thrown, every accepted event ends in
	 * applyFilters, even when no case matches its type code or case 11 stops early, because break
	 * only leaves the switch. A cast that does not fit the event's target or source throws
	 * ClassCastException, and that exception goes to the caller.
	 */
	public void changeModel(ValriLorChangeManager.ValriLorChangeEvent evt)
	{
		// Events for other designs are neither replayed nor filtered.
		if (!Helper.eventRelatedToDesign(evt, _origDesign))
		{
			return;
		}
		
		try
		{
			// Event type codes; paired cases are the add and remove variants
			switch (evt.getEventType())
			{
				// Attachment events: the target is the system and the source is the attachment.
				// The mirror role and port are found by appending the attachment's role and port
				// name strings to the system's qualified name. For example, system Sys with role
				// string Conn.R gives the lookup path Sys.Conn.R.
				case 0 :
				case 14 :
				{
					// Basics
					AcmeSystem sys = (AcmeSystem)evt.getTarget();
					AcmeAttachment att = (AcmeAttachment)evt.getSource();
					// The mirror elements
					AcmeSystem mSys = (AcmeSystem)Helper.retrieveElementFromDesign(_mirroredDesign, sys.getQualifiedName());
					AcmeRole role = (AcmeRole)Helper.retrieveElementFromDesign(_mirroredDesign, sys.getQualifiedName() + "." + att.getRoleNameAsString());
					AcmePort port = (AcmePort)Helper.retrieveElementFromDesign(_mirroredDesign, sys.getQualifiedName() + "." + att.getPortNameAsString());
		
					// Code 0 adds the attachment. The listener receives a new AcmeAttachment built
					// from the same mirror port and role.
					if (evt.getEventType() == 0)
					{
						mSys.addAttachment(port, role);
						// Report the change with this synchronizer as the listener
						ValriLorChangeManager.globalChangeManager.onAddAttachment(mSys, new AcmeAttachment(port, role), this);
					}
					else if (evt.getEventType() == 14)
					{
						// Fetched before removal so that the listener receives the mirror's own
						// attachment object. The removal itself is requested with a new attachment
						// that holds the same port and role.
						AcmeAttachment mAtt = (AcmeAttachment)mSys.getAttachment(port, role);
						mSys.removeAttachment(new AcmeAttachment(port, role));
						ValriLorChangeManager.globalChangeManager.onRemoveAttachment(mSys, mAtt, this);
					}
					
					break;
				}
				// Binding events on a representation: the target is the representation and the
				// source is the binding. Each end of the binding is looked up in the mirror by its
				// own qualified name.
				case 1 :
				case 15 :
				{
					// Basics
					AcmeDesign data = (AcmeDesign)evt.getData();
					AcmeRepresentation rep = (AcmeRepresentation)evt.getTarget();
					AcmeBinding binding = (AcmeBinding)evt.getSource();
					// Mirror elements
					AcmeRepresentation mRep = (AcmeRepresentation)Helper.retrieveElementFromDesign(_mirroredDesign, rep.getQualifiedName());
					AcmeElement outer = (AcmeElement)Helper.retrieveElementFromDesign
						(_mirroredDesign, binding.getOuter().getQualifiedName());
					AcmeElement inner = (AcmeElement)Helper.retrieveElementFromDesign
						(_mirroredDesign, binding.getInner().getQualifiedName());
					// Add/remove
					if (evt.getEventType() == 1)
					{
						// The new binding joins the mirror outer and inner elements. It is added
						// to the mirror representation's abstraction map, which is used as an
						// AcmeBindingsMap.
						AcmeBinding newB = new AcmeBinding(outer, inner);
						((AcmeBindingsMap)mRep.getAbstractionMap()).addBinding(newB);
						ValriLorChangeManager.globalChangeManager.onAddBinding(mRep, newB, this);
					}
					else if (evt.getEventType() == 15)
					{
						// For removal, the bindings of the mirror map are scanned, and each
						// binding whose inner and outer equal the mirror ends is removed and
						// reported.
						AcmeEnumeration e =((AcmeBindingsMap)(mRep.getAbstractionMap())).getBindings();
						while (e.moreItems())
						{
							AcmeBinding b = (AcmeBinding)e.getNextItem();
							if (b.getInner().equals(inner) && b.getOuter().equals(outer))
							{
								((AcmeBindingsMap)mRep.getAbstractionMap()).removeBinding(b);
								ValriLorChangeManager.globalChangeManager.onRemoveBinding(mRep, b, this);
							}
						}
					}
					break;
				}
				// Component events under a system. Removal finds the mirror component at the
				// system path plus the component's simple name; for example, Root.Sys and Client
				// give Root.Sys.Client. Addition puts the result of the original's copy() into the
				// mirror system, not the original object.
				case 2 :
				case 16 :
				{
					// Basics
					AcmeSystem origSys = (AcmeSystem)evt.getTarget();
					AcmeComponent origComp = (AcmeComponent)evt.getSource();
					// Mirror Elements
					AcmeSystem mSys = (AcmeSystem)Helper.retrieveElementFromDesign(_mirroredDesign, origSys.getQualifiedName());
					
					if (evt.getEventType() == 16)
					{
						AcmeComponent mComp  = (AcmeComponent)Helper.retrieveElementFromDesign(_mirroredDesign, origSys.getQualifiedName() + "." + origComp.getName());
						mSys.removeComponent(mComp);
						ValriLorChangeManager.globalChangeManager.onRemoveComponent(mSys, mComp, this);
					}
					else if (evt.getEventType() == 2)
					{
						AcmeComponent mComp = (AcmeComponent)origComp.copy();
						mSys.addComponent(mComp);
						ValriLorChangeManager.globalChangeManager.onAddComponent(mSys, mComp, this);
					}
					break;
				}
				// Connector events follow the component case: removal uses a name lookup and
				// addition uses copy().
				case 3 :
				case 17 :
				{
					// Basics
					AcmeSystem origSys = (AcmeSystem)evt.getTarget();
					AcmeConnector origComp = (AcmeConnector)evt.getSource();
					// Mirror Elements
					AcmeSystem mSys = (AcmeSystem)Helper.retrieveElementFromDesign(_mirroredDesign, origSys.getQualifiedName());
					
					if (evt.getEventType() == 17)
					{
						AcmeConnector mComp  = (AcmeConnector)Helper.retrieveElementFromDesign(_mirroredDesign, origSys.getQualifiedName() + "." + origComp.getName());
						mSys.removeConnector(mComp);
						ValriLorChangeManager.globalChangeManager.onRemoveConnector(mSys, mComp, this);
					}
					else if (evt.getEventType() == 3)
					{
						AcmeConnector mComp = (AcmeConnector)origComp.copy();
						mSys.addConnector(mComp);
						ValriLorChangeManager.globalChangeManager.onAddConnector(mSys, mComp, this);
					}
					break;
				}
				// Group events are handled the same way as component and connector events.
				case 4 :
				case 18 :
				{
					// Basics
					AcmeSystem origSys = (AcmeSystem)evt.getTarget();
					AcmeGroup origComp = (AcmeGroup)evt.getSource();
					// Mirror Elements
					AcmeSystem mSys = (AcmeSystem)Helper.retrieveElementFromDesign(_mirroredDesign, origSys.getQualifiedName());
					
					if (evt.getEventType() == 18)
					{
						AcmeGroup mComp  = (AcmeGroup)Helper.retrieveElementFromDesign(_mirroredDesign, origSys.getQualifiedName() + "." + origComp.getName());
						mSys.removeGroup(mComp);
						ValriLorChangeManager.globalChangeManager.onRemoveGroup(mSys, mComp, this);
					}
					else if (evt.getEventType() == 4)
					{
						AcmeGroup mComp = (AcmeGroup)origComp.copy();
						mSys.addGroup(mComp);
						ValriLorChangeManager.globalChangeManager.onAddGroup(mSys, mComp, this);
					}
					break;
				}
				// Adding a group member: the group and the member are each looked up by their own
				// qualified names, so the member must already exist in the mirror. Code 19
				// performs the matching removal.
				case 5 :
				{
					// Basics
					AcmeGroup group = (AcmeGroup)evt.getTarget();
					AcmeElement member = (AcmeElement)evt.getSource();
					// The mirror elements
					AcmeGroup mGroup = (AcmeGroup)Helper.retrieveElementFromDesign(_mirroredDesign, group.getQualifiedName());
					AcmeElement mElement = (AcmeElement)Helper.retrieveElementFromDesign(_mirroredDesign, member.getQualifiedName());
					
					mGroup.addMember(mElement);
					ValriLorChangeManager.globalChangeManager.onAddMember(mGroup, mElement, this);
					
					break;
				}
				// Port events on a component. The port path is the component's qualified name plus
				// the port name.
				case 6 :
				case 20 :
				{
					// Basics
					AcmeComponent origSys = (AcmeComponent)evt.getTarget();
					AcmePort origComp = (AcmePort)evt.getSource();
					// Mirror Elements
					AcmeComponent mSys = (AcmeComponent)Helper.retrieveElementFromDesign(_mirroredDesign, origSys.getQualifiedName());
					
					if (evt.getEventType() == 20)
					{
						AcmePort mComp  = (AcmePort)Helper.retrieveElementFromDesign(_mirroredDesign, origSys.getQualifiedName() + "." + origComp.getName());
						mSys.removePort(mComp);
						ValriLorChangeManager.globalChangeManager.onRemovePort(mSys, mComp, this);
					}
					else if (evt.getEventType() == 6)
					{
						AcmePort mComp = (AcmePort)origComp.copy();
						mSys.addPort(mComp);
						ValriLorChangeManager.globalChangeManager.onAddPort(mSys, mComp, this);
					}
					break;
				}
				// Property events: the parent may be a property or an element, and whichever kind
				// it is supplies the qualified name that locates the mirror parent.
				case 7 :
				case 21 :
				{
					// Basics
					AcmePropertyBearer parent = (AcmePropertyBearer)evt.getTarget();
					AcmeProperty prop = (AcmeProperty)evt.getSource();
					// Mirror Elements
					String name = "";
					if (parent instanceof AcmeProperty)
					{
						name = ((AcmeProperty)parent).getQualifiedName();
					}
					else if (parent instanceof AcmeElement)
					{
						name = ((AcmeElement)parent).getQualifiedName();
					}
					AcmePropertyBearer mParent = (AcmePropertyBearer)Helper.retrieveElementFromDesign(_mirroredDesign, name);
					
					if (evt.getEventType() == 21)
					{
						// Removal goes by property name. The mirror property is fetched first so
						// that the listener receives the object taken out of the mirror.
						AcmeProperty mProp  = (AcmeProperty)mParent.getProperty(prop.getName());
						mParent.removeProperty(prop.getName());
						if (parent instanceof AcmePropertyBearer)
						{
							ValriLorChangeManager.globalChangeManager.onRemoveProperty((AcmePropertyBearer)mParent, mProp, this);
						}
					}
					else if (evt.getEventType() == 7)
					{
						// Addition puts the original property's copy() result under the mirror
						// parent.
						AcmeProperty mProp = (AcmeProperty)prop.copy();
						mParent.addProperty(mProp);
						if (mParent instanceof AcmePropertyBearer)
						{
							ValriLorChangeManager.globalChangeManager.onAddProperty((AcmePropertyBearer)mParent, mProp, this);
						}
					}
					break;
				}
				// Adding a representation: the mirror owner is found by qualified name and
				// receives copy() of the original representation. Code 22 performs the removal.
				case 8 :
				{
					// Basics
					AcmeElement element = (AcmeElement)evt.getTarget();
					AcmeRepresentation rep = (AcmeRepresentation)evt.getSource();
					// The mirror elements
					AcmeElement mElement = (AcmeElement)Helper.retrieveElementFromDesign(_mirroredDesign, element.getQualifiedName());
					AcmeRepresentation mRep = (AcmeRepresentation)rep.copy();
					
	
					mElement.addRepresentation(mRep);
					ValriLorChangeManager.globalChangeManager.onAddRepresentation(mElement, mRep, this);
					
					break;
				}
				// Role events on a connector. The role path is the connector's qualified name plus
				// the role name.
				case 9 :
				case 23 :
				{
					// Basics
					AcmeConnector origSys = (AcmeConnector)evt.getTarget();
					AcmeRole origComp = (AcmeRole)evt.getSource();
					// Mirror Elements
					AcmeConnector mSys = (AcmeConnector)Helper.retrieveElementFromDesign(_mirroredDesign, origSys.getQualifiedName());
					
					if (evt.getEventType() == 23)
					{
						AcmeRole mComp  = (AcmeRole)Helper.retrieveElementFromDesign(_mirroredDesign, origSys.getQualifiedName() + "." + origComp.getName());
						mSys.removeRole(mComp);
						ValriLorChangeManager.globalChangeManager.onRemoveRole(mSys, mComp, this);
					}
					else if (evt.getEventType() == 9)
					{
						AcmeRole mComp = (AcmeRole)origComp.copy();
						mSys.addRole(mComp);
						ValriLorChangeManager.globalChangeManager.onAddRole(mSys, mComp, this);
					}
					break;
				}
				// Adding a top-level system: the source's copy() goes straight into the mirrored
				// design, so no lookup is needed. Code 24 performs the removal.
				case 10 :
				{
					AcmeSystem system = (AcmeSystem)evt.getSource();
					AcmeSystem mSys = (AcmeSystem)system.copy();
	
					_mirroredDesign.addSystem(mSys);
					ValriLorChangeManager.globalChangeManager.onAddSystem(_mirroredDesign, mSys, this);
					
					break;
				}
				// Adding a type: property types are duplicated with copy() and element types with
				// copyType(). Any other kind leaves mType null and ends the case, yet the filters
				// still run after the switch.
				case 11 :
				{
					// Basics
					AcmeType type = (AcmeType)evt.getSource();
					// Get the copy
					AcmeType mType = null;
					if (type instanceof AcmePropertyType)
					{
						mType = (AcmePropertyType)((AcmePropertyType)type).copy();
					}
					else if (type instanceof AcmeElementType)
					{
						mType = (AcmeElementType)((AcmeElementType)type).copyType();
					}
					
					if (mType == null)
					{
						break;
					}
					
					// The target decides the owner: either the mirrored design itself, or the
					// mirror family found through the target family's type name.
					if (evt.getTarget() instanceof AcmeDesign)
					{
						_mirroredDesign.addType(mType);
						ValriLorChangeManager.globalChangeManager.onAddType(_mirroredDesign, mType, this);
					}
					else
					{
						AcmeFamily fam = (AcmeFamily)evt.getTarget();
						AcmeFamily mFam = (AcmeFamily)_mirroredDesign.getFamily(fam.getTypeName());
						mFam.addType(mType);
						ValriLorChangeManager.globalChangeManager.onAddType(mFam, mType, this);
					}
					
					break;
				}
				// Assigning a family records the mirror family, found by name on the mirrored
				// design, as a declared type of the mirror system. Code 28 undoes this.
				case 12 :
				{
					// Basics
					AcmeSystem system = (AcmeSystem)evt.getTarget();
					AcmeFamily family = (AcmeFamily)evt.getSource();
					// The mirror elements
					AcmeSystem mSys = (AcmeSystem)Helper.retrieveElementFromDesign(_mirroredDesign, system.getQualifiedName());
					AcmeFamily mFam = _mirroredDesign.getFamily(family.getName());
					mSys.addDeclaredType(mFam);
					ValriLorChangeManager.globalChangeManager.onAssignFamily(mSys, mFam, this);
	
					break;
				}
				// Type assignment: a target that is itself an element type gets a supertype link;
				// any other target element gets the type directly.
				case 13 :
				{
					AcmeElementType type = (AcmeElementType)evt.getSource();
					// Handle extends separately
					if (evt.getTarget() instanceof AcmeElementType)
					{
						AcmeElementType target = (AcmeElementType)evt.getTarget();
						AcmeElementType mTarget = (AcmeElementType)Helper.retrieveElementFromDesign
							(_mirroredDesign, ((AcmeElement)target).getQualifiedName());
						// The mirror type is resolved by name with lookupName, passing true,
						// rather than copied, so it must already be reachable from the mirror
						// target.
						AcmeElementType mType = (AcmeElementType)mTarget.lookupName(type.getTypeName(), true);
						mTarget.addSuperType(mType);
						ValriLorChangeManager.globalChangeManager.onAssignType(mTarget, mType, this);
					}
					else
					{
						AcmeElement target = (AcmeElement)evt.getTarget();
						AcmeElement mTarget = (AcmeElement)Helper.retrieveElementFromDesign(_mirroredDesign, target.getQualifiedName());
						AcmeElementType mType = (AcmeElementType)mTarget.lookupName(type.getTypeName(), true);
						// Declared and instantiated are tested separately on the original element,
						// so the mirror gets whichever of the two links, or both, the original
						// has.
						if (target.declaresType(type))
						{
							mTarget.addDeclaredType(mType);
						}
						if (target.instantiatesType(type))
						{
							mTarget.addInstantiatedType(mType);
						}
						ValriLorChangeManager.globalChangeManager.onAssignType(mTarget, mType, this);
					}
					break;
				}
				// Removing a group member, the reverse of code 5. Both the group and the member
				// are found by qualified name.
				case 19 :
				{
					// Basics
					AcmeGroup group = (AcmeGroup)evt.getTarget();
					AcmeElement element = (AcmeElement)evt.getSource();
					// The mirror elements
					AcmeGroup mGroup = (AcmeGroup)Helper.retrieveElementFromDesign(_mirroredDesign, group.getQualifiedName());
					AcmeElement mElement = (AcmeElement)Helper.retrieveElementFromDesign(_mirroredDesign, element.getQualifiedName());
					
					mGroup.removeMember(mElement);
					ValriLorChangeManager.globalChangeManager.onRemoveMember(mGroup, mElement, this);
					
					break;
				}
				// Removing a representation by name. The mirror representation is fetched first so
				// that the listener receives the removed object.
				case 22 :
				{
					// Basics
					AcmeElement element = (AcmeElement)evt.getTarget();
					AcmeRepresentation rep = (AcmeRepresentation)evt.getSource();
					// The mirror elements
					AcmeElement mElement = (AcmeElement)Helper.retrieveElementFromDesign(_mirroredDesign, element.getQualifiedName());
					// Get the representation from the target
					AcmeRepresentation mRep = (AcmeRepresentation)mElement.getRepresentation(rep.getName());
					mElement.removeRepresentation(rep.getName());
					ValriLorChangeManager.globalChangeManager.onRemoveRepresentation(mElement, mRep, this);
					
					break;
				}
				// Removing a top-level system: the system is found in the mirror by its simple
				// name, because systems sit directly in the design.
				case 24 :
				{
					AcmeSystem system = (AcmeSystem)evt.getSource();
					AcmeSystem mSys = (AcmeSystem)_mirroredDesign.getSystem(system.getName());
					
					_mirroredDesign.removeSystem(mSys);
					ValriLorChangeManager.globalChangeManager.onRemoveSystem(_mirroredDesign, mSys, this);
					
					break;
				}
				// Removing a type: the target decides whether the type is taken from the mirrored
				// design or from the mirror family with the same name; either way the type is
				// found by its type name.
				case 25 :
				{
					// Basics
					AcmeType type = (AcmeType)evt.getSource();
					if (evt.getTarget() instanceof AcmeDesign)
					{
						AcmeType mType = (AcmeType)_mirroredDesign.getType(type.getTypeName());
						_mirroredDesign.removeType(mType);
						ValriLorChangeManager.globalChangeManager.onRemoveType(_mirroredDesign, mType, this);
					}
					else
					{
						AcmeFamily mFam = (AcmeFamily)_mirroredDesign.getFamily(((AcmeFamily)evt.getTarget()).getName());
						AcmeType mType = mFam.getType(type.getTypeName());
						mFam.removeType(mType);
						ValriLorChangeManager.globalChangeManager.onRemoveType(mFam, mType, this);
					}
					
					break;
				}
				// Unassigning a family removes the mirror family from the mirror system's declared
				// types, the reverse of code 12.
				case 28 :
				{
					// Basics
					AcmeSystem system = (AcmeSystem)evt.getTarget();
					AcmeFamily family = (AcmeFamily)evt.getSource();
					// The mirror elements
					AcmeSystem mSys = (AcmeSystem)Helper.retrieveElementFromDesign(_mirroredDesign, system.getQualifiedName());
					AcmeFamily mFam = _mirroredDesign.getFamily(family.getName());
					
					
					mSys.removeDeclaredType(mFam);
					ValriLorChangeManager.globalChangeManager.onUnAssignFamily(mSys, mFam, this);
	
					break;
				}
				// Unassigning a type is the reverse of code 13. For an element, both the declared
				// and the instantiated links are removed, whichever of them was set.
				case 29 :
				{
					AcmeType type = (AcmeType)evt.getSource();
					if (evt.getTarget() instanceof AcmeElementType)
					{
						AcmeElementType target = (AcmeElementType)evt.getTarget();
						AcmeElementType mTarget = (AcmeElementType)Helper.retrieveElementFromDesign(_mirroredDesign, ((AcmeElement)target).getQualifiedName());
						AcmeElementType mType = (AcmeElementType)mTarget.lookupName(type.getTypeName(), true);
						mTarget.removeSuperType(mType);
						ValriLorChangeManager.globalChangeManager.onUnAssignType(mTarget, mType, this);
					}
					else
					{
						AcmeElement target = (AcmeElement)evt.getTarget();
						AcmeElement mTarget = (AcmeElement)Helper.retrieveElementFromDesign(_mirroredDesign, target.getQualifiedName());
						AcmeElementType mType = (AcmeElementType)mTarget.lookupName(type.getTypeName(), true);
						mTarget.removeDeclaredType(mType);
						mTarget.removeInstantiatedType(mType);
						ValriLorChangeManager.globalChangeManager.onUnAssignType(mTarget, mType, this);
					}
					break;
				}
				
				// Cases 32 to 35 add an element type to a family. The original's copyType() result
				// goes into the mirror family found by qualified name, and the listener call is
				// made for that kind of type; the cast there throws ClassCastException if the
				// source is of another kind.
				case 32 :
				{
					AcmeFamily origFamily = (AcmeFamily)evt.getTarget();
					AcmeElementType origCT = (AcmeElementType)evt.getSource();
					AcmeElementType mCT = origCT.copyType();
					AcmeFamily mFamily = (AcmeFamily)Helper.retrieveElementFromDesign(_mirroredDesign, origFamily.getQualifiedName());
					mFamily.addType(mCT);
	                ValriLorChangeManager.globalChangeManager.onAddComponentType(mFamily, (AcmeComponentType)mCT, this);
					break;
				}
		
				case 33 :
				{
					AcmeFamily origFamily = (AcmeFamily)evt.getTarget();
					AcmeElementType origCT = (AcmeElementType)evt.getSource();
					AcmeElementType mCT = origCT.copyType();
					AcmeFamily mFamily = (AcmeFamily)Helper.retrieveElementFromDesign(_mirroredDesign, origFamily.getQualifiedName());
					mFamily.addType(mCT);
					ValriLorChangeManager.globalChangeManager.onAddConnectorType(mFamily, (AcmeConnectorType)mCT, this);
					break;
				}
		
				case 34 :
				{
					AcmeFamily origFamily = (AcmeFamily)evt.getTarget();
					AcmeElementType origCT = (AcmeElementType)evt.getSource();
					AcmeElementType mCT = origCT.copyType();
					AcmeFamily mFamily = (AcmeFamily)Helper.retrieveElementFromDesign(_mirroredDesign, origFamily.getQualifiedName());
					mFamily.addType(mCT);
					ValriLorChangeManager.globalChangeManager.onAddPortType(mFamily, (AcmePortType)mCT, this);
					
					break;
				}
		
				case 35 :
				{
					AcmeFamily origFamily = (AcmeFamily)evt.getTarget();
					AcmeElementType origCT = (AcmeElementType)evt.getSource();
					AcmeElementType mCT = origCT.copyType();
					AcmeFamily mFamily = (AcmeFamily)Helper.retrieveElementFromDesign(_mirroredDesign, origFamily.getQualifiedName());
					mFamily.addType(mCT);
					ValriLorChangeManager.globalChangeManager.onAddRoleType(mFamily, (AcmeRoleType)mCT, this);
					break;
				}
		
				// Property types are duplicated with copy() instead of copyType().
				case 36 :
				{
					AcmeFamily origFamily = (AcmeFamily)evt.getTarget();
					AcmePropertyType origCT = (AcmePropertyType)evt.getSource();
					AcmePropertyType mCT = (AcmePropertyType)origCT.copy();
					AcmeFamily mFamily = (AcmeFamily)Helper.retrieveElementFromDesign(_mirroredDesign, origFamily.getQualifiedName());
					mFamily.addType(mCT);
					ValriLorChangeManager.globalChangeManager.onAddPropertyType(mFamily, mCT, this);
					break;
				}
		
				// Cases 37 to 41 remove a type from a family. Unlike the add cases, the mirror
				// type is looked up by the original type's qualified name and then removed from
				// the mirror family.
				case 37 :
				{
					AcmeFamily origFamily = (AcmeFamily)evt.getTarget();
					AcmeElementType origCT = (AcmeElementType)evt.getSource();
					AcmeElementType mCT = (AcmeElementType)Helper.retrieveElementFromDesign(_mirroredDesign, ((AcmeElement)origCT).getQualifiedName());
					AcmeFamily mFam = (AcmeFamily)Helper.retrieveElementFromDesign(_mirroredDesign, origFamily.getQualifiedName());
					mFam.removeType(mCT);
					ValriLorChangeManager.globalChangeManager.onRemoveConnectorType(mFam, (AcmeConnectorType)mCT, this);
					break;
				}
		
				case 38 :
				{
					AcmeFamily origFamily = (AcmeFamily)evt.getTarget();
					AcmeElementType origCT = (AcmeElementType)evt.getSource();
					AcmeElementType mCT = (AcmeElementType)Helper.retrieveElementFromDesign(_mirroredDesign, ((AcmeElement)origCT).getQualifiedName());
					AcmeFamily mFam = (AcmeFamily)Helper.retrieveElementFromDesign(_mirroredDesign, origFamily.getQualifiedName());
					mFam.removeType(mCT);
					ValriLorChangeManager.globalChangeManager.onRemoveComponentType(mFam, (AcmeComponentType)mCT, this);
					break;
				}
		
				case 39 :
				{
					AcmeFamily origFamily = (AcmeFamily)evt.getTarget();
					AcmeElementType origCT = (AcmeElementType)evt.getSource();
					AcmeElementType mCT = (AcmeElementType)Helper.retrieveElementFromDesign(_mirroredDesign, ((AcmeElement)origCT).getQualifiedName());
					AcmeFamily mFam = (AcmeFamily)Helper.retrieveElementFromDesign(_mirroredDesign, origFamily.getQualifiedName());
					mFam.removeType(mCT);
					ValriLorChangeManager.globalChangeManager.onRemovePortType(mFam, (AcmePortType)mCT, this);
					break;
				}
		
				case 40 :
				{
					AcmeFamily origFamily = (AcmeFamily)evt.getTarget();
					AcmeElementType origCT = (AcmeElementType)evt.getSource();
					AcmeElementType mCT = (AcmeElementType)Helper.retrieveElementFromDesign(_mirroredDesign, ((AcmeElement)origCT).getQualifiedName());
					AcmeFamily mFam = (AcmeFamily)Helper.retrieveElementFromDesign(_mirroredDesign, origFamily.getQualifiedName());
					mFam.removeType(mCT);
					ValriLorChangeManager.globalChangeManager.onRemoveRoleType(mFam, (AcmeRoleType)mCT, this);
					break;
				}
		
				case 41 :
				{
					AcmeFamily origFamily = (AcmeFamily)evt.getTarget();
					AcmePropertyType origCT = (AcmePropertyType)evt.getSource();
					AcmePropertyType mCT = (AcmePropertyType)Helper.retrieveElementFromDesign(_mirroredDesign, origCT.getQualifiedName());
					AcmeFamily mFam = (AcmeFamily)Helper.retrieveElementFromDesign(_mirroredDesign, origFamily.getQualifiedName());
					mFam.removeType(mCT);
					ValriLorChangeManager.globalChangeManager.onRemovePropertyType(mFam, mCT, this);
					break;
				}
				
				// Adding a family: the original family's copyType() result goes directly into the
				// mirrored design.
				case 42 :
				{
					AcmeFamily family = (AcmeFamily)evt.getSource();
					AcmeFamily mFam = (AcmeFamily)family.copyType();
					
					_mirroredDesign.addFamily(mFam);
					ValriLorChangeManager.globalChangeManager.onAddFamily(_mirroredDesign, mFam, this);
					break;
				}
				
				// Removing a family: the family is found and removed by name, and the found object
				// is kept for the listener call.
				case 43 :
				{
					AcmeFamily family = (AcmeFamily)evt.getSource();
					AcmeFamily mFam = (AcmeFamily)_mirroredDesign.getFamily(family.getName());
	
					_mirroredDesign.removeFamily(mFam.getName());
					ValriLorChangeManager.globalChangeManager.onRemoveFamily(_mirroredDesign, mFam, this);
					break;
				}
			}
		
			// Reached after any handled or unmatched type code, so the mirror is filtered again
			// after each accepted event.
			applyFilters();
		}
		catch (AcmeIllegalNameException e)
		{
			// The exception is only printed. The rest of the case and applyFilters are skipped for
			// this event.
			e.printStackTrace();
		}

		
	}
}
