package com.netease.nimlib.push.packet.asymmetric;

/**
 * Key exchange named by the server settings. The link does not perform it.
 */
public enum AsymmetricType {
    /**
     * This is the only constant.
     */
    RSA
}
