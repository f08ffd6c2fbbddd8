package c5277_interfaces.enums;

public enum EProtocolType {
    TCP, UDP, UDPm2
}
