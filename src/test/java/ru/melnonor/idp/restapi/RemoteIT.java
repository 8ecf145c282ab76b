/*
 * Starts a second JVM that runs this class's main, which looks up four remote beans through JNDI
 * over IIOP and prints one line from each. The test compares that output with what REST reports,
 * so main and the test share a fixed four-line format: the config URL, the protocol count, the
 * device sessions and a boolean.
 */
package ru.melnonor.idp.restapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.naming.InitialContext;

import org.junit.jupiter.api.Test;

import ru.melnonor.devinfo.DeviceServerClientBeanRemote;
import ru.melnonor.idp.IDPConfigRemote;
import ru.melnonor.idp.ProtocolsBeanRemote;
import ru.melnonor.idp.server.remote.DeviceSessionsBeanRemote;

/** Another program looks the remote views up over IIOP (port 3700, Payara's client jar) and gets what the REST jobs get. */
public class RemoteIT {

    /** Run in the client JVM: prints what the remote beans answer. */
    public static void main(String[] args) throws Exception {
        // With no environment given, InitialContext takes the ORB host and port from the system
        // properties the test passes.
        InitialContext ic = new InitialContext();
        System.out.println(((IDPConfigRemote) ic.lookup("java:global/idp/Config!ru.melnonor.idp.IDPConfigRemote")).getString("ru.melnonor.devinfo.server.url"));
        System.out.println(((ProtocolsBeanRemote) ic.lookup("java:global/idp/ProtocolsBean!ru.melnonor.idp.ProtocolsBeanRemote")).protocols().size());
        System.out.println(((DeviceSessionsBeanRemote) ic.lookup("java:global/idp/DeviceSessionsBean!ru.melnonor.idp.server.remote.DeviceSessionsBeanRemote")).getDeviceSessions(861460000000005L));
        System.out.println(((DeviceServerClientBeanRemote) ic.lookup("java:global/idp/DeviceServerClientBean!ru.melnonor.devinfo.DeviceServerClientBeanRemote"))
                .getLoadTimeStamp("http://127.0.0.1:8090", null) != null);
        // System.exit ends the client JVM at once with code 0, which the test checks through
        // waitFor.
        System.exit(0);
    }

    @Test
    public void remoteViewsAnswer() throws Exception {
        // The classpath holds the server's client jar, the location of the remote interfaces, and
        // this test's classes, so that main can be found.
        String cp = ".work/payara5/glassfish/lib/gf-client.jar" + File.pathSeparator + new File(IDPConfigRemote.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                + File.pathSeparator + new File(RemoteIT.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Process client = new ProcessBuilder("java", "--add-opens=java.base/java.lang=ALL-UNNAMED", "-cp", cp,
                "-Dorg.omg.CORBA.ORBInitialHost=127.0.0.1", "-Dorg.omg.CORBA.ORBInitialPort=3700", RemoteIT.class.getName()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = client.getInputStream()) {
            // stdout is drained to end of stream before waitFor, so a full pipe cannot block the
            // child.
            for (int b; (b = in.read()) >= 0; ) {
                out.write(b);
            }
        }
        // split gives one more piece than there are "code": matches. For example, 3 codes give 4
        // pieces, hence 3.
        int protocols = Rest.post("protocols", Rest.ROOT, null).body.split("\"code\":").length - 1;
        // Expects the config URL, the same protocol count as REST, an empty session list for an
        // IMEI that never connected, and true for a non-null load timestamp.
        assertEquals("http://127.0.0.1:8090\n" + protocols + "\n[]\ntrue\n", out.toString(StandardCharsets.UTF_8.name()));
        assertEquals(0, client.waitFor());
    }
}
