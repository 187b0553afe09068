package com.lanrilor.interrogator;

import com.lanrilor.util.LanriLorLog;

/**
 * Sample object.
 * 
 */
public abstract class Sample {
    private final SamplerType type;

    /**
     * Constructor.
     * 
     * @param samplerType
     *            the samplers type
     */
    protected Sample(SamplerType samplerType) {
        this.type = samplerType;
    }

    /**
     * Collects any data that needs to be collected.
     */
    protected abstract void collect();

    /**
     * Creates the Serializer that is responsible for serializing to bytes
     */
    protected abstract BinarySerializable createSerializer();

    /**
     * @return the Type of Sample being collected. one type for each Sampler.
     */
    public SamplerType getType() {
        return this.type;
    }

    /**
     * Takes the data that has been sampled and converts it into the binary
     * representation byte[] array.
     * 
     * @return the Sampled data as a binary object
     **/
    public final byte[] toBytes() {
        byte[] result = new byte[0];
        try {
            collect(); // collect data

            BinarySerializable serializer = createSerializer(); // create the serializer
            if (serializer != null) {
                result = serializer.serialize();
            }
        }
        catch (Exception e) {
            LanriLorLog.error("Error in sampling.", e);
        }

        return result;
    }

    @Override
    public boolean equals(Object obj) {
        Sample o = (Sample) obj;
        return this.getType().code == o.getType().code;
    }

    @Override
    public int hashCode() {
        return (new Short(getType().code)).hashCode();
    }
}
