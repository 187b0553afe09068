package com.mideria.card;

import java.util.Hashtable;
import java.util.List;

/**
 * Card description read by the renderer and XML writer: elements, size, colours, orientation and
 * storage.
 */
public interface CardSpec {
  
  /** Get a property stored in the card's storage */
  public Object getProperty(String aKey);
    
  /** Get entire collection of panel elements */
  public List<CardPanelElement> getPanels();

  /** Set the card orientation; 2 is landscape */
  public void setOrientation(int orientation);
   
	/** Get entire collection of card image elements */
  public List<CardImageElement> getImages();
  
  /** Get entire collection of card text elements */
  public List<CardTextElement> getTexts();
    
  /** Card graphic width */
  public int getWidth();

  /** Card graphic height */
  public int getHeight();
      
  /** Card text default colour, used for text elements with the default font colour */
  public int getDefaultTextColour();
  
  /** Card orientation; 2 is landscape */
  public int getOrientation();
	
  /** Returns true if image elements are drawn scaled to their given sizes */ 
  public boolean isScaled();
  
  /** Returns true if a chip is shown on the card */
  public boolean isChipVisible();
  
  /** Retrieves the chip image of the card */
  public CardImageElement getChip();
 
  /** Card storage of keyed properties */
  public Hashtable getStorage();

}
