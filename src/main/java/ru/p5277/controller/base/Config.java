package ru.p5277.controller.base;

import ru.pp.w5277c.wprot.wObject;

/**
 * The controller's config: the auth pair and the object the server sent; subclasses load and
 * store it.
 */
public abstract class Config {
    private final c5277Instance inst;
    Long serial;
    String key;
    wObject wObj = new wObject();

    public Config(c5277Instance _inst, Long _serial, String _key) throws Exception {
        inst = _inst;
        serial = _serial;
        key = _key;
    }

    public abstract void load() throws Exception;
    public abstract void _save(Long _serial, String _key, wObject _wObj) throws Exception;

    /**
     * Keeps the object; its field log set to 1 turns remote logging on, anything else off.
     */
    public void parse(wObject _wObj) {
        wObj = _wObj;
        inst.log.setRemoteLogging(Long.valueOf(1).equals(_wObj.get("log")));
    }

    public void reset() {
        parse(new wObject());
    }

    public void save(Long _serial, String _key, wObject _wObj) throws Exception {
        serial = _serial;
        key = _key;
        parse(_wObj);
        _save(_serial, _key, _wObj);
    }
}
