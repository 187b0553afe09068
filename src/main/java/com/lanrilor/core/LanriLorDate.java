/*
 * Captures an instant as seven UTC calendar fields held in shorts and renders them three ways: a
 * 14-byte little-endian record, a month/day/year display string and a year-first log string. The
 * month is stored zero-based, as Calendar returns it, and is incremented only on output, so a
 * stored 0 prints as 01.
 */
package com.lanrilor.core;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class LanriLorDate implements Serializable {
    private short day;
    private short hour;
    private short millisecond;
    private short minute;
    private short month;
    private short second;
    private short year;

    public LanriLorDate() {
        this(new Date());
    }

    /**
     * The Calendar fields read are YEAR, MONTH, DAY_OF_MONTH, HOUR_OF_DAY, MINUTE, SECOND and
     * MILLISECOND. The calendar is fixed to UTC, so the values do not follow the device time zone.
     */
    public LanriLorDate(Date date) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTime(date);
        this.year = (short) c.get(1);
        this.month = (short) c.get(2);
        this.day = (short) c.get(5);
        this.hour = (short) c.get(11);
        this.minute = (short) c.get(12);
        this.second = (short) c.get(13);
        this.millisecond = (short) c.get(14);
    }

    /**
     * Each short is byte-swapped before DataOutputStream's big-endian writeShort, so the output is
     * little-endian: 0x0102 is written as 02 01. Seven fields give 14 bytes.
     */
    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream ret = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(ret);
        d.writeShort(Short.reverseBytes(this.year));
        d.writeShort(Short.reverseBytes((short) (this.month + 1)));
        d.writeShort(Short.reverseBytes(this.day));
        d.writeShort(Short.reverseBytes(this.hour));
        d.writeShort(Short.reverseBytes(this.minute));
        d.writeShort(Short.reverseBytes(this.second));
        d.writeShort(Short.reverseBytes(this.millisecond));
        return ret.toByteArray();
    }

    public String formatDisplay() {
        return String.format(Locale.ENGLISH, "%02d/%02d/%d %02d:%02d:%02d", new Object[]{Integer.valueOf(this.month + 1), Short.valueOf(this.day), Short.valueOf(this.year), Short.valueOf(this.hour), Short.valueOf(this.minute), Short.valueOf(this.second)});
    }

    @Override
    public String toString() {
        return String.format("%d-%02d-%02d:%02d:%02d:%02d:%03d", new Object[]{Short.valueOf(this.year), Integer.valueOf(this.month + 1), Short.valueOf(this.day), Short.valueOf(this.hour), Short.valueOf(this.minute), Short.valueOf(this.second), Short.valueOf(this.millisecond)});
    }
}
