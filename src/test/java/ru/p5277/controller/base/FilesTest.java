package ru.p5277.controller.base;

import c5277_interfaces.DeviceStorage;
import c5277_interfaces.enums.ELogType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Collection;
import java.util.LinkedList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.p5277.controller.MainConfig;
import ru.p5277.controller.MainStorage;
import ru.p5277.controller.base.log.Log;
import ru.p5277.controller.base.log.LogRecord;
import ru.pp.w5277c.wprot.wObject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Device variables and config files under a temp home.
 */
public class FilesTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Before
    public void setHome() {
        System.setProperty("user.home", home.getRoot().getPath());
    }

    @Test
    public void variablesAppendExtractOnceAndForkApart() {
        MainStorage storage = new MainStorage();
        storage.writeVar("v", "a");
        storage.appendVar("v", "b");
        DeviceStorage fork = storage.fork("lib");
        fork.writeVar("v", "c");
        assertEquals("ab", storage.extract("v"));
        assertNull(storage.extract("v"));
        assertEquals("c", fork.readVar("v"));
    }

    @Test
    public void configIsSavedLoadedBackAndResetWhenMissing() throws Exception {
        c5277Instance inst = new c5277Instance(new Log() {
            public void log(ELogType _type, String _tag, Object _message) {}
            public LinkedList<LogRecord> getRecords() { return null; }
            public void putRecord(LogRecord _record) {}
            public void setInformed(Collection<LogRecord> _records) {}
        }, "", null);
        new MainConfig(inst, 0, null, null).save(31L, "abc", new wObject().put("log", 1L).put("name", "x"));
        assertEquals("serial\t1f\r\nkey\tabc\r\n", Files.readString(home.getRoot().toPath().resolve(".5277/c5277/auth.conf")));
        Config config = new MainConfig(inst, 0, null, null);
        config.load();
        assertEquals("{log=1, name=x}", config.wObj.toString());

        File file = new File(home.getRoot(), ".5277/c5277/siteid0.bin");
        Files.writeString(file.toPath(), "broken");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try { config.load(); } finally { System.setOut(out); }
        assertTrue(printed.toString().contains("Can't read file: " + file.getPath()));

        file.delete();
        config.load();
        assertEquals("{}", config.wObj.toString());
    }
}
