package com.netease.nimlib.annotation;

import java.lang.annotation.Documented;

/**
 * Marks a class or member that apps may use.
 */
@Documented
public @interface PublicApi {
}
