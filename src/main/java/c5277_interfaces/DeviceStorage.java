package c5277_interfaces;

/**
 * Named string variables of one device library; a fork is a storage of its own below this one.
 */
public interface DeviceStorage {
    DeviceStorage fork(String _name);
    void writeVar(String _name, String _value);
    void appendVar(String _name, String _value);
    String readVar(String _name);
    /** Reads the variable and removes it. */
    String extract(String _name);
}
