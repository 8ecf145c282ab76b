/*
 * Holds one key and one value as JAXB elements; either may be any object, including XMap or
 * XCollection.
 */
package ru.melnonor.jxany;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Пара ключ-значение внутри XMap.
 */
@XmlType(name="entry")
@XmlRootElement(name="entry")
@XmlSeeAlso({XMap.class, XCollection.class})
public final class XEntry extends XAny {
    @XmlElement
    public Object key;
    @XmlElement
    public Object value;

    // JAXB needs this no-argument constructor when it unmarshals.
    public XEntry() {
    }

    public XEntry(Object key, Object value) {
        this.key = key;
        this.value = value;
    }
}
