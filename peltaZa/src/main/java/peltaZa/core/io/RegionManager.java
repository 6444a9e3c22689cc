package peltaZa.core.io;

import peltaZa.AcmeObject;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Records which text region each exported object was written to, so that a position in the text
 * can be mapped back to the object written there and an object to its text. Objects are told
 * apart by identity.
 */
public class RegionManager {

  /**
   * Identity keys keep separate regions for distinct objects that are equal().
   */
  private Map<AcmeObject, Region> regionMap = new IdentityHashMap<AcmeObject, Region>();

  /**
   * Records the region of an object, replacing any region recorded for it before.
   */
  public void addRegion (AcmeObject obj, Region region) {
    regionMap.put(obj, region);
  }

  /**
   * Returns the region recorded for the object, or null if there is none.
   */
  public Region getRegion (AcmeObject obj) {
    return regionMap.get(obj);
  }

  /**
   * Returns the map from each object to its Region.
   */
  public Map getRegionMap () {
    // This is the live map, not a copy, so later addRegion calls show through it.
    return regionMap;
  }

  /**
   * Returns the object with the smallest region that contains the position, or null if no
   * region contains it. Regions are nested, so this is the innermost object written there.
   *
   * @param pos a character index into the exported text
   */
  public AcmeObject getAcmeObjectAtPos (int pos) {
    AcmeObject bestObj = null;
    Region bestRegion = null;
    for (Iterator<Map.Entry<AcmeObject, Region>> it = regionMap.entrySet().iterator(); it.hasNext(); ) {
      Map.Entry<AcmeObject, Region> entry = it.next();
      Region cur_region = entry.getValue();
      // Invalid regions are skipped. Because of the strict "<", the first region met wins among
      // regions of equal size, and the map's iteration order is unspecified. For example, regions
      // 0..20 and 5..9 both contain 7, and 5..9 wins.
      if (cur_region.isValid() && (cur_region.getBeginIndex() <= pos) && (pos <= cur_region.getEndIndex())
          && ((bestRegion == null)
              || (cur_region.getEndIndex() - cur_region.getBeginIndex()
                  < bestRegion.getEndIndex() - bestRegion.getBeginIndex()))) {
        bestRegion = cur_region;
        bestObj = entry.getKey();
      }
    }
    return bestObj;
  }
}
