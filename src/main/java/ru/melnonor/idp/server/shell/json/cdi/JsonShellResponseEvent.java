/*
 * Declares a separate runtime CDI qualifier; only beans, events and observers marked with this one
 * are matched to each other.
 */
package ru.melnonor.idp.server.shell.json.cdi;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.inject.Qualifier;

@Qualifier
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD, ElementType.TYPE})
public @interface JsonShellResponseEvent {
}
