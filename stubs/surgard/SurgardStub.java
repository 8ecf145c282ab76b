// Stand-in for the Surgard monitoring receiver that the SURGARDV4, SURGARD and SURGARDIMEI out
// connectors send to; not part of the product.
// Run: java stubs/surgard/SurgardStub.java PORT
// Accepts TCP connections, reads messages ended by 0x14, prints each one (the ping
// "1011           @    " too) and answers every message with the one-byte ACK 0x06.
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Instant;

public class SurgardStub {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        try (ServerSocket server = new ServerSocket(port)) {
            System.out.println("Surgard stub listening on " + port);
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> serve(socket)).start();
            }
        }
    }

    private static void serve(Socket socket) {
        String peer = socket.getRemoteSocketAddress().toString();
        System.out.println(Instant.now() + " " + peer + " connected");
        try (Socket s = socket; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) >= 0) {
                if (b != 0x14) {
                    line.write(b);
                    continue;
                }
                System.out.println(Instant.now() + " " + peer + " SURGARD \"" + line.toString(StandardCharsets.US_ASCII) + "\"");
                System.out.flush();
                line.reset();
                out.write(0x06);
                out.flush();
            }
        } catch (IOException e) {
            System.out.println(Instant.now() + " " + peer + " " + e);
        }
        System.out.println(Instant.now() + " " + peer + " disconnected");
    }
}
