package com.mideria.card;

import com.mideria.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

public class CardImpl implements CardSpec {
	
	/** Rotation */
  private int orientation = 3;
	
  /**
   * Width and height are fixed here; a value of 0 or 1 makes renderCard use its default drawing
   * size.
   */
  public CardImpl(int aWidth, int aHeight) {
    this.width = aWidth;
    this.height = aHeight; 
  }
  
  /** Card default text colour */
  private int defaultTextColour = 0;
  
  /** Card width (renderer)*/
  private final int width;
  
  /** Card height */
  private final int height;
  
  /** Image elements are drawn scaled to their given sizes */
  private boolean scaled = true; 
  
  private boolean extraFlag = false;
  
  /** Card's panel elements */
  private List<CardPanelElement> panels = new ArrayList<CardPanelElement>();
  
	/** Card's text elements */
  private List<CardTextElement> texts = new ArrayList<CardTextElement>();
  
  /** Card's image elements */
  private List<CardImageElement> images = new ArrayList<CardImageElement>();
  
  /** Card's data storage area */
  private Hashtable storage = new Hashtable();

  /** Card timestamp */
  private Date timestamp = null;
  
  /** Determines if a chip should be placed on the card */
  private boolean chipVisible = false;
  
  /** Optional chip image */
  private CardImageElement chip = null;
  
  
  // Getters / Setters for spec properties ------------------------------------
  
  @Override
  public Object getProperty(String aProperty) {
    return storage.get(aProperty); 
  }

  /**
   * The live list is returned, so callers can modify the card's panels directly.
   */
  @Override
  public final List<CardPanelElement> getPanels() {
    return panels;
  }
  
  @Override
  public final void setOrientation(int orientation) {
    this.orientation = orientation;
  }
   
  /** Adds an image element if it has image data */  
  public final void addImage(CardImageElement anImage) {
    // An element whose data wrapper holds a null array is still added; the renderer skips it.
    if (anImage != null && anImage.getImageData() != null)
    	images.add(anImage);
  }
    
	public final void addText(CardTextElement aText) {
    // Null texts and texts with empty strings are ignored.
    if (aText != null && StringUtil.isNotEmpty(aText.getText())) 
      texts.add(aText); 
    }

	@Override
	public final List<CardImageElement> getImages() {
	  return images;
	}

  @Override
  public final List<CardTextElement> getTexts() {
    return texts;
  }
	 
	
  @Override
  public final int getWidth() {
    return width; 
  }

  @Override
  public final int getHeight() {
    return height;
  }

	@Override
	public final int getDefaultTextColour() {
	    return defaultTextColour;
	}
  
  
  @Override
  public final int getOrientation() {
    return orientation; 
  }
  
  /** Image elements are drawn scaled to their given sizes */
  @Override
  public final boolean isScaled() {
    return scaled; 
  }
  
  @Override
  public final boolean isChipVisible() {
    return chipVisible; 
  }

  @Override
  public final CardImageElement getChip() {
    return chip;
  }
  
	@Override
	public Hashtable getStorage() {
		return storage;
	}

  public String toXml() {
    return CardLayoutParser.cardToXml(this); 
  }
  
  @Override
  public String toString() {
    return toXml(); 
  }

}
