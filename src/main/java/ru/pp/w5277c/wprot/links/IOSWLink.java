package ru.pp.w5277c.wprot.links;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A wprot link that also writes; either stream may be null.
 */
public class IOSWLink extends ISWLink {
    private final DataOutputStream output;

    public IOSWLink(InputStream _is, OutputStream _os) {
        super(_is, null);
        output = null==_os ? null : new DataOutputStream(new BufferedOutputStream(_os));
    }

    public DataOutputStream getOutput() {
        return output;
    }

    public void flush() throws IOException {
        output.flush();
    }

    @Override
    public void close() throws IOException {
        super.close();
        if(null!=output) output.close();
    }
}
