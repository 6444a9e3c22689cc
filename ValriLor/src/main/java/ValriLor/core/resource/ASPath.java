/*
 * Holds a search path that may begin with a $-prefixed variable naming the project or global path
 * list, and expands it into concrete directories. pathFor rewrites a plain path into variable form
 * when it starts with an entry from either list. getPathIterator expands the variable back and
 * adds each entry's subdirectories recursively. The expanded list is cached until contextChanged
 * sees the active project change. Each instance registers with ASContext as soon as it is
 * constructed.
 */
package ValriLor.core.resource;

import ValriLor.ValriLorPlugin;
import ValriLor.core.ASContext;
import ValriLor.core.ASContextEvent;
import ValriLor.core.ASStatus;
import ValriLor.core.IASContextListener;
import ValriLor.util.Debug;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;

//-----------------------------------------------------------
//
// class ASPath
//
//-----------------------------------------------------------

public class ASPath implements Comparable, IASContextListener
{
    /**
     * These names serve both as resource keys for the path lists and, after a leading $, as
     * variables in path strings.
     */
    public static String PROJECT_PATH = "AS_PROJECT_PATH";
    public static String GLOBAL_PATH  = "AS_GLOBAL_PATH";

    public static int    UNKNOWN_LEVEL   = 0;
    public static int    PROJECT_LEVEL   = 1;
    public static int    GLOBAL_LEVEL    = 2;

    private String    _path      = null;
    private int       _level     = UNKNOWN_LEVEL; // 0: unknown, 1: project level, 2: global level
    private IProject  _curProj   = null;
    private boolean   _refreshPath = false;
    private List      _pathList  = null;

    public ASPath(String path)
    {
        _path = path;

        // Matching starts at offset 1 to skip the leading $, so "$AS_PROJECT_PATH/fam" gets
        // PROJECT_LEVEL; any other string stays UNKNOWN_LEVEL.
        if (path.startsWith(PROJECT_PATH, 1))
            _level = PROJECT_LEVEL;
        else if (path.startsWith(GLOBAL_PATH, 1))
            _level = GLOBAL_LEVEL;

        ASContext.current().addContextListener(this);
    }

    protected void finalize() throws Throwable
    {
        ASContext.current().removeContextListener(this);
        super.finalize();
    }

    public String toString()
    {
        return getPathStr();
    }

    /**
     * Orders paths by their string alone; an argument that is not an ASPath throws
     * ClassCastException.
     */
    public int compareTo(Object obj)
    {
        ASPath path2 = (ASPath) obj;
        return getPathStr().compareTo(path2.getPathStr());
    }

    /**
     * Only project-level paths react. _curProj starts null, so the first project-change event
     * always flags a rebuild of the cached list.
     */
    public void contextChanged(ASContextEvent event)
    {
        //
        // Strategy:
        //   listen to active project changing event and the path to reload.
        //
        if (getPathLevel()==PROJECT_LEVEL && event.hasProjectChanged())
        {
            if (!ASContext.current().getActiveProject().equals(_curProj))
            {
                _curProj = ASContext.current().getActiveProject();
                _refreshPath = true;
            }
        }
    }

    public static ASPath pathFor(IPath path)
    {
        return pathFor(path.toString());
    }

    /**
     * The project list is tried before the global list, and the first prefix match wins. If
     * AS_PROJECT_PATH holds "/data/fam", then "/data/fam/client" becomes
     * "$AS_PROJECT_PATH/client". The match is a plain string-prefix test.
     */
    public static ASPath pathFor(String path)
    {
        ASPath asPath = null;

        String[] paths = {PROJECT_PATH, GLOBAL_PATH};
        String PSEP = ValriLorPlugin.getResourceString("ValriLor.path.separator");
        String FSEP = ValriLorPlugin.getResourceString("ValriLor.file.separator");

        for (int i=0; i < paths.length; i++)
        {
            String pathVal = ValriLorPlugin.getResourceString(paths[i]);
            StringTokenizer listTokens = new StringTokenizer(pathVal, PSEP);
            while (listTokens.hasMoreTokens())
            {
                String pathItem = listTokens.nextToken();

                // Backslashes in both the path and the list entry become the configured file
                // separator, so Windows-style entries can still match.
                path = path.replaceAll("\\\\", FSEP);
                pathItem = pathItem.replaceAll("\\\\", FSEP);

                if (path.startsWith(pathItem))
                {
                    IPath newPath = new Path("$"+paths[i]);
                    newPath = newPath.append(path.substring(pathItem.length()));
                    asPath = new ASPath(newPath.toString());
                    return asPath;
                }
            }
        }

        // A path that matches no entry is kept as given, and its level is set by the constructor.
        if (asPath == null)
            asPath = new ASPath(path);

        return asPath;
    }

    public int getPathLevel()
    {
        return _level;
    }

    public String getPathStr()
    {
        return _path;
    }

    /**
     * The first separator-delimited token is treated as the variable and the remaining tokens as a
     * relative tail. For "$AS_GLOBAL_PATH/a/b", each global entry E yields E/a/b plus all its
     * subfolders. Without a leading $, the list holds only a Path built from the first token.
     */
    public ASPathIterator getPathIterator() throws CoreException
    {
        if (_pathList != null && !_refreshPath)
            return new ASPathIterator(_pathList);

        _pathList = new ArrayList();
        StringTokenizer pathTokens = new StringTokenizer(_path, ValriLorPlugin.getResourceString("ValriLor.file.separator"));
        if (pathTokens.hasMoreTokens())
        {
            String var = (String) pathTokens.nextToken();
            IPath restPath = new Path("");
            while (pathTokens.hasMoreTokens())
                restPath = restPath.append(pathTokens.nextToken());
            if (var.startsWith("$"))
            {
                String list = ValriLorPlugin.getResourceString(var.substring(1));
                // The lookup result is compared to var by reference; when they are the same
                // object, a CoreException with code 257 is raised.
                if (list == var)
                    throw new CoreException(new ASStatus(IStatus.ERROR, 257, "Cannot evaluate resource property "+var+"!", null));
                
                StringTokenizer listTokens = new StringTokenizer(list, ValriLorPlugin.getResourceString("ValriLor.path.separator"));
                while (listTokens.hasMoreTokens())
                {
                    IPath ipath = new Path(listTokens.nextToken());
                    ipath = ipath.append(restPath);
                    
                    Debug.diagnoseln("ASPath:  path added == " + ipath.toString());
                    _pathList.addAll(traverseSubpaths(ipath));
                }
            }
            else
                _pathList.add(new Path(var));
        }
        // Cleared only after a full rebuild, so a failed expansion leaves the flag set for the
        // next call.
        _refreshPath = false;
        return new ASPathIterator(_pathList);
    }

    /**
     * Depth-first: the path itself comes first, then each subdirectory in the order listFiles
     * returns, skipping folders named CVS. A path that does not exist is still returned as a
     * one-element list.
     */
    private List traverseSubpaths(IPath path)
    {
        List pathList = new ArrayList();
        pathList.add(path);
        File filepath = path.toFile();
        if (filepath.exists() && filepath.isDirectory())
        {
            File []subfiles = filepath.listFiles();
            for (int i=0; i < subfiles.length; i++)
            {
                if (subfiles[i].exists() && subfiles[i].isDirectory())
                {
                    if (!subfiles[i].getName().equals("CVS"))
                    {
                        IPath newpath = new Path(subfiles[i].getPath());
                        pathList.addAll(traverseSubpaths(newpath));
                    }
                }
            }
            return pathList;
        }
        else
            return pathList;
    }
}
