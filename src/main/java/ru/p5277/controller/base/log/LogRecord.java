package ru.p5277.controller.base.log;

import c5277_interfaces.enums.ELogType;

/**
 * One log record; toString() gives it as one line: time, type, tag, message.
 */
public class LogRecord {
    private final long time;
    private final ELogType type;
    private final String tag;
    private final Object message;

    public LogRecord(long _time, ELogType _type, String _tag, Object _message) {
        time = _time;
        type = _type;
        tag = _tag;
        message = _message;
    }

    @Override
    public String toString() {
        return String.format("%tF %<tT.%<tL %s %s: %s", time, type, tag, message);
    }
}
