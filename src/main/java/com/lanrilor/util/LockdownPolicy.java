/*
 * A serializable holder of lockdown settings. String fields start as defaultValue, and URL and
 * package sets stay null until their first add. Numeric fields are parsed from strings, and
 * setters may ignore values by range, maximum or minimum rules. The getters return numeric fields
 * as decimal strings.
 */
package com.lanrilor.util;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class LockdownPolicy implements Serializable
{
    private static final long serialVersionUID = -1384961637848162349L;
    /**
     * Public and not final: field initializers copy it at construction, so a change affects only
     * objects created afterwards.
     */
    public static String defaultValue = "";

    private String passcodeMode = defaultValue;
    /**
     * Stays null until the first addAllowedPackages, so callers of the getter must handle null;
     * the other sets behave the same way.
     */
    private Set<String> allowedPackages = null;
    private String supportEmail = defaultValue;
    private String supportPhone = defaultValue;
    private String emergencyPhone = defaultValue;
    /**
     * Defaults to 2; setLockLevel accepts only 1 to 3.
     */
    private int lockLevel = 2;
    private String wallpaperUrl = defaultValue;
    private String brandingText = defaultValue;
    private Set<String> blockedPackages = null;
    /**
     * 0 means not set yet; setMaxVersion only ever raises it.
     */
    private int maxVersion = 0;
    private Set<String> blacklistedUrls = null;
    /**
     * 0 means not set; setMinVersion keeps the smallest value seen.
     */
    private int minVersion = 0;
    private String kioskUrl = defaultValue;
    private String wifiSsid = defaultValue;
    private Set<String> whitelistedUrls = null;

    public LockdownPolicy()
    {

    }

    public String getPasscodeMode() { return passcodeMode; }
    public Set<String> getAllowedPackages() { return allowedPackages; }
    public String getSupportEmail() { return supportEmail; }
    public String getSupportPhone() { return supportPhone; }
    public String getEmergencyPhone() { return emergencyPhone; }
    /**
     * A fresh object returns "2".
     */
    public String getLockLevel() { return Integer.toString(lockLevel); }
    public String getWallpaperUrl() { return wallpaperUrl; }
    public String getBrandingText() { return brandingText; }
    public Set<String> getBlockedPackages() { return blockedPackages; }
    public String getMaxVersion() { return Integer.toString(maxVersion); }
    public Set<String> getBlacklistedUrls() { return blacklistedUrls; }
    public String getMinVersion() { return Integer.toString(minVersion); }
    public String getKioskUrl() { return kioskUrl; }
    public String getWifiSsid() { return wifiSsid; }
    public Set<String> getWhitelistedUrls() { return whitelistedUrls; }

    public void setPasscodeMode(String mode) { passcodeMode = mode; }

    public void addAllowedPackages(String packages)
    {
        if (null == allowedPackages)
        {
            allowedPackages = new HashSet<String>();
        }
        // The list is split on commas without trimming, so "a, b" adds "a" and " b"; duplicates
        // collapse in the set.
        String[] pckArray = packages.split(",");
        for (String pck : pckArray)
        {
            allowedPackages.add(pck);
        }
    }

    public void setSupportEmail(String email) { supportEmail = email; }
    public void setSupportPhone(String phone) { supportPhone = phone; }
    public void setEmergencyPhone(String phone) { emergencyPhone = phone; }

    public void setLockLevel(String level)
    {
        // Non-numeric input makes parseInt throw NumberFormatException before any assignment;
        // in-range checks mean "0" or "5" leave the level unchanged.
        int levelInt = Integer.parseInt(level);
        if (levelInt > 0 && levelInt <= 3) lockLevel = levelInt;

    }

    public void setWallpaperUrl(String url) { wallpaperUrl = url; }
    public void setBrandingText(String text) { brandingText = text; }

    public void addBlockedPackages(String packages)
    {
        if (null == blockedPackages)
        {
            blockedPackages = new HashSet<String>();
        }
        String[] pckArray = packages.split(",");
        for (String pck : pckArray)
        {
            blockedPackages.add(pck);
        }
    }

    public void setMaxVersion(String version)
    {
        int versionInt = Integer.parseInt(version);
        // Keeps the maximum: "3" then "2" leaves 3, and 0 or negative values never replace the
        // initial 0.
        if (versionInt > maxVersion) maxVersion = versionInt;
    }

    public void addBlacklistedUrl(String url)
    {
        if (null == blacklistedUrls)
        {
            blacklistedUrls = new HashSet<String>();
        }
        // Unlike the other add methods, the value is stored whole and is not split on commas.
        blacklistedUrls.add(url);
    }

    public void setMinVersion(String version)
    {
        int versionInt = Integer.parseInt(version);
        // 0 acts as unset, so the first call takes any value and later calls only lower it: "5",
        // "7", "3" leaves 3. Input "0" makes the field count as unset again.
        if (minVersion == 0) minVersion = versionInt;
        else if (versionInt < minVersion) minVersion = versionInt;
    }

    public void setKioskUrl(String url) { kioskUrl = url; }
    public void setWifiSsid(String ssid) { wifiSsid = ssid; }

    public void addWhitelistedUrl(String urls)
    {
        if (null == whitelistedUrls)
        {
            whitelistedUrls = new HashSet<String>();
        }
        // Split and stored the same way as addAllowedPackages: untrimmed, with duplicates
        // collapsed.
        String[] urlArray = urls.split(",");
        for (String url : urlArray)
        {
            whitelistedUrls.add(url);
        }
    }
}
