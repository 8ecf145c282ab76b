/*
 * Local EJB contract for shell connections named by a UUID string, which connect returns and which
 * later calls pass to send bytes, send a response or close.
 */
package ru.melnonor.idp.server.shell;

import java.util.concurrent.ExecutionException;

import javax.ejb.Local;

@Local
public interface ShellClientBeanLocal {
    static final String SHELL_CON_UUID = "con_uuid";
    static final String SHELL_RESPONSE = "response";

    String connect() throws InterruptedException, ExecutionException;

    void sendMessage(String conUuid, byte[] message) throws Exception;

    void closeConnection(String conUuid);

    void sendResponse(String conUuid, byte[] response);
    
}
