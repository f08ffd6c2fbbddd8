package ru.p5277.controller;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Runs Main (on target/classes) and the stand-in server as processes in a temp folder that is also
 * their home; each one's output goes to <name>.out there.
 */
class Run {
    static final String STATE = ".5277/c5277/vars/x0012x0034/state.var";
    static final String CLASSES = new File("target/classes").getAbsolutePath();
    final File dir = Files.createTempDirectory("c5277").toFile();
    final String port;
    private final List<Process> processes = new ArrayList<>();
    private PrintStream serverInput;

    Run() throws IOException {
        new File(dir, "cip/devices").mkdirs();
        try(ServerSocket socket = new ServerSocket(0)) { port = Integer.toString(socket.getLocalPort()); }
    }

    Process java(String _name, String _classpath, String... _args) throws IOException {
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + dir, "-cp", _classpath));
        command.addAll(List.of(_args));
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, _name + ".out")).start();
        processes.add(process);
        return process;
    }

    Process main(String _name, String... _args) throws IOException {
        return java(_name, CLASSES, ("ru.p5277.controller.Main " + String.join(" ", _args)).split(" "));
    }

    /** Main on site 0 and this run's port. */
    Process controller(String _name, String _args) throws IOException {
        return main(_name, "-siteid 0 -p " + port + " " + _args);
    }

    void server() throws Exception {
        serverInput = new PrintStream(java("server", CLASSES + File.pathSeparator + new File("target/test-classes").getAbsolutePath(), "Server", port).getOutputStream(), true);
        await("server", "Listening");
    }

    void say(String _line) {
        serverInput.println(_line);
    }

    void stop() {
        processes.forEach(Process::destroy);
    }

    String read(String _file) throws IOException {
        File file = new File(dir, _file);
        return file.exists() ? Files.readString(file.toPath()) : "";
    }

    /** Waits up to 20 s for the text in <name>.out. */
    void await(String _name, String _text) throws Exception {
        for(int count = 0; 200>count; count++) {
            if(read(_name + ".out").contains(_text)) return;
            Thread.sleep(100);
        }
        fail(_name + " never printed " + _text + ":\n" + read(_name + ".out"));
    }

    static int exitCode(Process _process) throws Exception {
        assertTrue(_process.waitFor(20, TimeUnit.SECONDS));
        return _process.exitValue();
    }

    /** Jars the stand-in relay, by default into cip/devices/. */
    File relayJar(String _path) throws IOException {
        File file = new File(dir, _path + "X0012x0034Relay.jar");
        try(JarOutputStream jar = new JarOutputStream(new FileOutputStream(file))) {
            jar.putNextEntry(new ZipEntry("root/X0012x0034Relay.class"));
            jar.write(Files.readAllBytes(new File("target/test-classes/root/X0012x0034Relay.class").toPath()));
        }
        return file;
    }
}
