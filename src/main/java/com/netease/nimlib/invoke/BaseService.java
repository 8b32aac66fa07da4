package com.netease.nimlib.invoke;

/**
 * Base of the service implementations: gives the transaction of the call being served.
 */
public class BaseService {

    /**
     * Set only on the calling thread while the proxy runs this service's method; null at any other
     * time.
     */
    protected Transaction getTransaction() {
        return ServiceRegistry.currentTransaction();
    }
}
