/*
 * Keeps the PIN policy XML in the app-private file PinPolicy.xml. writePolicy deletes any existing
 * file first, then writes the UTF-8 bytes, while deletePolicy treats a missing file as success.
 * readPolicy reads the whole file back and gets the length bounds from the native minPinLength and
 * maxPinLength. On any IOException it falls back to a fixed policy of 4 to 12.
 */
package com.mideria.dialog;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class PinPolicyFile {
    private final Context context;

    public PinPolicyFile(final Context context) {
        this.context = context;
    }

    /**
     * Declared native: the Java side passes the policy XML string and takes back an int.
     */
    private native int minPinLength(String xml);
    private native int maxPinLength(String xml);

    public PinPolicyData readPolicy()
    {
        PinPolicyData policyData = new PinPolicyData();
        try
        {
            //Read saved PIN policy data
            StringBuilder policyXmlBuilder = new StringBuilder();
            FileInputStream policyStream = context.openFileInput("PinPolicy.xml");
            
            int bytesRead;
            byte[] buffer = new byte[100];
            // The loop reads 100-byte chunks until read returns -1 at end of file; a return of 0
            // would also end the loop.
            do
            {
                bytesRead = policyStream.read(buffer);
                if(0 < bytesRead)
                {
                    policyXmlBuilder.append(new String(buffer, 0, bytesRead, "UTF-8"));
                }
            }
            while(0 < bytesRead);
            policyStream.close();
            
            //Parse the Policy data
            policyData.xml = policyXmlBuilder.toString();
            policyData.minLength = minPinLength(policyData.xml);
            policyData.maxLength = maxPinLength(policyData.xml);
        }
        catch(IOException e)
        {
            //If we can't read in the policy data for whatever reason then create a default
            policyData.xml = "<PinPolicy><Min>4</Min><Max>12</Max></PinPolicy>";
            policyData.minLength = 4;
            policyData.maxLength = 12;
        }
        return policyData;
    }

    public boolean writePolicy(final String policyXml) {
        // Deleting first means a failed delete returns false before anything is written, leaving
        // the old file in place.
        if (!deletePolicy()) {
            return false;
        }

        try {
            final FileOutputStream policyStream = context.openFileOutput("PinPolicy.xml", Context.MODE_PRIVATE);
            // A failure while writing returns false; the earlier delete has already removed any
            // previous file by then.
            policyStream.write(policyXml.getBytes("UTF-8"));
            policyStream.close();

            return true;
        } catch (final IOException e) {
            return false;
        }
    }

    public boolean deletePolicy() {
        try {
            // Opening the file only probes whether it exists: FileNotFoundException means there is
            // nothing to delete, so the method reports success.
            final FileInputStream policyStream = context.openFileInput("PinPolicy.xml");
            policyStream.close();
        } catch (final FileNotFoundException e) {
            // if no file, then return success
            return true;
        } catch (final IOException e) {
            return false;
        }

        // deleteFile returns false when the file could not be removed, and writePolicy passes that
        // result on.
        return context.deleteFile("PinPolicy.xml");
    }

    /**
     * A plain mutable holder filled only by readPolicy; its fields stay null and 0 until then.
     */
    public static final class PinPolicyData
    {
        public String xml;
        public int minLength;
        public int maxLength;
    }
}
