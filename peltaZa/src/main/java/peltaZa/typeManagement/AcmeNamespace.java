package peltaZa.typeManagement;

import peltaZa.AcmeObject;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A set of names, kept in a map from each name to itself.
 */
public class AcmeNamespace extends AcmeObject
{
    /**
     * Each name maps to itself, so lookups go by key and values double as the name list; Hashtable
     * rejects null, so a null name throws.
     */
    private Hashtable nameMap = new Hashtable();
    
    /**
     * Add a name to the namespace.
     *
     * @param name name to add
     */
    public void addName(String name)
    {
        // Adding a name already present leaves a single entry, so size counts distinct names.
        nameMap.put(name,name);
    }
    
    /**
     * Remove a name from the namespace.
	 *
	 * @param name name to remove
     */
    public void removeName(String name)
    {
        nameMap.remove(name);
    }
    
    /**
     * Check if a name is in the namespace.
     *
	 * @param name name to check
     * @return true if the name is in the namespace, false otherwise
     */
    public boolean containsName(String name)
    {
        return nameMap.containsKey(name);
    }
    
    /**
     * Return the size of the namespace.
     *
	 * @return the number of names in the namespace
     */
    public int size()
    {
        return nameMap.size();
    }
    
    /**
     * Get an enumeration of the names in the namespace.
     *
     * @return a enumeration of the names
     */
    public Enumeration getNames()
    {
        // The order of the names is not defined by Hashtable and may differ from insertion order.
        return nameMap.elements();
    }
}
