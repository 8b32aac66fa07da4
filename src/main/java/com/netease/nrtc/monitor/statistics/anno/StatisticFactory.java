/*
 * Maps one statistic annotation to a new item of the matching type. The annotation's key becomes
 * the item name and its value becomes the default. StatisticDefineInts is the exception: its value
 * becomes the IntArrayItem mode, and that item's default is null.
 */
package com.netease.nrtc.monitor.statistics.anno;

import java.lang.annotation.Annotation;

public class StatisticFactory {
    public static StatisticItem create(Annotation annotation)
    {
        if(annotation instanceof StatisticDefineInt){
            StatisticDefineInt def = (StatisticDefineInt)annotation;
            return new IntItem(def.key(),def.value());
        }else if(annotation instanceof StatisticDefineBoolean){
            StatisticDefineBoolean def = (StatisticDefineBoolean)annotation;
            return new BooleanItem(def.key(),def.value());
        }else if(annotation instanceof StatisticDefineLong){
            StatisticDefineLong def = (StatisticDefineLong)annotation;
            return new LongItem(def.key(),def.value());
        }else if(annotation instanceof StatisticDefineString){
            StatisticDefineString def = (StatisticDefineString)annotation;
            return new StringItem(def.key(),def.value());
        }else if(annotation instanceof StatisticDefineFloat){
            StatisticDefineFloat def = (StatisticDefineFloat)annotation;
            return new FloatItem(def.key(),def.value());
        }else if(annotation instanceof StatisticDefineInts){
            StatisticDefineInts def = (StatisticDefineInts)annotation;
            return new IntArrayItem(def.key(),def.value());
        }
        // Annotations of any other type give null, so a caller scanning every annotation on a
        // method must skip null results.
        return null;
    }
}
