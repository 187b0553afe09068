package com.lanrilor.interrogator;

/**
 * Method for creating a byte[] from a sample, used for serializing samples to binary form to store on disk.
 * 
 */
public interface BinarySerializable {

    /**
     * Create a byte[] representation of the object.
     *
     * @return a byte[] representation of the object.
     */
    byte[] serialize();
}
