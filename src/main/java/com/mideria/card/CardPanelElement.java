/*
 * Holds a rectangle's position, size and background colour, which the renderer draws as a filled
 * rectangle and which is written out as one XML element.
 */
package com.mideria.card;

import com.mideria.util.StringUtil;

/** 
 * A rectangular panel on the card, filled with a background colour.
 */
public class CardPanelElement {
  
    private int x; 
    private int y;
    private int width;
    private int height;
    /**
     * The renderer sets full alpha through ColorUtil.colorOpaque before filling, so alpha bits
     * stored here do not affect drawing.
     */
    private int backgroundColour;
     
    public final int getX() {
        return x;
    }
 
    public final int getY() {
      return y;
    }
 
    public final int getWidth() {
      return width;
    }

    public final int getHeight() {
      return   height; 
    }
    
    public final int getBackgroundColour() {
      return  backgroundColour; 
    }
    
    /**
     * The card XML builder appends this inside PanelElements.
     */
    public final String toXml() {
      return StringUtil.format("<CardPanelElement> <X>{0}</X> <Y>{1}</Y> <Width>{2}</Width> <Height>{3}</Height> <BackgroundColour>{4}</BackgroundColour> </CardPanelElement>", 
                                x, y, getWidth(), getHeight(), getBackgroundColour());
    }

    @Override
    public String toString() {
      return toXml(); 
    }
	
}
