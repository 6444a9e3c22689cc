/*
 * Indexes plugin resources of one kind, found by scanning the plugin's search paths, by name and
 * by path. A prototype resource, passed to load, decides which files qualify and creates the
 * instances that load them. refresh runs doRefresh under a progress dialog; doRefresh fills a
 * global map once and a fresh map for each project-level path. Lookups merge the global map with
 * the map of ASContext's active project. The registry also listens for context changes and marks
 * itself stale when the project changes, for lazyRefresh to act on.
 */
package ValriLor.core;

import ValriLor.ValriLorPlugin;
import ValriLor.core.resource.ASPath;
import ValriLor.core.resource.ASPathIterator;
import ValriLor.core.resource.IASResource;
import ValriLor.util.Debug;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.ui.actions.WorkspaceModifyOperation;

public class ASRegistry implements IASContextListener {

	/**
	 * Maps each name to the list of resources with that name, with names kept in key order by the
	 * TreeMap.
	 */
	public static class String2ListMap extends TreeMap {
		final ASRegistry registry;
		public String2ListMap(ASRegistry registry) {
			this.registry = registry;
		}
		public List get(String str) {
			return (List) super.get(str);
		}

		/**
		 * Sorts after every insert, so items must be mutually comparable or Collections.sort
		 * throws ClassCastException.
		 */
		public void putItem(String str, Object item) {
			List list = null;
			if (containsKey(str)) {
				list = (List) get(str);
			} else {
				list = new ArrayList();
			}
			list.add(item);
			Collections.sort(list);
			put(str, list);
		}
	}


	/**
	 * Maps each project to that project's String2ListMap.
	 */
	public static class Object2MapMap extends HashMap {
		final ASRegistry registry;
		public Object2MapMap(ASRegistry registry) {
			this.registry = registry;
		}
		public SortedMap getMap(Object obj) {
			return (SortedMap) super.get(obj);
		}
	}


	protected static int WORK_UNITS = 20;

	protected String2ListMap _globalASResourceMap = null;

	protected Object2MapMap _proj2NameMap = null;

	protected boolean _needRefresh = true;

	/**
	 * Prototype resource: its type test filters scanned files, and getNewInstance supplies each
	 * loaded resource.
	 */
	protected IASResource _nullASRes = null;


	public ASRegistry() {
		_proj2NameMap = new Object2MapMap(this);
	}

	public ASRegistry(IASResource nullRes) {
		this();
		load(nullRes);
	}


	public void contextChanged(ASContextEvent event) {
		if (event.hasProjectChanged()) {
			_needRefresh = true;
		}
	}


	/**
	 * The result maps each ASPath to the resources found there, with global entries first in each
	 * list; the TreeMap requires ASPath keys to be comparable. When no map is stored for the
	 * active project, only global entries appear.
	 */
	public SortedMap getByPath() {
		SortedMap rMap = new TreeMap();

		computeMapByASPath(rMap, _globalASResourceMap);

		IProject proj = ASContext.current().getActiveProject();
		SortedMap map = _proj2NameMap.getMap(proj);
		if (map != null) {
			computeMapByASPath(rMap, map);
		}

		return rMap;
	}

	private void computeMapByASPath(SortedMap retMap, SortedMap srcMap) {
		for (Iterator i = srcMap.values().iterator(); i.hasNext();) {
			List list = (List) i.next();
			for (Iterator j = list.iterator(); j.hasNext();) {
				IASResource asRes = (IASResource) j.next();
				ASPath asPath = asRes.getASPath();
				List resList = null;
				if (retMap.containsKey(asPath)) {
					resList = (List) retMap.get(asPath);
				} else {
					resList = new ArrayList();
					retMap.put(asPath, resList);
				}
				resList.add(asRes);
			}
		}
	}

	/**
	 * Merges the lists for each name; for example, global "pipe" [A] and project "pipe" [B] give
	 * [A, B].
	 */
	public SortedMap getByName() {
		SortedMap rMap = new TreeMap();

		computeMapByName(rMap, _globalASResourceMap);

		IProject proj = ASContext.current().getActiveProject();
		SortedMap map = _proj2NameMap.getMap(proj);
		if (map != null) {
			computeMapByName(rMap, map);
		}

		return rMap;
	}

	/**
	 * Entries are copied into new result lists, so changing a returned list leaves the registry's
	 * own lists untouched.
	 */
	private void computeMapByName(SortedMap retMap, SortedMap srcMap) {
		for (Iterator i = srcMap.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			List resList = null;
			if (retMap.containsKey(entry.getKey())) {
				resList = (List) retMap.get(entry.getKey());
			} else {
				resList = new ArrayList();
				retMap.put(entry.getKey(), resList);
			}
			resList.addAll((List) entry.getValue());
		}
	}


	/**
	 * Global-level resources go to the global map; any other level goes into the active project's
	 * map, which a refresh must already have created.
	 */
	public void add(String name, IASResource asRes) {
		if (asRes.getASPath().getPathLevel() == ASPath.GLOBAL_LEVEL) {
			_globalASResourceMap.putItem(name, asRes);
		} else {
			IProject proj = ASContext.current().getActiveProject();
			((String2ListMap) _proj2NameMap.get(proj)).putItem(name, asRes);
		}
	}

	/**
	 * The prototype must be set before refresh, which calls its methods; the listener is added
	 * only after that first scan.
	 */
	public void load(IASResource nullRes) {
		_nullASRes = nullRes;
		refresh();
		ASContext.current().addContextListener(this);
	}

	public boolean isRefreshNeeded() {
		return _needRefresh;
	}

	/**
	 * Refreshes only while the stale flag is set.
	 */
	public synchronized void lazyRefresh() {
		if (_needRefresh)
			refresh();
	}

	/**
	 * Runs on the UI thread (fork false) with cancellation allowed; a cancel ends quietly, and
	 * failures inside the scan are logged instead of thrown.
	 */
	public synchronized void refresh() {
		WorkspaceModifyOperation op = new WorkspaceModifyOperation() {
			public void execute(IProgressMonitor monitor) throws CoreException {
				try {
					monitor.beginTask("Refreshing registry for " + _nullASRes.getClass().getName()
							+ "\n", WORK_UNITS);
					doRefresh(monitor);
				} finally {
					monitor.setCanceled(true);
					monitor.done();
				}
			}
		};

		try {
			new ProgressMonitorDialog(ValriLorPlugin.getActiveWindow().getShell()).run(false, true, op);
		} catch (InterruptedException e) {
		} catch (InvocationTargetException e) {
			Debug.errorln(e);
		}
	}

	final synchronized void doRefresh(IProgressMonitor monitor) throws CoreException {

		monitor.worked(1);

		monitor.subTask("Loading search paths...");

		List searchPath = ValriLorPlugin.getSearchPaths();

		monitor.worked(1);

		monitor.subTask("Searching the paths...");

		for (Iterator iter = searchPath.iterator(); iter.hasNext();) {
			ASPath asPath = (ASPath) iter.next();
			String2ListMap workingMap = null;
			IProject proj = null;
			// The global map is built on the first refresh only; later refreshes skip global paths
			// and keep what was loaded then.
			if (asPath.getPathLevel() == ASPath.GLOBAL_LEVEL) {
				if (_globalASResourceMap != null) {
					continue;
				} else {
					_globalASResourceMap = new String2ListMap(this);
					workingMap = _globalASResourceMap;
				}
			} else {
				// Project-level paths start from an empty map each time, so files removed from
				// disk drop out of the index.
				workingMap = new String2ListMap(this);
			}

			ASPathIterator pathIter = (ASPathIterator) asPath.getPathIterator();
			while (pathIter.hasNext()) {
				IPath path = (IPath) pathIter.nextPath();

				monitor.subTask("Searching " + path.toString() + "...");
				// Locations inside the workspace are read as containers; anything else falls back
				// to the plain file system and must be an existing directory.
				IContainer container = (IContainer) ValriLorPlugin.getRoot()
				        .getContainerForLocation(path);
				File folder = null;
				if (container == null) {
					folder = path.toFile();
					if (folder == null || !folder.exists() || !folder.isDirectory()) {
						Debug.warnln("ASRegistry.refresh():  " + path.toString()
								+ " is NOT an existent directory!");
						monitor.worked(1);
						continue;
					}
				} else if (!container.exists()) {
					continue;
				} else if (proj == null) {
					proj = container.getProject();
				}
				Object[] members = (Object[]) null;
				if (container != null)
					members = container.members();
				else if (folder != null)
					members = folder.listFiles();

				for (int k = 0; k < members.length; k++) {
					if (_nullASRes.isSameType(members[k])) {
						String filename = null;
						String famName = null;
						// Workspace names drop only the last extension, while file-system names
						// stop at the first dot: "pipes.v2.acme" gives "pipes.v2" from the
						// workspace but "pipes" from disk.
						if (container != null) {
							IResource resource = (IResource) members[k];
							filename = resource.getName();
							String ext = resource.getFileExtension();
							// strip the trailing ".<ext>" from the file name
							famName = filename.substring(0, (filename.lastIndexOf(ext) - 1));
						} else if (folder != null) {
							File file = (File) members[k];
							filename = file.getName();
							int pos = filename.indexOf(".");
							if (pos > -1) {
								famName = filename.substring(0, pos);
							} else {
								famName = filename;
							}
						}
						monitor.subTask("Loading " + filename + "...");

						// Each file gets its own instance from the prototype; a file that fails to
						// load with any Throwable is logged and left out.
						IASResource newASRes = _nullASRes.getNewInstance(null);
						try {
							if (container != null) {
								IPath namePath = new Path(filename);
								newASRes.loadFrom(container.getFile(namePath));
							} else if (folder != null) {
								newASRes.loadFrom((File) members[k]);
							}
						} catch (Throwable t) {
							Debug.errorln("Error loading ASResource " + newASRes.getPath() + "!");
							Debug.errorln(t);
							monitor.worked(1);
							continue;
						}

						workingMap.putItem(famName, newASRes);
						monitor.worked(1);
					}
				}
			}

			// Results are kept only if some path resolved to an existing workspace container, so a
			// path found only on disk discards its project-level results. The old map's contents
			// are cleared before the new map replaces it.
			if (proj != null) {
				if (_proj2NameMap.containsKey(proj)) {
					((Map) _proj2NameMap.getMap(proj)).clear();
				}
				_proj2NameMap.put(proj, workingMap);
			}
		}
	}
}
