/*
 * Stand-in for the broadcast's stream server, which is not part of this project: it listens on
 * loopback, prints each packet a client sends, and after the camera start (1969) streams the image
 * files named on its command line as 1969 camera frames and any .mp3 file's bytes as 1955 chunks,
 * then ends the stream with 1944. Packets have an 8-byte header: 2 reserved bytes, the command and
 * the body size as little-endian shorts, 2 reserved bytes.
 *
 * Run: java stubs/StreamServer.java PORT FILE...
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

public class StreamServer {
    static final int MP3_CHUNK = 4096;

    public static void main(String[] args) throws IOException {
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 1, InetAddress.getLoopbackAddress())) {
            System.out.println("listening on " + server.getLocalSocketAddress());
            while (true) {
                try (Socket client = server.accept()) {
                    System.out.println("client " + client.getRemoteSocketAddress());
                    serve(client, Arrays.copyOfRange(args, 1, args.length));
                } catch (IOException e) {
                    System.out.println("client left: " + e);
                }
            }
        }
    }

    static void serve(Socket client, String[] files) throws IOException {
        DataInputStream in = new DataInputStream(client.getInputStream());
        DataOutputStream out = new DataOutputStream(client.getOutputStream());
        while (true) {
            byte[] header = new byte[8];
            in.readFully(header);
            ByteBuffer fields = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            int command = fields.getShort(2) & 0xFFFF;
            byte[] body = new byte[fields.getShort(4) & 0xFFFF];
            in.readFully(body);
            switch (command) {
                case 3879:
                    // The status byte stands in the header's first reserved byte after the size.
                    System.out.printf("connect 3879: status %d, MAC %s, room %d%n", header[6],
                            new String(body, 0, 12, "US-ASCII").trim(),
                            ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN).getInt(12));
                    break;
                case 1969:
                    System.out.println("camera start 1969");
                    stream(out, files);
                    break;
                case 1927:
                    System.out.println("chat 1927: " + new String(body, Charset.forName("EUC-KR")).trim());
                    break;
                default:
                    System.out.printf("command %d, %d bytes%n", command, body.length);
            }
        }
    }

    static void stream(DataOutputStream out, String[] files) throws IOException {
        for (String file : files) {
            byte[] data = Files.readAllBytes(Path.of(file));
            if (file.endsWith(".mp3")) {
                for (int i = 0; i < data.length; i += MP3_CHUNK)
                    send(out, 1955, Arrays.copyOfRange(data, i, Math.min(data.length, i + MP3_CHUNK)));
                System.out.printf("sent %s as 1955 chunks%n", file);
            } else {
                send(out, 1969, data);
                System.out.printf("sent %s as a 1969 camera frame%n", file);
            }
            sleep();
        }
        send(out, 1944, new byte[0]);
        System.out.println("sent stream end 1944");
    }

    static void send(DataOutputStream out, int command, byte[] body) throws IOException {
        out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
                .putShort(2, (short) command).putShort(4, (short) body.length).array());
        out.write(body);
        out.flush();
    }

    static void sleep() {
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
