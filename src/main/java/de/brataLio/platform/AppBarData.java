/*
 * Mutable holder that describes an app bar: the screen side it docks to, the size it is meant for,
 * the rectangle it was granted, and the screen and taskbar rectangles those values were computed
 * for. Its only logic turns the side into an integer code.
 */
package de.brataLio.platform;

import java.awt.Rectangle;

import javafx.geometry.Side;

public class AppBarData {
    protected int forWidth;
    protected int forHeight;
    protected Side side;
    /**
     * Setters store the given Rectangle instances as they are, and getters return those same
     * instances.
     */
    protected Rectangle approvedRect;

    protected Rectangle madeForScreenRectangle;
    protected Rectangle madeForTaskbarRectangle;

    public int getForWidth() {
        return forWidth;
    }

    public void setForWidth(int forWidth) {
        this.forWidth = forWidth;
    }

    public int getForHeight() {
        return forHeight;
    }

    public void setForHeight(int forHeight) {
        this.forHeight = forHeight;
    }

    /**
     * LEFT maps to 0, RIGHT to 2 and BOTTOM to 3; TOP and a null side both give 1.
     */
    public int getPositionWindows() {
        if (Side.LEFT.equals(side)) {
            return 0;
        } else if (Side.RIGHT.equals(side)) {
            return 2;
        } else if (Side.BOTTOM.equals(side)) {
            return 3;
        }
        return 1;
    }

    public Side getSide() {
        return side;
    }

    public void setSide(Side side) {
        this.side = side;
    }

    public Rectangle getApprovedRect() {
        return approvedRect;
    }

    public void setApprovedRect(Rectangle approvedRect) {
        this.approvedRect = approvedRect;
    }

    public Rectangle getMadeForScreenRectangle() {
        return madeForScreenRectangle;
    }

    public void setMadeForScreenRectangle(Rectangle madeForScreenRectangle) {
        this.madeForScreenRectangle = madeForScreenRectangle;
    }

    public Rectangle getMadeForTaskbarRectangle() {
        return madeForTaskbarRectangle;
    }

    public void setMadeForTaskbarRectangle(Rectangle madeForTaskbarRectangle) {
        this.madeForTaskbarRectangle = madeForTaskbarRectangle;
    }
}
