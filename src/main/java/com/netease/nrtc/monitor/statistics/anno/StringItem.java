/*
 * Holds a String statistic with a constructor default, written to and read from a Parcel with
 * writeString and readString.
 */
package com.netease.nrtc.monitor.statistics.anno;

import android.os.Parcel;
import android.text.TextUtils;

public class StringItem extends StatisticItem {
    public StringItem(String name, String val) {
        super(name, val);
    }

    @Override
    public void setFromArray(Object[] list) {
        setValue((String) list[0]);
    }

    @Override
    public void writeValue(Parcel dest) {
        dest.writeString((String)getValue());
    }

    @Override
    public Object readValue(Parcel in) {
        return readString(in);
    }

    @Override
    protected boolean isEmptyValue(Object val) {
        return checkNull((String)val);
    }

    protected boolean checkNull(String val){
        // Null and zero-length strings both count as empty, so setting either one leaves getValue
        // returning the default.
        return TextUtils.isEmpty(val);
    }

    public String readString(Parcel in){
        return in.readString();
    }
}
