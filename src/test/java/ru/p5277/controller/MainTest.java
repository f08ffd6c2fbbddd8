package ru.p5277.controller;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.p5277.controller.Run.STATE;
import static ru.p5277.controller.Run.exitCode;

public class MainTest {
    private final Run run = new Run();

    public MainTest() throws Exception {
    }

    @After
    public void stop() {
        run.stop();
    }

    @Test
    public void helpPrintsUsageAndExits1() throws Exception {
        assertEquals(1, exitCode(run.main("help", "-h")));
        assertTrue(run.read("help.out").contains("Usage: java -jar c5277.jar -e lib_device_id [args...]"));
    }

    @Test
    public void execRunsTheLibraryWhichStoresItsState() throws Exception {
        run.relayJar("cip/devices/");
        assertEquals(0, exitCode(run.main("on", "-e x0012x0034 on")));
        assertEquals("on", run.read(STATE));
        assertEquals(0, exitCode(run.main("off", "-e x0012x0034 off")));
        assertEquals("off", run.read(STATE));
    }

    @Test
    public void execExits1OnBadArgumentsIdOrMissingLibrary() throws Exception {
        run.relayJar("cip/devices/");
        assertEquals(1, exitCode(run.main("noarg", "-e x0012x0034")));
        assertEquals(1, exitCode(run.main("invalid", "-e y0012x0034 on")));
        assertTrue(run.read("invalid.out").contains("Invalid data in -e parameter"));
        assertEquals(1, exitCode(run.main("missing", "-e x0099x0099 on")));
        assertEquals("", run.read(STATE));
    }

    @Test
    public void noServerIsAnErrorWithExit1() throws Exception {
        assertEquals(1, exitCode(run.controller("none", "-P tcp")));
        assertTrue(run.read("none.out").contains("ERR link: java.net.ConnectException"));
    }
}
