package com.mideria.card;

import com.mideria.util.StringUtil;

/** Specification of an image placed on a card layout: position, size and raw image data. */
public class CardImageElement {

    /** Smallest x-coordinate of image */ 
    private final int x; 
    /** Smallest y-coordinate of image */
    private final int y;
    /** Image width in coordinate system of the card */
    private final int width;
    /** Image height in coordinate system of the card */
    private final int height;
    /** Image data in raw format, natively understood by Android */
    private final ImageData imageData;
    /** alignment - 1 is left */
    private int alignment = 1;
    /** True if the image keeps its proportions when it is scaled to its size on the card */
    private boolean proportional = true; 
    /**
     * Shared by all image elements; when null, toXml writes an empty image body.
     */
    public static ImageEncoder encoder = null;
	
    /** Construct image element from raw image data, its position and its size on the card */
    public CardImageElement(byte[] imageData, int x, int y, int width, int height) { 
      // The byte array is wrapped without copying, so later changes to it show through.
      this.imageData = new ImageData(imageData);
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;        
    }

    /** Get encapsulated binary data of the image */
    public final ImageData getImageData() {
      return imageData; 
    }
    
    /**
     * When false, a scaled card stretches the image to fill its element size exactly.
     */
    public final void setProportional(boolean proportional) {
      this.proportional = proportional;
    } 
    
    /** Returns X-coordinate (pixels) of image on the card  */
    public final int getX() {
      return x;
    }

    /** Returns Y-coordinate (pixels) of image on the card  */
    public final int getY() {
      return y;
    }

    /** Returns width (pixels) of image on the card  */
    public final int getWidth() {
      return width;
    }

    /** Returns height (pixels) of image on the card  */
    public final int getHeight() {
      return height;
    }
    
    /** True if the image keeps its proportions when it is scaled to its size on the card */
    public final boolean isProportional() {
      return proportional;
    }
    
    public final String toXml() {
      // Alignment is always 1, since nothing in this class changes it.
      String attrs = StringUtil.format("<X>{0}</X> <Y>{1}</Y> <Width>{2}</Width> <Height>{3}</Height><Alignment>{4}</Alignment>", x, y, getWidth(), getHeight(), alignment);
      // encode the raw picture bytes with the encoder, if one is set
      String data = (encoder != null) ? encoder.encode(imageData.getData()) : ""; 
      // The proportional flag is written as "1" or "0".
      return StringUtil.format("<CardImageElement> {0} <Proportional>{1}</Proportional> <Image>{2}</Image> </CardImageElement>", attrs, BooleanText.toBitString(proportional), data);
    }
    
    @Override
    public final String toString() {
      return toXml(); 
    }
	
}
