/*
 * Holds one issued token: the connection it belongs to, its uid, the shell address it locked and
 * its creation time, from which isValid judges its age.
 */
package ru.melnonor.idp.protocol.bin.tokens;

import java.util.Date;

import org.glassfish.grizzly.Connection;

import ru.melnonor.idp.server.Utils;

public class Token {
    public Connection connection;
    public Date createdAt;
    public String uid;
    public byte address;

    public Token(Connection connection, String uid, byte address) {
        this.connection = connection;
        this.createdAt = new Date();
        this.uid = uid;
        this.address = address;
    }

    /**
     * Stays true while Utils.secondsBetween from now to creation is below 600.
     */
    public boolean isValid() {
        return 600 > Utils.secondsBetween(new Date(), createdAt);
    }
}
