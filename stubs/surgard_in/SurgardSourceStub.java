// Stand-in for the Surgard receiver that an IN_SURGARD_CLIENT connector connects to and takes
// events from; not part of the product.
// Run: java stubs/surgard_in/SurgardSourceStub.java PORT RECORD...
// Accepts TCP connections; on each one sends every RECORD (e.g. "5011 181234E13001003") ended by
// 0x14, one at a time, and prints the answer byte (ACK 0x06 or NAK 0x15) to each.
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Instant;

public class SurgardSourceStub {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        try (ServerSocket server = new ServerSocket(port)) {
            System.out.println("Surgard source stub listening on " + port);
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> serve(socket, args)).start();
            }
        }
    }

    private static void serve(Socket socket, String[] args) {
        String peer = socket.getRemoteSocketAddress().toString();
        System.out.println(Instant.now() + " " + peer + " connected");
        try (Socket s = socket; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            for (int i = 1; i < args.length; i++) {
                out.write((args[i] + "\u0014").getBytes(StandardCharsets.US_ASCII));
                out.flush();
                int b = in.read();
                System.out.println(Instant.now() + " " + peer + " \"" + args[i] + "\" -> "
                        + (b == 0x06 ? "ACK" : b == 0x15 ? "NAK" : String.valueOf(b)));
                System.out.flush();
            }
            while (in.read() >= 0) {
                // keep the connection until the connector closes it
            }
        } catch (IOException e) {
            System.out.println(Instant.now() + " " + peer + " " + e);
        }
        System.out.println(Instant.now() + " " + peer + " disconnected");
    }
}
