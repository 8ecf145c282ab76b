/*
 * Decides whether a client may proceed by matching its IMEI or its host against a comma-separated
 * access constraint, and edits such constraint lists. A null or blank constraint grants everyone;
 * otherwise each entry is compared first with the IMEI, then with the resolved host name and
 * textual IP address. The shared parsing in getConstraintsSupplier gives each check a fresh stream
 * over the same split entries.
 */
package ru.melnonor.restrictions;

import java.net.InetAddress;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class AccessValidator {

    public static boolean isAccessGranted(String imei, String host, String accessConstraint) {
        Logger.getLogger(AccessValidator.class.getName()).log(Level.FINE,
                ">>>> ACCESS CONSTRAINT: {0} IMEI: {1} HOST: {2}",
                new Object[]{accessConstraint, imei, host});
        // A null or whitespace-only constraint means no restriction, so control falls through to
        // the final return true.
        if ((accessConstraint != null) && !"".equals(accessConstraint.trim())) {
            Supplier<Stream<String>> sup = getConstraintsSupplier(accessConstraint);
            // The comparison ignores case, and a null imei matches nothing.
            if (sup.get().anyMatch(s -> s.equalsIgnoreCase(imei))) {
                return true;
            }
            if (host != null) {
                try {
                    // Any lookup failure, including an unknown host, ends in the catch below and
                    // denies access.
                    InetAddress address = InetAddress.getByName(host);
                    Logger.getLogger(AccessValidator.class.getName()).log(Level.FINE,
                            ">>>> ADDRESS: {0} HOSTNAME: {1}",
                            new Object[]{address.getHostAddress(), address.getHostName()});
                    return sup.get().anyMatch(s -> s.equalsIgnoreCase(address.getHostName()))
                            || sup.get().anyMatch(s -> s.equalsIgnoreCase(address.getHostAddress()));
                } catch (Exception e) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    public static Supplier<Stream<String>> getConstraintsSupplier(String accessConstraint) {
        // The split is on commas with any spaces around them, and trim plus the empty filter then
        // drop outer spaces and blank entries, so " a , b ,, c" yields a, b and c. Each get()
        // builds a new stream because a stream can be consumed only once.
        String[] ss = accessConstraint.split("\\s*,\\s*");
        return () -> Stream.of(ss)
                .map(String::trim)
                .filter(s -> !s.isEmpty());
    }

    /**
     * Matches exactly and case-sensitively against the decimal form of imei; a null constraint
     * matches nothing.
     */
    public static boolean matchTerminalImei(String accessConstraint, long imei) {
        if (accessConstraint == null) return false;
        return getConstraintsSupplier(accessConstraint).get()
                .anyMatch(s -> s.equals(String.valueOf(imei)));
    }

    /**
     * Replaces every entry equal to oldImei with newImei and rejoins the entries with bare commas,
     * while a blank newImei drops the entry; for example "5, 7" with 5 and "9" gives "9,7".
     */
    public static String replaceTerminalConstraint(String accessConstraint, long oldImei, String newImei) {
        String newConstraint = getConstraintsSupplier(accessConstraint).get()
                .map(ac -> {
                    if (ac.equals(String.valueOf(oldImei))) return newImei;
                    return ac;
                })
                .filter(ac -> !ac.trim().isEmpty())
                .collect(Collectors.joining(","));
        // An empty result, such as one from an empty or all-blank constraint, becomes newImei
        // alone when that is non-empty.
        if (newConstraint.isEmpty() && (newImei != null) && !newImei.isEmpty()) newConstraint = newImei;
        return newConstraint;
    }

    public static void main(String[] args) {
        // In this sample the IMEI 123 is listed, so access is granted without resolving "foo".
        String c1 = "127.0.0.1,123";
        System.out.println("isAccessGranted: " + isAccessGranted("123", "foo", c1));
    }

}
