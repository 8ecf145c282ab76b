/*
 * Lookup table built from Translation entities that maps each translateFrom value to its
 * translateTo value; keys not in the table pass through unchanged.
 */
package ru.melnonor.idp.connector.translation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.melnonor.idp.entities.Translation;

public class IDPTranslationTable {

    private final Map<String, String> map = new HashMap<>();

    public IDPTranslationTable(final List<Translation> list) {
        // If two entries share a translateFrom key, the later one in the list replaces the earlier
        // one.
        for (Translation t : list) {
            map.put(t.getTranslationPK().getTranslateFrom(), t.getTranslateTo());
        }
    }

    public String translate(final String from) {
        // With the single entry "A" to "B", translate("A") returns "B" and translate("C") returns
        // "C".
        return map.getOrDefault(from, from);
    }

    public boolean canTranslate(final String from) {
        return map.containsKey(from);
    }

    @Override
    public String toString() {
        return "IDPTranslationTable{" + "map=" + map + '}';
    }
}
