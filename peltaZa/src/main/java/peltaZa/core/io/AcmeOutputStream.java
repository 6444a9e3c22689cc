package peltaZa.core.io;

import peltaZa.AcmeObject;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The sink of the text exports. Text is written with write/writeln and collected in memory;
 * toString() returns it. The stream indents: every line begins with the current indentation
 * (set with indent/unIndent), added when its first character is written, so blank lines stay
 * empty. beginRegion/endRegion record the text range each object is written to in a
 * RegionManager.
 */
public class AcmeOutputStream extends ByteArrayOutputStream {

  /**
   * The text written per indentation level.
   */
  private static final String INDENT = "    ";

  private int indentLevel = 0;

  /**
   * True until something is written on the current line.
   */
  private boolean atLineStart = true;

  /**
   * Number of characters written so far, i.e. the index of the next character.
   */
  private int charCount = 0;

  /**
   * Number of line breaks written so far, i.e. the current line counted from 0.
   */
  private int lineCount = 0;

  /**
   * Index of the last character written that is neither a line break nor indentation.
   */
  private int lastContentIndex = -1;

  /**
   * The regions begun and not yet ended, innermost last; each entry is {object, Region}.
   */
  private List<Object[]> openRegions = new ArrayList<Object[]>();

  /**
   * The open regions that have not received their first character yet.
   */
  private List<Region> pendingRegions = new ArrayList<Region>();

  private RegionManager regionManager = new RegionManager();

  /**
   * Writes text. Line breaks in it end the current line; the indentation is written before the
   * first character of each line.
   */
  public void write (String text) {
    // With valueOf, a null text is written as "null" instead of throwing.
    String str = String.valueOf(text);
    StringBuffer buf = new StringBuffer(str.length());
    for (int i = 0; i < str.length(); i++) {
      char c = str.charAt(i);
      if (c == '\n') {
        buf.append(c);
        atLineStart = true;
        // A line break is never region content, so lastContentIndex and the pending regions are
        // left alone here.
        lineCount++;
      } else {
        if (atLineStart) {
          for (int j = 0; j < indentLevel; j++) {
            buf.append(INDENT);
          }
          atLineStart = false;
        }
        // This is the index of c in the whole text: the characters already flushed plus those
        // buffered, indentation included. For example, with charCount 10 and four indent spaces in
        // buf, the index is 14.
        int index = charCount + buf.length();
        // Every region begun since the last content character starts here, after the indentation.
        // A region's text therefore never begins with indentation.
        if (!pendingRegions.isEmpty()) {
          for (int j = 0; j < pendingRegions.size(); j++) {
            Region region = pendingRegions.get(j);
            region.beginIndex = index;
            region.beginLine = lineCount;
          }
          pendingRegions.clear();
        }
        buf.append(c);
        lastContentIndex = index;
      }
    }
    // charCount counts characters, and region indexes are character indexes into toString().
    charCount += buf.length();
    byte[] bytes = buf.toString().getBytes();
    write(bytes, 0, bytes.length);
  }

  /**
   * Writes text and ends the line.
   */
  public void writeln (String text) {
    write(text);
    write("\n");
  }

  /**
   * Ends the line.
   */
  public void writeln () {
    write("\n");
  }

  /**
   * Indents the lines begun from now on by one more level.
   */
  public void indent () {
    indentLevel++;
  }

  /**
   * Indents the lines begun from now on by one level less (never below none).
   */
  public void unIndent () {
    // Extra unIndent calls are ignored, so the level never goes negative.
    if (indentLevel > 0) {
      indentLevel--;
    }
  }

  /**
   * Starts the region of an object: it begins at the next character written (after any
   * indentation). Regions may nest, also for the same object.
   */
  public void beginRegion (AcmeObject obj) {
    Region region = new Region();
    openRegions.add(new Object[] {obj, region});
    pendingRegions.add(region);
  }

  /**
   * Ends the innermost open region of the object at the last character written (trailing line
   * breaks and indentation excluded) and records it in the region manager. A region in which
   * nothing was written is not recorded; an object without an open region is ignored.
   */
  public void endRegion (AcmeObject obj) {
    // The search runs from the innermost region, so nested regions of the same object close in
    // last-in, first-out order.
    for (int i = openRegions.size() - 1; i >= 0; i--) {
      Object[] entry = openRegions.get(i);
      if (entry[0] == obj) {
        openRegions.remove(i);
        Region region = (Region) entry[1];
        // If the region is still pending, nothing was written since beginRegion. It is dropped
        // without being recorded, and removing it keeps a later write from setting its begin.
        if (pendingRegions.remove(region)) {
          return;
        }
        // The end is the last content character, so trailing breaks and indentation are excluded.
        // For "x;\n" the region ends at ";".
        region.endIndex = lastContentIndex;
        // This replaces any earlier region of the object, so with nesting for the same object, the
        // outer region, which ends last, is the one kept.
        regionManager.addRegion(obj, region);
        return;
      }
    }
  }

  /**
   * Returns the manager holding the regions recorded so far.
   */
  public RegionManager getRegionManager () {
    return regionManager;
  }
}
