package com.netease.nimlib.response2;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds a response class to its service id ({@code type}) and command ids ({@code codes}, each
 * "command" or "command#extra"), read by ResponseFactory.registerClass.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ResponseType {

    /**
     * The service id that every entry of codes belongs to.
     */
    byte type();

    /**
     * An entry is either a bare command id or a command and an extra joined by '#'.
     */
    String[] codes();
}
