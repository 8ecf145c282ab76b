package ru.melnonor.jxany;

import java.util.Collection;
import java.util.Map;

public class XAny {
    /**
     * Превращает аргумент функции в XML-элемент (XMap или XCollection) если
     * тип аргумента ему соответствует; иначе, просто возвращает аргумент.
     *
     * @param  entity  Map или Collection, подлежащие подключению к XML.
     * @return wrapped XML-capable Map или Collection, или просто entity. Рекомендуется кастить в возвращаемое значение.
     */
    public static Object wrap(Object entity) {
        // Collection is tested first, the opposite of xmlizeNestedStructure, so an object that is
        // both becomes an XCollection here.
        if (entity instanceof Collection) {
            return new XCollection((Collection<?>) entity);
        }
        if (entity instanceof Map) {
            return new XMap((Map<?, ?>) entity);
        }
        return entity;
    }
}
