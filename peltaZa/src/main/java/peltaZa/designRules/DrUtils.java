package peltaZa.designRules;

import peltaZa.AcmeObject;
import peltaZa.core.container.AcmeEnumeration;
import peltaZa.typeManagement.AcmeTypeManager;

/**
 * <p/>
 * DrUtils is a design rule utilities class that contains some useful methods
 * for dealing with design rules.
 * </p>
 *
 */
public class DrUtils {

    /**
     * Both sets must be non-null unless they are the same object. Sets are equal when they have
     * the same size, have related types and every element of set1 equals some element of set2.
     */
    public static boolean equalSets(SetExpressionNode set1, SetExpressionNode set2) {
        // Shortcut for same set object
        if (set1 == set2) {
            return true;
        }

        // Shortcut for sets that aren't the same size
        if (set1.size() != set2.size()) {
            return false;
        }

        // Shortcut for sets that have nonintersecting types
        if (!(AcmeTypeManager.isLogicalSubtype(set1.getSetType(), set2.getSetType(), false))
                && !(AcmeTypeManager.isLogicalSubtype(set2.getSetType(), set1.getSetType(), false))) {
            // special case -- two empty sets are equal regardless of their
            // types
            if ((set1.size() == 0) && (set2.size() == 0)) {
                return true;
            } else {
                return false;
            }
        }


        // At this point we've done all the shortcuts we can, so the only
        // resort is to iterate over the sets and see whether or not they
        // contain the same elements. Since the sets must be of the same size in
        // order to be equal, we only have to check that every element of set1
        // is found in set2.

        boolean setsAreEqual = true;

        AcmeEnumeration set1Enum = set1.enumerate();
        AcmeEnumeration set2Enum = set2.enumerate();

        // The nested scan costs up to size-squared equals calls, for example 9 calls for two
        // 3-element sets. It stops at the first element of set1 with no match.
        while (set1Enum.moreItems() == true && setsAreEqual == true) {
            // outer loop, takes elements from set 1
            AcmeObject curObj1 = set1Enum.getNextItem();

            // reset inner loop over set2
            set2Enum.reset();
            // set2Enum is reset before each pass, so every element of set1 is searched against the
            // whole of set2.
            boolean matchingEltFound = false;

            while (set2Enum.moreItems() == true && matchingEltFound == false) {
                // inner loop, takes elements from set 2
                AcmeObject curObj2 = set2Enum.getNextItem();

                // Matching uses the equals method of set1's element. For example, a
                // FloatLiteralNode with value 3.0 counts as equal to an AcmeInt with value 3.
                if (curObj1.equals(curObj2)) {
                    matchingEltFound = true;
                }

            } // end of while(set2)

            if (matchingEltFound == false) {
                setsAreEqual = false;
            }

        } // end of while( set1 )

        return setsAreEqual;
    }


} // end of DrUtils
