/*
 * Keeps key-value pairs as XEntry objects in a LinkedHashSet, which preserves insertion order, for
 * JAXB to write as "entry" elements. put converts nested Map and Collection values into XMap and
 * XCollection, recursively, and leaves keys as given.
 */
package ru.melnonor.jxany;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlType(name="map")
@XmlRootElement(name="map")
@XmlJavaTypeAdapter(JXAnyAdapter.class)
@XmlSeeAlso({XEntry.class,XCollection.class})
public final class XMap extends XAny {
    // Without a name, the wrapper element takes its name from the property, "entries".
    @XmlElementWrapper
    @XmlElement(name="entry")
    private Set<XEntry> entries = new LinkedHashSet<XEntry>();   // накапливающий все пары ключ-значение

    public XMap() {
    }
    
    public XMap(Map<?,?> request) {
        for (Map.Entry<? extends Object, ? extends Object> entry : request.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }
    
    /**
     * Добавляет пару ключ-значение в сам себя. Если value является коллекцией
     * или картой, сначала конвертирует их в JAXB-подлежащие типы.
     */
    public void put(Object key, Object value) {
        if (value instanceof Map) {
            XMap xmap = new XMap();
            // The placeholder pair is added first and filled afterwards, so it keeps the order in
            // which the key was put.
            put(key, xmap);
            Map<?, ?> inner = (Map<?, ?>) value;
            for (Map.Entry<?, ?> e : inner.entrySet()) {
                xmap.put(e.getKey(), e.getValue());
            }
            return;
        }

        // Collection values go through XCollection.add, so maps inside lists are converted too.
        // For example, put("k", List.of("x", Map.of("a", "1"))) stores k with an XCollection of
        // "x" and an XMap that has a=1.
        if (value instanceof Collection) {
            XCollection xcol = new XCollection();
            put(key, xcol);
            Collection c = (Collection<?>) value;
            for (Object o : c) {
                xcol.add(o);
            }
            return;
        }
        
        // put never looks for an existing key, so a second put with the same key adds another
        // pair. Keys are not converted, unlike in JXAnyAdapter.xmlizeNestedMap.
        this.entries.add(new XEntry(key, value));
    }
}
