package ru.p5277.controller.base.enums;

/**
 * Logging levels by id, 0 (nothing) to 5 (PANIC, the most verbose).
 */
public enum ELogLevel {
    NONE, ERROR, WARNING, INFO, DEBUG, PANIC;

    public static ELogLevel fromInt(int _id) {
        return values()[_id];
    }

    public int getId() {
        return ordinal();
    }
}
