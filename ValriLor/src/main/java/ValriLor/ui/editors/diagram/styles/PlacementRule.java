/*
 * Holds one placement rule for a port type: a type name, a side, an alignment, a region (starting
 * at 1) and an enabled flag (starting true), with getters, setters and a copy method.
 */
package ValriLor.ui.editors.diagram.styles;

public class PlacementRule {

    public String _type = null;
    public int _side = 0;
    public int _alignment = 0;
    protected int _region = 1;
    private boolean _enabled = true;
    public PlacementRule() {
    }

    /**
     * Two rules are equal when their _type strings match, whatever their side, alignment, region
     * or enabled flag, so removing a rule from a list by equals drops the first rule of the same
     * type.
     */
    public boolean equals(Object o) {
        if ((o instanceof PlacementRule) && ((PlacementRule) o)._type.equals(_type))
            return true;
        else
            return false;
    }

    public int getAlignment() {
        return _alignment;
    }

    public int getSide() {
        return _side;
    }

    public String getType() {
        return _type;
    }

    public void setAlignment(int alignment) {
        _alignment = alignment;
    }

    public void setSide(int side) {
        _side = side;
    }

    public void setType(String type) {
        _type = type;
    }
	/**
	 * Returns the region.
	 * @return int
	 */
	public int getRegion() {
		return _region;
	}

	/**
	 * Sets the region.
	 * @param region The region to set
	 */
	public void setRegion(int region) {
		_region = region;
	}

    public boolean isEnabled() {
        return _enabled;
    }

    public void setEnabled(boolean b) {
        _enabled = b;
    }
    /**
     * Builds a new rule with all five fields copied, so later setter calls on the copy leave this
     * rule unchanged.
     */
    public PlacementRule getCopy() {
        PlacementRule r = new PlacementRule();
        r._alignment = _alignment;
        r._enabled = _enabled;
        r._region = _region;
        r._side = _side;
        r._type = _type;
        return r;
    }
}
