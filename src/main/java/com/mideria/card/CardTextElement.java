package com.mideria.card;

import android.text.TextUtils;

import com.mideria.util.StringUtil;

/**
 * Card text as specified on a layout ("&lt;cardLayout&gt;"), with position, width, font and alignment.
 * <p>
 * See example: 
 * &lt;cardLayout&gt;
 * &lt;layoutelements&gt;
 *  &lt;layoutelement type="autoText" class="DeviceClassName" textlabel="Credential%20Class%20Name" x="21070" y="51594" width="44570" height="16124" style="PADDING-TOP: 0px;PADDING-BOTTOM: 0px;TEXT-ALIGN: CENTERFONT-SIZE: 5.5ptFONT-WEIGHT: BOLDFONT-STYLE: ITALIC;COLOR:#ffffff" /&gt;
 *  ....
 * &lt;/layoutelements&gt;
 *  &lt;imagedata&gt;&lt;/imagedata&gt;
 * &lt;/cardLayout&gt;
 * </p>
 */
public class CardTextElement {
  
    /**
     * Plain text after HTML stripping when built by the parser; elements with empty text are not
     * added to a card.
     */
    private final String text;
    private final int x;
    private final int y;
    private final int alignment;
    private final CardFont font;   
    /** Width used for wrapping the text */
    private int width = 0; 
    
    
    /** A card text element with the text, it's expected position on the card, an associated font and text alignment */
    public CardTextElement(String aText, int x, int y, CardFont aFont, int aAlignment) {
       this.text = aText;
       this.x = x;
       this.y = y;
       this.font = aFont; 
       this.alignment = aAlignment; 
    }
    
    /** Raw text placed on the card */
    public final String getText() {
      return text;
    }
    
    /** Set the width used for wrapping the text */
    public final void setWidth(int width) {
      this.width = width;
    }

    /** Text font as a specification */
    public final CardFont getFont() {
      return font; 
    }

    /** Get horizontal text position */
    public final int getX() {
        return x;
    }

    /** Get vertical text position */
    public final int getY() {
      return y;
    }

    /** Get the desired text width in card dimensions */
    public final int getWidth() {
      return width; 
    }
    
    
    /** Text alignment.
     *  Values may be : 1 (left); 
     *                  2 (centre); 
     *                  3 (right)
     */
    public final int getAlignment() {
      // Any other value is drawn as left.
      return alignment; 
    }
    
    /** Converts to an XML representation */
    public final String toXml() {
      String attrs = StringUtil.format("<X>{0}</X> <Y>{1}</Y> <Width>{2}</Width> <Alignment>{3}</Alignment>", x, y, width, alignment);
      // The text is escaped, so markup characters in it stay character data in the XML.
      return StringUtil.format("<CardTextElement> <Text>{0}</Text> {1} {2} </CardTextElement>", text == null ? null : TextUtils.htmlEncode(text), attrs, getFont().toTagString());
      
    }

    @Override
    public final String toString() {
      return toXml(); 
    }
}
