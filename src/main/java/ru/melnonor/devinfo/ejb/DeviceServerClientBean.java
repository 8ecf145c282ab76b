/*
 * Supplies device and firmware details from a device catalogue (a JSON array of device objects)
 * that is fetched over HTTP from a configurable base URL. The catalogue is kept in two static
 * caches, one for requests whose X-Requester header carries a fixed requester value and one for
 * all others. Each cache has its own mirror file under the server instance's config directory and
 * its own load timestamp. deviceInfo, deviceNewFirmware and getLoadTimeStamp first call
 * reloadDeviceJson, which refreshes the matching cache at most once per five minutes.
 * getFirmwareUpdates only reads the flagged cache and never triggers a load.
 */
package ru.melnonor.devinfo.ejb;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.ejb.LocalBean;
import javax.ejb.Singleton;
import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.JsonValue;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.ResponseProcessingException;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang3.StringUtils;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientProperties;

import ru.melnonor.devinfo.DeviceServerClientBeanRemote;

/**
 * With no concurrency annotations the container applies its default write lock to a singleton, so
 * business calls run one at a time; the caches are static maps all the same.
 */
@Singleton(name = "DeviceServerClientBean")
@LocalBean
public class DeviceServerClientBean implements DeviceServerClientBeanRemote {

    @SuppressWarnings("LoggerStringConcat")
    private static final Logger LOGGER = Logger.getLogger(DeviceServerClientBean.class.getName());

    /**
     * Base URL used whenever a caller passes a null apiUrlBase; it prefixes both the catalogue
     * request and the shell and picture links.
     */
    private static final String DEF_API_URL_BASE = "http://device.example"; //если не задан путь к серверу
    
    /**
     * A cache is reused while its last load attempt is younger than this (300000 ms).
     */
    private static final long LOAD_DEVICE_JSON_PERIOD = TimeUnit.MINUTES.toMillis(5);
    /**
     * A reload that takes longer than this (10000 ms) is logged as a warning after it finishes.
     */
    private static final long LOAD_DEVICE_JSON_WARNING = TimeUnit.SECONDS.toMillis(10);
    /**
     * Keyed by the isIdpRequest flag; holds the time of the last completed load attempt for each
     * cache, whether it succeeded or not.
     */
    private static final Map<Boolean, Date> loadTimeStamps = new ConcurrentHashMap<>(2);
    /**
     * Keyed by the isIdpRequest flag; each value is the file that mirrors that cache on disk and
     * is read back when the HTTP fetch fails.
     */
    private static final Map<Boolean, String> deviceFilePaths = new ConcurrentHashMap<>(2);
    /**
     * A missing key means no catalogue is available, and callers then return an empty result.
     */
    private static final Map<Boolean, List<JsonObject>> deviceJsons = new ConcurrentHashMap<>(2); //<isIdpRequest,devices json>

    static {
        // Seeding both timestamps one full period in the past makes the age check expire at once;
        // the first call still loads because its cache is null.
        Date startDate = new Date(new Date().getTime() - LOAD_DEVICE_JSON_PERIOD);
        loadTimeStamps.put(false, startDate);
        loadTimeStamps.put(true, startDate);
        // Builds the config directory path from the server instance root property plus separators,
        // e.g. <root>/config/.
        String path = System.getProperty("com.sun.aas.instanceRoot").concat(File.separator).concat("config").concat(File.separator);
        deviceFilePaths.put(false, path.concat("device-gr.json"));
        deviceFilePaths.put(true, path.concat("device-idp.json"));
    }
    
    /**
     * Keeps the text before the first dot, e.g. "12.05.007" gives "12"; a rev with no dot is
     * returned whole.
     */
    private String getShortName(String rev) {
        int idx = rev.indexOf(".");
        if (idx != -1) {
            return rev.substring(0, idx);
        }
        return rev;
    }
    
    private void reloadDeviceJson(String apiUrlBase, Map<String, String> headers) {
        Date start = new Date();
        boolean idpRequest = isIdpRequest(headers);
        // A reload is skipped only if this cache already has data and its last attempt is under
        // five minutes old.
        if (deviceJsons.get(idpRequest) != null && start.getTime() - loadTimeStamps.get(idpRequest).getTime() < LOAD_DEVICE_JSON_PERIOD) {
            return;
        }

        Client client = null;
        try {
            ClientConfig clientConfig = new ClientConfig();
            // Read timeout is 2000 ms and connect timeout is 500 ms, which bounds how long a
            // caller waits before the file fallback runs.
            clientConfig.property(ClientProperties.READ_TIMEOUT, 2000);
            clientConfig.property(ClientProperties.CONNECT_TIMEOUT, 500);
            client = ClientBuilder.newClient(clientConfig);
            apiUrlBase = apiUrlBase != null ? apiUrlBase : DEF_API_URL_BASE;
            WebTarget target = client.target(apiUrlBase);
            LOGGER.log(Level.FINE, "Add headers to HTTP request: {0}", headers);
            final Invocation.Builder builder = target.path("/device.json").request();
            if (headers != null) {
                // Only header entries with non-null values are copied onto the request.
                headers.entrySet().stream().filter((h) -> h.getValue() != null).forEach((h) -> {
                    builder.header(h.getKey(), h.getValue());
                });
            }            
            JsonArray response = builder.accept(MediaType.APPLICATION_JSON).get(JsonArray.class);

            // On success the in-memory cache is replaced first, then the raw array is written to
            // the mirror file so a later failed fetch can fall back to it.
            deviceJsons.put(idpRequest, response.getValuesAs(JsonObject.class));
            String path = deviceFilePaths.get(idpRequest);
            LOGGER.log(Level.INFO, "Trying to write device file to: {0}", path);
            Files.write(Paths.get(path), response.toString().getBytes("UTF-8"));
            LOGGER.log(Level.INFO, "Device file is written to: {0}", path);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not get device json from URL: {0} due to: {1}", new Object[]{apiUrlBase, e.getMessage()});
            LOGGER.log(Level.SEVERE, null, e);
            try {
                // Если по каким-то причинам не был про-читан файл с JSON'ом с сервера, пробуем прочитать его из кеша
                String path = deviceFilePaths.get(idpRequest);
                // A 403 on a flagged request is detected either as a ForbiddenException or as a
                // processing error whose response status is 403.
                if (idpRequest && (e instanceof ForbiddenException || (e instanceof ResponseProcessingException && ((ResponseProcessingException) e).getResponse() != null && ((ResponseProcessingException) e).getResponse().getStatus() == 403))) { // 403 Forbidden
                    // On that 403 the flagged cache and its file are discarded instead of falling
                    // back. The return skips the timestamp update, so the next flagged call tries
                    // the server again.
                    deviceJsons.remove(true);
                    Path rem = Paths.get(path);
                    if (Files.exists(rem)) {
                        try {
                            Files.delete(rem);
                        } catch (IOException e2) {
                            LOGGER.log(Level.WARNING, "Could not delete device file: {0} due to: {1}", new Object[]{path, e2.getMessage()});
                            return;
                        }
                    }
                    LOGGER.info("Cached information of device.json completely deleted");
                    return;
                } else {

                    // For any other failure the mirror file is read in its place; if that read
                    // fails too, the cache keeps whatever it held before.
                    LOGGER.log(Level.INFO, "Trying to read device file from: {0}", path);
                    String json = new String(Files.readAllBytes(Paths.get(path)), "UTF-8");

                    JsonReader jsonReader = Json.createReader(new StringReader(json));
                    JsonArray response = jsonReader.readArray();
                    deviceJsons.put(idpRequest, response.getValuesAs(JsonObject.class));
                    LOGGER.log(Level.INFO, "Device file is read from: {0}", path);
                }
            } catch (Exception ex) {
                LOGGER.log(Level.WARNING, "Could not get device json from file: {0} due to: {1}", new Object[]{deviceFilePaths, ex.getMessage()});
            }
        } finally {
            // Runs after either path; an error on close is ignored so it can't hide the result of
            // the load.
            if (client != null) {
                try {
                    client.close();
                } catch (Throwable th) {
                } //если не получилось почикать коннект - че поделать
            }
        }
        // Stamped after both success and fallback. A cache that now holds data is not retried for
        // five minutes, while an empty one is retried on every call because the null check fails.
        loadTimeStamps.put(idpRequest, new Date());
        if (loadTimeStamps.get(idpRequest).getTime() - start.getTime() > LOAD_DEVICE_JSON_WARNING) {
            LOGGER.log(Level.WARNING, "Reloading device json is too slow: {0} ms", loadTimeStamps.get(idpRequest).getTime() - start.getTime());
        }
    }

    @Override
    public Map<String, ? extends Object> deviceInfo(String apiUrlBase, String rev, Locale locale, Map<String, String> headers) {
        // A null locale becomes the JVM default and a null base URL becomes the fixed default.
        locale = locale != null ? locale : Locale.getDefault();
        apiUrlBase = apiUrlBase != null ? apiUrlBase : DEF_API_URL_BASE;
        boolean idpRequest = isIdpRequest(headers);

        try {
            // Drops a trailing ":CAN" before normalising, e.g. "12.05:CAN" becomes "12.05". Errors
            // here are swallowed, so a null rev stays null and matches no version.
            if (rev != null && rev.endsWith(":CAN")) {
                rev = rev.substring(0, rev.length() - 4);
            }
            rev = prepareRev(rev);
        } catch (Exception e) {
        }

        LOGGER.log(Level.FINE, "!!!!!!!!!! deviceInfo REV: {0}", rev);

        reloadDeviceJson(apiUrlBase, headers);
        Map<String, String> ret = new HashMap<>();
        // Returns an empty map when no catalogue could be loaded from either the server or the
        // file.
        if (deviceJsons.get(idpRequest) == null) {
            return ret;
        }

        for (JsonObject device : deviceJsons.get(idpRequest)) {
            JsonArray fws = device.getJsonArray("Firmware");
            JsonString shortName = device.getJsonString("ShortName");
            JsonString name = device.getJsonString("Name");
            JsonString description = device.getJsonString("Description");

            // Any language other than Russian switches name and description to the entry in
            // "Local" whose Language is EN; if that entry has no Name or Description, the value
            // becomes null and the rev is used below.
            if (!locale.getLanguage().equalsIgnoreCase("RU")) {
                JsonArray local = device.getJsonArray("Local");
                if (local != null) {
                    for (JsonValue lv : local) {
                        if ("EN".equalsIgnoreCase(((JsonObject) lv).getString("Language"))) {
                            name = ((JsonObject) lv).getJsonString("Name");
                            description = ((JsonObject) lv).getJsonString("Description");
                        }
                    }
                }
            }

            if (fws == null) {
                LOGGER.log(Level.FINE, "!!!!!!!!!! Firmware list missing for devSection: {0}", device);
                continue;
            }
            // break only leaves the version loop of the current firmware. Later firmwares and
            // devices keep being checked, so when rev matches in several places the last match
            // overwrites the map.
            for (JsonValue fw : fws) {
                JsonArray versions = ((JsonObject) fw).getJsonArray("Version");
                if (versions != null) {
                    for (int j = 0; j < versions.size(); j++) {
                        JsonString ver = versions.getJsonString(j);
                        // Versions are matched to rev ignoring case.
                        if (ver.getString().equalsIgnoreCase(rev)) {
                            ret.put("firmware", ver.getString());
                            String shell = ((JsonObject) fw).getString("Shell", null);
                            if (shell != null) {
                                ret.put("shellSwf", apiUrlBase.concat(shell));
                            }
                            shell = ((JsonObject) fw).getString("ShellJS", null);
                            if (shell != null) {
                                ret.put("shell", apiUrlBase.concat(shell));
                            }

                            ret.put("picture", apiUrlBase + device.getString("Picture"));
                            // Name, shortName and description fall back to the rev string itself
                            // when the catalogue lacks them.
                            ret.put("name", name != null ? name.getString() : rev);
                            ret.put("shortName", shortName != null ? shortName.getString() : rev);
                            ret.put("description", description != null ? description.getString() : rev);
                            break;
                        }
                    }
                } else {
                    LOGGER.log(Level.FINE, "!!!!!!!!!! Key \"Version\" missing for: {0}", fw);
                }
            }
        }
        return ret;
    }

    @Override
    public Date getLoadTimeStamp(String apiUrlBase, Map<String, String> headers) {
        // Triggers a possible reload first, so the time returned reflects any attempt made by this
        // call.
        reloadDeviceJson(apiUrlBase, headers);
        return loadTimeStamps.get(isIdpRequest(headers));
    }

    @Override
    public Map<String, String> deviceNewFirmware(String apiUrlBase, String rev, Map<String, String> headers) {
        boolean idpRequest = isIdpRequest(headers);
        // rev must be non-null here, since prepareRev calls indexOf on it without a guard.
        rev = prepareRev(rev);
        // Devices are chosen by the part of rev before the first dot, so "12.05.007" selects
        // devices whose ShortName equals "12" exactly.
        String shortName = getShortName(rev);

        LOGGER.log(Level.FINE, "DEBUG: deviceNewFirmware REV: {0}", rev);

        reloadDeviceJson(apiUrlBase, headers);
        Map<String, String> ret = new HashMap<>();
        if (deviceJsons.get(idpRequest) == null) {
            return ret;
        }

        for (JsonObject device : deviceJsons.get(idpRequest)) {
            JsonString jsn = device.getJsonString("ShortName");
            if (null == jsn) {
                continue; // Не совпало
            }

            if (!jsn.getString().equals(shortName)) {
                continue; // точно точно - не совпало, перейдём к следующему
            }

            JsonArray fws = device.getJsonArray("Firmware");
            if (fws == null) {
                continue;
            }
            for (JsonValue fw : fws) {
                // A single result map is shared across every firmware of every matching device, so
                // it ends up holding the highest candidate version found overall.
                findNewVersions(fw, rev, ret);
            }
        }
        LOGGER.log(Level.FINE, "DEBUG: deviceNewFirmware RET: {0}", ret);
        return ret;
    }

    @Override
    public List<String> getFirmwareUpdates(String rev, Locale locale) {
        // Reads only the flagged cache and does no reload; an empty list is returned until some
        // flagged call has loaded it.
        List<JsonObject> devicesJson = deviceJsons.get(true);
        if (devicesJson == null || devicesJson.isEmpty()) {
            return Collections.emptyList();
        }
        String shortName = getShortName(rev);
        // Only the exact locale ru_RU selects "Description"; every other locale, including plain
        // "ru", selects "DescriptionDefault".
        boolean russian = locale.toString().equals("ru_RU");

        return devicesJson.stream()
                .filter(dev -> {
                    JsonString json = dev.getJsonString("ShortName");
                    if (json == null || !json.getString().equals(shortName)) {
                        return false;
                    }
                    return dev.getJsonArray("Firmware") != null;
                })
                .flatMap(dev -> dev.getJsonArray("Firmware").stream()
                        .filter(fw -> {
                            // These checks mirror findNewVersions: skip debug sections, firmwares
                            // with no Version or no Rtm, and firmwares whose VersionOld lacks rev
                            // (ignoring case). Firmwares without a description in the chosen
                            // language are dropped as well.
                            JsonString section = ((JsonObject) fw).getJsonString("Section");
                            if (section != null && section.getString().equals("debug")) {
                                return false;
                            }
                            JsonArray version = ((JsonObject) fw).getJsonArray("Version");
                            if (version == null || version.size() < 1) {
                                return false;
                            }
                            JsonString rtm = ((JsonObject) fw).getJsonString("Rtm");
                            if (rtm == null || rtm.getString() == null || rtm.getString().isEmpty()) {
                                return false;
                            }
                            JsonArray versionOld = ((JsonObject) fw).getJsonArray("VersionOld");
                            if (versionOld == null) {
                                return false;
                            }
                            if (versionOld.getValuesAs(JsonString.class).stream()
                                    .filter(vo -> rev.equalsIgnoreCase(vo.getString()))
                                    .findFirst()
                                    .orElse(null) == null) {
                                return false;
                            }

                            JsonString desc = ((JsonObject) fw).getJsonString(russian ? "Description" : "DescriptionDefault");
                            if (desc == null || desc.getString() == null || desc.getString().isEmpty()) {
                                return false;
                            }

                            return true;
                        })
                        .sorted((fw1, fw2) -> ((JsonString) ((JsonObject) fw1).getJsonArray("Version").getValuesAs(JsonString.class).get(0)).getString()
                                .compareTo(((JsonString) ((JsonObject) fw2).getJsonArray("Version").getValuesAs(JsonString.class).get(0)).getString()))
                        .map(fw -> ((JsonObject) fw).getJsonString(russian ? "Description" : "DescriptionDefault").getString())
                )
                .collect(Collectors.toList());
    }

    /**
     * Adds a candidate only when rev appears (ignoring case) in the firmware's VersionOld list. In
     * that case every entry in Version is offered to compareVersions, together with this
     * firmware's Rtm and checksum.
     */
    private void findNewVersions(JsonValue fw, String rev, Map<String, String> ret) {
        JsonString jsection = ((JsonObject) fw).getJsonString("Section");
        if (jsection != null && jsection.getString().equals("debug")) {
            return; //не подходит
        }
        JsonArray versions = ((JsonObject) fw).getJsonArray("Version");
        if (null == versions || versions.size() < 1) {
            return;
        }

        JsonArray oldVersions = ((JsonObject) fw).getJsonArray("VersionOld");
        if (null == oldVersions) {
            return;
        }

        JsonString jRtm = ((JsonObject) fw).getJsonString("Rtm");
        if (null == jRtm) {
            return;
        }

        String rtm = jRtm.getString();
        if (null == rtm || rtm.length() < 1) {
            return;
        }

        String md5 = null;
        String md5K16 = null;
        JsonString jMd5 = ((JsonObject) fw).getJsonString("RtmMd5");
        // RtmMd5 takes precedence; RtmMd5K16 is read only when RtmMd5 is absent, so at most one of
        // the two is passed on.
        if (jMd5 != null) {
            md5 = jMd5.getString();
        } else {
            jMd5 = ((JsonObject) fw).getJsonString("RtmMd5K16");
            if (jMd5 != null) {
                md5K16 = jMd5.getString();
            }
        }

        // If rev appears more than once in VersionOld, the same versions are offered again; this
        // leaves the result unchanged because only a strictly greater version replaces the stored
        // one.
        for (int i = 0; i < oldVersions.size(); i++) {
            JsonString ver = oldVersions.getJsonString(i);
            if (ver.getString().equalsIgnoreCase(rev)) {
                for (int j = 0; j < versions.size(); j++) {
                    JsonString curVer = versions.getJsonString(j);
                    compareVersions(ret, curVer.getString(), rtm, md5, md5K16);
                }
            }
        }
    }

    /**
     * Keeps the greatest version under String.compareTo, e.g. "1.9" beats "1.10" because '9' sorts
     * after '1'. When versions are equal the first one stored stays, along with its rtm.
     */
    private void compareVersions(Map<String, String> ret, String gotVersion, String rtm, String md5, String md5K16) {
        String fromMap = ret.get("newVersion");
        if (null == fromMap || fromMap.length() < 1) {
            ret.put("newVersion", gotVersion); // версии еще не было, сохраняем как есть
            ret.put("rtm", rtm);
            putMd5(ret, md5, md5K16);
        } else if (gotVersion.compareTo(fromMap) > 0) { // сохранённая версия раньше, чем полученная
            ret.put("newVersion", gotVersion);
            ret.put("rtm", rtm);
            putMd5(ret, md5, md5K16);
        }
    }

    /**
     * Only adds a non-blank key and never removes one, so a checksum from an earlier winner stays
     * in the map when the newer winner has none.
     */
    private void putMd5(Map<String, String> ret, String md5, String md5K16) {
        if (StringUtils.isNotBlank(md5)) {
            ret.put("md5", md5);
        } else if (StringUtils.isNotBlank(md5K16)) {
            ret.put("md5K16", md5K16);
        }
    }
    
    /**
     * Дополняет нулями строку с версией до xx.xx.xxx
     */
    public static String prepareRev(String rev) {
        // если рев пересылается с пробелом, пробел и всё после него убираем, добавляем нули до 3 разрядов
        int idx = rev.indexOf(" ");
        // With no space, rev comes back unchanged. Worked example: "12.05 b.7" is cut to "12.05";
        // the tail " b.7" has its dot at index 2, "7" is padded to "007", and the result is
        // "12.05.007".
        if (idx != -1) {
            String tail = rev.substring(idx);
            rev = rev.substring(0, idx);
            
            if (tail != null && !tail.isEmpty()) {   // дополняем нулями часть после точки
                idx = tail.indexOf(".");
                // A tail without a dot, or one ending in a dot, adds nothing; only the part before
                // the space is kept.
                if (idx != -1 && idx != (tail.length() - 1)) {
                    tail = tail.substring(idx + 1);
                    while (tail.length() < 3) {
                        tail = "0" + tail;
                    }
                    rev = rev.concat(".").concat(tail);
                }
            }
        }
        return rev;
    }

    private boolean isIdpRequest(Map<String, String> headers) {
        // Null or empty headers mean an ordinary request. The header is looked up by the exact key
        // X-Requester and compared case-sensitively with a fixed value.
        return headers != null && !headers.isEmpty() && "ritm.link".equals(headers.get("X-Requester"));
    }
}
