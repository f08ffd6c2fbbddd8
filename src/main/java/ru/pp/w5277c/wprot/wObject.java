package ru.pp.w5277c.wprot;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.pp.w5277c.wprot.links.IOSWLink;
import ru.pp.w5277c.wprot.links.ISWLink;

/**
 * Named fields of long, String, byte[] or wObject; in binary the field count, then each field's
 * name, type byte and value.
 */
public class wObject {
    private static final byte TYPE_LONG = 0;
    private static final byte TYPE_STRING = 1;
    private static final byte TYPE_BYTES = 2;
    private static final byte TYPE_OBJECT = 3;

    private final LinkedHashMap<String, Object> fields = new LinkedHashMap<>();

    public wObject put(String _name, Object _value) {
        fields.put(_name, _value);
        return this;
    }

    public Object get(String _name) {
        return fields.get(_name);
    }

    public static wObject parse(ISWLink _link) throws IOException {
        return read(_link.getInput());
    }

    private static wObject read(DataInputStream _dis) throws IOException {
        wObject result = new wObject();
        for(int count = _dis.readUnsignedShort(); 0!=count; count--) {
            String name = _dis.readUTF();
            byte type = _dis.readByte();
            if(TYPE_LONG==type) result.put(name, _dis.readLong());
            else if(TYPE_OBJECT==type) result.put(name, read(_dis));
            else if(TYPE_STRING==type || TYPE_BYTES==type) {
                byte[] bytes = new byte[_dis.readInt()];
                _dis.readFully(bytes);
                result.put(name, TYPE_STRING==type ? new String(bytes, StandardCharsets.UTF_8) : bytes);
            }
            else throw new IOException("Unknown field type " + type);
        }
        return result;
    }

    /** Numbers are written as long. */
    public void write(IOSWLink _link) throws IOException {
        write(_link.getOutput());
    }

    private void write(DataOutputStream _dos) throws IOException {
        _dos.writeShort(fields.size());
        for(Map.Entry<String, Object> field : fields.entrySet()) {
            _dos.writeUTF(field.getKey());
            Object value = field.getValue();
            if(value instanceof wObject) {
                _dos.writeByte(TYPE_OBJECT);
                ((wObject)value).write(_dos);
            }
            else if(value instanceof Number) {
                _dos.writeByte(TYPE_LONG);
                _dos.writeLong(((Number)value).longValue());
            }
            else {
                byte[] bytes = value instanceof byte[] ? (byte[])value : value.toString().getBytes(StandardCharsets.UTF_8);
                _dos.writeByte(value instanceof byte[] ? TYPE_BYTES : TYPE_STRING);
                _dos.writeInt(bytes.length);
                _dos.write(bytes);
            }
        }
    }

    @Override
    public String toString() {
        return fields.toString();
    }
}
