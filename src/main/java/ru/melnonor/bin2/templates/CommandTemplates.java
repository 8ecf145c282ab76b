/*
 * Keeps a registry of command templates keyed by command index and uses it to decode read
 * responses. The static block registers the known commands when the class is first loaded.
 * parseCommands then looks up each indexed block of a ReadResponseV1, creates a ParsedCommand from
 * the matching template and lets that template decode the block's bytes into structures.
 * addCommand can add or replace templates at any time, and the map is shared by all callers.
 */
package ru.melnonor.bin2.templates;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import ru.melnonor.bin2.commands.IndexedCommandData;
import ru.melnonor.bin2.responses.ReadResponseV1;

public class CommandTemplates {

    /**
     * Used only to report a template definition error from the static block.
     */
    private static final Logger logger = Logger.getLogger("CommandTemplates");

    /**
     * Keyed by the short command index; a later template with the same index replaces the earlier
     * one.
     */
    private static Map<Short, CommandTemplate> templates = new HashMap<>();

    static {
        
        // Registration runs in order and stops at the first TemplateException, so every template
        // after a bad field definition stays unregistered.
        try {

            // Each StructureTemplate lists its fields in wire order. Strings are zero-terminated
            // and take from 1 up to size+1 bytes, while numbers take exactly 1, 2 or 4 bytes, so
            // this structure has no fixed length.
            addCommand(new CommandTemplate("LOGIN_SERVER", (short) 1450, (short) 1,
                    new StructureTemplate()
                            .addString(30, "firmware")
                            .addNumber(2, "code")
                            .addString(8, "password")
                            .addString(20, "imei")
                            .addNumber(1, "channel")));

            // 63 is the largest string size StructureTemplate accepts; 64 would throw and end
            // registration here.
            addCommand(new CommandTemplate("SEND_SECURITY_TOKEN", (short) 1455, (short) 1,
                    new StructureTemplate()
                            .addString(63, "token")));

            // A single one-byte field, so a structure-0 block of n bytes decodes into n
            // structures.
            addCommand(new CommandTemplate("TRACKING_MODE", (short) 1458, (short) 1,
                    new StructureTemplate()
                            .addNumber(1, "enable")));

            // Two one-byte fields, 2 bytes per structure.
            addCommand(new CommandTemplate("VR_INPUT_TYPE", (short) 702, (short) 4,
                    new StructureTemplate()
                            .addNumber(1, "mask")
                            .addNumber(1, "type")));

            // 4+1+1+1 gives 7 bytes per structure; polatiry is the map key callers must use.
            addCommand(new CommandTemplate("VR_INPUT_DIGITAL", (short) 703, (short) 4,
                    new StructureTemplate()
                            .addNumber(4, "mask")
                            .addNumber(1, "type")
                            .addNumber(1, "polatiry")
                            .addNumber(1, "duration")));

            // Three one-byte fields, 3 bytes per structure; the next two commands share this
            // layout.
            addCommand(new CommandTemplate("VR_INPUT_ANALOG", (short) 704, (short) 4,
                    new StructureTemplate()
                            .addNumber(1, "mask")
                            .addNumber(1, "type")
                            .addNumber(1, "measurement")));

            // Same 3-byte layout as VR_INPUT_ANALOG under another index.
            addCommand(new CommandTemplate("VR_VR_INPUT_FREQ", (short) 705, (short) 4,
                    new StructureTemplate()
                            .addNumber(1, "mask")
                            .addNumber(1, "type")
                            .addNumber(1, "measurement")));

            addCommand(new CommandTemplate("VR_VR_INPUT_PULSE", (short) 706, (short) 4,
                    new StructureTemplate()
                            .addNumber(1, "mask")
                            .addNumber(1, "type")
                            .addNumber(1, "measurement")));

            // One byte per structure; a structure-0 block of 16 bytes gives structures 1 to 16.
            addCommand(new CommandTemplate("PART_STATE_ALL", (short) 105, (short) 16,
                    new StructureTemplate()
                            .addNumber(1, "state")));

            // 2+2+1 gives 5 bytes per structure.
            addCommand(new CommandTemplate("VR_OUT", (short) 720, (short) 1,
                    new StructureTemplate()
                            .addNumber(2, "allassignment")
                            .addNumber(2, "curassignment")
                            .addNumber(1, "inverse")));

            addCommand(new CommandTemplate("VR_OUT_STATE", (short) 722, (short) 1,
                    new StructureTemplate()
                            .addNumber(1, "state")));

            // Mixes a one-byte number with a string, so structures here have no fixed length.
            addCommand(new CommandTemplate("PART_LOCK", (short) 95, (short) 2,
                    new StructureTemplate()
                            .addNumber(1, "lock")
                            .addString(63, "message")));

            // 1+2+1 gives 4 bytes per structure.
            addCommand(new CommandTemplate("PARTITION", (short) 100, (short) 16,
                    new StructureTemplate()
                            .addNumber(1, "area")
                            .addNumber(2, "code")
                            .addNumber(1, "delay")));

            addCommand(new CommandTemplate("STT_ID", (short) 2000, (short) 5,
                    new StructureTemplate()
                            .addString(30, "param")));

            // 1+1+2+1 gives 5 bytes per structure.
            addCommand(new CommandTemplate("STT_PARTITIONS", (short) 2003, (short) 16,
                    new StructureTemplate()
                            .addNumber(1, "number")
                            .addNumber(1, "state")
                            .addNumber(2, "info")
                            .addNumber(1, "arm")));

            // 2+2+1+1+2+1 gives 9 bytes per structure, e.g. a 27-byte structure-0 block yields
            // structures 1 to 3.
            addCommand(new CommandTemplate("STT_ZONES", (short) 2004, (short) 64,
                    new StructureTemplate()
                            .addNumber(2, "number")
                            .addNumber(2, "zone")
                            .addNumber(1, "area")
                            .addNumber(1, "state")
                            .addNumber(2, "info")
                            .addNumber(1, "type")));

            addCommand(new CommandTemplate("OUT_ATTR", (short) 5000, (short) 2,
                    new StructureTemplate()
                            .addNumber(1, "canControl")
                            .addNumber(1, "type")));

            addCommand(new CommandTemplate("OUT_GET", (short) 5002, (short) 1,
                    new StructureTemplate()
                            .addNumber(1, "state")));

            addCommand(new CommandTemplate("OUT_SET", (short) 5003, (short) 1,
                    new StructureTemplate()
                            .addNumber(1, "state")));

            // Three one-byte fields; values come out as signed Java bytes, so 0xFF reads as -1.
            addCommand(new CommandTemplate("TEMPERATURE_GET", (short) 5010, (short) 1,
                    new StructureTemplate()
                            .addNumber(1, "detector")
                            .addNumber(1, "sensor")
                            .addNumber(1, "temp")));

            // Negative indices are plain short keys; the cast keeps the value as written.
            addCommand(new CommandTemplate("SET_ADDR_RS485", (short) -46, (short) 1,
                    new StructureTemplate()
                            .addNumber(1, "addr")));

            // Three strings read back to back, each ending at its own zero byte.
            addCommand(new CommandTemplate("VER_INFO", (short) 120, (short) 2,
                    new StructureTemplate()
                            .addString(20, "device")
                            .addString(20, "firmware")
                            .addString(10, "memory")));

            // Only simId and operator decode with windows-1251; the other strings use the platform
            // default charset. An unsupported charset name would throw an unchecked exception that
            // the catch below does not handle.
            addCommand(new CommandTemplate("VER_INFO1", (short) 121, (short) 2,
                    new StructureTemplate()
                            .addString(6, "shellConnType")
                            .addString(10, "gsmModemType")
                            .addString(10, "modemFirmware")
                            .addString(20, "imei")
                            .addString(20, "simId", Charset.forName("windows-1251"))
                            .addString(20, "operator", Charset.forName("windows-1251"))));

            addCommand(new CommandTemplate("GSM_SIG_LEV", (short) 122, (short) 2,
                    new StructureTemplate()
                            .addNumber(1, "level")));

            addCommand(new CommandTemplate("GET_PHONE_OVER_SMS", (short) 14, (short) 1,
                    new StructureTemplate()
                            .addString(20, "phone")
                            .addString(6, "ident")));

            addCommand(new CommandTemplate("GEO_ELMETER_CNT_GET", (short) 5020, (short) 1,
                    new StructureTemplate()
                            .addString(20, "serialNum")
                            .addString(10, "t1")
                            .addString(10, "t2")
                            .addString(10, "t3")
                            .addString(10, "t4")));

            // 1+2+2+4+2+2 gives 13 bytes per structure; multi-byte numbers use the buffer's own
            // byte order.
            addCommand(new CommandTemplate("SEND_LBS", (short) 18, (short) 1,
                    new StructureTemplate()
                            .addNumber(1, "lineNum")
                            .addNumber(2, "mcc")
                            .addNumber(2, "mnc")
                            .addNumber(4, "cellid")
                            .addNumber(2, "lac")
                            .addNumber(2, "rxl")));

            addCommand(new CommandTemplate("ESP_INFO", (short) -111, (short) 3,
                    new StructureTemplate()
                            .addString(20, "p1")
                            .addString(20, "p2")
                            .addNumber(1, "p3")));

            // Same field names as MG_GET_NET below, but here the addresses are strings, while
            // there they are 4-byte numbers.
            addCommand(new CommandTemplate("GET_NET", (short) -35, (short) 2,
                    new StructureTemplate()
                            .addNumber(1, "info")
                            .addString(15, "ip")
                            .addString(15, "mask")
                            .addString(15, "router")
                            .addString(15, "dns1")
                            .addString(15, "dns2")));

            // 1 + 5×4 gives 21 bytes per structure.
            addCommand(new CommandTemplate("MG_GET_NET", (short) 10701, (short) 1,
                    new StructureTemplate()
                            .addNumber(1, "info")
                            .addNumber(4, "ip")
                            .addNumber(4, "mask")
                            .addNumber(4, "router")
                            .addNumber(4, "dns1")
                            .addNumber(4, "dns2")));

            addCommand(new CommandTemplate("MG_SIM_IMSI", (short) 10108, (short) 2,
                    new StructureTemplate()
                            .addString(30, "imsi")));

            addCommand(new CommandTemplate("MG_MOBILE_SIG_LEVEL", (short) 10110, (short) 1,
                    new StructureTemplate()
                            .addNumber(1, "level")));

            addCommand(new CommandTemplate("MG_SIM_ACTIVE", (short) 10112, (short) 1,
                    new StructureTemplate()
                            .addNumber(1, "simNum")));

            // Two strings then two bytes; each string's terminator decides where the next field
            // starts.
            addCommand(new CommandTemplate("MG_ESP_INFO_CLIENT", (short) 10722, (short) 2,
                    new StructureTemplate()
                            .addString(20, "mac")
                            .addString(20, "ip")
                            .addNumber(1, "connected")
                            .addNumber(1, "level")));

        } catch (TemplateException ex) {
            // Logged at SEVERE and swallowed, so class loading still succeeds with only the
            // templates registered before the failure; parseCommands then rejects the missing
            // indices as unknown.
            logger.log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Decodes every block in order and returns one ParsedCommand per block. An unknown index or a
     * decoding error aborts the whole call, and the partly filled list is not returned. An empty
     * response gives an empty list.
     */
    public static List<ParsedCommand> parseCommands(ReadResponseV1 r) throws TemplateException {
        List<ParsedCommand> parsed = new ArrayList<>();
        for (IndexedCommandData d : r.getIndexedCommands()) {
            CommandTemplate templ = templates.get(d.getCommandIndex());
            if (null == templ) {
                throw new TemplateException("unknown command index: " + d.getCommandIndex());
            } else {
                ParsedCommand cmd = templ.makeCommand();
                // The command is listed before its structures are decoded; applyStructure fills
                // the same structure list the command holds.
                parsed.add(cmd);
                cmd.getTemplate().applyStructure(cmd, d);
            }
        }
        return parsed;
    }

    /**
     * Overwrites any template already registered under the same index.
     */
    public static void addCommand(CommandTemplate templ) {
        templates.put(templ.getIndex(), templ);
    }
}
