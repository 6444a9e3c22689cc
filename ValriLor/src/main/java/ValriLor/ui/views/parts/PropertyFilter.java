/*
 * Accepts properties whose name, or type name when filtering by type, starts with one of the
 * prefixes, and can invert that result. Non-property objects are rejected in every case.
 */
package ValriLor.ui.views.parts;

import peltaZa.AcmeObject;
import peltaZa.core.filters.AcmeObjectFilter;
import peltaZa.properties.AcmeProperty;

public class PropertyFilter extends AcmeObjectFilter {
	private String[] _namePrefixes = null;
	private boolean  _filterOut = false;
	private boolean  _filterByType = false;

	public PropertyFilter(String[] namePrefixes, boolean filterOut, boolean byType) {
		_filterOut = filterOut;
		_namePrefixes = namePrefixes;
		_filterByType = byType;
	}
	
	/** Matches properties whose name (or type name) starts with one of the prefixes. */
	public boolean test(AcmeObject obj) {
		boolean include = false;
		if(obj instanceof AcmeProperty) {
			AcmeProperty prop = (AcmeProperty) obj;
			String name = prop.getName();
			if (_filterByType)
				name = prop.getType().getTypeName();
			for (int i = 0; i < _namePrefixes.length; i++) {
				// The indexOf test is a prefix check. For example, "vis-color" matches the prefix
				// "vis-", and with filterOut set that property is then rejected.
				if (name.indexOf(_namePrefixes[i]) == 0) {
					include = true;
				}
			}
			if (_filterOut)
				include = !include;
		
		}
		return include;
	}
}
