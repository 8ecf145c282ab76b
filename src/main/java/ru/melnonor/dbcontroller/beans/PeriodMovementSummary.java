/*
 * Accumulates distance, moving time, parking time, top speed and the movement start and end over a
 * period, and merges partial summaries into one through append. Totals are summed. Average speed
 * is recomputed from the merged distance and moving time rather than averaging the two averages.
 * Start and end widen to cover both inputs.
 */
package ru.melnonor.dbcontroller.beans;

public class PeriodMovementSummary 
{	
	private double distInKm; 		 // total distance in km
	private double moveTimeInSec;    // total move time in sec
	private double parkTimeInSec;    // total park time in sec
	private double avgSpeedInKmh;    // in km/h
	private double maxSpeedInKmh;    // in km/h
	/**
	 * Movement start; append treats 0 as unset, so 0 never wins the minimum.
	 */
	private long moveStart;
	/**
	 * Movement end; append keeps the larger value, so an unset 0 is replaced by any positive end.
	 */
	private long moveEnd;
	
	/**
	 * Merges another summary into this one; a zero move start counts as unset.
	 */
	public void append(PeriodMovementSummary pms)
	{
		// pms must not be null, since its fields are read directly.
		this.distInKm += pms.distInKm;
		this.moveTimeInSec += pms.moveTimeInSec;
		this.parkTimeInSec += pms.parkTimeInSec;
		// Derived from the running totals. For example, 30 km over 1800 s gives 30 / (1800 / 3600)
		// = 60 km/h. Zero moving time yields 0 instead of dividing by zero.
		this.avgSpeedInKmh = this.moveTimeInSec != 0.0 ? this.distInKm / (this.moveTimeInSec / 3600.0) : 0.0;
		this.maxSpeedInKmh = Math.max(this.maxSpeedInKmh, pms.maxSpeedInKmh);
		// Keeps the earliest nonzero start. Starts of 0 and 1000 give 1000, not 0; starts of 500
		// and 1000 give 500. If pms's start is 0, this start is left as is.
		if(this.moveStart != 0L && pms.moveStart != 0L)
			this.moveStart = Math.min(this.moveStart, pms.moveStart);
		else if(this.moveStart == 0L && pms.moveStart != 0L)
			this.moveStart = pms.moveStart;
		// A plain max is enough here, because an unset end of 0 loses to any positive end.
		this.moveEnd = Math.max(this.moveEnd, pms.moveEnd);
	}

	public long getMoveEnd() {
		return moveEnd;
	}

	public void setMoveEnd(long moveEnd) {
		this.moveEnd = moveEnd;
	}

	public long getMoveStart() {
		return moveStart;
	}

	public void setMoveStart(long moveStart) {
		this.moveStart = moveStart;
	}

	public double getAvgSpeedInKmh() {
		return avgSpeedInKmh;
	}

	public void setAvgSpeedInKmh(double avgSpeedInKmh) {
		this.avgSpeedInKmh = avgSpeedInKmh;
	}

	public double getDistInKm() {
		return distInKm;
	}

	public void setDistInKm(double distInKm) {
		this.distInKm = distInKm;
	}

	public double getMaxSpeedInKmh() {
		return maxSpeedInKmh;
	}

	public void setMaxSpeedInKmh(double maxSpeedInKmh) {
		this.maxSpeedInKmh = maxSpeedInKmh;
	}

	public double getMoveTimeInSec() {
		return moveTimeInSec;
	}

	public void setMoveTimeInSec(double moveTimeInSec) {
		this.moveTimeInSec = moveTimeInSec;
	}

	public double getParkTimeInSec() {
		return parkTimeInSec;
	}

	public void setParkTimeInSec(double parkTimeInSec) {
		this.parkTimeInSec = parkTimeInSec;
	}

}
