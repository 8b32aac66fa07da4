package com.netease.nimlib.push.packet.symmetry;

/**
 * Link encryption named by the server settings. The link does not perform it.
 */
public enum SymmetryType {
    /**
     * The only type the server settings can name here.
     */
    RC4
}
