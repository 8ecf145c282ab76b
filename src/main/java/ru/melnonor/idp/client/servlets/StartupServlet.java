/*
 * At servlet startup, reads a Properties object bound under the JNDI name idpconf and uses it to
 * rewrite config/server.json inside the web application. The top-level protocol, host, port and
 * connector entries, and the same four keys inside the file's admin object, take their values from
 * that resource. Only keys already present in the file are replaced: other entries are copied
 * unchanged and missing keys are not added. Any exception during init is swallowed. GET and POST
 * requests are both forwarded through one request dispatcher.
 */
package ru.melnonor.idp.client.servlets;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.json.JsonValue;
import javax.json.JsonWriter;
import javax.naming.InitialContext;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * startup servlet that overrides values in config/server.json
 * with the properties of the "idpconf" JNDI resource
 * 
 */
public class StartupServlet extends HttpServlet {

    @Override
    public void init() throws ServletException {
        try {
            InitialContext cxt = new InitialContext();
            // The cast assumes the bound object is a Properties. A missing name or another type
            // throws, and the outer catch ends init silently.
            Properties parameters = (Properties) cxt.lookup("idpconf");
            if (parameters != null) {
                String protocol = parameters.getProperty("ru.melnonor.idp.protocol");
                String host = parameters.getProperty("ru.melnonor.idp.host");
                if (host == null) {
                    // use the last non-loopback IPv4 address found
                    Enumeration interfaces = NetworkInterface.getNetworkInterfaces();
                    while (interfaces.hasMoreElements()) {
                        NetworkInterface networkInterface = (NetworkInterface) interfaces.nextElement();
                        Enumeration addresses = networkInterface.getInetAddresses();
                        while (addresses.hasMoreElements()) {
                            InetAddress address = (InetAddress) addresses.nextElement();
                            // Each match overwrites host, so with two matching addresses the one
                            // enumerated second wins; the result depends on the order the
                            // interfaces and addresses are listed.
                            if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                                host = address.getHostAddress();
                            }
                        }
                    }
                    // Reached only when no interface has a non-loopback IPv4 address, so after
                    // this block host is never null.
                    if (host == null) {
                        host = InetAddress.getLocalHost().getHostName();
                    }
                }
                int port = 8080;
                String portString = null;
                try {
                    portString = parameters.getProperty("ru.melnonor.idp.port");
                    // A missing property makes parseInt(null) throw, leaving port at 8080 and
                    // portString null, so the file's port is kept. A value such as abc also throws
                    // but leaves portString set, so 8080 is written into the file.
                    port = Integer.parseInt(portString);
                } catch (NumberFormatException ex) {
                    // do nothing
                }
                String connector = parameters.getProperty("ru.melnonor.idp.connector");
                String adminProtocol = parameters.getProperty("ru.melnonor.idp.admin.protocol");
                String adminHost = parameters.getProperty("ru.melnonor.idp.admin.host");
                // Unlike the main host, the admin host falls back straight to the local host name
                // without scanning network interfaces, so it is never null either.
                if (adminHost == null) {
                    adminHost = InetAddress.getLocalHost().getHostName();
                }
                int adminPort = 8080;
                String adminPortString = null;
                try {
                    adminPortString = parameters.getProperty("ru.melnonor.idp.admin.port");
                    // Same rule as the main port: a missing property keeps the file's value, while
                    // an unparsable one writes 8080.
                    adminPort = Integer.parseInt(adminPortString);
                } catch (NumberFormatException ex) {
                    // do nothing
                }
                String adminConnector = parameters.getProperty("ru.melnonor.idp.admin.connector");
                // host is always non-null by this point, so this test passes whenever the resource
                // was found. The admin values play no part in the test.
                if (protocol != null || host != null || portString != null || connector != null) {
                    // The path is resolved through the servlet context, so the copy read and
                    // rewritten is the one inside the deployed application.
                    String configPath = this.getServletContext().getRealPath("config/server.json");
                    JsonObject config;
                    // The whole object is read and the input stream closed before the same path is
                    // opened for writing below.
                    try (FileInputStream fis = new FileInputStream(configPath)) {
                        JsonReader reader = Json.createReader(fis);
                        config = reader.readObject();
                    }
                    javax.json.JsonObjectBuilder newConfigBuilder = Json.createObjectBuilder();
                    // traverse all values
                    for (Map.Entry<String, JsonValue> entry : config.entrySet()) {
                        String key = entry.getKey();
                        JsonValue val = entry.getValue();
                        // Each override applies only when the key already exists in the file and
                        // the matching property produced a value.
                        if ("protocol".equals(key) && protocol != null) {
                            newConfigBuilder.add("protocol", protocol);
                        } else if ("host".equals(key) && host != null) {
                            newConfigBuilder.add("host", host);
                        } else if ("port".equals(key) && portString != null) {
                            newConfigBuilder.add("port", port);
                        } else if ("connector".equals(key) && connector != null) {
                            newConfigBuilder.add("connector", connector);
                        } else if ("admin".equals(key)) {
                            // it's admin object
                            JsonObjectBuilder newAdminBuilder = Json.createObjectBuilder();
                            // A non-object admin value throws ClassCastException here. The outer
                            // catch swallows it before anything has been written, so the file
                            // stays intact.
                            JsonObject adminObj = (JsonObject) val;
                            for (Map.Entry<String, JsonValue> adminEntry : adminObj.entrySet()) {
                                String adminKey = adminEntry.getKey();
                                JsonValue adminVal = adminEntry.getValue();
                                if ("protocol".equals(adminKey) && adminProtocol != null) {
                                    newAdminBuilder.add("protocol", adminProtocol);
                                } else if ("host".equals(adminKey) && adminHost != null) {
                                    newAdminBuilder.add("host", adminHost);
                                } else if ("port".equals(adminKey) && adminPortString != null) {
                                    newAdminBuilder.add("port", adminPort);
                                } else if ("connector".equals(adminKey) && adminConnector != null) {
                                    newAdminBuilder.add("connector", adminConnector);
                                } else {
                                    // write original value
                                    newAdminBuilder.add(adminKey, adminVal);
                                }
                            }
                            // write admin
                            newConfigBuilder.add("admin", newAdminBuilder);
                        } else {
                            // write original value
                            newConfigBuilder.add(key, val);
                        }
                    }
                    // Building the complete object first means the file is not touched until every
                    // entry has been processed.
                    JsonObject newConfig = newConfigBuilder.build();
                    // The FileOutputStream truncates the file as it is opened, so the new content
                    // replaces the old one entirely. Closing the JsonWriter through
                    // try-with-resources flushes the UTF-8 output to disk.
                    try (JsonWriter jsonWriter = Json.createWriter(new OutputStreamWriter(new FileOutputStream(configPath), Charset.forName("UTF-8").newEncoder()))) {
                        jsonWriter.writeObject(newConfig);
                    }
                }
            }
        } catch (Exception ex) {
            // do nothing
        }
    }

    /**
     * Handles the HTTP <code>GET</code> and <code>POST</code> methods.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // Forwards to the dispatcher for the empty path, which is resolved relative to the current
        // request; nothing from this servlet is written to the response.
        RequestDispatcher rd = request.getRequestDispatcher("");
        rd.forward(request, response);
    }

    /**
     * Handles the HTTP <code>GET</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // GET shares the same forward as POST.
        processRequest(request, response);
    }

    /**
     * Handles the HTTP <code>POST</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // POST shares the same forward as GET.
        processRequest(request, response);
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        // Returns fixed text that does not depend on the configuration.
        return "Short description";
    }

}
