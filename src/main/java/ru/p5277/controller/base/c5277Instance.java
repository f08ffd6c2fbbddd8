package ru.p5277.controller.base;

import c5277_interfaces.DeviceStorage;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EProtocolType;
import c5277_interfaces.instances.Executable;
import c5277_interfaces.instances.Instance;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.stream.Collectors;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import ru.p5277.common.EContentType;
import ru.p5277.controller.base.log.Log;
import ru.p5277.controller.base.log.LogRecord;
import ru.pp.w5277c.wprot.links.IOSWLink;
import ru.pp.w5277c.wprot.links.ISWLink;
import ru.pp.w5277c.wprot.wObject;

/**
 * The controller: talks to the 5277 server, runs device libraries and keeps the watchdog alive.
 */
public class c5277Instance implements Instance {
    private static final String[] SITES = {"localhost", "main.example", "auto.example", "examplelab"};

    final Log log;
    private final String info;
    private final DeviceStorage storage;
    private boolean shellExecuteAlowed = true;
    private boolean protocolLogging = false;
    private boolean scenariosLogging = false;
    private boolean trafficCompress = false;
    private Config config;
    private Loader loader;
    private Socket socket;
    private DatagramSocket udp;
    private FileOutputStream watchdog;
    private volatile Integer exitStatus = null;

    public c5277Instance(Log _log, String _info, DeviceStorage _storage) {
        log = _log;
        info = _info;
        storage = _storage;
    }

    public void setShellExecuteAlowed(boolean _allowed) {
        shellExecuteAlowed = _allowed;
    }

    public void setProtocolLogging(boolean _logging) {
        protocolLogging = _logging;
    }

    public void setScenariosLogging(boolean _logging) {
        scenariosLogging = _logging;
    }

    public void setTrafficCompress(boolean _compress) {
        trafficCompress = _compress;
    }

    /**
     * Loads the config, connects to _host (else the site's), says hello and handles the server's
     * messages in a thread of its own. A failed connect sets exit status 1.
     */
    public void start(int _siteId, int _port, Config _config, Loader _loader, String _host, EProtocolType _ept) throws Exception {
        config = _config;
        loader = _loader;
        config.load();
        String host = null==_host ? SITES[_siteId] : _host;
        try {
            if(EProtocolType.TCP==_ept) socket = new Socket(host, _port);
            else {
                udp = new DatagramSocket();
                udp.connect(InetAddress.getByName(host), _port);
            }
        } catch(Exception ex) {
            log(ELogType.ERR, "link", ex);
            exitStatus = 1;
            return;
        }
        wObject hello = new wObject().put("cmd", "hello").put("info", info).put("protocol", _ept.toString());
        if(null!=config.serial) hello.put("serial", config.serial).put("key", config.key);
        send(hello);
        new Thread(this::receive).start();
    }

    /** Handles each message, then sends the queued log records; a link that fails sets exit status 1. */
    private void receive() {
        try {
            DataInputStream dis = null==socket ? null : new DataInputStream(socket.getInputStream());
            while(true) {
                byte[] packet;
                if(null!=dis) {
                    packet = new byte[dis.readInt()];
                    dis.readFully(packet);
                }
                else {
                    DatagramPacket datagram = new DatagramPacket(new byte[65535], 65535);
                    udp.receive(datagram);
                    packet = Arrays.copyOf(datagram.getData(), datagram.getLength());
                }
                wObject msg = unpack(packet);
                if(protocolLogging) log(ELogType.INFO, "protocol", "<< " + msg);
                try { handle(msg); }
                catch(Exception ex) { log(ELogType.ERR, "protocol", ex); }
                LinkedList<LogRecord> records = log.getRecords();
                if(!records.isEmpty()) {
                    send(new wObject().put("cmd", "log").put("records", records.stream().map(LogRecord::toString).collect(Collectors.joining("\n"))));
                    log.setInformed(records);
                }
            }
        } catch(Exception ex) {
            if(null==exitStatus) {
                log(ELogType.ERR, "link", ex);
                exitStatus = 1;
            }
        }
    }

    private void handle(wObject _msg) throws Exception {
        switch(String.valueOf(_msg.get("cmd"))) {
            case "config" -> config.save((Long)_msg.get("serial"), (String)_msg.get("key"), (wObject)_msg.get("config"));
            case "scenario" -> result(scenario((String)_msg.get("steps")), "");
            case "shell" -> shell((String)_msg.get("line"));
            case "class" -> loader.putClass(EContentType.valueOf((String)_msg.get("type")), (String)_msg.get("name"), (byte[])_msg.get("data"));
            case "exit" -> exitStatus = ((Long)_msg.get("status")).intValue();
        }
    }

    /** Runs the steps ("xVVVVxDDDD arg ...; ...") up to the first non-zero code, which it returns. */
    private int scenario(String _steps) {
        int code = 0;
        for(String step : _steps.split(";")) {
            String[] args = step.trim().split("\\s+");
            String libId = args[0];
            try {
                if(!libId.startsWith("x") || 'x'!=libId.charAt(5)) throw new IllegalArgumentException(libId);
                int id = Integer.valueOf(libId.substring(1, 5)) * 65536 + Integer.valueOf(libId.substring(6, 10));
                Instance inst = loader.createInstance(EContentType.DEVICE_LIBRARY, id, storage.fork(libId), this);
                code = inst instanceof Executable ? libShellExec(inst, Arrays.copyOfRange(args, 1, args.length)) : 1;
            } catch(Exception ex) {
                log(ELogType.ERR, "scenario", ex);
                code = 1;
            }
            if(scenariosLogging) log(ELogType.INFO, "scenario", step.trim() + ": " + code);
            if(0!=code) break;
        }
        return code;
    }

    /** Answers the exit code and output of sh -c _line, unless shell executing is disabled. */
    private void shell(String _line) throws Exception {
        if(!shellExecuteAlowed) {
            log(ELogType.WARN, "shell", "shell executing disabled: " + _line);
            result(1, "shell executing disabled");
            return;
        }
        Process process = new ProcessBuilder("sh", "-c", _line).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes()).trim();
        result(process.waitFor(), output);
    }

    private void result(int _code, String _text) throws IOException {
        send(new wObject().put("cmd", "result").put("code", (long)_code).put("text", _text));
    }

    /** A log message is not logged itself, or delivered records would come back inside it. */
    private synchronized void send(wObject _msg) throws IOException {
        if(protocolLogging && !"log".equals(_msg.get("cmd"))) log(ELogType.INFO, "protocol", ">> " + _msg);
        byte[] packet = pack(_msg, trafficCompress);
        if(null!=socket) {
            DataOutputStream dos = new DataOutputStream(socket.getOutputStream());
            dos.writeInt(packet.length);
            dos.write(packet);
            dos.flush();
        }
        else udp.send(new DatagramPacket(packet, packet.length));
    }

    /** A packet: one byte, 1 when the wObject after it is deflated, else 0. */
    public static byte[] pack(wObject _msg, boolean _deflate) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(_deflate ? 1 : 0);
        IOSWLink link = new IOSWLink(null, _deflate ? new DeflaterOutputStream(bos) : bos);
        _msg.write(link);
        link.close();
        return bos.toByteArray();
    }

    public static wObject unpack(byte[] _packet) throws IOException {
        InputStream is = new ByteArrayInputStream(_packet, 1, _packet.length - 1);
        return wObject.parse(new ISWLink(1==_packet[0] ? new InflaterInputStream(is) : is, null));
    }

    /** Writes a keep-alive byte to _device every 5 s from a daemon thread until shutdown(). */
    public void watchdogEnable(String _device) throws IOException {
        FileOutputStream device = watchdog = new FileOutputStream(_device);
        Thread thread = new Thread(() -> {
            try {
                while(true) {
                    synchronized(device) { device.write('.'); }
                    Thread.sleep(5000);
                }
            } catch(Exception ex) {}
        });
        thread.setDaemon(true);
        thread.start();
    }

    public int libShellExec(Instance _inst, String[] _args) throws Exception {
        return ((Executable)_inst).exec(_args);
    }

    /** Disarms the watchdog with the magic close 'V' and closes the link. */
    public void shutdown() {
        try {
            FileOutputStream device = watchdog;
            if(null!=device) synchronized(device) { device.write('V'); device.close(); }
            if(null!=udp) udp.close();
            if(null!=socket) socket.close();
        } catch(Exception ex) {}
    }

    /** Null while running. */
    public Integer getExitStatus() {
        return exitStatus;
    }

    @Override
    public void log(ELogType _type, String _tag, Object _message) {
        log.log(_type, _tag, _message);
    }
}
