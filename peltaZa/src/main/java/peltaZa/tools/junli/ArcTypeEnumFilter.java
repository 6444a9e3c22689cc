/*
 * Accepts only components that ArcAnalyzer.compIsArc recognizes, checked against the ARC component
 * type that ArcAnalyzer holds in a static field.
 */
package peltaZa.tools.junli;

import peltaZa.AcmeObject;
import peltaZa.core.filters.AcmeObjectFilter;
import peltaZa.elements.AcmeComponent;

public class ArcTypeEnumFilter extends AcmeObjectFilter
{
    public boolean test(AcmeObject obj) {
	// is object a component
	if (!(obj instanceof AcmeComponent)) {
	    return false;
	}
	return ArcAnalyzer.compIsArc((AcmeComponent)obj);
    }
} // end ArcTypeEnumFilter
