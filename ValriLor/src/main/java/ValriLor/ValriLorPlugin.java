package ValriLor;

import ValriLor.core.ASContext;
import ValriLor.core.resource.ASPath;
import ValriLor.core.resource.ASPathIterator;
import ValriLor.prefs.DiagramEditorPreferences;
import ValriLor.prefs.TextEditorSynchronizationPreferences;
import ValriLor.ui.views.ElementView;
import ValriLor.util.Debug;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IPluginDescriptor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveListener;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * This is the core class for the ValriLor plugin. It manages ValriLor and
 * is responsible for things like resource management, and
 * Eclipse navigation such as switching between perspectives. There
 * should be only one instance of this class.
 *
 * @see ASContext
 */
public class ValriLorPlugin extends AbstractUIPlugin implements IPerspectiveListener, MenuListener {
	/** The substitution variable for adding the family resource subdirectory to a path. */
	private static final String FAMILY_SUBDIR_KWD = "@{FAMILY_SUBDIR}";
	/** The substitution variable for adding the project location to a path. */
	private static final String PROJECT_KWD = "@{PROJECT}";
	/** The substitution variable for adding the ValriLor state directory to a path. */
	private static final String PLUGIN_STATE_KWD = "@{PLUGIN_STATE}";
	/** The substitution variable for adding the ValriLor plug-in directory to a path. */
	private static final String PLUGIN_KWD = "@{PLUGIN}";

	/** The default plugin instance **/
	private static ValriLorPlugin _plugin = null;
	/** The list of paths to be searched by ValriLor toolsets **/
	private static List _searchPaths = null;

	/** The plugin resource bundle */
	private ResourceBundle _resourceBundle = null;

	/** The plugin message bundle */
	private ResourceBundle _msgBundle = null;

	/**
	 * The full constructor for the plug-in.
	 *
	 * @see Plugin
	 * @param descriptor An object containing information from the plug-in
	 *  manifest file.
	 */
	public ValriLorPlugin(IPluginDescriptor descriptor) {
		// The instance is stored before getActiveWindow() runs, because that method reaches the
		// workbench through getDefault().
		super(descriptor);

		// Set the plugin instance
		_plugin = this;

		// Listen to workbench for perspective change requests
		this.getActiveWindow().addPerspectiveListener(this);

		// Eagerly initialize the context
		ASContext.initialize();
		// Both system properties are set to "false" when the plug-in is constructed.
		System.setProperty("WizardEnablement.NewAcmeSystem", "false");
		System.setProperty("WizardEnablement.NewAcmeFamily", "false");
	}

	/**
	 * Find an open Element View in the Workbench.
	 *
	 * @return An element view instance, or null if none is open.  Note
	 *  that there should be only one, but if there were more
	 *  than one, the last instance (in order of window,
	 *  and page) will be returned.
	 */
	public static ElementView findElementView() {
		// Every window and page is scanned without stopping early, so if several views are open
		// the last one found is returned.
		ElementView view = null;

		IWorkbench workbench = PlatformUI.getWorkbench();
		IWorkbenchWindow[] windows = workbench.getWorkbenchWindows();
		for (int i = 0; i < windows.length; i++) {
			IWorkbenchWindow iWorkbenchWindow = windows[i];
			IWorkbenchPage[] pages = iWorkbenchWindow.getPages();
			for (int j = 0; j < pages.length; j++) {
				IWorkbenchPage iWorkbenchPage = pages[j];
				IViewPart part = iWorkbenchPage.findView("ValriLor.ui.views.ElementView");
				if (part instanceof ElementView) {
					view = (ElementView) part;
				}
			}
		}
		return view;
	}

	/**
	 * This finds a file matching the given path (relative
	 * to any path in the current search paths) and returns
	 * the file.
	 *
	 * @param filename The file path to find, relative to the search paths.
	 * @return A file matching the search criteria (an IFile for
	 *    workspace locations, otherwise a java.io.File), or
	 *    null if no such underlying file exists.  The underlying
	 *    file exists if and only if file.exists() is true.
	 *
	 *  @see  #getSearchPaths()
	 */
	public static Object findFileInPaths(String filename) {
		Object retFile = null;

		IPath filepath = new Path(filename);
		Iterator iter = getSearchPaths().iterator();
		while (iter.hasNext()) {
			// Get the next ASPath descriptor
			ASPath asPath = (ASPath) iter.next();

			// Get an iterator (on demand!) over this search element
			ASPathIterator pathIter = null;
			// A search path whose iterator cannot be built is skipped, and the search moves on to
			// the next path.
			try {
				pathIter = asPath.getPathIterator();
			} catch (CoreException e) {
				// Move to the next element
				e.printStackTrace();
				continue;
			}

			// Loop looking for the local file
			while (pathIter.hasNext()) {
				IPath path = pathIter.nextPath();

				// Check first whether this is a workspace relative path
				IContainer container = getRoot().getContainerForLocation(path);
				if (container != null) {
					IFile file = container.getFile(filepath);
					if (file.exists()) {
						retFile = file;
						break;
					}
				}
				// ...otherwise this is an absolute path
				else {
					File file = path.append(filepath).toFile();
					if (file.exists()) {
						retFile = file;
						break;
					}
				}
			}
		}

		return retFile;
	}

	/**
	 * Get the default instance of the ValriLor plug-in.
	 *
	 * @return The unique ValriLor instance
	 */
	public static ValriLorPlugin getDefault() {
		// This is null until the constructor has run, and every static helper that goes through it
		// depends on that.
		return _plugin;
	}

	/**
	 * Get the active workbench window.
	 *
	 * @return The active workbench window object.
	 */
	public static IWorkbenchWindow getActiveWindow() {

		return ValriLorPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow();
	}

	/**
	 * Get the workspace object for this Eclipse instance.
	 *
	 * @return The current workspace.
	 */
	public static IWorkspace getWorkspace() {

		return ResourcesPlugin.getWorkspace();
	}

	/**
	 * Get the workspace root object for this Eclipse instance.
	 *
	 * @return The current workspace root.
	 */
	public static IWorkspaceRoot getRoot() {

		return ValriLorPlugin.getWorkspace().getRoot();
	}

	/**
	 * Lookup a resource string in the ValriLor configuration
	 * variables.  The resource strings are defined in the file
	 * acmestudioplugin.properties.  Keywords in the found string
	 * are substituted.
	 *
	 * @param key The resource to lookup.
	 * @return The resource string that was found, or simply equal to
	 *         the argument passed if no resource could be found.
	 */
	public static String getResourceString(String key) {
		ResourceBundle bundle = ValriLorPlugin.getDefault().getResourceBundle();
		// If the bundle cannot be loaded, the key itself comes back, so callers always receive a
		// non-null string.
		if (null == bundle)
			return key;

		try {
			// Keywords such as @{PROJECT} are expanded only in configuration resources, never in
			// messages.
			return evalKeyword(bundle.getString(key));
		} catch (MissingResourceException e) {
			return key;
		}
	}

	/**
	 * Get a message from the ValriLor message bundle.  The
	 * message bundle is stored in the file messagetext.properties.
	 *
	 * @param key The resource message to lookup.
	 * @return The message string that was found, or simply equal to
	 *         the argument passed if no message could be found.
	 */
	public static String getMessage(String key) {
		ResourceBundle bundle = ValriLorPlugin.getDefault().getMessageBundle();
		if (null == bundle)
			return key;

		try {
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}

	/**
	 * Get the current paths to be searched for resources.
	 *
	 * @return An unsynchronized list of ASPaths to search when
	 *    looking for resources (families, etc.).
	 */
	public static List getSearchPaths() {
		// The list is built only once and cached; later changes to AS_SEARCH_PATH are not picked
		// up.
		if (_searchPaths != null)
			return _searchPaths;

		_searchPaths = new ArrayList();

		// NB: Use our own defined separator character here to split the path
		String pathStr = "";
		String SEP = ValriLorPlugin.getResourceString("ValriLor.path.separator");
		String paths = ValriLorPlugin.getResourceString("AS_SEARCH_PATH");
		// Paths are split on the separator set in the configuration file rather than the
		// platform's, so one properties file works on every OS.
		StringTokenizer pathTokens =
			new StringTokenizer(paths, ValriLorPlugin.getResourceString("ValriLor.path.separator"));

		while (pathTokens.hasMoreTokens()) {
			String path = pathTokens.nextToken();

			// Create a new search path object
			ASPath asPath = null;
			// NB: We may instantiate this object without the underlying resources
			// actually being present.
			asPath = new ASPath(path);
			_searchPaths.add(asPath);

			// Rebuild the path string
			pathStr += path;
			if (pathTokens.hasMoreTokens()) {
				pathStr += SEP;
			}
		}

		// Every time the list is built, the system properties are refreshed as well.
		updatePathVars();

		return _searchPaths;
	}

	/**
	 * Update all of the internal plugin path variables.  The
	 * ValriLor separators in each path resource are replaced by
	 * the Java path and file separators, and the result is stored
	 * as a system property.
	 */
	public static void updatePathVars() {
		String[] pathVars = { "AS_SEARCH_PATH", ASPath.PROJECT_PATH, ASPath.GLOBAL_PATH};

		String AS_PSEP = ValriLorPlugin.getResourceString("ValriLor.path.separator");
		String AS_FSEP = ValriLorPlugin.getResourceString("ValriLor.file.separator");
		// The platform separators, for example ";" and "\" on Windows, replace the configuration
		// file's own separators.
		String J_PSEP  = System.getProperty("path.separator");
		String J_FSEP  = System.getProperty("file.separator");

		// Update for regex changes
		if (J_FSEP.equals("\\"))
			J_FSEP = "\\\\";

		for (int i=0; i < pathVars.length; i++) {
			String pathVal = ValriLorPlugin.getResourceString(pathVars[i]);
			// AS_PSEP and AS_FSEP are used as regular expressions, so they must not contain regex
			// metacharacters unless those are escaped.
			pathVal = pathVal.replaceAll(AS_PSEP, J_PSEP);
			pathVal = pathVal.replaceAll(AS_FSEP, J_FSEP);
			System.setProperty(pathVars[i], pathVal);
		}
	}

	/**
	 * This evaluates keywords in path strings, and performs
	 * replacements on them so they make sense in the context
	 * of the project, etc.  Keywords are defined at the top
	 * of this class.
	 *
	 * @param text The text containing keywords to be substituted.
	 * @return The text with any keywords substituted.
	 */
	private static String evalKeyword(String text) {
		if (text == null)
			return null;

		StringBuffer strBuf = new StringBuffer(text);
		String path = null;
		int bIdx = 0, eIdx = 0;
		// Each pass looks up the first "@{" left in the buffer, so the loop ends once no keyword
		// remains.
		while ((bIdx > -1) && (eIdx > -1)) {
			bIdx = strBuf.indexOf("@{");
			if (bIdx >= 0) {
				// Make sure this is a valid variable reference
				eIdx = strBuf.indexOf("}", bIdx);
				// A "@{" counts as a keyword only when a closing "}" comes after it.
				if (eIdx > bIdx) {
					eIdx += 1;
					String var = strBuf.substring(bIdx, eIdx);
					if (var.equals(FAMILY_SUBDIR_KWD)) {
						path = ValriLorPlugin.getResourceString("ValriLor.family.subdir");
					} else if (var.equals(PROJECT_KWD)) {
						IProject proj = ASContext.current().getActiveProject();
						if (null == proj) {
							Debug.warnln("ValriLorPlugin.evalKeyword():  " + "No project is active yet!");
							// Without an active project, substitution stops here and this keyword
							// plus any later ones stay in the text.
							break;
						}

						// Get the project location as an absolute path
						path = proj.getLocation().toOSString();
					} else if (var.equals(PLUGIN_STATE_KWD)) {
						Plugin plugin = ValriLorPlugin.getDefault();
						path = Platform.getPluginStateLocation(plugin).toOSString();
					} else if (var.equals(PLUGIN_KWD)) {
						// An empty path resolves to the root of the plug-in install directory.
						URL url = ValriLorPlugin.getDefault().getDescriptor().find(new Path(""));
						if (url == null) {
							Debug.warnln("ValriLorPlugin.evalKeyword():  " + "Unable to find plug-in install path!");
							break;
						}
						try {
							// Converts the platform URL to a local file URL so that getPath()
							// returns a usable directory.
							url = Platform.asLocalURL(url);
						} catch (IOException e) {
							e.printStackTrace();
						}
						path = url.getPath();
					}


					// Replace the substitution strings with the actual path
					strBuf.replace(bIdx, eIdx, path);
				}
			}
		}

		return strBuf.toString();
	}

	/**
	 * Called whenever a perspective change occurs.  This listener
	 * is registered upon plug-in construction.
	 *
	 * @see #ValriLorPlugin(IPluginDescriptor)
	 *
	 * @param page The Workbench page that experienced the perspective change
	 * @param perspective The perspective that has changed (for more information, see
	 *            the {@link IWorkbenchPage} interface.
	 * @see IPerspectiveListener
	 * @see IWorkbenchPage
	 */
	public void perspectiveActivated(final IWorkbenchPage page, final IPerspectiveDescriptor perspective) {
		// Opening the resource perspective closes that perspective of the page and switches to
		// the ValriLor perspective instead; the editors stay open.
		if (perspective.getId().equals(ValriLorPlugin.getResourceString("ValriLorPlugin.resourcePerspective"))) {
			// A 3.x workbench cannot close the perspective while it is still activating it, so the
			// switch runs once the activation is over.
			Display.getCurrent().asyncExec(new Runnable() {
			public void run() {
			// Don't show this perspective
			page.closePerspective(perspective, false, false);

			// But instead, show this perspective...
			try {
				ValriLorPlugin.this
					.getActiveWindow()
					.getWorkbench()
					.showPerspective(ValriLorPlugin.getResourceString("ValriLorPlugin.valrilorPerspective"), ValriLorPlugin.this.getActiveWindow());
			} catch (WorkbenchException e) {
				Debug.errorln(e);
				MessageDialog.openError(
					Display.getCurrent().getActiveShell(),
					ValriLorPlugin.getMessage("ValriLorPlugin.workbenchError"),
					ValriLorPlugin.getMessage("ValriLorPlugin.perspectiveErrorTitle"));
			}
			}
			});
		}
	}

	/**
	 * A no-op notification that a perspective has changed in some
	 * way.
	 *
	 * @see IPerspectiveListener
	 *
	 * @param page The workbench page that changed.
	 * @param perspective The perspective for which changes occurred.
	 * @param changeId An identifier of the nature of this change.
	 */
	public void perspectiveChanged(IWorkbenchPage page, IPerspectiveDescriptor perspective, String changeId) {
		// We do not react to these.

	}

	public void menuHidden(MenuEvent e) {

	}

	public void menuShown(MenuEvent e) {
		Debug.errorln(this.getEclipseHome());
	}

	/**
	 * This will obtain the ValriLor install path using an internal
	 * Eclipse reference of type {@link URL}.
	 *
	 * @return The install path.
	 */
	public IPath getEclipseHome() {

		// Only the path part of the install URL is kept; the scheme and host are dropped.
		URL installUrl = ValriLorPlugin.getDefault().getDescriptor().getInstallURL();
		IPath path = new Path(installUrl.getPath());

		return path;
	}

	/**
	 * Get the unique identifier of the plugin.
	 *
	 * @return The unique identifier given to the plugin.
	 */
	public String getID() {
		return getDescriptor().getUniqueIdentifier();
	}

	/**
	 * Get the resource bundle provided by the local <code>ValriLorPlugin</code>
	 * instance.
	 *
	 * @return The resource associated with this plugin.
	 */
	public ResourceBundle getResourceBundle() {
		// A missing bundle leaves the field null, so loading is tried again on every later call.
		if (_resourceBundle == null) {
			try {
				_resourceBundle = ResourceBundle.getBundle("ValriLor.acmestudioplugin");
			} catch (MissingResourceException e) {
				_resourceBundle = null;
			}
		}

		return _resourceBundle;
	}

	/**
	 * Get the message bundle provided by the local <code>ValriLorPlugin</code>
	 * instance.
	 *
	 * @return The resource associated with this plugin.
	 */
	public ResourceBundle getMessageBundle() {
		if (_msgBundle == null) {
			try {
				_msgBundle = ResourceBundle.getBundle("ValriLor.messagetext");
			} catch (MissingResourceException e) {
				_msgBundle = null;
			}
		}

		return _msgBundle;
	}

	/**
	 * Initializes a preference store with default preference values. Fill in
	 * any of the preferences that require initialization for ValriLor.
	 *
	 * @param 	store the preference store to fill
	 */
	protected void initializeDefaultPreferences(IPreferenceStore store) {
		// These defaults apply only when the store holds no user value for a key.
		super.initializeDefaultPreferences(store);

		/*
		 * Default constraint evaluation method = $EvaluateBackground$
		 */
		store.setDefault("ConstraintEvaluation", "$EvaluateBackground$");

		/*
		 * Default auto-refresh method = false
		 */
		store.setDefault("AutoRefresh", false);

		/*
		 *  Set the default text synchronization preferences
		 */
		TextEditorSynchronizationPreferences.setDefaults(store);

		/*
		 * Set the default diagram editor preferences
		 */
		DiagramEditorPreferences.setDefaults(store);
	}
}
