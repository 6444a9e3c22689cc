/*
 * Keeps one model per workbench window and indexes loaded Acme designs and files by the plugin
 * resources that wrap them. Registering or removing a design marks the cached family list dirty,
 * so getDesignFamilies rebuilds it from every loaded design. Visual styles are reached through a
 * family's parent design and its ASDesign. The family registry is built on first use, and it scans
 * the search paths at that point.
 */
package ValriLor.core;

import ValriLor.ValriLorPlugin;
import ValriLor.core.resource.ASDesign;
import ValriLor.core.resource.ASFamily;
import ValriLor.core.resource.ASVisualStyle;
import ValriLor.core.resource.IASResource;
import ValriLor.ui.editors.diagram.styles.VisualStyle;
import ValriLor.util.DesignEvaluationCache;
import ValriLor.util.Helper;

import peltaZa.elements.AcmeDesign;
import peltaZa.elements.AcmeFamily;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.eclipse.core.resources.IFile;

public class ASModel {

	private static ResourceBundle _resource_nls = ResourceBundle.getBundle("ValriLor.core.asmodel");


	/**
	 * Keyed by whichever workbench window is active when current is called; this class never
	 * removes entries.
	 */
	private static Map _instances = new HashMap();
	
	public static ASModel current() {
		ASModel model = (ASModel) _instances.get (ValriLorPlugin.getActiveWindow ());
		if (model == null) {
			model = new ASModel ();
			_instances.put (ValriLorPlugin.getActiveWindow (), model);
		}	
		return model;
	}
	
	/**
	 * Shortcut to the family registry of the active window's model.
	 */
	static public ASRegistry familyRegistry() {
		return current().getFamilyRegistry();
	}


	private ASRegistry _famReg = null;

	private Map _fileToASRes = null;

	private Map _designToCache = null;

	private Map _designToASRes = null;

	private List _acmeFamilies = new ArrayList();

	private boolean _famListDirty = true;

	private static DesignEvaluationCache _evalCache = new DesignEvaluationCache();


	protected ASModel() {
		_fileToASRes = new HashMap();
		_designToCache = new HashMap();
		_designToASRes = new HashMap();
	}


	/**
	 * Creating the registry with the family prototype loads it at once and runs a refresh under a
	 * progress dialog, so the first call can block.
	 */
	public ASRegistry getFamilyRegistry() {
		if (_famReg == null)
			_famReg = new ASRegistry(ASFamily.nullInstance());
		return _famReg;
	}
	
	protected Map getDesignMap () {
		return _designToASRes;
	}

	public Object addFile2ASResource(IFile file, IASResource res) {
		return _fileToASRes.put(file, res);
	}

	public IASResource getASResourceByFile(IFile file) {
		return (IASResource) _fileToASRes.get(file);
	}
	
	public Object removeFile2ASResource (IFile file) {
		return _fileToASRes.remove (file);
	}
	
	public Object addDesign2ASResource (AcmeDesign design, IASResource res) {
		_famListDirty = true;
		return _designToASRes.put (design, res);
	}
	
	public IASResource getASResourceByDesign (AcmeDesign design) {
		return (IASResource)_designToASRes.get (design);
	}
	
	public Object removeDesign2ASResource (AcmeDesign design) {
		_famListDirty = true;
		return _designToASRes.remove (design);
	}
	
	/**
	 * Returns a copy, so callers may change the list without affecting the registered designs.
	 */
	public List getLoadedDesigns () {
		return new ArrayList (_designToASRes.keySet ());
	}
	
	public VisualStyle getVisualStyle (AcmeFamily fam) {
		VisualStyle style = null;
		ASVisualStyle asVStyle = this.getASVisualStyle (fam);
		if (asVStyle != null)
			style = asVStyle.getVisualStyle ();
		return style;
	}
	
	/**
	 * Looks up the parent design in the active window's model, which need not be this one; a
	 * resource that is not an ASDesign yields null.
	 */
	public ASVisualStyle getASVisualStyle (AcmeFamily fam) {
		ASVisualStyle asVStyle = null;
		IASResource asRes = current().getASResourceByDesign (fam.getParentDesign());
		if (asRes != null && asRes instanceof ASDesign) {
			ASDesign asDes = (ASDesign)asRes;
			asVStyle = asDes.getASVisualStyle ();
		}
		return asVStyle;
	}

	/**
	 * Builds into a temporary list and then refills the existing list in place, so a list returned
	 * earlier by getDesignFamilies sees the new contents. Duplicates across designs are not
	 * removed.
	 */
	public void computeDesignFamilies() {
		List famList = new ArrayList();
		for (Iterator iter = _designToASRes.keySet().iterator(); iter.hasNext();) {
			AcmeDesign design = (AcmeDesign) iter.next();
			famList.addAll(Helper.getAllFamilies(design));
		}
		_acmeFamilies.clear();
		_acmeFamilies.addAll(famList);
	}

	/**
	 * Recomputes while the dirty flag is set, which adding or removing a design raises.
	 */
	public List getDesignFamilies() {
		if (_famListDirty)
			this.computeDesignFamilies();
		return _acmeFamilies;
	}

	/**
	 * Compares with equals and returns the first loaded family equal to the argument, or null if
	 * none matches.
	 */
	public AcmeFamily findLoadedFamily(AcmeFamily family) {
		AcmeFamily foundFam = null;
		for (Iterator iter = this.getDesignFamilies().iterator(); iter.hasNext();) {
			AcmeFamily fam = (AcmeFamily) iter.next();
			if (fam.equals(family)) {
				foundFam = fam;
				break;
			}
		}
		return foundFam;
	}

	/**
	 * Every design and every model share the one static cache.
	 */
	public DesignEvaluationCache getRuleManager(AcmeDesign design) {
		return _evalCache;
	}
}
