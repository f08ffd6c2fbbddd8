package c5277_interfaces.enums;

public enum ELogType {
    ERR, WARN, INFO;

    /** 1 for ERR, 2 for WARN, 3 for INFO. */
    public int getId() {
        return ordinal() + 1;
    }
}
