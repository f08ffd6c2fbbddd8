/*
 * Stand-in for a relay's device library (vendor 12, device 34), which can't be had here: "on" or
 * "off" goes to its storage variable state.
 */
package root;

import c5277_interfaces.DeviceStorage;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.instances.Executable;
import c5277_interfaces.instances.Instance;

public class X0012x0034Relay implements Instance, Executable {
    private final Instance parent;
    private final DeviceStorage storage;

    public X0012x0034Relay(Instance _parent, DeviceStorage _storage) {
        parent = _parent;
        storage = _storage;
    }

    /** One argument, on or off: stored, 0; anything else: 1. */
    @Override
    public int exec(String[] _args) {
        if(1==_args.length && (_args[0].equals("on") || _args[0].equals("off"))) {
            storage.writeVar("state", _args[0]);
            log(ELogType.INFO, "relay", "state " + _args[0]);
            return 0;
        }
        log(ELogType.WARN, "relay", "expected one argument: on or off");
        return 1;
    }

    @Override
    public void log(ELogType _type, String _tag, Object _message) {
        parent.log(_type, _tag, _message);
    }
}
