package com.lanrilor.gateway;

import com.lanrilor.util.ObjectUtils;

@SuppressWarnings({"Java7Redundant", "unused"})
public class ConsoleVersion implements Comparable<ConsoleVersion>
{
    public static final ConsoleVersion V6_5 = tryParse("6.5");
    public static final ConsoleVersion V7_1 = tryParse("7.1");
    public static final ConsoleVersion V7_2 = tryParse("7.2");
    public static final ConsoleVersion V7_2_2_0 = tryParse("7.2.2.0");
    public static final ConsoleVersion V7_3 = tryParse("7.3");
    public static final ConsoleVersion V7_3_5_0 = tryParse("7.3.5.0");
    public static final ConsoleVersion V8_0 = tryParse("8.0");
    public static final ConsoleVersion V8_5 = tryParse("8.5");
    public static final ConsoleVersion V9_0_5 = tryParse("9.0.5");
    public static final ConsoleVersion V9_1_0 = tryParse("9.1.0");
    public static final ConsoleVersion V9_1_1 = tryParse("9.1.1");
    public static final ConsoleVersion V9_1_2 = tryParse("9.1.2");
    public static final ConsoleVersion V9_2_0 = tryParse("9.2.0");

    // The zero defaults fill in whatever a shorter string omits, so "9.1" is held as 9.1.0.0.
    private Short major = 0;
    private Short minor = 0;
    private Short patch = 0;
    private Integer build = 0;

    @SuppressWarnings("WeakerAccess")
    public ConsoleVersion(String version) throws Exception {
        parseVersion(version);
    }
    
    public static ConsoleVersion parse(String version) throws Exception {
        return new ConsoleVersion(version);
    }

    // Only the constants call this private helper, and it returns null instead of throwing, so a
    // bad literal cannot make class initialization fail.
    private static ConsoleVersion tryParse(String version) {
        try {
            return new ConsoleVersion(version);
        }
        catch (Exception e) {
            return null;
        }
    }

    private void parseVersion(String version) throws Exception {
        if (version == null)
            throw new IllegalArgumentException("Console version cannot be null.");

        // The dot is escaped because split takes a regex. Trailing empty parts are dropped, so
        // "7.2." parses as 7.2. A string made only of dots splits to zero parts.
        String[] values = version.trim().split("\\.");
        int partCount = values.length;
        try {
            // Major, minor and patch must fit in a short (at most 32767), while build takes an
            // int. A non-numeric or out-of-range part raises NumberFormatException, so "7.40000"
            // fails.
            switch (partCount) {
                case 4:
                    major = Short.parseShort(values[0]);
                    minor = Short.parseShort(values[1]);
                    patch = Short.parseShort(values[2]);
                    build = Integer.parseInt(values[3]);
                    break;

                case 3:
                    major = Short.parseShort(values[0]);
                    minor = Short.parseShort(values[1]);
                    patch = Short.parseShort(values[2]);
                    break;

                case 2:
                    major = Short.parseShort(values[0]);
                    minor = Short.parseShort(values[1]);
                    break;

                case 1:
                    major = Short.parseShort(values[0]);
                    break;

                case 0:
                    throw new IllegalArgumentException("Invalid console version: " + version);

                default:
                    throw new IllegalArgumentException("Console version has more than 4 parts: " + version);
            }
        }
        catch (NumberFormatException ne) {
            throw new Exception("Unable to parse console version: " + version, ne);
        }
        
    }

    @Override
    public int compareTo(ConsoleVersion other) {
        int result = major.compareTo(other.major);
        if (result == 0) {
            result = minor.compareTo(other.minor);
            if (result == 0) {
                result = patch.compareTo(other.patch);
                if (result == 0) {
                    result = build.compareTo(other.build);
                }
            }
        }

        return result;
    }

    // True when this version equals or is newer than other. For example, 9.1.1 isAtLeast V9_1_0 is
    // true.
    public boolean isAtLeast(ConsoleVersion other) {
        return compareTo(other) >= 0;
    }

    public boolean isOlderThan(ConsoleVersion other) {
        return compareTo(other) < 0;
    }

    public boolean isAtMost(ConsoleVersion other) {
        return compareTo(other) <= 0;
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + patch + "." + build;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ConsoleVersion that = (ConsoleVersion) o;

        return ObjectUtils.equal(major, that.major)
            && ObjectUtils.equal(minor, that.minor)
            && ObjectUtils.equal(patch, that.patch)
            && ObjectUtils.equal(build, that.build);
    }

    @Override
    public int hashCode() {
        return ObjectUtils.hash(major, minor, patch, build);
    }
}
