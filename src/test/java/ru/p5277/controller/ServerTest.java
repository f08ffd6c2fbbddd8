package ru.p5277.controller;

import java.io.File;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.p5277.controller.Run.STATE;
import static ru.p5277.controller.Run.exitCode;

/**
 * The controller against the stand-in server, both as processes.
 */
public class ServerTest {
    private final Run run = new Run();

    public ServerTest() throws Exception {
        run.server();
    }

    @After
    public void stop() {
        run.stop();
    }

    @Test
    public void registersThenSendsTheSavedPairAndExitsWithTheServersStatus() throws Exception {
        Process first = run.controller("first", "-P tcp");
        run.await("server", "protocol=TCP}");
        run.say("exit 0");
        assertEquals(0, exitCode(first));
        assertTrue(run.read("first.out").contains("Auth pair is empty"));
        assertTrue(new File(run.dir, ".5277/c5277/siteid0.bin").exists());
        String[] auth = run.read(".5277/c5277/auth.conf").split("\\s+");
        Process second = run.controller("second", "-P tcp");
        run.await("server", "protocol=TCP, serial=" + Long.parseLong(auth[1], 16) + ", key=" + auth[3] + "}");
        run.say("exit 3");
        assertEquals(3, exitCode(second));
        assertFalse(run.read("second.out").contains("Auth pair is empty"));
    }

    @Test
    public void udpCompressedLogsTheProtocolAndUdpm2AtLevel2DoesNot() throws Exception {
        Process udp = run.controller("udp", "-P udp -c -j -a 1f,abc");
        run.await("server", "protocol=UDP, serial=31, key=abc}");
        run.await("udp", "INFO protocol: << {cmd=config, serial=31, key=abc, config={log=1}}");
        run.say("exit 4");
        assertEquals(4, exitCode(udp));
        Process udpm2 = run.controller("udpm2", "-P udpm2 -l 2 -j");
        run.await("server", "protocol=UDPm2, serial=31, key=abc}");
        run.say("exit 0");
        assertEquals(0, exitCode(udpm2));
        assertFalse(run.read("udpm2.out").contains("protocol"));
    }

    @Test
    public void scenarioStopsAtTheFirstFailureAndItsRecordsReachTheServerOnce() throws Exception {
        run.relayJar("cip/devices/");
        run.controller("c", "-P tcp -s -j");
        run.await("server", "<< {cmd=hello");
        run.say("scenario x0012x0034 on; x0012x0034 off");
        run.await("server", "INFO scenario: x0012x0034 off: 0");
        assertTrue(run.read("server.out").contains("<< {cmd=result, code=0, text=}"));
        assertEquals("off", run.read(STATE));
        run.say("scenario x0012x0034 on; x0099x0099 on; x0012x0034 off");
        run.await("server", "INFO scenario: x0099x0099 on: 1");
        assertTrue(run.read("server.out").contains("<< {cmd=result, code=1, text=}"));
        assertEquals("on", run.read(STATE));
        String[] records = run.read("c.out").lines().filter(line -> line.contains("scenario")).toArray(String[]::new);
        assertEquals(6, records.length);
        for(String record : records) assertEquals(record, 2, run.read("server.out").split(Pattern.quote(record), -1).length);
    }

    @Test
    public void shellRunsUnlessDisabled() throws Exception {
        Process allowed = run.controller("allowed", "-P tcp");
        run.await("server", "<< {cmd=hello");
        run.say("shell echo hi");
        run.await("server", "<< {cmd=result, code=0, text=hi}");
        run.say("exit 0");
        assertEquals(0, exitCode(allowed));
        run.controller("disabled", "-P tcp -dse -a 1,k");
        run.await("server", "key=k}");
        run.say("shell touch ran");
        run.await("server", "<< {cmd=result, code=1, text=shell executing disabled}");
        assertFalse(new File(run.dir, "ran").exists());
    }

    @Test
    public void aLibrarySentByTheServerIsInstalledAndRuns() throws Exception {
        File jar = run.relayJar("");
        run.controller("c", "-P tcp");
        run.await("server", "<< {cmd=hello");
        run.say("class " + jar);
        run.say("scenario x0012x0034 on");
        run.await("server", "<< {cmd=result, code=0");
        assertTrue(new File(run.dir, "cip/devices/X0012x0034Relay.jar").exists());
    }

    @Test
    public void watchdogIsKeptAliveAndDisarmedOnExit() throws Exception {
        Process controller = run.controller("c", "-P tcp -w wd.out");
        run.await("wd", "..");
        run.say("exit 0");
        assertEquals(0, exitCode(controller));
        assertTrue(run.read("wd.out").endsWith("V"));
    }
}
