/*
 * Wraps the generic Range of Date values with from/to accessors and static helpers for lists of
 * spans. Intersection copies bounds into plain Range objects and lets Range find the overlap. It
 * rewraps each non-empty result as a new DateRange, and the list forms sort their output with
 * DateRangeComparator. join folds a collection through Range.join. uniteRanges merges list
 * neighbours only where one ends at the exact instant the next starts. getRangeKey turns the start
 * into a bucket key by truncating it to a Calendar field in a time zone.
 */
package ru.melnonor.util.datetime;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.time.DateUtils;

import ru.melnonor.util.Range;

public class DateRange extends Range<Date> {

    public DateRange(final Date from, final Date to) {
        super(from, to);
    }
    
    public DateRange(final long from, final long to) {
        this(new Date(from), new Date(to));
    }
    
    public Date getFrom() {
        return getLowerBound();
    }
    
    public Date getTo() {
        return getUpperBound();
    }
    
    public void setFrom(final Date from) {
        setLowerBound(from);
    }
    
    public void setTo(final Date to) {
        setUpperBound(to);
    }
    
    /**
     * Difference in milliseconds between the upper and lower bound, or 0 when either bound is
     * null; the subtraction is not clamped, so a reversed span gives a negative value.
     */
    public long getDurationMsec() {
        return (getUpperBound() != null && getLowerBound() != null) ? getUpperBound().getTime() - getLowerBound().getTime() : 0;
    }
    
    public Long getRangeKey(final TimeZone tz) {
        return getRangeKey(tz, Calendar.DATE);
    }
    
    /**
     * Returns the epoch milliseconds of the start of the period that holds getFrom() in tz, with a
     * null field meaning Calendar.DATE. For example, a start of 11:00 in GMT+04:00 truncated to
     * DATE gives local midnight, which is 20:00 UTC of the previous day, so all ranges starting on
     * that local day share one key.
     */
    public Long getRangeKey(final TimeZone tz, final Integer field) {
        final Integer fId;
        if (field == null) {
            fId = Calendar.DATE;
        } else {
            fId = field;
        }
        Calendar cal = Calendar.getInstance(tz);
        cal.setTime(getFrom());
        cal = DateUtils.truncate(cal, fId);
        return cal.getTime().getTime();
    }

    /**
     * Объединяет 2 диапазона дат
     * 
     * @param other
     * @return 
     */
    @Override
    public DateRange join(final Range<Date> other) {
        // Range computes the union, and its bounds are copied into a new DateRange so callers keep
        // the subtype; this object is not changed by this step.
        final Range<Date> s = super.join(other);
        return new DateRange(s.getLowerBound(), s.getUpperBound());
    }
    
    /**
     * Вычисляет пересечение диапазонов
     * 
     * @param di1
     * @param di2
     * @return 
     */
    public static DateRange intersect(final DateRange di1, final DateRange di2) {
        // Both arguments are copied into plain Range objects so Range.intersect runs on the base
        // type; an empty overlap gives null, not an empty DateRange, so callers must check for
        // null.
        final Range<Date> intersect = new Range<>(di2.getFrom(),di2.getTo()).intersect(new Range<>(di1.getFrom(),di1.getTo()));
        return !intersect.isEmpty() ? new DateRange(intersect.getLowerBound(), intersect.getUpperBound()) : null;
    }
    
    
    /**
     * Goes through the list-by-list form, so the result holds only non-empty overlaps and comes
     * back sorted.
     */
    public static List<DateRange> intersect(final DateRange dr, final List<DateRange> ranges) {
        return intersect(Arrays.asList(new DateRange[]{dr}), ranges);
    }
    
    /**
     * Пересечение двух списков DateRange.
     * 
     * Сложность O(mn)
     * 
     * @param l1 Первый список DateRange
     * @param l2 Второй список DateRange
     * @return Пересечение двух списков DateRange
     */
    public static List<DateRange> intersect(final List<DateRange> l1, final List<DateRange> l2) {
        // Every pair is tested, m × n calls in all; overlaps produced by different pairs stay
        // separate entries and are not merged here.
        final List<DateRange> ret = new ArrayList<>();
        for (DateRange di1 : l1) {
            for (DateRange di2 : l2) {
                final DateRange intersect = intersect(di1, di2);
                if (intersect != null) {
                    ret.add(intersect);
                }
            }
        }
        Collections.sort(ret, new DateRangeComparator());
        return ret;
    }
    
    /**
     * Folds left to right through join: an empty collection gives null, and a single element comes
     * back as the same object, not a copy.
     */
    public static DateRange join(final Collection<DateRange> ranges) {
        DateRange join = null;
        for (DateRange dr : ranges) {
            join = join != null ? join.join(dr) : dr;
        }
        return join;
    }

	/**
	 * Объединить рядом стоящие диапазоны
	 *
	 * @param listIn Исходный список сегментов; объединяются только соседние в списке сегменты
	 * @return listOut Список объединенных сегментов
	 */
	public static List<DateRange> uniteRanges( final List<DateRange> listIn ) {
		// Null or empty input is returned as it is; otherwise each output element is a fresh
		// DateRange, so the caller's objects are not modified.
		if ( listIn != null && !listIn.isEmpty() ) {
			final List<DateRange> listOut = new ArrayList<>();
			for ( DateRange dr : listIn ) {
				if ( listOut.isEmpty() ) { // Добавляем первый элемент
					listOut.add( new DateRange( dr.getFrom(), dr.getTo() ) );
				} else {
					final int iLast = listOut.size() - 1;
					// Merging needs the last output end and the next start to be equal to the
					// millisecond; overlapping or gapped neighbours, and touching ranges not
					// adjacent in the list, stay separate.
					if ( listOut.get( iLast ).getTo().equals( dr.getFrom() ) ) {
						// Replaces the last entry with its start and this segment's end, so a run
						// of three or more touching segments collapses into one range.
						listOut.set( iLast, new DateRange( listOut.get( iLast ).getFrom(), dr.getTo() ) ); // Изменяем конец диапазона
					} else {
						listOut.add( new DateRange( dr.getFrom(), dr.getTo() ) );
					}
				}
			}
			return listOut;
		}
		return listIn;
	}
    
    public static void main_1(String[] args) {
        try {
            int timezoneoffset = 240;
            // Turns an offset in minutes into a zone ID: 240 gives 4 hours and 0 minutes, so
            // tzName becomes GMT+04:00.
            int absoffset = (timezoneoffset >= 0) ? timezoneoffset : -timezoneoffset;
            int hours = absoffset / 60;
            int minutes = absoffset % 60;
            String tzName = "GMT";
            String tmp = "" + ((hours < 10) ? ("0" + hours) : hours) + ":" + ((minutes < 10) ? ("0" + minutes) : minutes);
            tzName += (timezoneoffset > 0) ? "+" + tmp : "-" + tmp;
            final TimeZone tz1 = TimeZone.getTimeZone(tzName);
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            DateRange dr = new DateRange(df.parse("2012-11-01 11:00:00"), df.parse("2012-11-01 15:00:00"));
            System.out.println("" + new Date(dr.getRangeKey(tz1)));
        } catch (ParseException ex) {
            Logger.getLogger("DateRange").log(Level.SEVERE, null, ex);
        }
    }

	public static void main( String[] args ) {
		try {
			final DateFormat df = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
			// Seven one-day segments: the first two touch, the third stands alone, the next three
			// touch and the last stands alone, so uniteRanges returns four ranges.
			final List<DateRange> listIn = Arrays.asList( new DateRange[]{ // Сегменты на интервале
				new DateRange( df.parse( "2016-06-01 00:00:00" ), df.parse( "2016-06-02 00:00:00" ) ),
				new DateRange( df.parse( "2016-06-02 00:00:00" ), df.parse( "2016-06-03 00:00:00" ) ),
				new DateRange( df.parse( "2016-06-04 00:00:00" ), df.parse( "2016-06-05 00:00:00" ) ),
				new DateRange( df.parse( "2016-06-06 00:00:00" ), df.parse( "2016-06-07 00:00:00" ) ),
				new DateRange( df.parse( "2016-06-07 00:00:00" ), df.parse( "2016-06-08 00:00:00" ) ),
				new DateRange( df.parse( "2016-06-08 00:00:00" ), df.parse( "2016-06-09 00:00:00" ) ),
				new DateRange( df.parse( "2016-06-10 00:00:00" ), df.parse( "2016-06-11 00:00:00" ) ),
			} );
			System.out.println(" === In = " + listIn);
			for ( DateRange dr : listIn ) {
				System.out.println( df.format(dr.getFrom()) + " ... " + df.format(dr.getTo()) );
			}
			final List<DateRange> listOut = DateRange.uniteRanges( listIn );
			System.out.println(" === Out = " + listOut);
			for ( DateRange dr : listOut ) {
				System.out.println( df.format(dr.getFrom()) + " ... " + df.format(dr.getTo()) );
			}

		} catch ( Exception ex ) {
			Logger.getLogger( "DateRange" ).log( Level.SEVERE, null, ex );
		}
	}
}
