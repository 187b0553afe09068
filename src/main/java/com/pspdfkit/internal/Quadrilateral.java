package com.pspdfkit.internal;

/**
 * Four corner points on a page (x1, y1 ... x4, y4), as text markup and redactions cover their area.
 */
public final class Quadrilateral {

    public final float x1;
    public final float y1;
    public final float x2;
    public final float y2;
    public final float x3;
    public final float y3;
    public final float x4;
    public final float y4;

    public Quadrilateral(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        this.x3 = x3;
        this.y3 = y3;
        this.x4 = x4;
        this.y4 = y4;
    }
}
