/*
 * Classifies the device from the device_type string resource and falls back to the screen size
 * configuration when the resource matches none of the known labels.
 */
package com.lanrilor.util;

import android.content.Context;
import android.content.res.Configuration;

import com.lanrilor.core.R;

public class DeviceUtil
{
    // Device type values as configured in the device_type string resource.
    public static enum DeviceType
    {
        PHONE("phone"),
        TABLET9("tablet_9"),
        TABLET7("tablet_7"),
        PHABLET("phablet");

        /**
         * Compared case-insensitively with the device_type resource value.
         */
        private String label;

        DeviceType(String label)
        {
            this.label = label;
        }

        @Override
        public String toString()
        {
            return label;
        }
    }

    /**
     * Labels are checked in the order phone, phablet, tablet_7, tablet_9, so a resource value of
     * "Tablet_9" returns TABLET9. An unmatched value falls to the screen layout: xlarge gives
     * TABLET7, and anything else gives PHONE.
     */
    public static DeviceType getDeviceType(Context context)
    {
        String deviceModel = context.getString(R.string.device_type);
        if (DeviceType.PHONE.toString().equalsIgnoreCase(deviceModel))
        {
            return DeviceType.PHONE;
        }

        if (DeviceType.PHABLET.toString().equalsIgnoreCase(deviceModel))
        {
            return DeviceType.PHABLET;
        }

        if (DeviceType.TABLET7.toString().equalsIgnoreCase(deviceModel))
        {
            return DeviceType.TABLET7;
        }

        if (DeviceType.TABLET9.toString().equalsIgnoreCase(deviceModel))
        {
            return DeviceType.TABLET9;
        }

        Configuration config = context.getResources().getConfiguration();
        // The mask isolates the size bits of screenLayout, so only screens of size xlarge or above
        // pass.
        if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE)
        {
            return DeviceType.TABLET7;
        }

        return DeviceType.PHONE;
    }

    /**
     * Makes the same decision as getDeviceType, reduced to a boolean. Phone and phablet give false
     * and both tablet labels give true. For an unknown label, only an xlarge screen gives true,
     * matching the TABLET7 fallback.
     */
    public static boolean isTabletDevice(Context context)
    {
        boolean tabletDevice = false;
        String deviceModel = context.getString(R.string.device_type);

        if (DeviceType.PHONE.toString().equalsIgnoreCase(deviceModel))
        {
            return false;
        }

        if (DeviceType.PHABLET.toString().equalsIgnoreCase(deviceModel))
        {
            return false;
        }

        if (DeviceType.TABLET7.toString().equalsIgnoreCase(deviceModel))
        {
            return true;
        }

        if (DeviceType.TABLET9.toString().equalsIgnoreCase(deviceModel))
        {
            return true;
        }

        Configuration config = context.getResources().getConfiguration();
        if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE)
        {
            return true;
        }

        return tabletDevice;
    }
}
