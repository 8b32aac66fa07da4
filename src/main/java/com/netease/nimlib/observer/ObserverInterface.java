package com.netease.nimlib.observer;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an interface of {@code observeX(Observer, boolean register)} methods. NIMClient.getService
 * answers it with a proxy that adds or removes the observer on the topic "InterfaceName/observeX".
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ObserverInterface {
}
