package com.mideria.card;

import com.mideria.util.StringUtil;

/**
 * Font description for a text in a card: size, style and colour. 
 * In the card layout, a font is specified inside a text element's style attribute, e.g.
 * <pre>
 * TEXT-ALIGN: CENTER;FONT-SIZE: 7pt;FONT-WEIGHT: BOLD;COLOR:#ffffff</pre>
 */
public class CardFont {
	/* Constants used for style paramater*/
	public static int STYLE_NORMAL   = 1;
	/**
	 * Only STYLE_BOLD changes rendering; see isBold.
	 */
	public static int STYLE_BOLD     = 2;
	public static int STYLE_ALT      = 3;
	/** Font size constant in case none is provided */
	public static int DEFAULT_SIZE   = 10;
	/** Font color constant for the case no color is provided */
	public static int DEFAULT_COLOUR = 0xFFFFFFFF; 

    private final int size;
    private final int style;
    private final int colour;
     
    /**
     * Size 10, normal style and the default colour.
     */
    public CardFont() { 
      // default values
      size = DEFAULT_SIZE; 
      style = STYLE_NORMAL;
      colour = DEFAULT_COLOUR;
    }
    
    public CardFont(int size, int style, int colour) { 
      this.size = size;
      this.style = style; 
      this.colour = colour;
    }
  
    public final boolean isBold() {
      return style == STYLE_BOLD; 
    }
    
    /** Get the size of the font */
    public final int getSize() {
      return size; 
    }

    /** Get the color of the font */
    public final int getColour() {
      return colour;
    }
    
    /** 
     * Creates XML markup of the font description.
     * @return Font report in XML format
     */
    public final String toTagString() {
        // Values are written as plain decimal integers, so the colour appears as a signed number.
        return StringUtil.format("<CardFont><Size>{0}</Size><Style>{1}</Style><Colour>{2}</Colour></CardFont>", size, style, colour); 
    }
    
    @Override
    public final String toString() {
      return toTagString(); 
    }
    
}
