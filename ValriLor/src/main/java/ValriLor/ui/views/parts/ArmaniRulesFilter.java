package ValriLor.ui.views.parts;

/**
*
* This class filters out all Properties that are associated with Armani, namely,
* those with types defined in the Armani property file:
* Armani-AnalysisT
* Armani-InvariantT
* Armani-HeuristicT
*/

public class ArmaniRulesFilter extends PropertyFilter {

	/**
	 * 
	 * @param filterOut true if <i>Armani</i> properties should be filtered out; false if they should be filtered in
	 */
	public ArmaniRulesFilter(boolean filterOut) {
		// The three Armani type names from the class comment; filterOut is passed through
		// unchanged.
		super(new String[] {"Armani-AnalysisT", "Armani-InvariantT", "Armani-HeuristicT"}, filterOut, true);
	}
	
}
