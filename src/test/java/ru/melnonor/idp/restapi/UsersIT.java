/*
 * Exercises user management through Rest. Login returns a Basic value, and calls with no
 * credentials or a wrong password get 401. The sub-user test creates a user as root and changes
 * its password. It then builds a chain user, b, c, where each level creates the next and owns a
 * connector. Deleting the top user as root must remove the whole chain and leave no live
 * connector, which is checked directly in the database through PeerRig.query. Logins carry the
 * current time, so repeated runs do not collide.
 */
package ru.melnonor.idp.restapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import ru.melnonor.idp.connector.PeerRig;

/** Login, then a sub-user's whole life through the realm. */
public class UsersIT {

    @Test
    public void loginGivesBasicAndAnonymousIsRefused() throws Exception {
        Rest login = Rest.post("users/login", null, "{\"login\":\"root\",\"password\":\"root\"}");
        assertEquals(200, login.status, login.body);
        // The login reply carries a ready Basic value for the Authorization header.
        assertTrue(login.body.contains("\"basic\":\"cm9vdDpyb290\""), login.body);
        assertEquals(401, Rest.post("users", null, null).status);
        // A known user with a wrong password is refused the same way as a call with no
        // credentials.
        assertEquals(401, Rest.post("users", "root:wrong", null).status);
    }

    @Test
    public void subUserIsCreatedChangesPasswordAndIsDeleted() throws Exception {
        String login = "it" + System.currentTimeMillis();
        Rest created = Rest.post("users/create", Rest.ROOT, "{\"login\":\"" + login + "\",\"password\":\"pw1\"}");
        assertEquals(200, created.status, created.body);
        Matcher id = Pattern.compile("\"id\":(\\d+)").matcher(created.body);
        assertTrue(id.find());
        Rest list = Rest.post("users", Rest.ROOT, null);
        assertTrue(list.body.contains(login));
        assertFalse(created.body.contains("password") || list.body.contains("password"), list.body);

        // The user authenticates with its own login and pw1; after the change only pw2 is used.
        assertEquals(200, Rest.post("users/user-change-password", login + ":pw1", "{\"password\":\"pw2\"}").status);
        assertEquals(200, Rest.post("users", login + ":pw2", null).status);

        // the user's sub-user and its sub-user, each with a connector, go with it
        String parent = login + ":pw2", connector = null;
        for (String sub : new String[]{login + "b", login + "c"}) {
            assertEquals(200, Rest.post("users/create", parent, "{\"login\":\"" + sub + "\",\"password\":\"pw\"}").status);
            // Each new sub-user becomes the parent for the next step, so c is created by b, not by
            // the top user. After the loop, parent holds c's credentials.
            parent = sub + ":pw";
            Rest c = Rest.post("connectors/create", parent, "{\"name\":\"it-sub\",\"protocolId\":24,\"typeId\":1,\"isOutbound\":true,\"isStarted\":false,"
                    + "\"properties\":{\"HOST\":\"127.0.0.1\",\"PORT\":\"17299\",\"CONNECTION_TIMEOUT\":\"120\",\"PING_PERIOD\":\"60\"}}");
            assertEquals(200, c.status, c.body);
            // Keeps the digits after a leading {"id": in the body. If the body does not start that
            // way, replaceAll leaves it unchanged. After the loop this holds c's connector id.
            connector = c.body.replaceAll("^\\{\"id\":(\\d+).*", "$1");
        }
        // the deepest sub-user can not delete the user above it
        assertEquals(500, Rest.post("users/delete", parent, "{\"id\":" + id.group(1) + "}").status);
        // The refused delete must leave the top user in place.
        assertTrue(Rest.post("users", Rest.ROOT, null).body.contains(login));
        // Deleting as root must take b and c down with the top user.
        assertEquals(200, Rest.post("users/delete", Rest.ROOT, "{\"id\":" + id.group(1) + "}").status);
        assertFalse(Rest.post("users", Rest.ROOT, null).body.contains(login));
        // c's credentials stop authenticating once the chain is gone.
        assertEquals(401, Rest.post("users", parent, null).status);
        // All three logins share the prefix login, so a count of 0 for login% covers the user, b
        // and c.
        assertEquals(0, PeerRig.query("select count(*) from users where login like ?", login + "%"));
        // c's connector may stay as a row, but only with is_deleted set; a row with is_deleted = 0
        // would mean it survived.
        assertEquals(0, PeerRig.query("select count(*) from connectors where id = ? and is_deleted = 0", connector));
    }

    @Test
    public void changePasswordWithoutPasswordIsRefused() throws Exception {
        String login = "it-rest-" + System.currentTimeMillis();
        Rest created = Rest.post("users/create", Rest.ROOT, "{\"login\":\"" + login + "\",\"password\":\"pw1\"}");
        Matcher id = Pattern.compile("\"id\":(\\d+)").matcher(created.body);
        assertTrue(id.find(), created.body);
        try {
            // An empty object carries no password field, which must be answered with 500 and an
            // "empty password" message.
            Rest refused = Rest.post("users/user-change-password", login + ":pw1", "{}");
            assertEquals(500, refused.status);
            assertTrue(refused.body.contains("empty password"), refused.body);
            // The refused change must leave pw1 valid.
            assertEquals(200, Rest.post("users", login + ":pw1", null).status);
        } finally {
            // Runs as root, so cleanup works even when the user's own password was changed by a
            // failing step.
            Rest.post("users/delete", Rest.ROOT, "{\"id\":" + id.group(1) + "}");
        }
    }
}
