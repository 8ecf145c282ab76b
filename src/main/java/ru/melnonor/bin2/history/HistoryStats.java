/*
 * Holds a range of record ids as two public ints, both starting at 0.
 */
package ru.melnonor.bin2.history;

public class HistoryStats {
	public int fromId = 0;
	public int toId = 0;
}
