/*
 * Stand-in for the 5277 server, which is not rebuilt here: on loopback TCP and UDP it prints what
 * it receives, answers hello with config and sends the lines typed at it to the last controller.
 */
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.UUID;

import ru.p5277.controller.base.c5277Instance;
import ru.pp.w5277c.wprot.wObject;

public class Server {
    private static DatagramSocket udp;
    private static DataOutputStream lastTcp;
    private static SocketAddress lastUdp;
    private static boolean lastDeflated;

    public static void main(String[] _args) throws Exception {
        int port = 0!=_args.length ? Integer.parseInt(_args[0]) : 5277;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        ServerSocket serverSocket = new ServerSocket(port, 50, loopback);
        udp = new DatagramSocket(port, loopback);
        new Thread(() -> {
            try {
                while(true) {
                    Socket socket = serverSocket.accept();
                    new Thread(() -> readTcp(socket)).start();
                }
            } catch(IOException ex) { ex.printStackTrace(); }
        }).start();
        new Thread(() -> {
            try {
                while(true) {
                    DatagramPacket datagram = new DatagramPacket(new byte[65535], 65535);
                    udp.receive(datagram);
                    received(Arrays.copyOf(datagram.getData(), datagram.getLength()), null, datagram.getSocketAddress());
                }
            } catch(IOException ex) { ex.printStackTrace(); }
        }).start();
        System.out.println("Listening on port " + port);
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
        for(String line; null!=(line = stdin.readLine());) {
            String[] words = line.trim().split("\\s+", 2);
            if(2!=words.length) continue;
            wObject msg = new wObject().put("cmd", words[0]);
            switch(words[0]) {
                case "scenario" -> msg.put("steps", words[1]);
                case "shell" -> msg.put("line", words[1]);
                case "class" -> msg.put("type", "DEVICE_LIBRARY").put("name", new File(words[1]).getName()).put("data", Files.readAllBytes(new File(words[1]).toPath()));
                case "exit" -> msg.put("status", Long.parseLong(words[1]));
                default -> { continue; }
            }
            send(msg);
        }
    }

    private static void readTcp(Socket _socket) {
        try {
            DataInputStream dis = new DataInputStream(_socket.getInputStream());
            DataOutputStream dos = new DataOutputStream(_socket.getOutputStream());
            while(true) {
                byte[] packet = new byte[dis.readInt()];
                dis.readFully(packet);
                received(packet, dos, null);
            }
        } catch(IOException ex) { System.out.println("Connection closed"); }
    }

    /** Prints the message, remembers its sender and answers hello with config. */
    private static synchronized void received(byte[] _packet, DataOutputStream _tcp, SocketAddress _udp) throws IOException {
        wObject msg = c5277Instance.unpack(_packet);
        System.out.println("<< " + msg);
        lastTcp = _tcp;
        lastUdp = _udp;
        lastDeflated = 1==_packet[0];
        if(!"hello".equals(msg.get("cmd"))) return;
        Random random = new Random();
        Object serial = msg.get("serial");
        wObject answer = new wObject().put("cmd", "config")
                .put("serial", null==serial ? (long)random.nextInt(Integer.MAX_VALUE) : serial)
                .put("key", null==serial ? UUID.randomUUID().toString() : msg.get("key"))
                .put("config", new wObject().put("log", 1L));
        send(answer);
    }

    private static synchronized void send(wObject _msg) throws IOException {
        byte[] packet = c5277Instance.pack(_msg, lastDeflated);
        if(null!=lastTcp) {
            lastTcp.writeInt(packet.length);
            lastTcp.write(packet);
            lastTcp.flush();
        }
        else if(null!=lastUdp) udp.send(new DatagramPacket(packet, packet.length, lastUdp));
    }
}
