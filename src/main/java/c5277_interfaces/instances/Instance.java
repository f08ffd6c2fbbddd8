package c5277_interfaces.instances;

import c5277_interfaces.enums.ELogType;

/**
 * A running part of the controller: the controller itself or a device library it created.
 */
public interface Instance {
    void log(ELogType _type, String _tag, Object _message);
}
