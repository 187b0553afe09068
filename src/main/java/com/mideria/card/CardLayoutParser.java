package com.mideria.card;

import android.text.Html;
import android.util.Base64;

import com.mideria.util.Log;
import com.mideria.util.StringUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Static utility class for parsing card layouts and converting cards to XML
 */
public class CardLayoutParser {
	
  
  /** Parses single text element */
	static CardTextElement parseTextElement(String aText) {
	  // parse text element
    Hashtable<String, String> attrs = StringUtil.parseAttributes(aText.trim());
    
    // store data if we have the correct parameters
    if (!attrs.isEmpty() && attrs.containsKey("type") && attrs.containsKey("x") && attrs.containsKey("y") ) {
      // extract text element parameters
      String textType = attrs.get("type");
      // May be null when absent; stripHtml passes null through, and a null text is then rejected
      // by addText.
      String textLabel = attrs.get("textlabel");
      int xPos = Integer.parseInt(attrs.get("x"));
      int yPos = Integer.parseInt(attrs.get("y"));
      // Assumes a width attribute is present; a missing or non-numeric value throws rather than
      // returning null.
      int width = Integer.parseInt(attrs.get("width"));
      // note : we don't use height 
      
      if (StringUtil.contains(textType.toLowerCase(), "text")) {
        // extract alignment: 1 left, 2 centre, 3 right
        String style = attrs.get("style");
        // Alignment is checked in lower case here while parseFont reads upper-case keys, so the
        // match depends on how parseStyle normalises values.
        Hashtable<String, String> styletab = StringUtil.parseStyle(style);
        int align = 1;
        if (styletab.containsKey("TEXT-ALIGN")) {
           String alignment = styletab.get("TEXT-ALIGN");
           if (StringUtil.contains(alignment, "centre") || StringUtil.contains(alignment, "center"))
             align = 2;
           else if (StringUtil.contains(alignment, "right"))
             align = 3;
           else 
             align = 1; 
        }       
        CardFont font = parseFont(style);
        // convert HTML markup in the label to plain text
        textLabel = stripHtml(textLabel);
        CardTextElement textElem = new CardTextElement(textLabel, xPos, yPos, font, align); 
        textElem.setWidth(width);
        return textElem; 
      }     
    }   
    // Null for elements without type, x and y, or of a non-text type.
    return null; 
	}
	
  /**
   * Parses a card layout text into a card
   * @param sCardLayoutText Card layout markup
   * @param aWidth Card width
   * @param aHeight Card height
   * @return The parsed card
   */
  public static CardSpec parseCardLayout(String sCardLayoutText, int aWidth, int aHeight) {
    // Card sizes come from the caller, not from the markup; element coordinates are used as given.
    Log.debug("+CardUtil.makeFromCardLayoutText");
    int i = 0; 
    // find start of layout
    if (StringUtil.contains(sCardLayoutText, "<cardLayout>"))
      sCardLayoutText = TagUtil.extractContent(sCardLayoutText, "cardLayout");
    if (StringUtil.contains(sCardLayoutText, "<layout>"))
      sCardLayoutText = TagUtil.extractContent(sCardLayoutText, "layout");
    
    // Without a positive orientation value, 4 is used, which maps to portrait.
    int intOrientation = 4;
    if (StringUtil.contains(sCardLayoutText, "<orientation>")) {
      //read orientation
      String sOrientation = TagUtil.extractContent(sCardLayoutText, "orientation");
      // A non-numeric orientation throws NumberFormatException out of this method.
      int parsedOrientation = IntParser.parse(sOrientation);
      if (parsedOrientation > 0)
        intOrientation = parsedOrientation;
    }

    // layout orientations 1 and 3 are drawn as landscape (2), all others as portrait (1)
    int cardOrientation = (intOrientation == 1 || intOrientation == 3) ? 2 : 1;
      
    // find layout elements and image data 
    List<String> layoutElements = new ArrayList<String>();
    // get individual elements from element list
    i = sCardLayoutText.indexOf("<layoutelement");
    // xml closing bracket
    int j = 0;
    if (i >= 0) {
      // Each element runs from "<layoutelement" to the next ">", so a ">" inside an attribute
      // value cuts it short.
      j = sCardLayoutText.indexOf(">", i); 
      // for each element, try to get index of next one, save a substring for each
      while (i >= 0 && j > i) {
        // add envelope element to list 
        layoutElements.add(sCardLayoutText.substring(i, j+1));
        i = sCardLayoutText.indexOf("<layoutelement", j);
        // When no further element is found i becomes -1, and indexOf from -1 searches from the
        // start, but the loop's i >= 0 test ends it.
        j = sCardLayoutText.indexOf(">", i);
      } //of while
      } // of if 
    
    List<String> images = new ArrayList<String>();
    // get individual images form image data
    i = sCardLayoutText.indexOf("<imagedata");
    j = 0;
    if (i >= 0) {
      // Each block spans from its start tag through the 12-character "</imagedata>".
      j = sCardLayoutText.indexOf("</imagedata>", i);
      // for each element, try to get index of next one
      while (i>=0 && j >i) {
        // add layout text to list 
        images.add(sCardLayoutText.substring(i, j+12));
        i = sCardLayoutText.indexOf("<imagedata", j);
        j = sCardLayoutText.indexOf("</imagedata>", i);
      } // of while 
      } // of if - element found
    
    // Images are paired with data blocks strictly in document order.
    CardImpl card = (CardImpl)parseLayoutElements(layoutElements, images, aWidth, aHeight); 
    card.setOrientation(cardOrientation);
    return card; 
  }
  
  
  /** process all card layout elements given in the list, add them to the spec */
  private static CardSpec parseLayoutElements(List<String> elementsList, List<String> dataList, int aWidth, int aHeight) {
    // The card starts empty with orientation 3 until the caller sets it.
    CardImpl card = new CardImpl(aWidth, aHeight); // card dimensions already set
    
    int dataListIndex = 0;
    // parse all layout elements
    for (int i = 0; i< elementsList.size(); i++) {
      // get attribute list from element
      String element = elementsList.get(i);
      element = element.trim();
      Hashtable<String, String> attr = StringUtil.parseAttributes(element);
 
      // store data if we have the correct parameters
      if (!attr.isEmpty() && attr.containsKey("type") && attr.containsKey("x") && attr.containsKey("y") ) {
        // extract text element parameters
        String elementType = attr.get("type");
       
        // element types: 1 autotext, 2 text, 3 userimage, 4 image, 0 other
        int myt = 0;
        // "autotext" is tested before "text" and "userimage" before "image", because the later
        // names are substrings of the earlier.
        if (StringUtil.contains(elementType.toLowerCase(),"autotext") )
          myt = 1; 
        else if (StringUtil.contains(elementType.toLowerCase(),"text") )
          myt = 2; 
        else if (StringUtil.contains(elementType.toLowerCase(),"userimage") )
          myt = 3; 
        else if (StringUtil.contains(elementType.toLowerCase(),"image") )
          myt = 4; 
      
        switch (myt) {
        case 4:
        case 3:
        {
          // Any missing or non-numeric x, y, width or height throws out of the whole parse.
          int xPos = Integer.parseInt(attr.get("x"));
          int yPos = Integer.parseInt(attr.get("y"));
          int width = Integer.parseInt(attr.get("width"));
          int height = Integer.parseInt(attr.get("height"));

          // extract the image data from the next image data block
          if (dataList.size() > 0) {
            // The index stays 0 and the used block is removed, so each image consumes the first
            // remaining block; images beyond the number of blocks get no data and are skipped.
            String image = dataList.get(dataListIndex); 
            // remove the used block, so the next image takes the following one
            dataList.remove(dataListIndex);
            // find ">" form attribute start tag of it
            String sImageBase64 = image.substring(image.indexOf(">")+1); 
            // find "<" from attribute end tag of it - now we have the attribute
            sImageBase64 = sImageBase64.substring(0, sImageBase64.indexOf("<"));
  
            // Base64 decoding throws IllegalArgumentException on bad input, aborting the parse.
            if (StringUtil.isNotEmpty(sImageBase64)) {
              // decode
              byte[] imageRaw = Base64.decode(sImageBase64, 0);
  
              // add info to cardspecs
              if (imageRaw != null) {
                CardImageElement ci = new CardImageElement(imageRaw, xPos, yPos, width, height);
                // find if element's content qualifies as "proportional" 
                ci.setProportional(StringUtil.contains(element, "nostretch"));
                card.addImage(ci);
              } // of if image raw != null
            } // of if Base64 string not empty
          } // of dataList > 0
        }
        break;

        case 1:
        case 2:
        {
          // addText ignores a null result, so unparseable text elements are dropped.
          card.addText(parseTextElement(element)); 
        
        }
        break;
        } // of switch
      } // of if tabel not empty and params found  
    } // of for each inputLayoutElement

  return card;
  }
    
  
  /** Return card font from a style attribute  */ 
	static CardFont parseFont(String sStyle) {
    // parse 
    int fontSize = CardFont.DEFAULT_SIZE; 
    // Weight and colour are only read when a font size is present.
    int fontStyle = CardFont.STYLE_NORMAL;
    int fontColor = CardFont.DEFAULT_COLOUR;
    Hashtable<String, String> attr = StringUtil.parseStyle(sStyle);
     
    if (attr.containsKey("FONT-SIZE")) {
      String sSize = attr.get("FONT-SIZE");
      // For example, "7pt" gives (7*250+36)/72 = 24 pixels after truncation, which rounds to
      // nearest.
      int size = StringUtil.toInt(sSize);
      
      // point sizes (72 point/inch) are converted to pixels at 250 pixel/inch
      if (sSize.contains("pt")) 
        size = (int)((size * 250 + 36.0)/72.0);
      fontSize = size;
      
      if (attr.containsKey("FONT-WEIGHT")) {
        String sWeight = attr.get("FONT-WEIGHT");
        if (StringUtil.contains(sWeight, "bold"))
          fontStyle = CardFont.STYLE_BOLD; 
      }
      
      if (attr.containsKey("COLOR")) {
        String sColour = attr.get("COLOR");
        if (sColour.startsWith("#")) {
          sColour = sColour.substring(1).trim();
          // convert to integer from hex rep
          fontColor = Integer.parseInt(sColour, 0x10); 
        } else {
          // A colour not starting with "#" becomes black.
          fontColor = 0;
        }        
      }
    }
    // A size of zero or less discards style and colour and falls back to all defaults.
    if (fontSize <= 0 )
      return new CardFont();
		return new CardFont(fontSize, fontStyle, fontColor);
	}

  /**
   * Converts a card to stringified XML layout markup 
   * @param card
   * @return Markup string 
   */
  public static String cardToXml(CardSpec card) {
    // Output is the body of buildCardXml wrapped in a Card element.
    return TagUtil.wrapInTag(buildCardXml(card), "Card");
  }
  
  /**
   * Convert card to stringified XML markup
   * @param card
   * @return Markup string 
   */
  public static String buildCardXml(CardSpec card) {
    // element information
    String sElements = buildElementsXml(card);

    // card storage contents
    StringBuffer sStorage = new StringBuffer();
    
    // Hashtable enumeration order is unspecified, so storage entries may appear in any order.
    Enumeration keys = card.getStorage().keys(); 
    while (keys.hasMoreElements()) {
     String keyS = keys.nextElement().toString(); 
     // Each key becomes a tag name and each value its content; values are not escaped.
     sStorage.append( TagUtil.wrapInTag(card.getProperty(keyS).toString(), keyS));   
    }
    String sStorageXml = TagUtil.wrapInTag(sStorage.toString(), "CardStorage");
    
    String sSize = StringUtil.format("<Width>{0}</Width> <Height>{1}</Height>", card.getWidth(), card.getHeight()); 
    // size 
    String scaled = StringUtil.format("<Scaled>{0}</Scaled>", card.isScaled() ? "true" : "false");
    
    // chip
    String sChip = "";
    if (card.isChipVisible())
      sChip = StringUtil.format("<ChipVisible>true</ChipVisible><Chip>{0}</Chip>", card.getChip().toXml());

    // create card id 
    String id = "123";
    // The ID is always "123", whatever the card.
    String sXml = StringUtil.format("<ID>{0}</ID> {1} {2} <DefaultTextColour>{3}</DefaultTextColour> {4} {5} {6}",
                      id, sSize,  scaled, card.getDefaultTextColour(), sChip, sElements, sStorageXml);
    return sXml; 
  }
  
  /**
   * Unlike the renderer, null entries here would throw.
   */
  private static String buildElementsXml(CardSpec card) {
    StringBuffer sPanels = new StringBuffer();
    StringBuffer sTexts = new StringBuffer();
    StringBuffer sImages = new StringBuffer();
    // panel elements
    for (CardPanelElement panel : card.getPanels()) {
      sPanels.append(panel.toXml());
    }

    // text elements 
    for (CardTextElement text : card.getTexts()) {
      sTexts.append(text.toXml());
    }

    // image data
    for (CardImageElement imageData : card.getImages()) {
      sImages.append(imageData.toXml());
    }
    
    return StringUtil.format("<PanelElements>{0}</PanelElements> <TextElements>{1}</TextElements> <ImageElements>{2}</ImageElements>", sPanels, sTexts, sImages);
  }
  
  /** Converts HTML markup to plain text */
  public static String stripHtml(String html){
    // Null stays null so the caller can reject the text later.
    if(html==null)
        return null;
    return Html.fromHtml(html).toString();
  }
	
}
