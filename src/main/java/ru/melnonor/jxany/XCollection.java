/*
 * Holds the items of a collection in insertion order so JAXB can write them as "item" elements
 * inside an "items" wrapper. add turns every nested Map or Collection into an XMap or XCollection,
 * recursively, so only those types and plain values are ever stored.
 */
package ru.melnonor.jxany;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(name="collection")
@XmlRootElement(name="collection")
@XmlSeeAlso({XEntry.class, XMap.class})
public final class XCollection extends XAny {
    @XmlElementWrapper(name="items")
    @XmlElement(name="item")
    public Collection collection = new LinkedList();  // накапливающий все элементы коллекции
    
    public XCollection() {
    }
    
    // Copies through add, so nested structures are converted; a null argument throws
    // NullPointerException in the for-each.
    public XCollection(Collection col) {
        for (Object o : col) {
            add(o);
        }
    }
    
    /**
     * Добавляет значение в сам себя. Если value является коллекцией или
     * картой, сначала конвертирует их в JAXB-подлежащие типы.
     */
    public void add(Object value) {
        if (value instanceof Map) {
            XMap xmap = new XMap();
            // The new XMap is appended before it is filled, so it keeps the position of the
            // original map. Filling it afterwards still shows in the list, because the same object
            // is the one stored.
            add(xmap);
            Map<?, ?> inner = (Map<?, ?>) value;
            for (Map.Entry<?, ?> e : inner.entrySet()) {
                xmap.put(e.getKey(), e.getValue());
            }
            return;
        }
        if (value instanceof Collection) {
            XCollection xcol = new XCollection();
            add(xcol);
            Collection c = (Collection<?>) value;
            for (Object o : c) {
                xcol.add(o);
            }
            return;
        }
        // All other values, null included, are stored unchanged.
        collection.add(value);
    }
}
