package ValriLor.ui.editors.text;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * Colours of the Acme text: one shared Color per RGB, created on first use and kept until
 * dispose.
 */
public class AcmeColorProvider {

    /**
     * Both comment kinds use the same RGB. The table is keyed by RGB value, so they share one
     * Color.
     */
    public static final RGB MULTI_LINE_COMMENT = new RGB(63, 127, 95);
    public static final RGB SINGLE_LINE_COMMENT = new RGB(63, 127, 95);
    public static final RGB KEYWORD = new RGB(127, 0, 85);
    public static final RGB STRING = new RGB(42, 0, 255);
    public static final RGB DEFAULT = new RGB(0, 0, 0);

    /**
     * RGB to the Color made for it.
     */
    protected Map _colorTable = new HashMap(10);

    /**
     * Releases every colour made so far; later calls to getColor make new ones.
     */
    public void dispose() {
        Iterator e = _colorTable.values().iterator();
        while (e.hasNext())
            ((Color) e.next()).dispose();
        // Clearing after dispose keeps released colours from being handed out again.
        _colorTable.clear();
    }

    /**
     * Returns the colour for the RGB, made on the current display the first time it is asked for.
     */
    public Color getColor(RGB rgb) {
        Color color = (Color) _colorTable.get(rgb);
        if (color == null) {
            // Display.getCurrent belongs to the calling thread, so the first request for an RGB
            // should come from the UI thread.
            color = new Color(Display.getCurrent(), rgb);
            _colorTable.put(rgb, color);
        }
        return color;
    }
}
