/*
 * Connects Acme text files with the editor's object model and its diagram layout data. The parse
 * methods read a script file into one string with a newline after each line, run it through the
 * static AcmeParser or ArmaniParser, translate the result with Acme2Armani, and export designs
 * back through AcmeOutputStream. Most other methods read and write layout kept as element
 * properties named vis-x, vis-y, vis-width, vis-height, vis-order and vis-bendpoints. Others walk
 * systems, components, connectors, ports, roles and representations, or build unique child names.
 * An instance holds the design, its first system, the file name and the element last matched by
 * getPropertyMap, and those fields tie the tree, rename, property and save methods together. The
 * parsers are used through static methods, so every parse first clears the global AcmeErrorManager
 * and re-initializes shared parser state.
 */
package ValriLor.util;

import ValriLor.ValriLorPlugin;
import ValriLor.ui.editors.diagram.figures.SystemView;
import ValriLor.ui.editors.diagram.parts.ElementEditPart;
import ValriLor.ui.editors.diagram.styles.ConnectorVisualization;
import ValriLor.ui.editors.diagram.styles.ElementVisualization;
import ValriLor.ui.editors.diagram.styles.VisualStyleRegistry;

import peltaZa.AcmeObject;
import peltaZa.AcmeType;
import peltaZa.acmeParser.AcmeParser;
import peltaZa.acmeParser.ParseError;
import peltaZa.armaniParser.ArmaniParser;
import peltaZa.armaniParser.ParseException;
import peltaZa.core.container.AcmeEnumeration;
import peltaZa.core.exceptions.AcmeIllegalNameException;
import peltaZa.core.io.AcmeOutputStream;
import peltaZa.designRules.Scope;
import peltaZa.elements.AcmeAttachment;
import peltaZa.elements.AcmeComponent;
import peltaZa.elements.AcmeConnector;
import peltaZa.elements.AcmeDesign;
import peltaZa.elements.AcmeElement;
import peltaZa.elements.AcmeElementType;
import peltaZa.elements.AcmeFamily;
import peltaZa.elements.AcmeImportedDesignRecord;
import peltaZa.elements.AcmePort;
import peltaZa.elements.AcmeRole;
import peltaZa.elements.AcmeSystem;
import peltaZa.errorManagement.AcmeError;
import peltaZa.errorManagement.AcmeErrorManager;
import peltaZa.properties.AcmeFloat;
import peltaZa.properties.AcmeInt;
import peltaZa.properties.AcmeProperty;
import peltaZa.properties.AcmePropertyType;
import peltaZa.properties.AcmePropertyValue;
import peltaZa.properties.AcmeString;
import peltaZa.properties.FloatType;
import peltaZa.properties.IntType;
import peltaZa.properties.StringType;
import peltaZa.representations.AcmeBinding;
import peltaZa.representations.AcmeBindingsMap;
import peltaZa.representations.AcmeRepresentation;
import peltaZa.tools.converters.Acme2Armani;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Helpers.
 */
public class Helper {
    /**
     * Tree built by the constructor from the script's first system and rebuilt by
     * changeSelectionName. It is null when the file could not be read or parsed, or when the
     * design declares no system.
     */
    private DefaultMutableTreeNode rootNode;

    public DefaultMutableTreeNode getRootNode() {
        return rootNode;
    }
    
    /**
     * Parsing here goes through parseAcmeScriptFile and convertToTreeNode, which also set
     * currentAcmeDesign and currentAcmeSystem as a side effect. An instance is therefore ready for
     * getPropertyMap and saveAcmeScriptFile once construction succeeds.
     */
    public Helper(String scriptFileName) {

    	// The file name is kept so that saveAcmeScriptFile writes back to the same path. The
    	// fields declared further down with null initializers are set before this body runs, so
    	// those initializers do not overwrite this assignment.
    	currentAcmeFileName = scriptFileName;
        
    	rootNode = parseAcmeScriptFile(scriptFileName);
    }
    
    /**
     * Static path that touches no instance fields. It reads and parses the file through
     * parseAcmeFile and returns null on any read or parse failure.
     */
    public static peltaZa.elements.AcmeDesign getAcmeDesign(String scriptFileName) {

    	return parseAcmeFile(scriptFileName);
    }
    
    /**
     * Returns the first system of the parsed design. The result is null when the file could not be
     * parsed or the design has no system.
     */
    public static AcmeSystem getAcmeSystem(String scriptFileName) {
    	
    	AcmeDesign design = getAcmeDesign(scriptFileName);
    	return design == null ? null : getAcmeSystem(design);
    }
    
    /**
     * Command-line entry point. With no arguments it only logs a warning. Otherwise it sets the
     * Swing Metal look and feel, logging a failure but carrying on, and then builds a tree from
     * the file named by the first argument.
     */
    public static void main(String[] args) {

        if (args.length == 0) {
            Debug.warnln("Have nothing to do");
            return;
        }

        try {
            UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
        }
        catch (Exception e) {
            Debug.error("Failed to set look and feel: ");
            Debug.errorln(e);
        }

        new Helper(args[0]);

    }
    
    /**
     * Design most recently passed to convertToTreeNode(AcmeDesign). saveAcmeScriptFile exports it,
     * and changeSelectionName rebuilds the tree from it.
     */
    private AcmeDesign currentAcmeDesign = null;
    /**
     * First system of that design. getPropertyMap(String) calls getName on it directly, so a
     * design with at least one system must have been converted before that call, or it throws
     * NullPointerException.
     */
    private AcmeSystem currentAcmeSystem = null;
    private String currentAcmeFileName = null;
    /**
     * Element last found by getPropertyMap(String) among the system's components or connectors.
     * changeSelectionName and setPropertyMap act on it and do nothing while it is null.
     */
    private AcmeElement currentAcmeElement = null;
    
    /**
     * Renames the current element, then rebuilds rootNode from the current design so the tree
     * reflects the new name. An exception from setName or from the rebuild is logged, and in that
     * case rootNode keeps its previous value.
     */
    public void changeSelectionName(String changedName) {
    	
    	try {
	    	if (currentAcmeElement != null) {
	    		currentAcmeElement.setName(changedName);
	    		rootNode = convertToTreeNode(currentAcmeDesign);
	    	}
    	}
    	catch (Exception e) {
    		Debug.error("Failed to change selection name: ");
    		Debug.errorln(e);
    	}
    }
    
    /**
     * Values meant for setCurrentView. Within this class, currentView is read only by its getter,
     * so these constants change no behaviour here.
     */
    public static final int DESIGN_BROWSER	= 1;
    public static final int DIAGRAM_PANEL 	= 2;
    public static final int WORKSHOP_VIEW	= 3;
    
    private int currentView;
    
    public void setCurrentView(int currentView) { this.currentView = currentView; }
    public int getCurrentView() { return currentView; }
    
    /**
     * Reads the file line by line into one string and puts a newline after every line, whatever
     * separator the file used, then hands the text to parseAcme. A missing file, a read error or a
     * parse failure is logged and gives null.
     */
    public static peltaZa.elements.AcmeDesign parseAcmeFile(String acmeFileName) {
    	
        try {
	    	String acmeScript = "";
	    	FileReader fr = new FileReader(acmeFileName);
	
	        BufferedReader br = new BufferedReader(fr);
	        String aLine = null;
	        while (((aLine = br.readLine()) != null)) {
	        	acmeScript += (aLine + "\n");
	        }
	        
	        return Helper.parseAcme(acmeScript);
        }
        catch (Exception e) {
            Debug.error("Error occurs when parsing acme script file: ");
            Debug.errorln(e);
            return null;
        }
    }
    
    /**
     * Joins the file's lines the same way as parseAcmeFile but does not parse them. It returns the
     * text as an in-memory stream, or null if the file cannot be read.
     */
    public static InputStream getInputStream(String acmeFileName) {
    	
        try {
	    	String acmeScript = "";
	    	FileReader fr = new FileReader(acmeFileName);
	
	        BufferedReader br = new BufferedReader(fr);
	        String aLine = null;
	        while (((aLine = br.readLine()) != null)) {
	        	acmeScript += (aLine + "\n");
	        }
	        
	        // getBytes() without an argument encodes with the platform default charset, so bytes
	        // outside ASCII depend on the running JVM's default.
	        ByteArrayInputStream bais = new ByteArrayInputStream(acmeScript.getBytes());
	        
	        return bais;
        }
        catch (Exception e) {
            Debug.error("Error occurs when parsing acme script file: ");
            Debug.errorln(e);
            return null;
        }
    }
    
    /**
     * Writes the system as Armani text. The export first fills an in-memory AcmeOutputStream,
     * which is then copied into os. The caller owns os, which is neither flushed nor closed here,
     * and any failure is logged rather than thrown.
     */
    public static void getOutputStream(AcmeSystem acmeSystem, OutputStream os) {
    	
        try {
        	AcmeOutputStream aos = new AcmeOutputStream();
        	acmeSystem.exportArmani(aos);
        	aos.writeTo(os);
            aos.close();
        }
        catch (Exception e) {
            Debug.error("Error occurs when parsing acme script file: ");
            Debug.errorln(e);
        }
    }
    
    /**
     * Design overload of the same Armani export. saveAcmeScriptFile, by contrast, writes plain
     * Acme through exportAcme.
     */
    public static void getOutputStream(AcmeDesign acmeDesign, OutputStream os) {
    	
        try {
        	AcmeOutputStream aos = new AcmeOutputStream();
        	acmeDesign.exportArmani(aos);
        	aos.writeTo(os);
            aos.close();
        }
        catch (Exception e) {
            Debug.error("Error occurs when parsing acme script file: ");
            Debug.errorln(e);
        }
    }

    /**
     * Instance counterpart of parseAcmeFile. It joins the file's lines and passes them to
     * parseAcmeScript, which records the design and system on this object. Any failure gives null.
     */
    public DefaultMutableTreeNode parseAcmeScriptFile(String acmeFileName) {
    	
        try {
	    	String acmeScript = "";
	    	FileReader fr = new FileReader(acmeFileName);
	
	        BufferedReader br = new BufferedReader(fr);
	        String aLine = null;
	        while (((aLine = br.readLine()) != null)) {
	        	acmeScript += (aLine + "\n");
	        }
	        
	        return parseAcmeScript(acmeScript);
        }
        catch (Exception e) {
            Debug.error("Error occurs when parsing acme script file: ");
            Debug.errorln(e);
            return null;
        }
    }
    
    /**
     * Exports currentAcmeDesign as Acme text and overwrites the file whose name was given to the
     * constructor. It does nothing until a design has been parsed, and I/O errors are logged
     * instead of thrown.
     */
    public void saveAcmeScriptFile() {
    	
    	try {
    		if (currentAcmeDesign != null) {
    	    	AcmeOutputStream outputStream = new AcmeOutputStream();
    	    	currentAcmeDesign.exportAcme(outputStream);
    	    	
    	    	FileOutputStream fileOutputStream = new FileOutputStream(currentAcmeFileName);
	            outputStream.writeTo(fileOutputStream);
	            outputStream.close();
	            
	            fileOutputStream.close();
    	    }    
    	}
    	catch (Exception e) {
    		Debug.error("Error occurs when saving acme script: ");
    		Debug.errorln(e);
    	}
    }

    /**
     * Parses Acme text with the static AcmeParser, translates the design to Armani and turns its
     * first system into a tree, storing the design and system on this object. Unlike
     * getAcmeDesignFromInputStream, it does not resolve imports, type references or instances, and
     * it does not refresh the plugin's path variables. A ParseError is recorded in
     * AcmeErrorManager and gives null.
     */
    public DefaultMutableTreeNode parseAcmeScript(String acmeDesignStr) {
        
    	try {
	 	   	AcmeDesign acmeDesignObj = null;
	
	 	   	// Clears the errors left by earlier parses, so the shared error manager reports only
	 	   	// problems found in this script.
	 	   	AcmeErrorManager.clearAllErrors();
	
	 	   	// read in the component rep
	 	   	ByteArrayInputStream compInputStream = new ByteArrayInputStream(acmeDesignStr.getBytes());
	
	 	   	// run the parser
	 	   	try {
	 	   		// The parser keeps its state in static fields, and a JavaCC static parser throws
	 	   		// java.lang.Error when constructed a second time. In that case ReInit points the
	 	   		// existing parser at the new stream instead.
	 	   		new AcmeParser(compInputStream);
	 	   	}
	 	   	catch (java.lang.Error e) {
	 	   		AcmeParser.ReInit(compInputStream);
	 	   	}
	 	   	AcmeParser.disable_tracing();
	 	   	AcmeParser.initDesign();
	 	   	
	 	   	try {
	 	   		acmeDesignObj = AcmeParser.parse_AcmeDesign();
	 	   	}
	 	   	catch (ParseError apErr) {
	 	   		// acmeDesignObj is still null at this point, so the recorded error is not attached
	 	   		// to any element.
	 	   		AcmeError newParseError = new AcmeError(acmeDesignObj,
	 	   				new StringBuffer("Error encountered parsing AcmeDesign:  ").append(apErr.getMessage())
	 	   					.toString());
	 	   		AcmeErrorManager.errorDetected(newParseError);
	
	 	   		// we had some sort of parse error
	 	   		return null;
	 	   	}
	
	 	   	// translate to Armani
	 	   	Acme2Armani.translate(acmeDesignObj);

	        // Translation above runs after every successful parse here, whatever the error manager
	        // holds. convertToTreeNode then stores the design and its first system on this object,
	        // and returns null if the design has no system.
	        DefaultMutableTreeNode rootNode = convertToTreeNode(acmeDesignObj);
	        return rootNode;
    	}
    	catch (Exception e) {
      		Debug.error("Error occurs parsing the acme script: ");
      		Debug.errorln(e);
      		return null;
      	}
    }
    
    /**
     * Parses acme source streamed as inputstream
     * 
     * @param fis
     * @return
     * @throws ParseException
     */
    public static AcmeDesign getAcmeDesignFromInputStream(InputStream fis) throws ParseException {
    	
    	// A null monitor makes every progress call in the two-argument overload a no-op, and the
    	// parse itself is unchanged.
    	return getAcmeDesignFromInputStream(null, fis);
    }
    
    /**
     * Parses acme source streamed as inputstream, updating progress monitor
     * 
     * @param monitor
     * @param fis
     * @return
     * @throws ParseException
     */
    public static AcmeDesign getAcmeDesignFromInputStream(IProgressMonitor monitor, InputStream fis) throws ParseException {
    	
    	// Parses with ArmaniParser, then resolves imported designs, type references, element
    	// instantiation and instance references, in that order. It translates to Armani only if no
    	// error was reported. The monitor advances one unit after each of seven phases, so a task
    	// begun with seven units is filled exactly.
    	try {
    		if (monitor != null) {
				monitor.subTask("Updating paths...");
    		}
    		
	 	   	// Path variables are refreshed before anything is parsed or any import is resolved.
	 	   	ValriLorPlugin.updatePathVars();

			// run the parser
    		AcmeDesign acmeDesignObj = null;
    		
    		if (monitor != null) {
    			monitor.worked(1);
				monitor.subTask("Parsing...");
    		}

    		AcmeErrorManager.clearAllErrors();
    		
				// ArmaniParser is constructed only when no parser exists yet. ReInit below then
				// attaches fis in every case, so a first call attaches the same stream twice.
				if(!ArmaniParser.parserConstructed())
					new ArmaniParser(fis);
				
	 			ArmaniParser.disable_tracing();
	 			ArmaniParser.initDesign();
				
				ArmaniParser.ReInit(fis);
				
				try {
					acmeDesignObj = ArmaniParser.parse_AcmeDesign();
					
				}
				catch (ParseException apErr) {
					AcmeError newParseError = new AcmeError(acmeDesignObj,
							new StringBuffer("Error encountered parsing AcmeDesign:  ")
								.append(apErr.getMessage()).toString());
					AcmeErrorManager.errorDetected(newParseError);
					
					// we had some sort of parse error
					throw apErr;
				}
				catch (java.lang.Error e) {
					
					// convert java.lang.Error into a ParseException
					ParseException pE = new ParseException(e.getMessage());
					// Passing the parser's next token into the converted exception gives callers
					// the stop position, just as a ParseException thrown by the parser carries it.
					pE.currentToken = ArmaniParser.jj_nt;
					
					throw pE;
				}
			
    		
			// resolve imports
    		if (monitor != null) {
    			monitor.worked(1);
				monitor.subTask("Resolving imports...");
    		}
    		
    		// From here on the parsed design is completed step by step. Errors from these steps go
    		// to AcmeErrorManager rather than being thrown.
    		acmeDesignObj.resolveImportedDesigns();
    		
    		// resolve types
    		if (monitor != null) {
    			monitor.worked(1);
				monitor.subTask("Resolving types...");
    		}
    		
    		acmeDesignObj.resolveTypeReferences();
    		
    		// instantiate elements
    		if (monitor != null) {
    			monitor.worked(1);
				monitor.subTask("Instantiating elements...");
    		}
    		
    		acmeDesignObj.instantiateElements();
    		
    		// resolve instances
    		if (monitor != null) {
    			monitor.worked(1);
				monitor.subTask("Resolving instances...");
    		}
    		
    		acmeDesignObj.resolveInstanceReferences();
    		
			// translate to Armani
			if (monitor != null) {
				monitor.worked(1);
				monitor.subTask("Translating to Armani...");
			}
			
			// Any reported error skips the translation, but the design, possibly only partly
			// resolved, is still returned. Such errors are visible only through AcmeErrorManager.
			if (AcmeErrorManager.getNumErrorsReported() == 0) {
				Acme2Armani.translate(acmeDesignObj);
			}
			
			if (monitor != null) {
    			monitor.worked(1);
			}
			
			return acmeDesignObj;
    	}
    	catch (ParseException pErr) {
    		if (monitor != null) {
				monitor.setCanceled(true);
    		}
    		throw pErr;
    	}
    	catch (Exception e) {
    		if (monitor != null) {
				monitor.setCanceled(true);
    		}
      		Debug.error("Error occurs parsing the acme script: ");
      		Debug.errorln(e);
      		return null;
      	}
    	catch (java.lang.Error e) {
    		if (monitor != null) {
				monitor.setCanceled(true);
    		}
      		Debug.error("Error occurs parsing the acme script: ");
      		Debug.errorln(e);
      		return null;
    	}
    }
    
    /**
     * Static counterpart of parseAcmeScript that also refreshes path variables. It returns the
     * translated design without building a tree or touching instance fields, and gives null on a
     * parse error or any exception.
     */
    public static AcmeDesign parseAcme(String acmeDesignStr) {
        
    	try {

    		ValriLorPlugin.updatePathVars();

	 	   	AcmeDesign acmeDesignObj = null;
	
	 	   	AcmeErrorManager.clearAllErrors();
	
	 		// read in the component rep
	 	   	ByteArrayInputStream compInputStream = new ByteArrayInputStream(acmeDesignStr.getBytes());
	
	 	   	// run the parser
	 	   	try {
	 	   		new AcmeParser(compInputStream);
	 	   	}
	 	   	catch (java.lang.Error e) {
	 	   		AcmeParser.ReInit(compInputStream);
	 	   	}
	 	   	AcmeParser.disable_tracing();
	 	   	AcmeParser.initDesign();
	 	   	
	 	   	try {
	 	   		acmeDesignObj = AcmeParser.parse_AcmeDesign();
	 	   	}
	 	   	catch (ParseError apErr) {
	 	   		AcmeError newParseError = new AcmeError(acmeDesignObj,
	 	   				new StringBuffer("Error encountered parsing AcmeDesign:  ").append(apErr.getMessage())
	 	   					.toString());
	 	   		AcmeErrorManager.errorDetected(newParseError);
	
	 	   		// we had some sort of parse error
	 	   		return null;
	 	   	}
	
	 	   	// translate to Armani
	 	   	Acme2Armani.translate(acmeDesignObj);

	 	   	return acmeDesignObj;
    	}
    	catch (Exception e) {
      		Debug.error("Error occurs parsing the acme script: ");
      		Debug.errorln(e);
      		return null;
      	}
    }

    /**
     * Adds three category nodes under rootNode, in the order Components, Connectors, Attachments.
     * Each category holds one leaf per direct element of the system and is added even when empty.
     * Ports, roles and representation systems get no nodes.
     */
    public void convertToTreeNode(DefaultMutableTreeNode rootNode, AcmeSystem acmeSystem) {
    	
    	DefaultMutableTreeNode elementNode = null;
    	DefaultMutableTreeNode categoryNode = null;
    	
    	AcmeEnumeration componentEnum = acmeSystem.getComponents();
    	categoryNode = new DefaultMutableTreeNode("Components");
    	rootNode.add(categoryNode);
    	while (componentEnum.moreItems()) {
    		AcmeComponent acmeComponent = (AcmeComponent) componentEnum.getNextItem();
    		elementNode = new DefaultMutableTreeNode(acmeComponent);
    		categoryNode.add(elementNode);
    	}
    	
    	AcmeEnumeration connectorEnum = acmeSystem.getConnectors();
    	categoryNode = new DefaultMutableTreeNode("Connectors");
    	rootNode.add(categoryNode);
    	while (connectorEnum.moreItems()) {
    		AcmeConnector acmeConnector = (AcmeConnector) connectorEnum.getNextItem();
    		elementNode = new DefaultMutableTreeNode(acmeConnector);
    		categoryNode.add(elementNode);
    	}
    	
    	AcmeEnumeration attachmentEnum = acmeSystem.getAttachments();
    	categoryNode = new DefaultMutableTreeNode("Attachments");
    	rootNode.add(categoryNode);
    	while (attachmentEnum.moreItems()) {
    		// Casting through Object lets the compiler accept a conversion from the enumeration's
    		// item type that a direct cast would reject. The check then happens at run time.
    		AcmeAttachment acmeAttachment = (AcmeAttachment) (Object) attachmentEnum.getNextItem();
    		elementNode = new DefaultMutableTreeNode(acmeAttachment);
    		categoryNode.add(elementNode);
    	}
    }
    
    /**
     * Records the design, then uses only its first system as the tree root and stores that system
     * as currentAcmeSystem, ignoring any later systems. A design with no systems gives null and
     * leaves currentAcmeSystem unchanged.
     */
    public DefaultMutableTreeNode convertToTreeNode(AcmeDesign acmeDesign) {

    	currentAcmeDesign = acmeDesign;
    	
    	AcmeEnumeration systemEnum = new AcmeEnumeration();
		systemEnum.concatenate(acmeDesign.getSystems());
		if (systemEnum.moreItems()) {
			AcmeSystem acmeSystem = (AcmeSystem) systemEnum.getNextItem();
			currentAcmeSystem = acmeSystem;
	    	DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode(acmeSystem);
	    	convertToTreeNode(rootNode, acmeSystem);
	    	return rootNode;
		}
		return null;
    }
    
    /** 
     * Gets a system from an AcmeDesign object 
     * @param acmeDesign The AcmeDesign object to search
     * @return The AcmeSystem found, null if not found.
     */
    public static AcmeSystem getAcmeSystem(AcmeDesign acmeDesign) {
    	// Only the first system in the design's enumeration order is returned, and later systems
    	// are ignored.
    	AcmeEnumeration systemEnum = new AcmeEnumeration();
		systemEnum.concatenate(acmeDesign.getSystems());
		if (systemEnum.moreItems())  {
			AcmeSystem acmeSystem = (AcmeSystem) systemEnum.getNextItem();
	    	return acmeSystem;
		}
		return null;
    }
    
    /**
     * Tries to find an AcmeSystem parent to the argument object. If the object
     * itself is a AcmeSystem, it is considered to be the parent.
     * @param child The object from which we search up in the object tree until 
     * we find a AcmeSystem object that is the parent of the child.
     * @return The AcmeSystem object parent, if it is found, or null otherwise.
     */
     public static AcmeSystem getAcmeSystem(AcmeElement child) {
    	 
    	 // A null child gives null, and a system is its own answer. Otherwise the loop climbs
    	 // parents until it meets a system, or returns null when the chain runs out first. For
    	 // example, a port inside a component inside system S yields S.
    	 if (child == null || child instanceof AcmeSystem) { return (AcmeSystem) child; }
    	 
    	 AcmeElement parent = child.getParent();
    	 
    	 while ( (parent != null) && (! (parent instanceof AcmeSystem)) ) {
    		 parent = parent.getParent();
    	 }
    	 
    	 return (AcmeSystem) parent;
     }
     
     /**
      * Only the first system is added, so the list holds zero or one entry even for a design with
      * several systems.
      */
     public static List getAcmeSystems(AcmeDesign acmeDesign) {
     	AcmeEnumeration systemEnum = new AcmeEnumeration();
 		systemEnum.concatenate(acmeDesign.getSystems());
 		List sysList = new ArrayList();
 		if (systemEnum.moreItems()) {
 			sysList.add ((AcmeSystem) systemEnum.getNextItem());
 		} 
 		return sysList;
 	}

    /**
     * Bindings are held by the representation that contains this system. A system outside any
     * representation, or a representation with no abstraction map, therefore gives an empty list.
     * The cast assumes that a non-null map is an AcmeBindingsMap.
     */
    public static List getBindings(AcmeSystem acmeSystem) {

    	Vector bindingVec = new Vector();
    	
    	AcmeRepresentation containingRep = acmeSystem.getParentRepresentation();
    	if (containingRep != null) {
    		AcmeBindingsMap bindings = (AcmeBindingsMap) containingRep.getAbstractionMap();
    		if (bindings != null) {
	    		AcmeEnumeration b = bindings.getBindings();
	    		while (b.moreItems()) {
	    			bindingVec.add(b.getNextItem());
	    		}
    		}
    	}
    	return bindingVec;
    }

    /*
     * Retrieves a list of unbound bindings for the ports of the component
     * containing the representation that are not in the given list of bindings
     */
    public static List getAdditionalBindingPoints(AcmeSystem acmeSystem, List existingBindings) {

    	List bindingVec = new Vector();
    	
    	// Ports are keyed by name, so existing bindings are matched by outer port name rather than
    	// by object identity.
    	Map additional = new Hashtable();
    	AcmeRepresentation rep = acmeSystem.getParentRepresentation();
    	// Only a representation owned by a component has outer ports to offer. A system outside
    	// any representation, or inside a connector's representation, gets an empty list.
    	if (rep != null && rep.getParent() instanceof AcmeComponent) {
    		AcmeComponent parentComp = (AcmeComponent) rep.getParent();
    		AcmeEnumeration ports = parentComp.getPorts();
    		while (ports.moreItems()) {
    			AcmePort port = (AcmePort) ports.getNextItem();
    			// Each candidate binding has the parent's port as its outer end and null as its
    			// inner end; filling in the inner end is left to the caller.
    			additional.put(port.getName(), new AcmeBinding(port,null));
    		}
    		Iterator binding = existingBindings.iterator();
    		while (binding.hasNext()) {
    			AcmeBinding b = (AcmeBinding)binding.next();
    			// Example: with parent ports a, b and c and existing bindings on a and c, only the
    			// candidate for b remains. A name that is not a parent port is ignored by remove.
    			additional.remove(b.getOuter().getName());
    		}
    		// The result follows Hashtable key iteration order, which is not the order of the
    		// component's ports.
    		binding = additional.keySet().iterator();
    		while (binding.hasNext()) {
    			bindingVec.add(additional.get(binding.next()));
    		}
    		return bindingVec;
    	}
    	return bindingVec;
    }
    
    /**
     * This drains the enumeration: afterwards moreItems() on it is false, so the same enumeration
     * cannot be listed again.
     */
    public static List convertAcmeEnumerationToList(AcmeEnumeration enumeration) {

    	Vector list = new Vector();
    	while (enumeration.moreItems()) {
    		list.add(enumeration.getNextItem());
    	}
    	return list;
    }
    
    /**
     * Flattens a system: each component followed by its ports, then each connector followed by its
     * roles, then every attachment. Example: component A with ports p1 and p2 and connector C with
     * role r1 give A, p1, p2, C, r1, then the attachments. Representation systems are not entered.
     */
    public static Vector getChildren(AcmeSystem acmeSystem) {

    	Vector v = new Vector();
    	AcmeEnumeration enumeration = new AcmeEnumeration();
    	
    	AcmeComponent e;
    	enumeration.concatenate(acmeSystem.getComponents());
    	while (enumeration.moreItems()) {
    		e = (AcmeComponent) enumeration.getNextItem();
			v.add(e);
    			v.addAll(getChildren(e));
    	}
    	
    	AcmeConnector aConnector;
    	enumeration = new AcmeEnumeration();
    	enumeration.concatenate(acmeSystem.getConnectors());
    	while (enumeration.moreItems()) {
    		aConnector = (AcmeConnector) enumeration.getNextItem();
			v.add(aConnector);
    			v.addAll(getChildren(aConnector));
    	}
    	
    	AcmeAttachment attach;
    	enumeration = new AcmeEnumeration();
    	enumeration.concatenate(acmeSystem.getAttachments());
    	while (enumeration.moreItems()) {
    		attach = (AcmeAttachment) (Object) enumeration.getNextItem();
			v.add(attach);
    	}
       	
        return v;
    }

    /**
     * Collects the ports of every direct component in component order, using the component
     * overload of getChildren, which returns ports only. Connector roles are not included.
     */
    public static Vector getPorts(AcmeSystem acmeSystem) {

    	Vector v = new Vector();
    	AcmeEnumeration enumeration = new AcmeEnumeration();
    	
    	AcmeComponent e;
    	enumeration.concatenate(acmeSystem.getComponents());
    	while (enumeration.moreItems()) {
    		e = (AcmeComponent) enumeration.getNextItem();
    			v.addAll(getChildren(e));
    	}
    	
        return v;
    }

    /**
     * Copies only this system's attachments. Attachments inside representation systems are not
     * included, which limits the searches in isAvailablePort and findAttachment to one system.
     */
    public static Vector getAttachments(AcmeSystem acmeSystem) {

    	Vector v = new Vector();
    	AcmeEnumeration enumeration = new AcmeEnumeration();
    	
    	AcmeAttachment e;
    	enumeration.concatenate(acmeSystem.getAttachments());
    	while (enumeration.moreItems()) {
    		e = (AcmeAttachment) (Object) enumeration.getNextItem();
			v.add(e);
    	}
    	
        return v;
    }

    
    
    /**
     * Ports come in the component's own enumeration order, with vis-order ignored.
     * getChildrenByOrder gives the stored order instead.
     */
    public static Vector getChildren(AcmeComponent acmeComponent) {

    	AcmeEnumeration enumeration = new AcmeEnumeration();
    	enumeration.concatenate(acmeComponent.getPorts());
    	
    	Vector v = new Vector();
    	while (enumeration.moreItems()) {
    		AcmeElement e = (AcmeElement) enumeration.getNextItem();
				v.add(e);
    	}
    	
        return v;
    }
    
    /**
     * Puts each port at the index given by its vis-order. When any order is missing or out of
     * range, all ports are first renumbered 0..n-1 in enumeration order. Example: ports p and q
     * with orders 1 and 0 come out as q, p.
     */
    public static Vector getChildrenByOrder(AcmeComponent acmeComponent) {

    	if (!arePortsOrdered(acmeComponent)) sortPorts(acmeComponent);
    	
    	AcmeEnumeration ports = acmeComponent.getPorts();
    	Vector v = new Vector();
    	
    	AcmeElement[] ap = new AcmeElement[ports.getSize()];
    	
    	while (ports.moreItems()) {
    		AcmeElement e = (AcmeElement) ports.getNextItem();
    		int order = getOrder(e);
    		ap[order] = e;
    	}
    	
    	for (int i = 0; i < ap.length; i++) {
    		v.add(ap[i]);
    	}

        return v;
    }
    
    /**
     * True when every port has a vis-order from 0 to size-1, and a component with no ports counts
     * as ordered. Example: three ports with orders 0, 2 and 3 fail, because 3 is not below 3. The
     * loop stops at the first failing port.
     */
    public static boolean arePortsOrdered(AcmeComponent acmeComponent) {
    	
    	AcmeEnumeration ports = acmeComponent.getPorts();
    	int order = -1;
    	boolean ordered = true;
    	while (ports.moreItems()) {
    		AcmeElement e = (AcmeElement) ports.getNextItem();
    		order = getOrder(e);
    		if (order == -1 || order >= ports.getSize()) {
    			ordered = false;
    			break;
    		}
    	}
    	return ordered;
    }
    
    /**
     * Overwrites vis-order on every port with its position in enumeration order and creates the
     * property where it is missing. Any earlier order is discarded.
     */
    public static void sortPorts(AcmeComponent acmeComponent) {

    	AcmeEnumeration ports = acmeComponent.getPorts();
    	int i = 0;
    	while (ports.moreItems()) {
    		AcmeElement e = (AcmeElement) ports.getNextItem();
    		setOrder(e, i++);
    	}
    }
    
    /**
     * Swaps the vis-order values of the two named ports, after normalizing orders so both ports
     * have one. The first name match in enumeration order is remembered, the second takes the
     * first's order, and the first then takes the second's. Example: orders 0 and 2 become 2 and
     * 0.
     */
    public static void exchangePortOrder(AcmeComponent acmeComponent, String portName, String portToExchange) {
    	
    	if (!arePortsOrdered(acmeComponent)) sortPorts(acmeComponent);
    	
    	AcmeEnumeration ports = acmeComponent.getPorts();
    	int order1 = -1;
    	int order2 = -1;
    	AcmeElement e1 = null;
    	while (ports.moreItems()) {
    		AcmeElement e = (AcmeElement) ports.getNextItem();
    		if (e.getName().equals(portName) || e.getName().equals(portToExchange)) {
    			if (order1 == -1) {
    				order1 = getOrder(e);
    				e1 = e;
    				continue;
    			}
    			else {
    				order2 = getOrder(e);
    				setOrder(e, order1);
    				break;
    			}
    		}
    	}
    	setOrder(e1, order2);
    }
    
    /**
     * Roles in the connector's enumeration order. getRoleRouteRules and getRoleRouteRule rely on
     * this order to pair roles with rules by index.
     */
    public static Vector getChildren(AcmeConnector acmeConnector) {

    	AcmeEnumeration enumeration = new AcmeEnumeration();
    	enumeration.concatenate(acmeConnector.getRoles());
    	
    	Vector v = new Vector();
    	while (enumeration.moreItems()) {
    		AcmeElement e = (AcmeElement) enumeration.getNextItem();
			v.add(e);
    	}
    	
        return v;
    }    
    
    /**
     * Maps each property name to its value as a string. Only the type names string, int and float
     * produce a value; a property of any other type is still put, with a null value. A property
     * without a value is left out entirely. Example: int 5 gives "5", and float 1.5 gives "1.5".
     */
    public HashMap getPropertyMap(AcmeEnumeration enumeration) {

    	HashMap propertyMap = new HashMap();
    	while (enumeration.moreItems()) {
    		AcmeProperty acmeProperty = (AcmeProperty) enumeration.getNextItem();
    		String name = acmeProperty.getName();
    		String type = acmeProperty.getType().getTypeName();
    		String value = null;
    		AcmePropertyValue propertyValue = acmeProperty.getValue();
    		if (propertyValue == null) continue;
    		if (type.equals("string")) {
    			value = ((AcmeString)propertyValue).getValue();
    		}
    		else if (type.equals("int")) {
    			value = Integer.toString(((AcmeInt)propertyValue).getValue());
    		}
    		else if (type.equals("float")) {
    			value = Float.toString(((AcmeFloat)propertyValue).getValue());
    		}
    		propertyMap.put(name, value);
    	}

        return propertyMap;
    }

    /**
     * Looks for the name in three places in turn: the current system's own name, then its direct
     * components, then its connectors. A component or connector match becomes currentAcmeElement
     * for later setPropertyMap and changeSelectionName calls; a match on the system's name does
     * not. A null name or no match gives null.
     */
    public HashMap getPropertyMap(String elementName) {

    	if (elementName == null) return null;
    	
    	AcmeSystem acmeSystem = currentAcmeSystem;
    	if (elementName.equals(acmeSystem.getName())) 
    		return getPropertyMap(acmeSystem.getProperties());
    	else {
    		AcmeEnumeration components = acmeSystem.getComponents();
    		while (components.moreItems()) {
    			AcmeComponent acmeElement = (AcmeComponent) components.getNextItem();
    			if (elementName.equals(acmeElement.getName())) {
    				currentAcmeElement = acmeElement;
    				return getPropertyMap(acmeElement.getProperties());
    			}
    		}
    		components = acmeSystem.getConnectors();
    		while (components.moreItems()) {
    			AcmeConnector acmeElement = (AcmeConnector) components.getNextItem();
    			if (elementName.equals(acmeElement.getName())) {
    				currentAcmeElement = acmeElement;
    				return getPropertyMap(acmeElement.getProperties());
    			}
    		}
    	}

        return null;
    }
    
    /**
     * Writes string values back into existing properties of the current element that have the same
     * name, converting each by the property's declared type name. Names without a matching
     * property are skipped, and only string and int properties are written. A non-numeric or null
     * value for an int property throws NumberFormatException out of this method.
     */
    public void setPropertyMap(HashMap propertyMap) {
    
    	if (currentAcmeElement == null) return;
    	
    	Iterator iter = propertyMap.keySet().iterator();
    	while (iter.hasNext()) {
    		String propertyName = (String)iter.next();
    		AcmeProperty acmeProperty = currentAcmeElement.getProperty(propertyName);
    		if (acmeProperty == null) continue;
    		String propertyType = acmeProperty.getType().getTypeName();
    		String propertyValue = (String)propertyMap.get(propertyName);
    		if (propertyType.equals("string")) {
    			acmeProperty.setValue(new AcmeString(propertyValue));
    		}
    		else if (propertyType.equals("int")) {
    			acmeProperty.setValue(new AcmeInt(Integer.parseInt(propertyValue)));
    		}
    	}
    }

    public static void setPortLocation(AcmePort port, AcmeComponent component, Point location) {
    	
    }

    /**
     * Stores the order as an int property named vis-order and adds the property when absent. If
     * the name is rejected, the method returns and the element keeps no order.
     */
    public static void setOrder(AcmeElement element, int order) {
    	
    	AcmeProperty visOrder = element.getProperty("vis-order");
        if (visOrder == null) {
        	visOrder = new AcmeProperty(new IntType("int"));
        	try {
				visOrder.setName("vis-order");
	       		element.addProperty(visOrder);
			} catch (AcmeIllegalNameException e) {
		       	return;
			}
        }
      	visOrder.setValue(new AcmeInt(order));
    }
    
    /**
     * Stores x in a float property named vis-x, created on first use. getX reads it back truncated
     * to an int.
     */
    public static void setX(AcmeElement element, int x) {
    	
    	AcmeProperty visX = element.getProperty("vis-x");
        if (visX == null) {
        	visX = new AcmeProperty(new FloatType("float"));
        	try {
				visX.setName("vis-x");
	       		element.addProperty(visX);
			} catch (AcmeIllegalNameException e) {
		       	return;
			}
        }
      	visX.setValue(new AcmeFloat(x));
    }
    
    /**
     * Stores y in a float property named vis-y, created on first use, in the same way as setX.
     */
    public static void setY(AcmeElement element, int y) {
    	
    	AcmeProperty visY = element.getProperty("vis-y");
        if (visY == null) {
        	visY = new AcmeProperty(new FloatType("float"));
        	try {
				visY.setName("vis-y");
	       		element.addProperty(visY);
			} catch (AcmeIllegalNameException e) {
		       	return;
			}
        }
      	visY.setValue(new AcmeFloat(y));
    }
    
    /**
     * Once vis-x is removed, getX returns null for this element.
     */
    public static void clearX(AcmeElement element) {
    	
    	AcmeProperty visX = element.getProperty("vis-x");
        if (visX != null) {
          	element.removeProperty("vis-x");
        }
    }
    
    /**
     * Once vis-y is removed, getY returns null for this element.
     */
    public static void clearY(AcmeElement element) {
    	
    	AcmeProperty visY = element.getProperty("vis-y");
        if (visY != null) {
          	element.removeProperty("vis-y");
        }
    }
    
    /**
     * Once vis-bendpoints is removed, getBendpoints returns null for this role.
     */
    public static void clearBendpoints(AcmeElement element) {
    	
    	AcmeProperty visX = element.getProperty("vis-bendpoints");
        if (visX != null) {
          	element.removeProperty("vis-bendpoints");
        }
    }
    
    /**
     * Stores the text as the element's comment with a "// " prefix. getDescription strips the
     * slashes and trims whitespace, so setting "  note" reads back as "note".
     */
    public static void setDescription(AcmeElement element, String description) {
    	
    	element.setComment("// " + description);
    }
    
    /**
     * Returns null when vis-x is absent, and a point at the origin when the property exists
     * without a value. Otherwise it returns (x, 0), with the float truncated toward zero, so 12.9
     * gives 12. Only the x coordinate carries data.
     */
    public static Point getX(AcmeElement acmeElement) {

    	acmeElement.getProperties();
    	
    	Point point = new Point();
		AcmeProperty visX = acmeElement.getProperty("vis-x");
		if (visX == null) return null;
    			point = new Point();
    			Object vX = visX.getValue();
    			if (vX != null) {
					int x = (int) ((float)((AcmeFloat)visX.getValue()).getValue());
					point.setLocation(x, 0);
    			}
    	return point;
    }
    
    /**
     * Reads vis-bendpoints, a list of x,y pairs separated by spaces, into a PointList. Pairs with
     * fewer than two comma parts or with numbers that do not parse are dropped. It returns null
     * when the property is missing, has no string value or yields no valid point.
     */
    public static PointList getBendpoints(AcmeRole acmeRole) {

    	acmeRole.getProperties();
    	
    	Point point = new Point();
    	PointList pl = new PointList();
		AcmeProperty visBendpoints = acmeRole.getProperty("vis-bendpoints");
		if (visBendpoints == null) return null;
    	// The loop body runs exactly once, because it either returns early or reaches the break at
    	// its end.
    	while (!false) {
    		point = new Point();
    		Object v = visBendpoints.getValue();
    		String s = null;
    		if (v != null) {
    			s = ((AcmeString)visBendpoints.getValue()).getValue();
    		}
    		if (s == null) return null;
		    String[] ps = s.split(" ");
		    for (int i = 0; i < ps.length; i++) {
		    	String p = ps[i];
		    	String[] xy = p.split(",");
		    	// Parts beyond the second are ignored. Example: "10,20  x,5 30,40,50" gives
		    	// (10,20) and (30,40); the empty piece from the double space and the non-numeric
		    	// pair are skipped.
		    	if (xy.length >= 2) {
		    		try {
				    	int x = Integer.parseInt(xy[0]);
				    	int y = Integer.parseInt(xy[1]);
				    	Point bendpoint = new Point(x, y);
				    	pl.addPoint(bendpoint);
		    		}
		    		catch (Exception e) {}
		    	}
		    }
			break;
    	}
    	if (pl.size() == 0) return null;
    	return pl;
    }
    
    /**
     * Writes the points as x,y pairs joined by single spaces, the format getBendpoints parses; for
     * example (10,20) and (30,40) give "10,20 30,40". An empty list stores "", which getBendpoints
     * reads back as null. A null list leaves the role untouched.
     */
    public static void setBendpoints(AcmeRole acmeRole, PointList bendpoints) {
    	
    	if (bendpoints == null) return;
    	
    	AcmeProperty visBendpoints = acmeRole.getProperty("vis-bendpoints");
    	if (visBendpoints == null) {
    		visBendpoints = new AcmeProperty(new StringType("string"));
    		try {
	    		visBendpoints.setName("vis-bendpoints");
	    		acmeRole.addProperty(visBendpoints);
    		}
    		catch (AcmeIllegalNameException e) {
    			return;
    		}
    	}
    	String s = "";
    	for (int i=0; i<bendpoints.size(); i++) {
    		Point p = (Point) bendpoints.getPoint(i);
    		String l = "" + p.x + "," + p.y;
    		s = s.equals("") ? l : s + " " + l;
    	}
    	visBendpoints.setValue(new AcmeString(s));
    }

    /**
     * Inserts into the given list, or into a new empty list when null, at index. An index beyond
     * the current size is ignored and the list is returned unchanged. Nothing is written to the
     * role's vis-bendpoints property here, unlike setBendpoint.
     */
    public static PointList addBendpoint(AcmeRole acmeRole, int index, Point bendpoint, Point roleStart, Point roleEnd, PointList bendpoints) {
    	
    	if (bendpoints == null) {
    		bendpoints = new PointList();
    	}
    	if (bendpoints.size() >= index) {
    		bendpoints.insertPoint(bendpoint, index);
    	}
		return bendpoints;
    }

    /**
     * Finds the role's position among its connector's roles by equals and returns the rule at the
     * same index from getRoleRouteRules. A role outside a connector, a missing rule and a rule
     * whose _roleRoute is 0 all give null, so callers never receive a rule with _roleRoute 0.
     */
    public static ConnectorVisualization.RoleRouteRule getRoleRouteRule(AcmeRole acmeRole) {
    	
    	ConnectorVisualization.RoleRouteRule rule = null;
        
    	if (acmeRole != null) {
    		AcmeElement obj = acmeRole.getParent();
            if (obj instanceof AcmeConnector) {
            	
            	AcmeConnector acmeConnector = (AcmeConnector)obj;
            	Vector roles = getChildren(acmeConnector);
	            List rules = getRoleRouteRules(roles, acmeConnector);

	            for (int i = 0; i < roles.size(); i++) {
	            	AcmeRole role = (AcmeRole)roles.get(i);
	            	if (acmeRole.equals(role) && (rules.size() > i)) {
	            		rule = (ConnectorVisualization.RoleRouteRule)rules.get(i);
	            		break;
	            	}
	            }
            }
    	}
    		
    	if (rule == null || (rule._roleRoute == 0)) {
    		return null;
    	}
    	
    	return rule;
    }

    /**
     * Replaces the point at index and stores the whole list on the role. A null list or an index
     * outside it changes nothing and returns the list as passed.
     */
    public static PointList setBendpoint(AcmeRole acmeRole, int index, Point bendpoint, PointList bendpoints) {
    	
    	if ((bendpoints != null) && (bendpoints.size() > index)) {
    		bendpoints.setPoint(bendpoint, index);
    		setBendpoints(acmeRole, bendpoints);
    	}
    	
		return bendpoints;
    }
    
    /**
     * Works from the stored property rather than from a caller's list: it reloads the points,
     * removes the one at index and writes the rest back. The class-level lock keeps concurrent
     * calls to this method from interleaving their read and write. An index outside the stored
     * list changes nothing.
     */
    public static synchronized void removeBendpoint(AcmeRole acmeRole, int index, Point roleStart, Point roleEnd) {
    	
    	PointList bendpoints = getBendpoints(acmeRole);
    	if ((bendpoints != null) && (bendpoints.size() > index) && (bendpoints.getPoint(index) != null)) {
    		bendpoints.removePoint(index);
    		setBendpoints(acmeRole, bendpoints);
    	}
    }
    
    /**
     * Returns -1 when vis-order is missing or has no value, and arePortsOrdered treats -1 as
     * unordered.
     */
    public static int getOrder(AcmeElement acmeElement) {

    	acmeElement.getProperties();
    	
    	int x = -1;
    	
		AcmeProperty visX = acmeElement.getProperty("vis-order");
		if (visX == null) return -1;
    			Object vX = visX.getValue();
    			if (vX != null) {
					x = ((AcmeInt)visX.getValue()).getValue();
    			}
    	return x;
    }

    /**
     * Same pattern as getX for vis-y: null when absent, the origin when the property has no value,
     * and otherwise (0, y) truncated toward zero.
     */
    public static Point getY(AcmeElement acmeElement) {

    	acmeElement.getProperties();
    	
    	Point point = new Point();
		AcmeProperty visY = acmeElement.getProperty("vis-y");
		if (visY == null) return null;
    			point = new Point();
    			Object vY = visY.getValue();
    			if (vY != null) {
					int y = (int) ((float)((AcmeFloat)visY.getValue()).getValue());
					point.setLocation(0, y);
    			}
    	return point;
    }

    /**
     * A null comment gives "". Only one leading pair of slashes is stripped, so "////a" gives
     * "//a".
     */
    public static String getDescription(AcmeElement acmeElement) {
    	
    	String description = acmeElement.getComment();
    	if (description == null) {
    		description = "";
    	}
    	if (description.length() >= 2 && description.substring(0, 2).equals("//")) description = description.substring(2);
    	return description.trim();
    }

    
    /**
     * The stored vis-width and vis-height are used only when both exist. If either is missing, the
     * size falls back to the element's registered visualization, or to null when there is none.
     * When both exist but either has no value, the result is null rather than the fallback. Floats
     * are truncated, so 80.7 by 40.2 gives 80 by 40.
     */
    public static Dimension getSize(AcmeElement element) {
    	
    	AcmeProperty visWidth = element.getProperty("vis-width");
    	AcmeProperty visHeight = element.getProperty("vis-height");

    	if ((visWidth == null) || (visHeight == null)) {
    		ElementVisualization vis = VisualStyleRegistry.getVisualization(element);
    		if (vis != null) {
    			// The copy constructor gives callers their own Dimension, so in-place changes such
    			// as scaleSize do not alter the visualization's stored size.
    			return new Dimension(vis.getSize());
    		}
    		return null;
    	}
    	
    	if ((visWidth.getValue() == null) || (visHeight.getValue() == null)) {
    		return null;
    	}

    	float fVisWidth = ((AcmeFloat)visWidth.getValue()).getValue();
    	float fVisHeight = ((AcmeFloat)visHeight.getValue()).getValue();

    	return new Dimension((int)fVisWidth, (int)fVisHeight);
    }    
    
    /**
     * Writes width and height as floats and creates each property on first use; both new
     * properties share one FloatType. If a name is rejected, that property still receives a value
     * but is not attached to the element.
     */
    public static void setSize(AcmeElement element, Dimension size) {
    	
    	AcmeProperty visWidth = element.getProperty("vis-width");
    	AcmeProperty visHeight = element.getProperty("vis-height");
        AcmePropertyType type = new FloatType("float");
        AcmePropertyValue visWidthVal = new AcmeFloat(size.width);
        AcmePropertyValue visHeightVal = new AcmeFloat(size.height);            	

        if (visWidth == null) {
        	visWidth = new AcmeProperty(type);
        	try {
        		visWidth.setName("vis-width");
                element.addProperty(visWidth);
            } catch (AcmeIllegalNameException e) {}
        }
        if (visHeight == null) {
        	visHeight = new AcmeProperty(type);
        	try {
	        	visHeight.setName("vis-height");
	            element.addProperty(visHeight);
            } catch (AcmeIllegalNameException e) {}
        }

    	visHeight.setValue(visHeightVal);
    	visWidth.setValue(visWidthVal);
    }    

    /**
     * Scales in place, truncating toward zero: (15, -7) at scale 0.5 becomes (7, -3).
     */
    public static void scaleLocation(Point location, double scale) {
    	
   		location.x = (int) (location.x*scale);
   		location.y = (int) (location.y*scale);
    }
    
    /**
     * A null size is ignored. Example: 101 by 50 at scale 0.5 becomes 50 by 25.
     */
    public static void scaleSize(Dimension size, double scale) {
    	
    	if (size != null) {
    		size.width = (int) (size.width*scale);
    		size.height = (int) (size.height*scale);
        	
    	}
    }

    /**
	 * Returns a unique name based on a system and a name
	 * @param parent
	 * @param name
	 */
    public static String getUniqueConnectorName(AcmeSystem parent, String name) {
    	// Keeps the name if it is free. Otherwise it appends 0, 1, 2 and so on to the base name
    	// until the parent's namespace lacks the result, so with "conn" and "conn0" taken the
    	// result is "conn1". A null parent gives null.
    	if (parent == null) return null;
    	String childNameBase = name;
    	int i = 0;
    	String childName = name;
		while (parent.getNamespace().containsName(childName)) {
        	childName = childNameBase + (i++);
		}
		return childName;
    }
    
    public static String getUniqueName(AcmeElement parent, String name) {
    	// Same suffix scheme, checked against any element's namespace.
    	if (parent == null) return null;
    	String childNameBase = name;
    	String childName = name;
    	int i = 0;
		while (parent.getNamespace().containsName(childName)) {
        	childName = childNameBase + (i++);
		}
		return childName;
    }
    
	/**
	 * Returns a unique name based on a system and a name
	 * @param parent
	 * @param existing
	 */
    public static String getUniqueComponentName(AcmeSystem parent, String existing) {
    	// Same suffix scheme, checked against the system's namespace.
    	if (parent == null) return null;
    	String childNameBase = existing;
    	int i = 0;
    	String childName = existing;
		while (parent.getNamespace().containsName(childName)) {
        	childName = childNameBase + (i++);
		}
		return childName;
    }

    /**
	 * Returns a unique name based on a component and a name
	 * @param parent
	 * @param existing
	 */
    public static String getUniquePortName(AcmeComponent parent, String existing) {
    	// Same suffix scheme, checked against the component's namespace, which matches
    	// isUniquePortName.
    	if (parent == null) return null;
    	String childNameBase = existing;
    	int i = 0;
    	String childName = existing;
		while (parent.getNamespace().containsName(childName)) {
        	childName = childNameBase + (i++);
		}
		return childName;
    }
    
	/**
	 * Returns a unique name based on a connector and a name
	 * @param parent
	 * @param name
	 */
    public static String getUniqueRoleName(AcmeConnector parent, String name) {
    	// Same suffix scheme, checked against the connector's namespace, which matches
    	// isUniqueRoleName.
    	if (parent == null) return null;
    	String childNameBase = name;
    	int i = 0;
    	String childName = name;
		while (parent.getNamespace().containsName(childName)) {
        	childName = childNameBase + (i++);
		}
		return childName;
    }
    
    public static boolean isUniqueConnectorName(String childName, AcmeSystem parent) {
    	// Checks only the system's connectors, whereas getUniqueConnectorName checks the whole
    	// namespace; a name held by a component therefore still counts as unique here. A null
    	// parent gives false.
    	if (parent == null) return false;
    	
    	if (parent.getConnector(childName) == null) {
    		return true;
    	}
    	return false;
    }
    
    public static boolean isUniqueComponentName(String childName, AcmeSystem parent) {
    	// Checks only the system's components through getComponent, not the whole namespace. A
    	// null parent gives false.
    	if (parent == null) return false;
    	
    	if (parent.getComponent(childName) == null) {
    		return true;
    	}
    	return false;
    }
    
    public static boolean isUniquePortName(String childName, AcmeComponent parent) {
    	// Checks the component's whole namespace, the same test that getUniquePortName loops on. A
    	// null parent gives false.
    	if (parent == null) return false;
    	
    	if (!parent.getNamespace().containsName(childName)) {
    		return true;
    	}
    	return false;
    }

    public static boolean isUniqueRoleName(String childName, AcmeConnector parent) {
    	// Checks the connector's whole namespace, the same test that getUniqueRoleName loops on. A
    	// null parent gives false.
    	if (parent == null) return false;
    	
    	if (!parent.getNamespace().containsName(childName)) {
    		return true;
    	}
    	return false;
    }

    /**
     * Compares squared distances from location to each component's location offset by (30, 20).
     * Ties keep the earlier component, because only a strictly smaller distance replaces it.
     * Example: location (40, 30) and a component at (0, 0) give the test point (30, 20) and a
     * squared distance of 200. A null system or one without components gives null.
     */
    public static AcmeComponent findClosestComponent(AcmeSystem acmeSystem, Point location) {
    	
    	if (acmeSystem == null) return null;
    	
    	AcmeComponent acmeComponent = null;
    	int minDistance = java.lang.Integer.MAX_VALUE;
    	
    	AcmeEnumeration enumeration = new AcmeEnumeration();
    	enumeration.concatenate(acmeSystem.getComponents());
    	
    	while (enumeration.moreItems()) {
    		AcmeComponent e = (AcmeComponent) enumeration.getNextItem();

    		Point pos = SystemView.getLocation(e, true);
    		pos = new Point(pos.x + 30, pos.y + 20);
    		int distance = location.getDistance2(pos);
    		
    		if (distance < minDistance) {
    			minDistance = distance;
    			acmeComponent = e;
    		}
    	}
    	
        return acmeComponent;
    }

    /**
     * Same search over connectors, with each connector's location offset by (15, 15).
     */
    public static AcmeConnector findClosestConnector(AcmeSystem acmeSystem, Point location) {

    	if (acmeSystem == null) return null;
    	
    	AcmeConnector acmeConnector = null;
    	int minDistance = java.lang.Integer.MAX_VALUE;
    	
    	AcmeEnumeration enumeration = new AcmeEnumeration();
    	enumeration.concatenate(acmeSystem.getConnectors());
    	
    	while (enumeration.moreItems()) {
    		AcmeConnector e = (AcmeConnector) enumeration.getNextItem();

    		Point pos = SystemView.getLocation(e, true);
    		pos = new Point(pos.x + 15, pos.y + 15);
    		int distance = location.getDistance2(pos);
    		
    		if (distance < minDistance) {
    			minDistance = distance;
    			acmeConnector = e;
    		}
    	}

    	return acmeConnector;
    }

    /**
     * Dispatches on the runtime type, since overloads are chosen at compile time. A system yields
     * its whole flattened contents, while ports, roles and other elements yield an empty Vector.
     */
    public static Vector getChildren(AcmeElement parent) {
    	if (parent instanceof AcmeComponent) {
    		return getChildren((AcmeComponent)parent);
    	}
    	else if (parent instanceof AcmeConnector) {
    		return getChildren((AcmeConnector)parent);
    	}
    	else if (parent instanceof AcmeSystem) {
    		return getChildren((AcmeSystem)parent);
    	}
        return new Vector();
    }
    
    /**
     * Removes an element bottom-up: its children first, then the element itself by name from its
     * parent. Null and systems are returned from at once. The casts assume components and
     * connectors sit directly in a system, ports in a component and roles in a connector.
     */
    public static void purgeElement(AcmeElement child) {
    	
        if (child == null || child instanceof AcmeSystem) {
            return;
        }
    	Vector v = getChildren(child);
        for (int i=0; i<v.size(); i++) {
            AcmeElement e = (AcmeElement)v.get(i);

            purgeElement(e);
        }
    	
    	if (child instanceof AcmeComponent) {
    		AcmeSystem parent = (AcmeSystem) child.getParent();
    		parent.removeComponent(child.getName());
    	}
    	else if (child instanceof AcmeConnector) {
    		AcmeSystem parent = (AcmeSystem) child.getParent();
    		parent.removeConnector(child.getName());
    	}
    	else if (child instanceof AcmePort) {
    		AcmeComponent parent = (AcmeComponent) child.getParent();
    		parent.removePort(child.getName());
    	}
    	else if (child instanceof AcmeRole) {
    		AcmeConnector parent = (AcmeConnector) child.getParent();
    		parent.removeRole(child.getName());
    	}
    }

    /**
     * Derives a repeatable point on the border of a box of the given size centered on the origin
     * from the object's hash code. The last two decimal digits set the position along an edge, and
     * the last digit picks one of the two opposite edges. Example: hash 1234 with size 100 by 60
     * gives 34 and 4, so x = 34 - 50 = -16 and y = 30.
     */
    public static Point calculateRandomPortPoint(Dimension size, Object obj) {
    	
        Point pLocation = new Point();
        int random1 = obj.hashCode() % 100;
        int random2 = obj.hashCode() % 10;
        if (random1 < 50) {
            pLocation.x = (random1 * size.width/100 - size.width/2);
            if (random2 < 5) pLocation.y = size.height / 2;
            else pLocation.y = -size.height / 2;
        }
        else {
            pLocation.y = (random1 * size.height/100 - size.height/2);
            if (random2 < 5) pLocation.x = size.width / 2;
            else pLocation.x = -size.width / 2;
        }
        return pLocation;
    }

    /**
     * If the connector has a visualization rule, create the list of rules that corresponds
     * to the given list of roles.
     * @param roles A Vector of roles.
     * @param connector The connector owning the roles.
     */
    public static List getRoleRouteRules(Vector roles, AcmeConnector connector) {
        Vector rules = new Vector();

        Object vis = VisualStyleRegistry.getVisualization(connector);
        ConnectorVisualization cv = null;
        if (vis instanceof ConnectorVisualization) {
            cv = (ConnectorVisualization) vis;
        }
        LinkedList ll = null; // The list containing connector rules.
        List ruleList = new ArrayList();    // The list to return, role rules corresponding to each role.
        Iterator iterRule = null;
        if (cv != null) {
            ll = cv.getRoleRouteRules();
            if (ll != null) {
                iterRule = ll.iterator();
            } 
        }
        
        // make sure allMatchRule has the highest priority for matching.
        ConnectorVisualization.RoleRouteRule allMatchRule = null;
        // Scans the whole rule list once, before any role is examined, so a catch-all rule placed
        // later in the list still overrides the type-specific rules.
        for (; iterRule != null && iterRule.hasNext();){
            Object obj = iterRule.next();
                ConnectorVisualization.RoleRouteRule r = (ConnectorVisualization.RoleRouteRule) obj;
            if (r._roleType.equals("role")){
                allMatchRule = r;
                break;
            }
        }
        //Synchronized with getChildren method; so it makes sure we match all roles for connector in same order.
        for (int i = 0; ll != null && i < roles.size(); i++) {   
            // The catch-all rule is added for every index, which keeps the list aligned with roles
            // for index lookup.
            if (allMatchRule != null){
                ruleList.add(allMatchRule);
                continue;
            }
            AcmeRole role = (AcmeRole) roles.get(i);
            AcmeEnumeration ae = role.getDeclaredTypes();
            ConnectorVisualization.RoleRouteRule rule = null;
            boolean foundRule = false;
            while (!foundRule && ae.moreItems()) {
                String roleType = ((AcmeElementType) ae.getNextItem()).getTypeName();
                Iterator iter2 = ll.iterator();
                while (iter2.hasNext()) {
                    Object obj = iter2.next();
                        ConnectorVisualization.RoleRouteRule r = (ConnectorVisualization.RoleRouteRule) obj;
                    if (r._roleType.equals("role") || r._roleType.equals(roleType)){
                        if (r._roleRoute != 0){
                            foundRule = true;
                            rule = r;
                            break;
                        }
                    }
                }
            }
            //This rule might be null. It's OK.
            ruleList.add(rule);
        }
        return ruleList;
    }

    /*
     * Returns the end point of a role attached to the given port,
     * which is the center of the port bounds.
     */
    public static Point calculateRoleEndPointFromPort(Point start, Rectangle port) {
        Point end = port.getCenter();
        
        return end;
    }

    /**
     * Moves the offset selection point (x1, y1) a further distance s along the direction from
     * start to that point, so the result lies on the ray from start through the selection.
     * Example: start (0,0), selection (3,4), zero offset and s = 5 give an angle of atan(4/3) and
     * the result (6, 8). When the offset selection equals start the angle is NaN, and the int
     * casts turn the result into (0, 0).
     */
    public static Point calculateRoleEndPointFromSelection(Point start, Point end, Point selection, double selectionDistance, Point offset) {

        //vector along direction to the last fixed bendpoint
        double x0 = (double) start.x;
        double y0 = (double) start.y;
        
        //vector along direction to the first fixed bendpoint
        double x2 = (double) end.x;
        double y2 = (double) end.y;
        
        //vector from component port to selected point
        double offsetX = (double)offset.x;
        double offsetY = (double)offset.y;
        
        //vector along direction to selected point
        double x1 = (double) selection.x + offsetX;
        double y1 = (double) selection.y + offsetY;
        
        //vector along second to last segment
        double deltaX1 = x1-x0; 
        double deltaY1 = y1-y0; 
        
        //vector along last segment
        double deltaX2 = x2-x1; 
        double deltaY2 = y2-y1; 
        
        //Distance along (x1, y1 to x2, y2) line
        double s = selectionDistance; 
        //Angle of (x0, y0 to x1, y1) line
        double alpha = Math.atan(deltaY1/deltaX1);
        
        // Math.atan covers only -90° to 90°, so π is added when the ray points left. A vertical
        // ray, with deltaX1 = 0, gives ±Infinity, for which atan returns ±π/2.
        if ( deltaX1 < 0){
            alpha = Math.PI + Math.atan(deltaY1/deltaX1);
        }
        
        //Calculated x and y values for new direction
        double deltaXn = s*Math.cos(alpha);
        double deltaYn = s*Math.sin(alpha);
        
        int x = (int)(x1 + deltaXn);
        int y = (int)(y1 + deltaYn);
        
        return new Point(x,y);
    }

    
    /**
     * A non-negative old distance is returned as it is. Only a negative one is replaced by the
     * length from the offset selection to end. Example: selection (0,0), zero offset and end (6,8)
     * give 10.
     */
    public static double calculateSelectionDistance(Point start, Point end,  Point selection, double oldSelectionDistance, Point offset){
        
        double selectionDistance = oldSelectionDistance;
        
        //vector from component port to selected point
        double offsetX = (double)offset.x;
        double offsetY = (double)offset.y;

        if (selectionDistance < 0){
            //vector along direction to the first fixed bendpoint
            double x2 = (double) end.x;
            double y2 = (double) end.y;
            
            //vector along direction to selected point
            double x1 = (double) selection.x + offsetX;
            double y1 = (double) selection.y + offsetY;
    
            //vector along last segment
             double deltaX2 = x2-x1; 
             double deltaY2 = y2-y1; 
             
            selectionDistance = Math.sqrt((deltaX2 * deltaX2) + (deltaY2 * deltaY2));
        }
        
        return selectionDistance;
    }

    /**
     * Tries to find the rootmost AcmeSystem parent to the argument object.
     * 
     * @param child
     *          the AcmeElement from which we will begin search.
     * @return the rootmost AcmeSystem, if available
     */
    public static AcmeSystem getRootAcmeSystem(AcmeElement child) {
      if (child instanceof AcmeDesign) {
        return getAcmeSystem( (AcmeDesign) child);
      }
      if (child instanceof AcmeSystem) {
        return (AcmeSystem) child;
      }
      // An element placed directly in a design is returned as it is, cast to AcmeSystem, without
      // climbing further.
      if (child == null || child.getParent() instanceof AcmeDesign) {
        return (AcmeSystem) child;
      }
      AcmeElement parent = child.getParent();
      // The loop stops at the first system met while climbing, so for an element inside a
      // representation system the result is that nested system.
      while (! (parent instanceof AcmeSystem)) {
        parent = parent.getParent();
      }
      return (AcmeSystem) parent;
    }

    
    /**
     * Gets a list of all AcmeSystems contained in the acme desgin of the given
     * acmeElement.
     * 
     * @param acmeElement
     *          the acmeElement representing the containing design
     * @return a list of the all AcmeSystems
     */
    public static Vector getAllAcmeSystems(AcmeElement acmeElement) {
      // Collects the root system, then the systems of the root's own representations, then for
      // each flattened child of the root the systems that getSubAcmeSystems finds. The result is
      // empty when no root system is found.
      Vector v = new Vector();
      AcmeSystem acmeRootSystem = getRootAcmeSystem(acmeElement);
      if (acmeRootSystem != null) {
        v.add(acmeRootSystem);
        v.addAll(getRepresentationSystems(acmeRootSystem));
      }
      else {
        return v;
      }

      Vector children = getChildren(acmeRootSystem);
      for (int i = 0; i < children.size(); i++) {
        AcmeElement e = (AcmeElement) children.get(i);
        v.addAll(getSubAcmeSystems(e));
      }
      return v;
    }

    /**
     * Returns a list of subsystems declared in acmeElement and its
     * representations.
     * 
     * @param acmeElement
     */
    public static Vector getSubAcmeSystems(AcmeElement acmeElement) {
      // An element's own representation systems come first, then, for each child, the child itself
      // if it is a system and the systems found below it. Representation systems are added here
      // but not descended into.
      Vector v = new Vector();
      v.addAll(getRepresentationSystems(acmeElement));
      Vector children = getChildren(acmeElement);
      for (int i = 0; i < children.size(); i++) {
        Object obj = children.get(i);
        if (obj instanceof AcmeSystem) {
          v.add(obj);
        }
        if (obj instanceof AcmeElement) {
          Vector sub = getSubAcmeSystems( (AcmeElement) obj);
          v.addAll(sub);
        }
      }
      return v;
    }

    /**
     * Returns a list of sub systems contained in all representations of
     * acmeComponent.
     * 
     * @param acmeComponent
     */
    public static Vector getRepresentationSystems(AcmeComponent acmeComponent) {
      // Each representation contributes its system, so a component with two representations yields
      // two entries, in enumeration order.
      AcmeEnumeration enumeration = new AcmeEnumeration();
      enumeration.concatenate(acmeComponent.getRepresentations());
      Vector v = new Vector();
      while (enumeration.moreItems()) {
        AcmeSystem sys = ( (AcmeRepresentation) enumeration.getNextItem()).
            getSystem();
        v.add(sys);
      }
      return v;
    }

    /**
     * Returns a list of sub systems contained in all representations of
     * acmeConnector.
     * 
     * @param acmeConnector
     */
    public static Vector getRepresentationSystems(AcmeConnector acmeConnector) {
      // Connector counterpart of the component overload: one system per representation, in
      // enumeration order.
      AcmeEnumeration enumeration = new AcmeEnumeration();
      enumeration.concatenate(acmeConnector.getRepresentations());
      Vector v = new Vector();
      while (enumeration.moreItems()) {
        AcmeSystem sys = ( (AcmeRepresentation) enumeration.getNextItem()).
            getSystem();
        v.add(sys);
      }
      return v;
    }

    /**
     * Returns a list of sub systems contained in all representations of
     * acmeSystem.
     * 
     * @param acmeSystem
     */
    public static Vector getRepresentationSystems(AcmeSystem acmeSystem) {
      // A null system gives an empty Vector. Otherwise each representation of the system
      // contributes its system.
      Vector v = new Vector();
      AcmeEnumeration enumeration = new AcmeEnumeration();
      if (acmeSystem != null) {
        enumeration.concatenate(acmeSystem.getRepresentations());
        while (enumeration.moreItems()) {
          AcmeSystem sys = ( (AcmeRepresentation) enumeration.getNextItem()).
              getSystem();
          v.add(sys);
        }
        return v;
      }
      return v;
    }

    /**
     * @param parent
     */
    public static Vector getRepresentationSystems(AcmeElement parent) {
      // Runtime dispatch in the same way as getChildren(AcmeElement); any other kind of element
      // yields an empty Vector.
      if (parent instanceof AcmeComponent) {
        return getRepresentationSystems( (AcmeComponent) parent);
      }
      else if (parent instanceof AcmeConnector) {
        return getRepresentationSystems( (AcmeConnector) parent);
      }
      else if (parent instanceof AcmeSystem) {
        return getRepresentationSystems( (AcmeSystem) parent);
      }
      return new Vector();
    }



    /**
     * Takes a design and returns a list of AcmeFamily objects that are declared
     * within it.
     * 
     * @param acmeDesign the design to look within
     * @return a list of <em>AcmeFamilyS</em> objects
     */
    public static List getAcmeFamilies (AcmeDesign acmeDesign) {
        // Only families declared directly in this design are listed; getAllFamilies also includes
        // those from resolved imports.
        return convertAcmeEnumerationToList(acmeDesign.getFamilies());
    }

    /**
     * Takes a design and returns the first family declared in it.
     * 
     * @param acmeDesign the design to look within
     * @return an <em>AcmeFamily</em> object, or null if there is none
     */
    public static AcmeFamily getAcmeFamily (AcmeDesign acmeDesign) {
      AcmeEnumeration styleEnum = new AcmeEnumeration();
      styleEnum.concatenate(acmeDesign.getFamilies());
      AcmeFamily family = null;
      if (styleEnum.moreItems()) {
        family = (AcmeFamily) styleEnum.getNextItem();
      }
      return family;
    }
    
    /**
     * Takes a design and returns the families declared in it along with
     * those declared in its resolved imports.
     * 
     * @param acmeDesign the design to look within
     * @return a list of <em>AcmeFamilyS</em> objects
     */
    public static List getAllFamilies (AcmeDesign acmeDesign) {
        List l = convertAcmeEnumerationToList(acmeDesign.getFamilies());
        AcmeEnumeration imports = acmeDesign.getImportedDesigns().enumerate();
        while(imports.moreItems()) {
            AcmeImportedDesignRecord desRec = (AcmeImportedDesignRecord) (Object) imports.getNextItem();
            // Import records without a resolved design are skipped. Only one level of import is
            // followed, so families that an imported design itself imports are not included.
            if (desRec.getResolvedDesign() != null) {
                l.addAll(convertAcmeEnumerationToList(desRec.getResolvedDesign().getFamilies()));
            }
        }
        return l;
    }
    

    /**
     * Gets the list of imported designs into the given acmeDesign
     * @param acmeDesign
     * @return a list of AcmeDesign instances
     */
    public static List getAcmeImports(AcmeDesign acmeDesign) {
      AcmeEnumeration designEnum = new AcmeEnumeration();
      // Unlike getAllFamilies, an unresolved import is added as a null entry, so the list has one
      // entry per import record.
      designEnum.concatenate(acmeDesign.getImportedDesigns().enumerate());
      List imports = new Vector();
      while (designEnum.moreItems()) {
        imports.add( ( (AcmeImportedDesignRecord) (Object) designEnum.getNextItem()).
                    getResolvedDesign());
      }
      return imports;
    }

    /**
     * Gets a imported design into the given acmeDesign
     * @param acmeDesign
     * @return a single AcmeDesign instances
     */
    public static AcmeDesign getAcmeImport(AcmeDesign acmeDesign) {
      AcmeEnumeration designEnum = new AcmeEnumeration();
      // Walks every record and keeps the last one, so with several imports the result is the last
      // record's design. It is null when there are no imports or that last record is unresolved.
      designEnum.concatenate(acmeDesign.getImportedDesigns().enumerate());
      AcmeDesign aImport = null;
      while (designEnum.moreItems()) {
        aImport = ( (AcmeImportedDesignRecord) (Object) designEnum.getNextItem()).
                    getResolvedDesign();
      }
      return aImport;
    }


    /**
     * Returns a list of types declared in acmeFamily.
     * @param acmeFamily
     */
    public static Vector getTypes(AcmeFamily acmeFamily) {
        Vector v = new Vector();
        AcmeEnumeration enumeration = new AcmeEnumeration();
        // Entries that are not AcmeElementType instances are skipped.
        enumeration.concatenate(acmeFamily.getTypes());
        while (enumeration.moreItems()) {
          Object o = enumeration.getNextItem();
          if (o instanceof AcmeElementType) {
            AcmeElementType e = (AcmeElementType)o;
            v.add(e);
          }
        }
        return v;
    }


  public static List retrieveAllReferencesToType(AcmeType type, AcmeFamily inFamily) {
    // Searches the whole design that owns the family, not only the family itself.
    return retrieveAllReferencesToType(type, inFamily.getParentDesign());
  }

  public static List retrieveAllReferencesToType(AcmeType type, AcmeSystem system) {
    // Searches this system and, through getAllObjects, its components, connectors, ports, roles,
    // properties and representation systems.
    List objects = getAllObjects(system);
    return filterTypeReferences(type,objects);
  }
  public static List getAllObjects(AcmeFamily fam) {
    // Lists the family's types first. The family then goes through the system overload, which adds
    // its components, connectors, own properties and representation contents.
    List objects = new ArrayList();
    AcmeEnumeration types = fam.getTypes();
    while (types.moreItems()) {
      objects.add(types.getNextItem());
    }
    objects.addAll(getAllObjects((AcmeSystem)fam));
    return objects;
  }
  /**
   * Flattens a design so that contents come before their containers: a family's objects before the
   * family, and a system's objects before the system. Example: a design with system S, component C
   * and port P, none of them carrying properties or representations, gives its types followed by
   * P, C, S.
   */
  public static List getAllObjects(AcmeDesign design) {
    List objects=new ArrayList();

    // pick up all the types
    AcmeEnumeration types = design.getTypes();
    while (types.moreItems()) {
      AcmeType type = (AcmeType)types.getNextItem();
      if (type instanceof AcmeFamily) {
        objects.addAll(getAllObjects((AcmeFamily)type));
      }
      objects.add(type);
    }
    AcmeEnumeration systems = design.getSystems();
    while (systems.moreItems()) {
      AcmeSystem sys = (AcmeSystem)systems.getNextItem();
      objects.addAll(getAllObjects(sys));
      objects.add(sys);
    }
    return objects;
  }

  /**
   * Components and connectors are each listed after their own contents, followed by the system's
   * own properties and representation contents.
   */
  public static List getAllObjects(AcmeSystem sys) {
    List objects = new ArrayList();
    AcmeEnumeration components = sys.getComponents();
    while (components.moreItems()) {
      AcmeComponent comp = (AcmeComponent)components.getNextItem();
      objects.addAll(getAllObjects(comp));
      objects.add(comp);
    }
    AcmeEnumeration connectors = sys.getConnectors();
    while (connectors.moreItems()) {
      AcmeConnector conn = (AcmeConnector)connectors.getNextItem();
      objects.addAll(getAllObjects(conn));
      objects.add(conn);
    }

    // The cast makes the compiler pick the AcmeElement overload, which adds the system's own
    // properties and representations instead of calling this method again.
    objects.addAll(getAllObjects((AcmeElement)sys));
        
    return objects;
  }

  /**
   * Lists each port's properties and representation contents followed by the port. The component's
   * own properties and representations are not added by this overload.
   */
  public static List getAllObjects(AcmeComponent comp) {
    List objects = new ArrayList();
    AcmeEnumeration ports = comp.getPorts();
    while (ports.moreItems()) {
      AcmePort port = (AcmePort)ports.getNextItem();
      objects.addAll(getAllObjects(port));
      objects.add(port);
    }
    
    return objects;
  }

  /**
   * Same as the component overload, applied to roles.
   */
  public static List getAllObjects(AcmeConnector comp) {
    List objects = new ArrayList();
    AcmeEnumeration ports = comp.getRoles();
    while (ports.moreItems()) {
      AcmeRole port = (AcmeRole)ports.getNextItem();
      objects.addAll(getAllObjects(port));
      objects.add(port);
    }
    
    return objects;
  }

  /**
   * Lists the element's properties, then, for each representation, the contents of its system
   * followed by that system.
   */
  public static List getAllObjects(AcmeElement elem) {
    List objects = new ArrayList();
    AcmeEnumeration properties = elem.getProperties();
    while (properties.moreItems()) {
      objects.add(properties.getNextItem());
    }
    AcmeEnumeration reps = elem.getRepresentations();
    while (reps.moreItems()) {
      AcmeRepresentation rep = (AcmeRepresentation) reps.getNextItem();
      objects.addAll(getAllObjects((AcmeSystem)rep.getSystem()));
      objects.add(rep.getSystem());
    }
     
    return objects;
  }
  
	/**
	 * Retrieve all AcmeElements from the given AcmeDesign that have a reference
	 * to the specified AcmeType (which could belong to another AcmeDesign)
	 * 
     * @param type
     *            The AcmeType to find references to
     * @param design
     *            The AcmeDesign to look in for references
     * @return A list containing all objects (AcmeElements or AcmeProperties)
     *         that reference the given type in the given design, an empty
     *         list if none was found
	 */
    public static List retrieveAllReferencesToType(AcmeType type, AcmeDesign design) {
      List everyObject = new ArrayList();
      everyObject = getAllObjects(design);
  
      return filterTypeReferences(type, everyObject);
    }


    /**
     * For a family, the result is the combined result for each of its declared types. That result
     * is computed on the first pass, and the loop then stops, so an empty object list gives an
     * empty result even for a family. For an element type, elements that declare or instantiate it
     * match; for a property type, properties whose type is the very same instance match. Other
     * combinations add nothing.
     */
    protected static List filterTypeReferences(AcmeType type, List objects) {
      List filteredObjects = new ArrayList();
      Iterator i = objects.iterator();
      while (i.hasNext()) {
        AcmeObject obj = (AcmeObject)i.next();
        if (type instanceof AcmeFamily) {
          AcmeEnumeration types = ((AcmeFamily)type).getTypes();
          while (types.moreItems()) {
            filteredObjects.addAll(filterTypeReferences((AcmeType)types.getNextItem(), objects));
          }
          break;
        }
        else if (type instanceof peltaZa.elements.AcmeElementType && obj instanceof AcmeElement) {
          AcmeElement elem = (AcmeElement) obj;
          peltaZa.elements.AcmeElementType et = ( peltaZa.elements.AcmeElementType) type;
          if (elem.declaresType(et) || elem.instantiatesType(et)) {
            filteredObjects.add(elem);
          }
        }
        else if (type instanceof AcmePropertyType  && obj instanceof AcmeProperty) {
          AcmeProperty property = (AcmeProperty)obj;
          AcmePropertyType pt = (AcmePropertyType)type;
          if (property.getType() == pt) {
            filteredObjects.add(property);
          }
        }
      }
    	return filteredObjects;
    }
	
	/**
	 * Check if the designated port is available for association with a role. If
	 * a port has not been "used up" by already being associated with a role,
	 * then it may be considered available.
	 * 
	 * @param acmePort is the port of interest
	 * 
	 * @return true if no role is attached to this port.
	 */
	public static boolean isAvailablePort(AcmePort acmePort) {
		// Compares ports by identity against the attachments of the system that getRootAcmeSystem
		// returns. Attachments in other systems are not examined.
		boolean result = true;
		AcmeSystem acmeSystem = Helper.getRootAcmeSystem(acmePort);
		Vector attachments = Helper.getAttachments(acmeSystem);
		for (int i = 0; i < attachments.size(); i++) {
			AcmeAttachment attachment = (AcmeAttachment) attachments.elementAt(i);
			if (attachment.getPort() == acmePort) {
				result = false;
				break;
			}
		}
		return result;
	}

	/**
	 * Find the port to which a designated role is attached, if one exists.
	 * 
	 * @param acmeRole
	 *            is the role of interest
	 * 
	 * @return AcmePort that the role is attached to, null if unattached
	 */
	public static AcmePort findAttachedPort(AcmeRole acmeRole) {
		// Same scan as isAvailablePort, keyed on the role. The first matching attachment supplies
		// the port.
		AcmePort result = null;
		AcmeSystem acmeSystem = Helper.getRootAcmeSystem(acmeRole);
		Vector attachments = Helper.getAttachments(acmeSystem);
		for (int i = 0; i < attachments.size(); i++) {
			AcmeAttachment attachment = (AcmeAttachment) attachments.elementAt(i);
			if (attachment.getRole() == acmeRole) {
				result = attachment.getPort();
				break;
			}
		}
		return result;
	}

	/**
	 * Find the attachment of a designated role, if one exists.
	 * 
	 * @param acmeRole
	 *            is the role of interest
	 * 
	 * @return AcmeAttachment of the role, null if unattached
	 */
	public static AcmeAttachment findAttachment(AcmeRole acmeRole) {
		// Same scan, keyed on the role, returning the first matching attachment itself rather than
		// its port.
		AcmeAttachment result = null;
		AcmeSystem acmeSystem = Helper.getRootAcmeSystem(acmeRole);
		Vector attachments = Helper.getAttachments(acmeSystem);
		for (int i = 0; i < attachments.size(); i++) {
			AcmeAttachment attachment = (AcmeAttachment) attachments.elementAt(i);
			if (attachment.getRole() == acmeRole) {
				result = attachment;
				break;
			}
		}
		return result;
	}

	/**
     * Returns the component of the given system whose name equals
     * <code>childName</code>.
     * 
     * @param parent
     *            The system to search in.
     * @param childName
     *            The name of the child we are trying to find. Will match on name
     *            exactly.
     * @return the corresponding AcmeComponent, or null if there is none.
     */
    public static AcmeComponent findAcmeComponent(AcmeSystem parent, String childName) {
      if (parent == null) {
        return null;
      }
      return parent.getComponent(childName);
    }

    /**
     * Returns the connector of the given system whose name equals
     * <code>childName</code>.
     * 
     * @param parent
     *            The system to search in.
     * @param childName
     *            The name of the child we are trying to find. Will match on name
     *            exactly.
     * @return the corresponding AcmeConnector, or null if there is none.
     */
    public static AcmeConnector findAcmeConnector(AcmeSystem parent, String childName) {
      if (parent == null) {
        return null;
      }
      return parent.getConnector(childName);
    }


    /**
     * Search in rootSystem and return an AcmePort with parent
     * name and childName.
     * 
     * @param rootSystem
     *            The system to begin search. Will ordinarily be the result of a
     *            call to Helper.getRootAcmeSystem()
     * @param parentName
     *            The name of the containing component. Will match on name
     *            exactly.
     * @param childName
     *            The name of the child we are trying to find. Will match on name
     *            exactly.
     * @return the corresponding AcmePort, if one exists with that name.
     */
    public static AcmePort findAcmePort(AcmeSystem rootSystem, String parentName, String childName) {
      // Only direct components of rootSystem are searched, so a component inside a representation
      // system is not found. A null system or unknown component gives null.
      AcmePort result = null;
      if (rootSystem != null) {
        AcmeComponent parent = findAcmeComponent((AcmeSystem)rootSystem,parentName);
        if (parent != null) {
          result = parent.getPort(childName);
        }
      }
      return result;
    }

    /**
     * Search in rootSystem and return an AcmeRole with parent
     * name and childName.
     * 
     * @param rootSystem
     *            The system to begin search. Will ordinarily be the result of a
     *            call to Helper.getRootAcmeSystem()
     * @param parentName
     *            The name of the containing connector. Will match on name
     *            exactly.
     * @param childName
     *            The name of the child we are trying to find. Will match on name
     *            exactly.
     * @return the corresponding AcmeRole, if one exists with that name.
     */
    public static AcmeRole findAcmeRole(AcmeSystem rootSystem, String parentName, String childName) {
      // Only direct connectors of rootSystem are searched, in the same way as findAcmePort. A null
      // system or unknown connector gives null.
      AcmeRole result = null;
      if (rootSystem != null) {
        AcmeConnector parent = findAcmeConnector((AcmeSystem)rootSystem,parentName);
        if (parent != null) {
          result = parent.getRole(childName);
        }
      }
      return result;
    }

    /**
     * Decides whether an ValriLorEvent e changed a given design or an element in that design.
     * 
     * @param e ValriLorEvent to decide if the design matches
     * @param design The design that will be checked against the event
     * @return true if the event changed the given design
     */
    public static boolean eventRelatedToDesign(ValriLorChangeManager.ValriLorChangeEvent e, AcmeDesign design) {
        if (e.getData() == null) {
            return false;
        }
            
        // For event types 26, 27 and 45 the target's parent design is compared. Every other type
        // compares the event data itself. An event with null data never matches.
        switch(e.getEventType()) {
            // Types 45 and 26 share this branch, and 27 repeats the same test. All three cast the
            // target to AcmeElement, so such events must carry an element target. Designs are
            // compared with equals.
            case 45:
            case 26:
                AcmeElement el = (AcmeElement)e.getTarget();
                if (el.getParentDesign() == null) {
                    return false;
                }
                return el.getParentDesign().equals(design);
            case 27:
                el = (AcmeElement)e.getTarget();
                if (el.getParentDesign() == null) {
                    return false;
                }
                return el.getParentDesign().equals(design);
            default:
                return e.getData().equals(design);
        }
    }
    
    /**
     * Resolves a dotted path one segment at a time with Scope.lookupName, starting at the design.
     * "Sys.Comp.port" looks up Sys in the design, Comp in Sys, then port in Comp. StringTokenizer
     * skips empty segments, so "Sys..Comp" resolves like "Sys.Comp". The result is null as soon as
     * a segment is missing or the current object is not a Scope.
     */
    public static Object retrieveElementFromDesign(AcmeDesign des, String name) {
        Object curObj = des;
        StringTokenizer tokens = new StringTokenizer(name, ".");
        while (tokens.hasMoreTokens()) {
            String frag = tokens.nextToken();
            if (curObj instanceof Scope) {
                curObj = ((Scope)curObj).lookupName(frag,false);
            } else {
                curObj = null;
            }
            if (curObj == null) {
                return null;
            }
        }
        return curObj;
    }
    
    /**
     * Retrieve AcmeElements from a given ISelection. Returns null if the given ISelection is not an IStructuredSelection. 
     * Otherwise returns an array the same size as the actual 
     * IStructuredSelection.size(), and will contain null if an element in the IStructuredSelection was not an 
     * AcmeElement.
     * 
     * @param selection ISelection to retrieve IStructuredSelection elements from
     * @return AcmeElement[] containing any AcmeElements from an IStructuredSelection
     */   
    public static AcmeElement[] getAcmeElementsFromSelection(ISelection selection) {
        AcmeElement[] elements = null;
        if (selection instanceof IStructuredSelection) {
            IStructuredSelection iss = (IStructuredSelection)selection;
            elements = new AcmeElement[iss.size()];
            int index = 0;
            for (Iterator i = iss.iterator(); i.hasNext();) {
                Object theSel = i.next();
                if (theSel instanceof AcmeElement) {
                    elements[index++] = (AcmeElement)theSel;
                } else if (theSel instanceof ElementEditPart) {
                    // An edit part is replaced by its model, cast to AcmeElement. index advances
                    // for every item, so each slot lines up with the selection's order.
                    elements[index++] = (AcmeElement)((ElementEditPart)theSel).getModel();
                } else {
                    elements[index++] = null;
                }
            }                       
        }
        return elements;
    }
 
    private static FileWriter _debugWriter = null;
}
