package ru.p5277.common;

/**
 * Kinds of content the controller loads, each from its own folder.
 */
public enum EContentType {
    DEVICE_LIBRARY("devices");

    private final String path;

    EContentType(String _path) {
        path = _path;
    }

    public String getPath() {
        return path;
    }
}
