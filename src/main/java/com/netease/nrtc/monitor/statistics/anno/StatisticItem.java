/*
 * Base class for typed statistics. Each item keeps a name, a current value and a default, and
 * subclasses decide what counts as empty and how a value goes into and out of a Parcel. getValue
 * answers with the default whenever the current value is empty.
 */
package com.netease.nrtc.monitor.statistics.anno;

import android.os.Parcel;

import org.json.JSONArray;

public abstract class StatisticItem {
    private Object value;
    private Object defaultValue;
    private String name;

    StatisticItem(String name,Object defaultValue){
        this.defaultValue = defaultValue;
        this.name = name;
    }

    public final Object getValue(){
        if(isEmptyValue(value)){
            return defaultValue;
        }
        return value;
    }

    public final void setValue(Object newValue){
        if(isEmptyValue(newValue)){
            value = defaultValue;
        }
        value = newValue;
    }

    public final void resetValue(){
        value = defaultValue;
    }


    public abstract void setFromArray(Object[] list);
    public abstract void writeValue(Parcel dest);
    public abstract Object readValue(Parcel in);
    protected abstract boolean isEmptyValue(Object val);
    public String getName(){
        return name;
    }

    /**
     * Uses the parcel's next value, not this item's stored one.
     */
    public void appendToJson(JSONArray array, Parcel in){
        array.put(readValue(in));
    }

    /**
     * True only when both the current value and the default are empty.
     */
    public final boolean isEmpty() {
        return isEmptyValue(getValue());
    }
}
