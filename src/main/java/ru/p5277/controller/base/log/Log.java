package ru.p5277.controller.base.log;

import c5277_interfaces.enums.ELogType;

import java.util.Collection;
import java.util.LinkedList;

import ru.p5277.controller.base.enums.ELogLevel;

/**
 * The controller's log: a level, and a queue of records for the server while remote logging is on.
 */
public abstract class Log {
    private volatile ELogLevel level = ELogLevel.INFO;
    protected volatile boolean remoteLogging = false;

    public ELogLevel getLevel() {
        return level;
    }

    public void setLevel(ELogLevel _level) {
        level = _level;
    }

    public void setRemoteLogging(boolean _remoteLogging) {
        remoteLogging = _remoteLogging;
    }

    public abstract void log(ELogType _type, String _tag, Object _message);
    public abstract LinkedList<LogRecord> getRecords();
    public abstract void putRecord(LogRecord _record);
    /** Takes the records delivered to the server off the queue. */
    public abstract void setInformed(Collection<LogRecord> _records);
}
