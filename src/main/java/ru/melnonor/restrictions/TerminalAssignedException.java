/*
 * An unchecked exception with no message or fields, signalling only through its type.
 */
package ru.melnonor.restrictions;

public class TerminalAssignedException extends RuntimeException {}
