/*
 * Adds recording of one value repeated several times to the JDK double statistics.
 */
package ru.melnonor.stat;

import java.util.DoubleSummaryStatistics;
import java.util.stream.DoubleStream;

public class DoubleSummaryStatisticsEx extends DoubleSummaryStatistics {

	public void acceptN(double value, int n) {
		// Each copy goes through accept; an n of zero adds nothing and a negative n throws.
		DoubleStream.generate(() -> value).limit(n).forEach(this);
	}

}
