package com.mideria.mcm;

/**
 * Receives the text of a barcode the camera preview ({@link CameraCapture}) decoded.
 */
public interface CryptoEngine {
    void onBarcodeDecoded(String result);
}
