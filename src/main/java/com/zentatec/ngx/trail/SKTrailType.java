package com.zentatec.ngx.trail;

import java.util.Arrays;

/**
 * Representation of a trail type.
 */
public class SKTrailType {

    /** The color of the trail. */
    private float[] color;

    /** Defines if the trail is rendered dotted or just a line. */
    private boolean dotted;

    /** Defines the size of each dot. */
    private int size;

    /**
     * The color is copied, so later changes to the caller's array do not affect this trail. A null
     * color leaves the field null.
     */
    public SKTrailType(boolean dotted, final float[] color, int size) {
        this.dotted = dotted;
        this.size = size;

        if (null != color)
        	this.color = Arrays.copyOf(color, color.length);
    }

    public boolean isDotted() {
        return dotted;
    }

    public void setDotted(boolean dotted) {
        this.dotted = dotted;
    }

    public float[] getColor() {
        return color;
    }

    /**
     * A null color is ignored and the previous color is kept.
     */
    public void setColor(final float[] color) {
        if (null != color)
        	this.color = Arrays.copyOf(color, color.length);
    }

    public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	@Override
	public String toString() {
        // Only the color is printed; for example {1, 0, 0, 1} gives "[1.0, 0.0, 0.0, 1.0]", and no
        // color gives "null".
        if (null == color)
            return "null";
        String s = "[";
        String splitString = "";

        for (float value : color) {
            s += splitString + value;
            splitString = ", ";
        }
        s += "]";
        return s;
    }
}
