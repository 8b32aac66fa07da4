package com.netease.nimlib.apt.annotation;

import java.lang.annotation.Documented;

/**
 * Marks an interface handed out by NIMClient.getService; the value describes the service.
 */
@Documented
public @interface NIMService {
    /**
     * There is no default, so every marked interface must give a description.
     */
    String value();
}
