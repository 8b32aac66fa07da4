/*
 * A runtime-visible method annotation that carries a statistic key and an int; StatisticFactory
 * passes that int to IntArrayItem as its JSON mode, not as a default.
 */
package com.netease.nrtc.monitor.statistics.anno;

import com.netease.yunxin.base.annotation.Keep;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
@Keep
public @interface StatisticDefineInts {
    String key();
    int value();
}
