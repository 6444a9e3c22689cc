package ValriLor.util;

import ValriLor.ValriLorPlugin;

import peltaZa.AcmeType;
import peltaZa.elements.AcmeElement;
import peltaZa.properties.AcmeProperty;

import java.util.Comparator;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Small static helpers.
 */
public class Utils {

	/** The resource key of the family subdirectory, ValriLorPlugin's @{FAMILY_SUBDIR}. */
	private static final String FAMILY_SUBDIR_KEY = "ValriLor.family.subdir";

	/**
	 * Orders model objects by name: types by type name, elements and properties by name. Objects
	 * with equal names compare equal, so a sorted set keeps only one of them.
	 */
	public static class AcmeElementNameComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			// String.compareTo is case-sensitive, so "Zeta" sorts before "alpha". Null names count
			// as "" and sort first.
			return nameOf(o1).compareTo(nameOf(o2));
		}

		private static String nameOf(Object o) {
			String name = null;
			if (o instanceof AcmeType)
				name = ((AcmeType) o).getTypeName();
			else if (o instanceof AcmeElement)
				name = ((AcmeElement) o).getName();
			else if (o instanceof AcmeProperty)
				name = ((AcmeProperty) o).getName();
			else if (o != null)
				name = o.toString();
			// Treating null as "" keeps compare from failing on unnamed objects. Null objects also
			// compare as "".
			return name == null ? "" : name;
		}
	}

	/**
	 * Keeps a size computed by scaling at least 1, so an image can still be made from it.
	 */
	public static int zeroGuard(int size) {
		// For example, 0 or -3 both give 1, and 5 stays 5.
		return size < 1 ? 1 : size;
	}

	/**
	 * Returns the folder where the family resources for the given workspace folder belong. If the
	 * path already lies in the family subdirectory (the resource <code>ValriLor.family.subdir</code>),
	 * that subdirectory is returned; otherwise the family subdirectory of the path's project. With
	 * no family subdirectory configured the folder of the path itself is returned.
	 *
	 * @param path a workspace-relative path of a folder, its first segment naming the project
	 * @return the folder (which need not exist), or null if the path names no folder
	 */
	public static IContainer validateFamilyPath(IPath path) {
		if (path == null || path.segmentCount() < 1)
			return null;
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		IProject project = root.getProject(path.segment(0));

		String subdir = ValriLorPlugin.getResourceString(FAMILY_SUBDIR_KEY);
		// A result equal to the key itself is taken as no value configured. Leading and trailing
		// blanks are trimmed, and a leading slash is dropped.
		IPath subPath = (subdir == null || subdir.equals(FAMILY_SUBDIR_KEY)) ? null : new Path(subdir.trim()).makeRelative();
		if (subPath == null || subPath.isEmpty()) {
			// A path of only the project segment names no folder.
			if (path.segmentCount() < 2)
				return null;
			return root.getFolder(path.makeAbsolute());
		}

		// Look for the subdirectory's segments inside the path, below the project segment.
		int n = subPath.segmentCount();
		// The search starts at segment 1 so the project name is never matched. For example,
		// /P/a/fam/b with subdir "fam" gives /P/a/fam. With no match the result is P/fam.
		for (int i = 1; i + n <= path.segmentCount(); i++) {
			int j = 0;
			while (j < n && path.segment(i + j).equals(subPath.segment(j)))
				j++;
			if (j == n)
				return root.getFolder(path.uptoSegment(i + n).makeAbsolute());
		}
		return project.getFolder(subPath);
	}
}
