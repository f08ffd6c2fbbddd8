package ru.p5277.controller;

import c5277_interfaces.DeviceStorage;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EProtocolType;
import c5277_interfaces.instances.Executable;
import c5277_interfaces.instances.Instance;

import java.io.File;
import java.io.FileInputStream;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Scanner;
import java.util.concurrent.ConcurrentLinkedQueue;

import ru.p5277.common.EContentType;
import ru.p5277.controller.base.Loader;
import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.enums.ELogLevel;
import ru.p5277.controller.base.log.Log;
import ru.p5277.controller.base.log.LogRecord;

/**
 * Entry point with three modes: -h or --help prints usage, -e runs one device library and exits
 * with its result, anything else starts the controller and runs until it reports an exit status.
 */
public class Main {
    private static final String COMMENT_MARKER = "#";
    
    public static void main(String[] _args) throws Exception {
        Integer exitStatus = null;
        String watchdogDevice = null;
        int logLevel = 3;
        int tcpPort = 5277;
        int udpPort = 5277;
        EProtocolType ept = EProtocolType.UDP;
        boolean scenariosLogging = false;
        boolean protocolLogging = false;
        boolean shelExecuteAllowed = true;
        boolean trafficCompress = false;
        int siteId =  1;
        Long serial = null;
        String key = null;
        StringBuilder infoSb = new StringBuilder();
        infoSb.append("0.17");
        infoSb.append(" | ");
        infoSb.append(System.getProperty("java.version"));
        infoSb.append(" | ");
        infoSb.append(System.getProperty( "os.name")).append(" ")
              .append(System.getProperty("os.version")).append(" ")
              .append(System.getProperty("os.arch"));
        
        
        // Every record that passes the level check is printed; it is also queued for remote
        // delivery only when remoteLogging is set.
        final Log log = new Log() {
            int MAX_SIZE = 512;

            ConcurrentLinkedQueue<LogRecord> queue = new ConcurrentLinkedQueue<>();
            
            public LinkedList<LogRecord> getRecords() {
                synchronized (queue) {
                    // Returns a copy taken under the lock, so the caller can iterate while new
                    // records keep arriving.
                    return new LinkedList(queue);
                }
            }

            public void putRecord(LogRecord _record) {
                // Holds at most 512 records; once full, new records are dropped and the older ones
                // are kept.
                if(queue.size()<MAX_SIZE) {
                    synchronized (queue) {
                        queue.add(_record);                        
                    }
                }
            }

            // Removes only the records the caller already delivered, so records added meanwhile
            // stay queued.
            public void setInformed(Collection<LogRecord> _records) {
                synchronized (queue) {
                    for(LogRecord record : _records) queue.remove(record);
                }
            }

            @Override
            public void log(ELogType _elt, String _tag, Object _message) {
                // A record passes when the current level id is at least the record type's id.
                if(getLevel().getId()>=_elt.getId()) {
                    LogRecord record = new LogRecord(System.currentTimeMillis(), _elt, _tag, _message);
                    
                    System.out.println(record.toString());
                    
                    if(remoteLogging) putRecord(record);
                }
            }
        };
        
        if(0!=_args.length) {
            if(1==_args.length && (_args[0].equalsIgnoreCase("-h") || _args[0].equalsIgnoreCase("--help"))) {
                System.out.println("Devices controller of project 5277");
                System.out.println("Lib. version: 0.17");
                System.out.println("Author: author(author@example.com), company: ExampleCorp(office@example.com)");
                System.out.println();
                System.out.println("Usage: java -jar c5277.jar -e lib_device_id [args...]");
                System.out.println("Usage: java -jar c5277.jar [-a serial,key][args...]");
                System.out.println("  -c          traffic compress");
                System.out.println("  -l N        logging level 0-5 (5-panic)");
                System.out.println("  -p N        TCP/UDP port for server connecting (5277 default)");
                System.out.println("  -P N        TCP/UDP/UDPm2 protocol (" + ept.toString() + " default)");
                System.out.println("  -s          scenarios logging");
                System.out.println("  -j          protocol logging");
                System.out.println("  -dse        disable shell executing");
                System.out.println("  -w file     enable watchdog");
                System.out.println("  -siteid N   set site for registration:");
                System.out.println("              0 - localhost");
                System.out.println("              1 - main.example");
                System.out.println("              2 - auto.example");
                System.out.println("              3 - examplelab");                
                System.out.println("  -h          help");
                System.exit(1);
            }
            else if(2<=_args.length && _args[0].equals("-e")) {
                String strLibId = _args[1];
                // The id must be at least 10 characters long; a shorter one throws here and main
                // fails.
                String vendorPart = strLibId.substring(0,5);
                String devicePart = strLibId.substring(5,10);
                if(vendorPart.startsWith("x") && devicePart.startsWith("x")) {
                    // Both parts are decimal, so "x0012x0034" gives vendor 12 and device 34, id 12
                    // * 65536 + 34 = 786466.
                    int vendor_id = Integer.valueOf(vendorPart.substring(1));
                    int device_id = Integer.valueOf(devicePart.substring(1));
                    
                    LinkedList<String> libDeviceParams = new LinkedList<>();
                    // Everything after the id goes to the library unchanged.
                    for(int index = 2;index<_args.length;index++) {
                        libDeviceParams.add(_args[index]);
                    } 
                    
                    Loader loader = new MainLoader();
                    DeviceStorage devStorage = new MainStorage();
                    c5277Instance rootInst = new c5277Instance(log, infoSb.toString(), devStorage);
                    
                    // id устройства в виде xVVVVxDDDD: vendor в старших 16 бит, device в младших
                    Instance devInst = loader.createInstance(EContentType.DEVICE_LIBRARY, vendor_id * 65536 + device_id, devStorage.fork(strLibId), rootInst);
                    if(devInst instanceof Executable) {
                        // Stays 1 when the library call throws.
                        int result = 1;
                        try { result = rootInst.libShellExec(devInst, libDeviceParams.toArray(new String[0])); }
                        catch(Exception ex) { log.log(ELogType.ERR, "", ex); }
                        
                        rootInst.shutdown();
                        System.exit(result);
                    }
                }
                else System.out.println("Invalid data in -e parameter");
                // Reached for a malformed id or a library that is not Executable; both exit with
                // 1.
                System.exit(1);
            }
            else {
                // Options that take a value consume the next argument only if one exists; -l, -p,
                // -P, -w and -siteid match by prefix, the others need an exact match.
                for(int index = 0;index<_args.length;index++) {
                    String arg = _args[index];
                    if(arg.startsWith("-l") && _args.length>(index+1)) logLevel = Integer.parseInt(_args[++index]);
                    // One port serves both TCP and UDP.
                    if(arg.startsWith("-p") && _args.length>(index+1)) udpPort = tcpPort = Integer.parseInt(_args[++index]);
                    if(arg.startsWith("-P") && _args.length>(index+1)) {
                        String prot = _args[++index];
                        if(prot.equalsIgnoreCase("tcp")) ept = EProtocolType.TCP;
                        else if(prot.equalsIgnoreCase("udpm2")) ept = EProtocolType.UDPm2;
                        else ept = EProtocolType.UDP;
                    }
                    if(arg.startsWith("-w") && _args.length>(index+1)) watchdogDevice = _args[++index];
                    if(arg.equals("-a")) {
                        // Expects "serial,key" with the serial in hex; a missing value or comma
                        // throws out of main.
                        String[] pairs = _args[++index].split(",");
                        serial = Long.parseLong(pairs[0].trim(), 16);
                        key = pairs[1].trim();
                    }
                    if(arg.equals("-c")) trafficCompress = true;
                    if(arg.equals("-s")) scenariosLogging = true;
                    if(arg.equals("-j")) protocolLogging = true;
                    if(arg.startsWith("-siteid") && _args.length>(index+1)) siteId = Integer.parseInt(_args[++index]);
                    if(arg.equals("-dse")) shelExecuteAllowed = false;
                }
            }
        }
        log.setLevel(ELogLevel.fromInt(logLevel));
        
        // The auth file is read only when the command line gave no complete pair. Each line is
        // "name value"; text from '#' onward is ignored. Names match in any case, and a later line
        // overrides an earlier one.
        if(null==serial || null==key || key.isEmpty()) {
            try(Scanner fileSc = new Scanner(new FileInputStream(
                        System.getProperty("user.home") + File.separator +
                        MainConfig.APP_PATH + File.separator +
                        MainConfig.AUTH_CONFIG))) {
                while(fileSc.hasNextLine()) {
                    String line = fileSc.nextLine();
                    int commentMarkerPos = line.indexOf(COMMENT_MARKER);
                    if(0==commentMarkerPos) continue;
                    if(-1!=commentMarkerPos) line = line.substring(0, commentMarkerPos);
                    if(line.isEmpty()) continue;
                    line=line.trim();
                    String[] pair = line.split("\\s",2);
                    // A line with no value or a bad hex serial is skipped; the lines after it still count.
                    if(2>pair.length) continue;
                    try { if(pair[0].trim().equalsIgnoreCase("serial")) serial = Long.parseLong(pair[1].trim(), 16); }
                    catch(NumberFormatException ex) {}
                    if(pair[0].trim().equalsIgnoreCase("key")) key = pair[1].trim();
                }
            } catch(Exception ex) {}
        }
        // If either half is missing, both are cleared, so the config never gets a partial pair.
        if(null==serial || null==key || key.isEmpty()) {
            System.out.println("Auth pair is empty");
            serial = null;
            key = null;
        }
        
        c5277Instance inst = new c5277Instance(log, infoSb.toString(), new MainStorage());
        inst.setShellExecuteAlowed(shelExecuteAllowed);
        inst.setProtocolLogging(protocolLogging);
        inst.setScenariosLogging(scenariosLogging);
        inst.setTrafficCompress(trafficCompress);
        // UDP and UDPm2 both use the UDP port.
        inst.start(siteId, EProtocolType.TCP==ept?tcpPort:udpPort, new MainConfig(inst, siteId, serial, key), new MainLoader(), null, ept);

        if(null!=watchdogDevice && !watchdogDevice.isEmpty()) {
            inst.watchdogEnable(watchdogDevice);
            // The shutdown hook is registered only when the watchdog is enabled.
            Runtime.getRuntime().addShutdownHook(new Thread() { public void run() { inst.shutdown(); }});
        }

        // Polls every 100 ms. The status the instance reports becomes the process exit code.
        do {
            Thread.sleep(100);
            exitStatus = inst.getExitStatus();
        } while(null==exitStatus);
        System.exit(exitStatus);
    }
}
