package com.netease.nimlib.util.storage;

/**
 * Kinds of files the SDK keeps, each in its own directory.
 */
public enum StorageType {
    TYPE_LOG("log");

    /**
     * The subdirectory name under "nim/" in the app's files directory.
     */
    final String directory;

    StorageType(String directory) {
        this.directory = directory;
    }
}
