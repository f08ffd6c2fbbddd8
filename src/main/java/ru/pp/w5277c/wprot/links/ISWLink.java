package ru.pp.w5277c.wprot.links;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The reading end of a wprot link: a file or a stream, with the name of what it reads from.
 */
public class ISWLink {
    private final DataInputStream input;
    private final String remote;

    public ISWLink(File _file) throws IOException {
        this(new FileInputStream(_file), _file.getPath());
    }

    public ISWLink(InputStream _is, String _remote) {
        input = null==_is ? null : new DataInputStream(new BufferedInputStream(_is));
        remote = _remote;
    }

    public DataInputStream getInput() {
        return input;
    }

    public String getRemote() {
        return remote;
    }

    public void close() throws IOException {
        if(null!=input) input.close();
    }
}
