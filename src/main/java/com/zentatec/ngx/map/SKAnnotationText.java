/*
 * Holds the text and display settings of a map annotation label: the string, text and outline
 * colors as four-float arrays, texture size and an offset from the image center. The constructor
 * gives dark text on a light outline, a 32 by 32 texture and an offset of 0; the setters replace
 * single fields.
 */
package com.zentatec.ngx.map;

import java.util.Arrays;

public class SKAnnotationText {

    private String text;
    /**
     * Four-element color array; the constructor fills it with {0, 0, 0, 1}, and the outline with
     * {1, 1, 1, 1}.
     */
    private float[] textColor;
    private float[] outlineColor;
    /**
     * Width and height are set to 32 only in the constructor, since no setter in this class
     * changes them.
     */
    private int textureWidth;
    private int textureHeight;
    private int offsetFromImageCenter;

    public SKAnnotationText() {
        this.text = "";
        this.textColor = new float[4];
        this.outlineColor = new float[4];
        textColor[0] = 0;
        textColor[1] = 0;
        textColor[2] = 0;
        textColor[3] = 1;
        outlineColor[0] = 1;
        outlineColor[1] = 1;
        outlineColor[2] = 1;
        outlineColor[3] = 1;
        this.textureWidth = 32;
        this.textureHeight = 32;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public float[] getTextColor() {
        return textColor;
    }

    /**
     * The caller's array is stored as is, so later writes to that array change this label's color
     * too.
     */
    public void setTextColor(float[] textColor) {
        this.textColor = textColor;
    }

    public float[] getOutlineColor() {
        return outlineColor;
    }

    public void setOutlineColor(float[] outlineColor) {
        this.outlineColor = outlineColor;
    }

    public int getOffsetFromImageCenter() {
        return offsetFromImageCenter;
    }

    public void setOffsetFromImageCenter(int offsetFromImageCenter) {
        this.offsetFromImageCenter = offsetFromImageCenter;
    }

    @Override
    public String toString() {
        // Arrays.toString prints each element, so the default text color appears as "[0.0, 0.0,
        // 0.0, 1.0]".
        return "SKAnnotationText [text=" + text + ", textColor=" + Arrays.toString(textColor) + ", outlineColor=" + Arrays.toString(outlineColor) +
                ", textureId=" + 0 + ", textureWidth=" + textureWidth + ", textureHeight=" + textureHeight + ", offsetFromImageCenter=" +
                offsetFromImageCenter + "]";
    }

}
