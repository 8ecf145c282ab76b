package ru.melnonor.jxany;

import java.util.Collection;
import java.util.Map;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Превращает вложенные Map и Collection в подлежащие XML типы
 * (XMap и XCollection).
 */
public final class JXAnyAdapter extends XmlAdapter<Object, Object> {

    @Override
    public Object unmarshal(Object v) throws Exception {
        // Values produced by JAXB are converted, so nested maps and collections come back as XMap
        // and XCollection.
        return xmlizeNestedStructure(v);
    }

    /**
     * Each call returns a new array, so a caller may change it without affecting others.
     */
    public static Class<?>[] getXmlClasses() {
        return new Class<?>[] { XMap.class, XEntry.class, XCollection.class };
    }

    @Override
    public Object marshal(Object v) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Если коллекция или карта, конвертирует её в подлежащие XML типы и
     * возвращает. Иначе, просто возвращает сам же объект.
     * 
     * @param input
     *            любой попало объект
     * @return корректный для XML объект
     */
    public static Object xmlizeNestedStructure(Object input) {
        // Map is tested before Collection, so an object that is both becomes an XMap here.
        if (input instanceof Map) {
            return xmlizeNestedMap((Map<?, ?>) input);
        }
        if (input instanceof Collection) {
            return xmlizeNestedCollection((Collection<?>) input);
        }
        return input;
    }

    public static XMap xmlizeNestedMap(Map<?, ?> input) {
        XMap ret = new XMap();
        // Keys are converted as well as values, so a Map key becomes an XMap key. Order follows
        // the input's iteration order.
        for (Map.Entry<?, ?> e : input.entrySet()) {
            ret.put(xmlizeNestedStructure(e.getKey()), xmlizeNestedStructure(e.getValue()));
        }
        return ret;
    }

    public static XCollection xmlizeNestedCollection(Collection<?> input) {
        XCollection ret = new XCollection();
        for (Object entry : input) {
            ret.add(xmlizeNestedStructure(entry));
        }
        return ret;
    }

}
