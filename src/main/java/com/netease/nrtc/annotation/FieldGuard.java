/*
 * Runtime-retained annotation that applies only to fields and records an owner class, optional ids
 * and tags that default to empty arrays, and a required flag, privilege and access policy that
 * every use must supply.
 */
package com.netease.nrtc.annotation;

import com.netease.yunxin.base.annotation.AccessPolicy;
import com.netease.yunxin.base.annotation.Privilege;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a field's owner, ids, tags and access rules.
 */

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface FieldGuard {
    Class owner();

    int[] ids() default {};

    String[] tags() default {};

    boolean required();

    Privilege privilege();

    AccessPolicy accessPolicy();
}
