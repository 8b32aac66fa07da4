package com.netease.yunxin.base.annotation;

/**
 * Who may set a guarded field.
 */
public enum Privilege {
    /**
     * The same order as Java access levels, widest first.
     */
    PUBLIC, PROTECTED, PRIVATE
}
