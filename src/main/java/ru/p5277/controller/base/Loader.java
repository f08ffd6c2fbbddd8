package ru.p5277.controller.base;

import c5277_interfaces.DeviceStorage;
import c5277_interfaces.instances.Instance;

import ru.p5277.common.EContentType;

/**
 * Finds, stores and creates the content the controller runs, such as device libraries.
 */
public abstract class Loader {
    public abstract Class getClass(EContentType _type, String _filemask) throws Exception;
    public abstract void putClass(EContentType _type, String _filename, byte[] _bytes) throws Exception;

    /**
     * Creates the library of _id (vendor in the high 16 bits, device in the low) with its public
     * constructor (Instance _parent, DeviceStorage _storage); null when no class matches.
     */
    public Instance createInstance(EContentType _type, int _id, DeviceStorage _storage, Instance _parent) throws Exception {
        Class cls = getClass(_type, String.format("x%04dx%04d", _id>>16, _id&0xFFFF));
        if(null==cls) return null;
        return (Instance)cls.getConstructor(Instance.class, DeviceStorage.class).newInstance(_parent, _storage);
    }
}
