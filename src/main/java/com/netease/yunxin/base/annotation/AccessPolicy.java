package com.netease.yunxin.base.annotation;

/**
 * Whether a guarded field may be read or written.
 */
public enum AccessPolicy {
    /**
     * Read and write are separate values, so needing both means listing both.
     */
    READ, WRITE
}
