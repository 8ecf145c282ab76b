/*
 * Empty class with no members; files that import java.util.Date use that type instead.
 */
package ru.melnonor.idp.protocol.csd;

public class Date {
}
