package peltaZa.tools.junli;

import peltaZa.core.container.AcmeEnumeration;
import peltaZa.core.exceptions.AcmeException;
import peltaZa.core.exceptions.AcmeIllegalNameException;
import peltaZa.core.globals.ConstantTypes;
import peltaZa.core.io.AcmeOutputStream;
import peltaZa.elements.AcmeAttachment;
import peltaZa.elements.AcmeComponent;
import peltaZa.elements.AcmeComponentType;
import peltaZa.elements.AcmeFamily;
import peltaZa.elements.AcmePort;
import peltaZa.elements.AcmeRole;
import peltaZa.elements.AcmeSystem;
import peltaZa.properties.AcmeProperty;
import peltaZa.properties.AcmeSet;
import peltaZa.properties.SetType;
import peltaZa.representations.AcmeRepresentation;
import peltaZa.typeManagement.AcmeTypeManager;

/**
 * Walks every combination of safety, complex and baseline variants for the ARC components of a
 * system and typechecks each combination.
 */
public class ArcAnalyzer {
    // flags to tag the variant 
    protected static final int SAFETY_VARIANT = 1;
    /**
     * These three tags select both the variant name to look up and the name restored afterwards.
     */
    protected static final int BASELINE_VARIANT = 2;
    protected static final int COMPLEX_VARIANT = 3;

    
    // names of component proxies will forthwith be canonicalized to these names.
    protected static final String safetyVariantName = "safety";
    protected static final String complexVariantName = "complex";
    protected static final String baselineVariantName = "baseline";

    // style and types resolved from the system under analysis
    protected AcmeFamily arcStyle = null;
    /**
     * Static because compIsArc is static, so each evalAllArcConfigurations call overwrites the
     * type every analyzer instance sees; compIsArc depends on it being resolved first.
     */
    protected static AcmeComponentType ARC_ComponentType = null;
    protected AcmeComponentType ReplacementUnitType = null;

    protected AcmeSet validConfigSet = null;
    protected SetType validConfigSetType = null;

       
    // constructor
    public ArcAnalyzer() {
	validConfigSet = new AcmeSet();
    }

    /**
     * Resolves the ARC style and types, collects the ARC components of a copy of sys and recurses
     * over them, leaving sys itself unchanged apart from any property lookup.
     */
    public void evalAllArcConfigurations(AcmeSystem sys) {
	AcmeSystem originalSys = sys;
	String origSysName = sys.getName();

	// initialize validConfigSet
	validConfigSet  = new AcmeSet();


	// create a copy to compute on.
	AcmeSystem testSys = (AcmeSystem)sys.copy();
	// The copy is given the original's parent design so that name lookups from the copy resolve
	// the same way.
	testSys.setParentDesign(originalSys.getParentDesign());
	
	// a block of style-specific initializations...
	{
	    // try resolve style and component type, if not, then issue warning
	    Object foundObj = null;

	    // Lookups run on the original system, and a failed lookup only warns and leaves the field
	    // null, so later type tests run against a null type.
	    foundObj = sys.lookupName("ARC", true);
	    if (foundObj instanceof AcmeFamily) {
		arcStyle = (AcmeFamily)foundObj;
	    } else {
		arcStyle = null;
		System.err.println("Warning -- unable to resolve style \"ARC\"");
	    }

	    // This must be resolved before the loop below, because compIsArc reads it.
	    foundObj = sys.lookupName("ARC_Component", true);
	    if (foundObj instanceof AcmeComponentType) {
		ARC_ComponentType = (AcmeComponentType)foundObj;
	    } else {
		ARC_ComponentType = null;
		System.err.println("Warning -- unable to resolve Component Type \"ARC_Component\"");
	    }

	    foundObj = sys.lookupName("ReplacementUnit", true);
	    if (foundObj instanceof AcmeComponentType) {
		ReplacementUnitType = (AcmeComponentType)foundObj;
	    } else {
		ReplacementUnitType = null;
		System.err.println("Warning -- unable to resolve Component Type \"ReplacementUnit\"");
	    }
	}


	// make arr of components to excercise
	AcmeEnumeration compsEnum = testSys.getComponents();

	// Sized to the component count, which is the largest number of ARC components possible.
	AcmeEnumeration arcsEnum = new AcmeEnumeration(compsEnum.getSize());
	while (compsEnum.moreItems()) {
	    AcmeComponent curComp =(AcmeComponent)compsEnum.getNextItem();
	    if (compIsArc(curComp)) {
		arcsEnum.insertItem(curComp);
	    }
	}

	// get to work with recursive algorithm
	evalArcConfiguration(testSys, arcsEnum);

	// done creating valid arc combinations, so tuck in orginalSys
	AcmeProperty validConfigProp = originalSys.getProperty("validConfigSet");
	
	// lazy create the prop, set type if prop does not exist
	if (validConfigProp == null) {
	    // The property is only built when absent; nothing here adds it to originalSys or stores
	    // the computed set in it.
	    validConfigProp = new AcmeProperty();
	    try {
		validConfigProp.setName("validConfigProp");
	    } catch (AcmeIllegalNameException iNameExc) {
		// this should never happen!!
	    }

	    // A set of strings, written inline when exported.
	    SetType defaultSetType = new SetType("configNameSet", new SetType("string", ConstantTypes.STRING_TYPE));
	    defaultSetType.setInlineTypeSpec(true);
	    validConfigProp.setType(defaultSetType);
	}
    }

    /**
     * This method is the main recursive engine for exercising combinations of replacment units.
     * Invocation of this sets up condtions for processing at the "current" level, including the 
     * new versions of the arcs to test.  Thus you must remember the invocations of this routine are
     * acting as a sort of "helper" to the work the current level must take care of.
     */
    public void evalArcConfiguration(AcmeSystem curSys, AcmeEnumeration arcsToTest) {
	// Recursion ends here: each level consumes one item from the shared cursor, so depth equals
	// the number of ARC components left.
	if (!arcsToTest.moreItems()) {
	    System.out.println(" -- no ARC's to test in peltaZa.tools.junli.ArcAnalyzer.evalArcConfiguration.");
	    return;
	}
	
	// Removing this item advances the cursor; the three branch copies below are taken after it, so
	// each branch starts at the next ARC.
	AcmeComponent originalComp = (AcmeComponent)arcsToTest.getNextItem();
	if (originalComp == null) {
	    System.out.println("Error in peltaZa.tools.junli.ArcAnalyzer.evalArcConfiguration.\n -- originalComp is null.");
	    return;
	}

	// if there is no ARC_Sub representation, then return, can't do anything here
	AcmeRepresentation tempRep =  originalComp.getRepresentation("ARC_Sub");
	// An ARC without an ARC_Sub representation or its system is skipped, and testing moves on to
	// the ARCs after it in this enumeration.
	if (tempRep == null) {
	    if (arcsToTest.moreItems())
		evalArcConfiguration(curSys, arcsToTest);
	    return;
	}
	AcmeSystem repSys = tempRep.getSystem();
	if (repSys == null) {
	    if (arcsToTest.moreItems())
		evalArcConfiguration(curSys, arcsToTest);
	    return;
	}

	
	// preserve the original set of attachments
	AcmeEnumeration originalCompAttachments = new AcmeEnumeration();
	// Attachments are gathered before any replacement removes originalComp, so they can be rewired
	// to each variant and restored at the end.
	AcmeEnumeration originalCompPorts = originalComp.getPorts();
	while (originalCompPorts.moreItems()) {
	    AcmePort curPort = (AcmePort)originalCompPorts.getNextItem();
	    AcmeEnumeration curPortAttachments = curSys.getAttachments(curPort);
	    originalCompAttachments.concatenate(curPortAttachments);
	}
	
	// copy so we can dish mutually exclusive sets of arcs to evaluate
	AcmeEnumeration  safetyBranchArcs = new AcmeEnumeration(arcsToTest);
	AcmeEnumeration  complexBranchArcs = new AcmeEnumeration(arcsToTest);
	AcmeEnumeration  baselineBranchArcs = new AcmeEnumeration(arcsToTest);

	
	// try to replace with a safety variant
	AcmeComponent replacementComp = null;

	try { // safety try
	    // we need to get a copy of the attachments for the component we will moving around in the
	    // system.
	    AcmeEnumeration safetyVariantAttachments = new AcmeEnumeration();
	    
	    // Swaps originalComp out of curSys, wires the variant to the old roles, and records the
	    // variant's own attachments in its representation for later restoration.
	    replacementComp = replaceCompWithVariant(originalComp, curSys, SAFETY_VARIANT,
						     originalCompAttachments,
						     safetyVariantAttachments);
	    
	    if (replacementComp == null) {
		System.out.println("== After replaceCompWithVariant, replacementComp is null " + 
				   "for SAFETY_VARIANT where originalComp = " + originalComp.getName() +
				   " and curSys = " + curSys.getName());
	    } else {
		System.out.println("==!! After replaceCompWithVariant, replacementComp is --NOT-- null " + 
				   "for SAFETY_VARIANT where originalComp = " + originalComp.getName() +
				   " and curSys = " + curSys.getName());
	    }



	    // at this point, we have a system with the safety variant in place.
	    // now we need to test that the system typechecks
	    boolean returnCode = curSys.typecheck() ;
	    // Whether or not it typechecks, the result is only printed, and deeper combinations are
	    // still explored.
	    if (returnCode) {
		System.out.println("+++System " + curSys.getName() + " typechecks with component " + originalComp.getName() +
				   " replaced with its safety variant");
	    } else {
		System.out.println("  --- System " + curSys.getName() + " DOES NOT TYPECHECK with component " + 
				   originalComp.getName() + " replaced with its safety variant");
	    }
	    
	    if (safetyBranchArcs.moreItems()) { // only recurse if there are more ARC's to test
		evalArcConfiguration(curSys, safetyBranchArcs);
	    }

	    // The variant is taken out and given back to its representation before the next variant is
	    // tried, so only one variant of this ARC is ever in curSys.
	    curSys.removeComponent(replacementComp);
	    restoreVariantToCompRep(repSys, replacementComp, SAFETY_VARIANT, safetyVariantAttachments);

	} catch (VariantReplacementException vrExc) {
	    // If replacement fails partway, originalComp may already be removed; the dump shows the
	    // state left behind.
	    dumpSys(curSys);
	    System.err.println("Unable to replace component " + originalComp.getName() + 
			       " in system " + curSys.getName() + " with a safety variant\n" +
			       "Exception message = " + vrExc.getMessage());
	} catch (AcmeIllegalNameException ainExc) {
	    System.err.println("Unable to replace component " + originalComp.getName() + 
			       " in system " + curSys.getName() + " with a safety variant\n" +
			       "Caught an illegal name exception. Message = " + ainExc.getMessage());
	}

	// Runs even if the safety branch failed, reusing originalCompAttachments, whose cursor
	// replaceCompWithVariant resets.
	try { // complex try
	    // try complex variant.
	    // we need to get a copy of the attachments for the component we will moving around in the
	    // system.
	    AcmeEnumeration complexVariantAttachments = new AcmeEnumeration();
	    
	    replacementComp = replaceCompWithVariant(originalComp, curSys, COMPLEX_VARIANT,
						     originalCompAttachments,
						     complexVariantAttachments);
	    // now we need to test that the system typechecks
	    boolean returnCode = curSys.typecheck();
	    	    if (returnCode) {
		System.out.println("+++System " + curSys.getName() + " typechecks with component " + originalComp.getName() +
				   " replaced with its complex variant");
	    } else {
		System.out.println("  --- System " + curSys.getName() + " DOES NOT TYPECHECK with component " + 
				   originalComp.getName() + " replaced with its complex variant");
	    }
	    
	    if (complexBranchArcs.moreItems()) { // only recurse if there are more ARC's to test
		evalArcConfiguration(curSys, complexBranchArcs);
	    }

	    curSys.removeComponent(replacementComp);
	    restoreVariantToCompRep(repSys, replacementComp, COMPLEX_VARIANT, complexVariantAttachments);

	} catch (VariantReplacementException vrExc) {
	    System.err.println("Unable to replace component " + originalComp.getName() + 
			       " in system " + curSys.getName() + " with a complex variant\n" + 
			       "Exception message = " + vrExc.getMessage());
	} catch (AcmeIllegalNameException ainExc) {
	    System.err.println("Unable to replace component " + originalComp.getName() + 
			       " in system " + curSys.getName() + " with a complex variant\n" +
			       "Caught an illegal name exception. Message = " + ainExc.getMessage());
	}

	// Same steps as the complex branch, using the baseline variant.
	try { // baseline try
	    // try baseline variant
	    // we need to get a copy of the attachments for the component we will moving around in the
	    // system.
	    AcmeEnumeration baselineVariantAttachments = new AcmeEnumeration();
	    
	    replacementComp = replaceCompWithVariant(originalComp, curSys, BASELINE_VARIANT,
						     originalCompAttachments,
						     baselineVariantAttachments);
	    // now we need to test that the system typechecks
	    boolean returnCode = curSys.typecheck();
	    if (returnCode) {
		System.out.println("+++System " + curSys.getName() + " typechecks with component " + originalComp.getName() +
				   " replaced with its baseline variant");
	    } else {
		System.out.println("  --- System " + curSys.getName() + " DOES NOT TYPECHECK with component " + 
				   originalComp.getName() + " replaced with its baseline variant");
	    }
	    
	    if (baselineBranchArcs.moreItems()) { // only recurse if there are more ARC's to test
		evalArcConfiguration(curSys, baselineBranchArcs);
	    }

	    curSys.removeComponent(replacementComp);
	    restoreVariantToCompRep(repSys, replacementComp,BASELINE_VARIANT, baselineVariantAttachments);

	} catch (VariantReplacementException vrExc) {
	    System.err.println("Unable to replace component " + originalComp.getName() + 
			       " in system " + curSys.getName() + " with a baseline variant\n" +
			       "Exception message = " + vrExc.getMessage());
	} catch (AcmeIllegalNameException ainExc) {
	    System.err.println("Unable to replace component " + originalComp.getName() + 
			       " in system " + curSys.getName() + " with a baseline variant\n" +
			       "Caught an illegal name exception. Message = " + ainExc.getMessage());
	}

	// now restore the original version
	try {
	    // After all three branches the original component returns, so the caller's level sees
	    // curSys as it was before this call.
	    curSys.addComponent(originalComp);
	    System.out.println("Successfully returned component " + originalComp.getName() + " to system " + 
			       curSys.getName());
	    dumpSys(curSys);
	} catch (AcmeIllegalNameException iNameExc) {
	    System.out.println("Caught AcmeIllegalNameException restoring originalComp" + originalComp.getName() +
			       " in system " + curSys.getName());
	}
	
	// restore all original attachments
	while (originalCompAttachments.moreItems()) {
	    // This drains the cursor without resetting it, so the enumeration is spent afterwards.
	    curSys.addAttachment((AcmeAttachment)originalCompAttachments.getNextItem());
	}
	
    } // end evalArcConfiguration




    /**
     * Looks up the requested variant in originalComp's ARC_Sub system and moves it into parentSys
     * in place of originalComp. An unknown variant tag leaves newComp null and throws.
     */
    protected AcmeComponent replaceCompWithVariant(AcmeComponent originalComp, AcmeSystem parentSys, 
						   int replaceWithVariant,AcmeEnumeration originalCompAttachmentsEnum, 
						   AcmeEnumeration originalVariantAttachmentsEnum)
	throws VariantReplacementException, AcmeIllegalNameException {
	AcmeComponent newComp = null;
	String thisVariantName = null;

	// if there is no ARC_Sub representation, then throw exc, can't do anything here
	AcmeRepresentation tempRep =  originalComp.getRepresentation("ARC_Sub");
	if (tempRep == null) {
	    throw new VariantReplacementException("Error, unable to find \"ARC_Sub\" representation");
	}
	AcmeSystem repSys = tempRep.getSystem();

	if (replaceWithVariant == SAFETY_VARIANT) {
	    newComp = repSys.getComponent(safetyVariantName);
	    thisVariantName = safetyVariantName;
	} else	if (replaceWithVariant == BASELINE_VARIANT) {
	    newComp = repSys.getComponent(baselineVariantName);
	    thisVariantName = baselineVariantName;
	} else if (replaceWithVariant == COMPLEX_VARIANT) {
	    newComp = repSys.getComponent(complexVariantName);
	    thisVariantName = complexVariantName;
	}

	if (newComp == null) {
	    throw new VariantReplacementException("Error, unable to find replacement component " + thisVariantName + 
						  " in repSys " + repSys.getName());
	}

	// place its attachments in the last enumeration parameter
	AcmeEnumeration variantCompPorts = newComp.getPorts();
	while (variantCompPorts.moreItems()) {
	    AcmePort curPort = (AcmePort)variantCompPorts.getNextItem();
	    AcmeEnumeration curPortAttachments = repSys.getAttachments(curPort);
	    originalVariantAttachmentsEnum.concatenate(curPortAttachments);
	}

	// newComp is renamed to e.g. "Pump-safety" before it is added, which keeps its name distinct
	// from originalComp in parentSys.
	parentSys.removeComponent(originalComp);
	newComp.setName(originalComp.getName() + "-" + thisVariantName);
	parentSys.addComponent(newComp);
	
	// now we need to wire in the component to the parentSys
	AcmeAttachment curOldAttachment = null;

	AcmeRole curTmpRole = null;
	AcmePort curTmpPort = null;
	AcmePort curOldPort = null;
	while (originalCompAttachmentsEnum.moreItems()) {
	    // build attachment to component's port from old role.
	    curOldAttachment = (AcmeAttachment)originalCompAttachmentsEnum.getNextItem();
	    
	    // get the role the old attachment was connected to
	    curTmpRole = curOldAttachment.getRole();


	    curOldPort = curOldAttachment.getPort();


	    // find the variant's port with the same name
	    curTmpPort = newComp.getPort(curOldPort.getName());

	    
	    // A failure here takes the variant and the attachments made so far out again and gives the
	    // variant back to its representation; originalComp stays removed.
	    if ( (curTmpPort == null) || (curTmpRole == null)) {
		parentSys.removeComponent(newComp);
		restoreVariantToCompRep(repSys, newComp, replaceWithVariant, originalVariantAttachmentsEnum);
		originalCompAttachmentsEnum.reset();
		throw new VariantReplacementException("Error.  unable to create attachment " + 
						      curOldAttachment.getPortNameAsString()
						      + " to " + curOldAttachment.getRoleNameAsString());
	    }


	    parentSys.addAttachment(new AcmeAttachment(curTmpPort, curTmpRole));
	}

	// Rewinds the shared cursor so the next variant branch can walk the same attachments again.
	originalCompAttachmentsEnum.reset();

	return newComp;
    }
	
    /**
     * Gives the variant back its canonical name, puts it back in its representation system when
     * absent there, and re-adds its saved attachments.
     */
    protected void restoreVariantToCompRep(AcmeSystem variantRepSys, AcmeComponent variantComp, 
					   int restoreVariant, AcmeEnumeration originalVariantAttachmentsEnum) {
	// The only things restored here are the component's canonical variant name,
	// its presence in the representation system and its attachments.
	System.out.println(">>> Entering restoreVariantToCompRep with: ");
	System.out.println(">>>     variantRepSys = " + variantRepSys.getName());
	System.out.println(">>>     variantComp = " + variantComp.getName());
	System.out.println(">>>     restoreVariant = " + restoreVariant);
	String variantName = null;
	try {
	    if (restoreVariant == SAFETY_VARIANT) {
		variantComp.setName(safetyVariantName);
		variantName = safetyVariantName;
	    } else if (restoreVariant == COMPLEX_VARIANT) {
		variantComp.setName(complexVariantName);
		variantName = complexVariantName;
	    } else if (restoreVariant == BASELINE_VARIANT) {
		variantComp.setName(baselineVariantName);
		variantName = baselineVariantName;
	    }

	    // re-instate the original instance and reconnect all the attachments.
	   
	    if (variantRepSys.getComponent(variantComp.getName()) == null) {
		variantRepSys.addComponent(variantComp);
	    }

	    // reconnect the rep component with it's attachments.
	    while (originalVariantAttachmentsEnum.moreItems()) {
		variantRepSys.addAttachment((AcmeAttachment)originalVariantAttachmentsEnum.getNextItem());
	    }

	} catch (AcmeIllegalNameException iNameExc) {
	    System.err.println("Warning, caught AcmeIllegalNameException trying to " + 
			       "restore variant " + variantName + " to system representation: " + variantRepSys.getName());
	}
    }

	
	
       

    
    
    /**
     * True when any declared type is a declared subtype of the resolved ARC_Component type; a
     * component with no declared types gives false.
     */
    public static boolean compIsArc(AcmeComponent comp) {
	boolean arcTypeFound = false;

	AcmeEnumeration e = comp.getDeclaredTypes();

	while (e.moreItems()) {
	    AcmeComponentType curType = (AcmeComponentType)e.getNextItem();

	    if (AcmeTypeManager.isDeclaredSubtype(curType, ARC_ComponentType)) {
		arcTypeFound = true;
		break;
	    }
	}

	return arcTypeFound;
    }


    /********************************************************************************************************
     *********************************************************************************************************
     ************************************************************************
     *************               DEBUGGING AND DIAGNOSTIC METHODS       ****************************************************
     *************************************************************************************************
     *************************************************************************************************
     ******************************************************************************************************/



    public void dumpSys(AcmeSystem sys) {
	   AcmeOutputStream s = new AcmeOutputStream();
	try {
	    sys.exportArmani(s);
	    s.flush();
	    s.writeTo(System.out);
	}  catch (java.io.IOException jioExc) {
	    System.out.println("--- caught java.io.IOException dumping System: " + jioExc.getMessage());
	} catch (AcmeException aExc) {
	    System.out.println("--- caught AcmeException dumping System: " + aExc.getMessage());
	}
    }

       


} // end class ArcAnalyzer
