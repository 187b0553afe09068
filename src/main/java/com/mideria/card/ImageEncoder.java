package com.mideria.card;

/** Encodes raw image data as text for XML output. */
public interface ImageEncoder {
  
  /** Encode one image. */ 
  public String encode(byte[] aBinaryData);
  
}
