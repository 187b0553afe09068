package com.solrator.identityGuard.mobilesc.sdk.credential;

/**
 * Utility class to parse BER-TLV encoded data into a tag, its value and the remaining data.
 * 
 */
public class BerTlvParser
{

    private int tag;

    private byte[] value;

    private int length, lengthOfLength;

    private byte[] remainder;

    /**
     * Constructor that parses tlv data into tag and value pair, accessor methods needs to called
     */
    public BerTlvParser(byte[] data) throws Exception
    {

        int objIndex = 0, contIndex = 0;
        int dataLen = data.length;
        int state = 0;
        // 0=read tag 1
        // 1=read tag2
        // 2=read tag len
        // 3=read tag len2
        // 4=read data
        for (int i = 0; i < dataLen; i++)
        {
            switch (state)
            {
                case 0:
                    // The byte is masked to its unsigned value, so a high-bit tag byte gives a
                    // positive int.
                    tag = 0x00 | data[i] & 0xff;
                    if ((tag & 0x1f) == 0x1F)
                    {
                        // two byte tag
                        state = 1;
                    }
                    else
                    {
                        // single tag read for data length
                        state = 2;
                    }
                    break;
                case 1:
                    tag = tag << 8 | (0x00 | data[i]) & 0xff;
                    // This rejects a second tag byte that has its continuation bit set (tags
                    // longer than 2 bytes are unsupported) or is below 0x1f.
                    if ((tag & 0x80) != 0 || (tag & 0xff) < 0x1f)
                    {
                        // invalid tag
                        throw new Exception("Invalid 2 byte BER-TLV tag found.");
                    }
                    else
                    {
                        // read length
                        state = 2;
                    }
                    break;
                case 2:
                    if ((data[i] & 0x80) != 0)
                    {
                        // read length of length
                        length = 0;
                        lengthOfLength = data[i] & 0x7f;

                        if (lengthOfLength == 0)
                        {
                            throw new Exception("Invalid Data: Length of length is 0.");
                        }
                        else
                        {
                            state = 3;
                        }
                    }
                    else
                    {
                        // Short form: the high bit is clear, so the value is 0 to 127. A length of
                        // 0 still moves to state 4, where any following bytes go to the remainder.
                        length = data[i];
                        if (length > dataLen - (i + 1))
                        {
                            throw new Exception("Invalid Data: Length exceeds available data.");
                        }
                        value = new byte[length];
                        remainder = new byte[dataLen - (i + 1) - length];
                        state = 4;
                    }
                    break;
                case 3:

                    // Each check stops the remaining length bytes from claiming more data than is
                    // left. The long arithmetic keeps the shift from overflowing an int.
                    long nextLength = ((long) length << 8) + ((0x00 | data[i]) & 0xff);
                    if (nextLength > dataLen - (i + 1))
                    {
                        throw new Exception("Invalid Data: Length exceeds available data.");
                    }
                    length = (int) nextLength;
                    if (lengthOfLength == 1)
                    {
                        value = new byte[length];
                        remainder = new byte[dataLen - (i + 1) - length];
                        state = 4;
                    }
                    else
                    {
                        lengthOfLength = lengthOfLength - 1;
                    }
                    break;
                // If the data ends before the length is complete, value and remainder stay null or
                // are partly filled. No error is raised.
                case 4:
                    // read value data
                    if (objIndex < length)
                    {
                        value[objIndex++] = data[i];
                    }
                    else
                    {
                        remainder[contIndex++] = data[i];
                    }
                    break;
                default:
                    throw new Exception("Invalid BER-TLV parser state.");

            }
        }// end for
    }

    /**
     * Get the tag read from BER-TLV
     * 
     * @return tag value
     */
    public int getTag()
    {
        return tag;
    }

    /**
     * Get the value read from BER-TLV
     * 
     * @return value portion of bertlv tag value pair
     */
    public byte[] getValue()
    {
        return value;
    }

    /**
     * Get the remaining data read from TL data
     * 
     * @return value of remaining data
     */
    public byte[] getRemainder()
    {
        return remainder;
    }

}
