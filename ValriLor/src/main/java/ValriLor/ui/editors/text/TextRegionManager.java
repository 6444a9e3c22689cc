package ValriLor.ui.editors.text;

import peltaZa.AcmeObject;
import peltaZa.core.io.Region;
import peltaZa.core.io.RegionManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * A hierarchal region organizer/mappe of text 
 * regions, based on filePos and length, to the acmeObjects
 * they represent.
 */
public class TextRegionManager extends RegionManager {
	
	/**
	 * Mirror the super class region to add:
	 * 1) A link back to the manager
	 * 2) Child nesting
	 */
	public static class TextRegion extends Region {
	
		TextRegion _parentRegion;
		List _childrenRegions;
		final TextRegionManager owner;
		
		/**
		 * Only the begin index, end index and begin line are copied from r. Children start empty
		 * and the parent stays null until setParent is called.
		 */
		public TextRegion(TextRegionManager manager, Region r){
			 owner =  manager;
			 beginIndex = r.getBeginIndex();
			 endIndex = r.getEndIndex();
			 beginLine = r.getBeginLine();
			 _childrenRegions = new ArrayList();
		}
		
		public void setParent(TextRegion parent){
			_parentRegion = parent;
		}
		
		public void addChild(TextRegion kid){
			_childrenRegions.add(kid);
		}
		
		/**
		 * Returns the region object that encloses this positon 
		 * in the text, if any.  Checks recursively so it goes as
		 * deep in the nested regions as it can to find a best
		 * match
		 */
		public TextRegion getEnclosingRegion(int position){
			// Both ends are inclusive: a region 10..20 encloses positions 10 and 20 but not 21.
			if (position > this.getEndIndex() || position < this.getBeginIndex())
				return null;
			if (_childrenRegions.isEmpty())
				return this;
			
			//pass the position to any children
			TextRegion reg = null;
			Iterator iterator = _childrenRegions.iterator();
			// Children are tried in the order they were added. The first one that encloses the
			// position wins, and the search descends as deep as it can.
			while(iterator.hasNext() && reg == null){
				TextRegion r = (TextRegion)iterator.next();
				reg = r.getEnclosingRegion(position);
			}
			return (reg == null) ? this : reg;
		}
		
		/**
		 * True if this region encloses the passed in region
		 * else false. 
		 */
		public boolean enclosesRegion(TextRegion r){
			// Containment is inclusive, so a region encloses itself and any region with the same
			// bounds.
			return this.getEndIndex() >= r.getEndIndex() && this.getBeginIndex() <= r.getBeginIndex();
		}
	}

	// root of child tree
	TextRegion _rootRegion;
	// map from text regions back to there object cousins
	Map _region2ObjectMap;
	
	
	/**
	 * Create a region based map to help with finding out what object
	 * is active at a given text position. 
	 * Note: this is a nested set of text regions
	 */
	public TextRegionManager(RegionManager rm){
		super();
		
		_region2ObjectMap = new HashMap();
		Map map = rm.getRegionMap();
		// create a set whose natural ordering is based on size small to big
		SortedSet sortedRegions = new TreeSet(new Comparator(){
			public int compare(Object e1, Object e2){
				TextRegion tr1 = (TextRegion)e1;
				TextRegion tr2 = (TextRegion)e2;
				int size1 = tr1.getEndIndex() - tr1.getBeginIndex();
				int size2 = tr2.getEndIndex() - tr2.getBeginIndex();
				// Equal sizes give -1 rather than 0, so the TreeSet keeps regions of the same size
				// instead of dropping them as duplicates.
				if (size1 <= size2)
					return -1;
				if (size1 > size2)
					return 1;
				return 0;
			}
		});
		
		// super class doesnt allow access to regions by position
		// so go directly into source (rather than ask for it in teh first place)
		for(Iterator iterator = map.entrySet().iterator(); iterator.hasNext(); ) {
		    Map.Entry entry = (Map.Entry)iterator.next();
		    TextRegion r = new TextRegion(this, (Region)entry.getValue());
		    // Each region is registered with the superclass and also mapped back to its object
		    // here, for getAcmeObjectAtPos.
		    super.addRegion((AcmeObject)entry.getKey(),r);
		    // updates both maps
		    _region2ObjectMap.put(r,entry.getKey());
		    // add em 
		    sortedRegions.add(r);
		}

		// iterate over the sorted regions and find teh smallest region
		// that encloses this one
		Object[] regions = sortedRegions.toArray();
		// Regions are visited smallest first, and each is attached to the smallest later region
		// that encloses it. With sizes 5, 20 and 100, nested in that order, 5 becomes a child of
		// 20 and 20 becomes a child of 100.
		for(int idx = 0; idx < regions.length; idx++){
			TextRegion reg = (TextRegion)regions[idx];
			TextRegion enclReg = null;
			// start at ++ this one as the encloser MUST be bigger
			// this will always be a jump to the next larger region
			// (starting one up removes those the same size)
			for(int jdx = idx + 1; jdx < regions.length; jdx++){
				TextRegion cReg = (TextRegion)regions[jdx];
				// enclosed?
				if (cReg.enclosesRegion(reg)){
					//take first answer
					if (enclReg == null)
						enclReg = cReg;
					//take the smallest region
					if (enclReg.enclosesRegion(cReg))
						enclReg = cReg;
				}
			}
			// add child to enclosing parent region
			if (enclReg != null){
				enclReg.addChild(reg);
				// A nulled slot marks a region that already has a parent.
				regions[idx] = null;
			}
		}
		// all the lonely regions should have been nested...
		// that leaves as the root the largest one in the sorted map, which is at the end of the array 
		if (regions.length > 0)
			_rootRegion = (TextRegion)regions[regions.length-1];
	}

	/**
	 * @see peltaZa.core.io.RegionManager#getAcmeObjectAtPos(int)
	 */
	public AcmeObject getAcmeObjectAtPos(int pos){
		AcmeObject obj = null;
		if (_rootRegion != null){
			// Gives null when pos lies outside the root region or the deepest enclosing region has
			// no mapped object.
			TextRegion inRegion = _rootRegion.getEnclosingRegion(pos);
			obj = (AcmeObject)_region2ObjectMap.get(inRegion);
		}
		return obj;	
	}
}
