package com.mideria.card;

/**
 * Raw binary data of an image.
 */
public class ImageData {

  /** Binary image in raw form */    
  private byte[] data = null;
  
  /** Create image data from raw image bytes */
  @Deprecated
  public ImageData(byte[] aRawData) {
    // The array is kept as given, not copied.
    data = aRawData;
  }
 
  /** Get entire binary data of image */
  @Deprecated
  public byte[] getData() { 
    return data;
  }
  
  /** Returns true if image has no data, or if the data is empty */
  @Deprecated
  public boolean isEmpty() {
    // True for null or a zero-length array.
    return data == null || data.length <= 0;
  } 
  
}
