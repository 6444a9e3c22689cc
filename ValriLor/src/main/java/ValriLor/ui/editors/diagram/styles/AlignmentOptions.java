/*
 * Defines the integer codes for port alignment and two lookup tables that convert between a code
 * and its display name, which port placement rules use when they are written to and read from XML.
 */
package ValriLor.ui.editors.diagram.styles;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class AlignmentOptions {

    // port alignments
    public static final int DEFAULT = 0;
    public static final int LEFT = 1;
    public static final int RIGHT = 2;
    public static final int TOP = 3;
    public static final int BOTTOM = 4;
    public static final int CENTER = 5;


    public static final String[] LABELS = {"Default", "Left", "Right", "Top", "Bottom", "Center"};
    /**
     * Indexed by alignment code. The static block adds names in code order 0 to 5, and that order
     * matters because ArrayList.add(index, value) needs each index to be no larger than the
     * current size.
     */
    static public final List ALIGNMENTNAMES = new ArrayList();
    /**
     * Reverse of ALIGNMENTNAMES; for example "Top" maps to 3, and ALIGNMENTNAMES.get(3) gives
     * "Top" back.
     */
    static public final Hashtable ALIGNMENTS = new Hashtable();  // maps port alignment name to integer

    static {

        ALIGNMENTNAMES.add(DEFAULT, "Default");
        ALIGNMENTNAMES.add(LEFT, "Left");
        ALIGNMENTNAMES.add(RIGHT, "Right");
        ALIGNMENTNAMES.add(TOP, "Top");
        ALIGNMENTNAMES.add(BOTTOM, "Bottom");
        ALIGNMENTNAMES.add(CENTER, "Center");

        ALIGNMENTS.put("Default", new Integer(DEFAULT));
        ALIGNMENTS.put("Left", new Integer(LEFT));
        ALIGNMENTS.put("Right", new Integer(RIGHT));
        ALIGNMENTS.put("Top", new Integer(TOP));
        ALIGNMENTS.put("Bottom", new Integer(BOTTOM));
        ALIGNMENTS.put("Center", new Integer(CENTER));

    }

}
