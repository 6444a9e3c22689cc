package ValriLor.ui.editors.diagram.styles;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The sides a placement rule can put an element or a port on. The numbers are the ones the layout
 * code in SystemView tests: 1 left, 2 right, 3 top, 4 bottom, 5 vertical center, 6 horizontal
 * center; 0 means no side constraint.
 */
public class SideOptions {

    /**
     * These constants also index SIDENAMES and the label arrays, so they must stay 0 to 6 without
     * gaps.
     */
    public static final int DEFAULT = 0;
    public static final int LEFT = 1;
    public static final int RIGHT = 2;
    public static final int TOP = 3;
    public static final int BOTTOM = 4;
    public static final int VCENTER = 5;
    public static final int HCENTER = 6;

    /**
     * Combo labels for port placement rules (PortAlignmentList): ports sit on one of the four
     * borders, so the combo index is the side number 0 to 4.
     */
    public static final String[] LABELGROUP1 = {"Default", "Left", "Right", "Top", "Bottom"};

    /**
     * Combo labels for element placement rules in a system region (ElementAlignmentList): all
     * seven sides, the combo index again being the side number.
     */
    public static final String[] LABELGROUP2 = {"Default", "Left", "Right", "Top", "Bottom",
        "Vertical Center", "Horizontal Center"};

    /** Side names by side number, as written to the style file. */
    static public final List SIDENAMES = new ArrayList();
    /** Maps a side name back to its Integer side number. */
    static public final Hashtable SIDES = new Hashtable();

    static {
        // add(index, value) needs ascending order to keep list index equal to side number.
        SIDENAMES.add(DEFAULT, "Default");
        SIDENAMES.add(LEFT, "Left");
        SIDENAMES.add(RIGHT, "Right");
        SIDENAMES.add(TOP, "Top");
        SIDENAMES.add(BOTTOM, "Bottom");
        SIDENAMES.add(VCENTER, "Vertical Center");
        SIDENAMES.add(HCENTER, "Horizontal Center");

        // This builds the inverse map, e.g. "Top" maps to Integer 3. The names must be unique, or
        // a later side would replace an earlier one.
        for (int i = 0; i < SIDENAMES.size(); i++)
            SIDES.put(SIDENAMES.get(i), new Integer(i));
    }

}
