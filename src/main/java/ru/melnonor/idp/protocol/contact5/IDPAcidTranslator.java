/*
 * Looks up a replacement event code for a device code and alarm flag in an IDPTranslationTable,
 * keying the table with the code.1 or code.3 form from AcidEncoder.
 */
package ru.melnonor.idp.protocol.contact5;

import java.util.logging.Level;
import java.util.logging.Logger;

import ru.melnonor.idp.connector.translation.IDPTranslationTable;

/*
 Трансляция кодов событий
 */
public class IDPAcidTranslator {

    private static final Logger logger = Logger.getLogger("ru.melnonor.idp.server.IDPAcidTranslator");

    private final IDPTranslationTable translationTable;

    public IDPAcidTranslator(IDPTranslationTable translationTable) {
        this.translationTable = translationTable;
    }

    public boolean canTranslate(int code, boolean alarm) {
        return translationTable.canTranslate(encode(code, alarm));
    }

    /*
     Транслирует и кодирует в код события АСИД
     */
    public AcidEncoder.AcidCode translate(int code, boolean alarm) {
        String encoded = encode(code, alarm);
        // There are three outcomes: null when the table has no entry, a drop-marked code when the
        // entry maps to null, and otherwise the decoded translation.
        if (translationTable.canTranslate(encoded)) {
            String t = translationTable.translate(encoded);
            if (t == null) {
                //код события скрыт: возвращается код с пометкой drop
                return new AcidEncoder.AcidCode();
            }
            return decode(t);
        }
        return null;
    }

    private String encode(int code, boolean alarm) {
        return AcidEncoder.encode(code, alarm);
    }

    private AcidEncoder.AcidCode decode(String code) {
        // Decoding failures are logged and returned as null, as are qualifiers other than 1 or 3,
        // so callers see them the same as a missing entry.
        try {
            return AcidEncoder.decode(code);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "unable to decode acid: [" + code + "]", e);
            return null;
        }
    }
}
