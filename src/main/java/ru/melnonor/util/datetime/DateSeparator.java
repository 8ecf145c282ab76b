/*
 * Splits time spans into consecutive pieces aligned to Calendar field boundaries in a given time
 * zone. The core separate finds the first boundary after the start with DateUtils.ceiling and
 * emits the partial piece up to it. It then steps a Calendar one field unit at a time, clipping
 * the last piece to the end. The collection forms run this on each span in iteration order and
 * concatenate the pieces.
 */
package ru.melnonor.util.datetime;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang3.time.DateUtils;

public class DateSeparator {
    
    /**
     * Разделяет временной диапазон на полные периоды. Например :
     * 
     * Аргументы метода
     * begin = 2012-12-01 15:11:00
     * end = 2012-12-05 10:35:00
     * field = Calendar.DAY_OF_MONTH (сутки)
     * 
     * Результат 5 отдельных диапазонов.
     * 
     * 
     * With the DateUtils.round() & truncate() methods, you can pick a particular Calendar field to truncate or round to.
     *
     *  The truncate(Date,int) method:
     *  - Jul 28 2002 02:31:26 with Calendar.DATE == Jul 28 2002 00:00:00
     *  - Jul 28 2002 14:31:26 with Calendar.DATE == Jul 28 2002 00:00:00
     *  - Jul 28 2002 14:31:26 with Calendar.MINUTE == Jul 28 2002 14:31:00
     *
     * The round(Date,int) method:
     *  - Jul 28 2002 02:31:26 with Calendar.DATE == Jul 28 2002 00:00:00
     *  - Jul 28 2002 14:31:26 with Calendar.DATE == Jul 29 2002 00:00:00
     *  - Jul 28 2002 14:31:26 with Calendar.MINUTE == Jul 28 2002 14:31:00
     *  - Jul 28 2002 14:31:26 with Calendar.MONTH == Aug 01 2002 00:00:00
     * 
     * 
     * @param begin 
     * @param end
     * @param tz
     * @param field
     * @return 
     */
    public static List<DateRange> separate(final Date begin, final Date end, final TimeZone tz, int field) {
        final List<DateRange> ret = new ArrayList<DateRange>();
        
        // Equal begin and end pass this check; only a reversed span throws.
        if (begin.after(end)) {
            throw new IllegalArgumentException("End date must be after begin date. Begin: "+begin+" End: "+end);
        }

        Calendar cal = Calendar.getInstance(tz);
        cal.setTime(begin);
        // cal now holds the first field boundary at or after begin, computed in tz, and serves as
        // the moving cursor below.
        cal = DateUtils.ceiling(cal, field);

        // The first piece is added before the loop, so the result always holds at least one range;
        // when end comes before the boundary, this single piece is the whole span.
        ret.add(new DateRange(begin, end.before(cal.getTime()) ? end : cal.getTime()));

        // Worked case for DAY_OF_MONTH with begin 15:11 on day 1 and end 10:35 on day 5. The first
        // piece ends at day 2 00:00. The loop then adds days 2–3, 3–4 and 4–5, plus day 5
        // 00:00–10:35. The cursor then sits at day 6, which is not before end, so the loop stops
        // after five pieces.
        while (cal.getTime().before(end)) {
            final Date from = cal.getTime();
            // The step uses the same field id as the ceiling, so every later piece is one whole
            // unit of that field until the clipped last one.
            cal.add(field, 1);
            ret.add(new DateRange(from, cal.getTime().before(end) ? cal.getTime() : end));
        }
    
        return ret;
    }
    
    /**
     * Pieces of each span are appended in the collection's iteration order; a reversed span throws
     * and the partial list is dropped.
     */
    public static List<DateRange> separate(final Collection<DateRange> dates, final TimeZone tz, final int field) {
        final List<DateRange> ret = new ArrayList<DateRange>();

        for (DateRange dr : dates) {
            ret.addAll(separate(dr.getFrom(), dr.getTo(), tz, field));
        }
        
        return ret;
    }
    
    /**
     * Same as the three-argument form with Calendar.DAY_OF_MONTH, which is the same constant as
     * Calendar.DATE.
     */
    public static List<DateRange> separate(final Collection<DateRange> dates, final TimeZone tz) {
        final List<DateRange> ret = new ArrayList<DateRange>();

        for (DateRange dr : dates) {
            ret.addAll(separate(dr.getFrom(), dr.getTo(), tz, Calendar.DAY_OF_MONTH));
        }
        
        return ret;
    }
    
    
    
    public static void main1( String[] args ) throws ParseException {
    
        // Offset 126 minutes gives 2 hours and 6 minutes, so the zone ID becomes GMT+02:06.
        int timezoneoffset = 126;
        int absoffset = (timezoneoffset >= 0) ? timezoneoffset : -timezoneoffset;
        int hours = absoffset/60;
        int minutes = absoffset%60;
        String tzName = "GMT";
        String tmp = ""+((hours<10) ? ("0"+hours) : hours)+":"+((minutes<10) ? ("0"+minutes) : minutes);
        tzName += (timezoneoffset > 0) ? "+"+tmp : "-"+tmp;
        final TimeZone tz1 = TimeZone.getTimeZone(tzName);            

        System.out.println(tzName+" -> "+tz1);

        DateFormat df = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
        
        final Date start = df.parse("2012-11-16 10:53:00");        
        final Date end = df.parse("2012-11-19 20:00:00");
        
        // Prints the sample span cut into hour pieces in that zone.
        System.out.println(""+separate(start, end, tz1, Calendar.HOUR));
        
    }
    
    
    public static void main( String[] args ) throws ParseException {
    
        DateFormat df = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );

        final Collection<DateRange> drl = new ArrayList<DateRange>();

        drl.add(new DateRange(df.parse("2012-11-01 11:00:00"), df.parse("2012-11-01 15:00:00")));
        drl.add(new DateRange(df.parse("2012-11-01 16:00:00"), df.parse("2012-11-01 20:00:00")));
        
        // Offset 240 gives GMT+04:00; both sample spans are then cut by day and printed as one
        // list.
        int timezoneoffset = 240;
        int absoffset = (timezoneoffset >= 0) ? timezoneoffset : -timezoneoffset;
        int hours = absoffset/60;
        int minutes = absoffset%60;
        String tzName = "GMT";
        String tmp = ""+((hours<10) ? ("0"+hours) : hours)+":"+((minutes<10) ? ("0"+minutes) : minutes);
        tzName += (timezoneoffset > 0) ? "+"+tmp : "-"+tmp;
        final TimeZone tz1 = TimeZone.getTimeZone(tzName);            

        System.out.println(tzName+" -> "+tz1);
        
        System.out.println(""+separate(drl, tz1, Calendar.DATE));
        
    }
}
