/*
 * Pulls single values out of device read responses. Each method rewinds the first indexed
 * command's data, parses the response with CommandTemplates and scans for the command with a given
 * index. A fallback is returned when the input is not a ReadResponseV1, when no command matches,
 * or when parsing throws a TemplateException, which is logged.
 */
package ru.melnonor.idp.firmware;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import ru.melnonor.bin2.commands.IndexedCommandData;
import ru.melnonor.bin2.protocol.Utils;
import ru.melnonor.bin2.responses.ReadResponseV1;
import ru.melnonor.bin2.templates.CommandTemplates;
import ru.melnonor.bin2.templates.ParsedCommand;
import ru.melnonor.bin2.templates.ParsedStructure;
import ru.melnonor.bin2.templates.TemplateException;

public class FirmwareCmdHelper {

    private static final Logger LOG = Logger.getLogger(FirmwareCmdHelper.class.getName());

    static byte getRS485addressFromResponse(Object data) {
        // -1 is the value returned when no address command is found or parsing fails.
        byte res = (byte) ((byte) -1);
        if (data instanceof ReadResponseV1) {
            try {
                ReadResponseV1 r = (ReadResponseV1) data;
                IndexedCommandData icd = (IndexedCommandData) r.getIndexedCommands().get(0);
                // Rewinding first lets parsing start from the beginning of the payload even if it
                // was read before.
                icd.getData().rewind();
                List<ParsedCommand> parsed = CommandTemplates.parseCommands((ReadResponseV1) data);
                for (ParsedCommand p : parsed) {
                    if (p.getIndex() != -46 /*0xD2*/) {
                        continue;
                    }
                    ParsedStructure struct = (ParsedStructure) p.getStructures().get(0);
                    res = (Byte) struct.get("addr");
                    return res;
                }
            } catch (TemplateException ex) {
                LOG.log(Level.SEVERE, null, ex);
            }
        }
        return res;
    }

    static String getVersionFromVerInfoResponse(Object data) {
        String res = null;
        if (data instanceof ReadResponseV1) {
            try {
                ReadResponseV1 r = (ReadResponseV1) data;
                IndexedCommandData icd = (IndexedCommandData) r.getIndexedCommands().get(0);
                icd.getData().rewind();
                List<ParsedCommand> parsed = CommandTemplates.parseCommands((ReadResponseV1) data);
                for (ParsedCommand p : parsed) {
                    if (p.getIndex() != 120 /*0x78*/) {
                        continue;
                    }
                    ParsedStructure struct = (ParsedStructure) p.getStructures().get(0);
                    res = (String) struct.get("firmware");
                    // The optional second structure carries a device string whose tail after the
                    // first four characters is the bootloader version; e.g. "ABCD00002.003" gives
                    // "00002.003", while four or fewer characters keep the default "00001.001".
                    struct = p.getStructures().size() > 1 ? (ParsedStructure) p.getStructures().get(1) : null;
                    String bootloader = "00001.001";
                    if (struct != null) {
                        String tmp = (String) struct.get("device");
                        if (tmp != null && tmp.length() > 4) {
                            bootloader = tmp.substring(4);
                        }
                    }
                    res = res + " " + bootloader;
                    break;
                }
            } catch (TemplateException ex) {
                LOG.log(Level.SEVERE, null, ex);
            }
        }
        // When no 0x78 command was found, res is still null here; otherwise it is the firmware and
        // bootloader versions joined by a space.
        return Utils.prepareRev(res);
    }
}
