package com.netease.nimlib.sdk;

import com.netease.nimlib.push.packet.asymmetric.AsymmetricType;
import com.netease.nimlib.push.packet.symmetry.SymmetryType;

/**
 * Server addresses and link settings of a private deployment, given in the SDK options.
 */
public class ServerAddresses {

    /** The IM server, "host:port". */
    public String linkAddress;

    /** The TURN servers ("host:port") whose reach is probed after each login. */
    public String[] turnServers;

    /** Where runtime problems are reported over HTTP. */
    public String reportUrl;

    /** The two halves of the key-exchange public key, and the key-exchange module. */
    public String negoKeyEncaKeyParta;
    /**
     * Paired with negoKeyEncaKeyParta to form the key-exchange public key.
     */
    public String negoKeyEncaKeyPartb;
    public String module;

    public AsymmetricType negoKeyNeca;

    /**
     * Only names the cipher; the link itself does not apply it.
     */
    public SymmetryType commEnca;

    /** True for a test server. */
    public boolean test;
}
