package ru.melnonor.idp.commands.responses;

/**
 * Базовый класс ответов на запросы ИДП
 *
 */
public class IDPResponse {

    /**
     * This class holds no state; subclasses carry the response data.
     */
    public IDPResponse() {
    }

}
