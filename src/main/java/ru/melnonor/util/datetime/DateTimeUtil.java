/*
 * Static helpers for zone-aware arithmetic on java.util.Date: day, week and month bounds,
 * previous-period ranges, zone shifting, fixed-pattern parsing and formatting, readable durations
 * and weekday tests. Most methods build a fresh Calendar, point it at the given zone and instant,
 * then set or add fields, so calls share no state. The range builders combine midnight, monday,
 * nextMonday and startOfMonth into DateRange objects. Offsets in minutes become zone IDs through
 * getTimeZone, and contains walks a sorted list with a cursor the caller keeps.
 */
package ru.melnonor.util.datetime;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DateTimeUtil {
    
    public static DateRange yesterday(final Date d, final TimeZone tz) {
        final DateRange r = day(d,tz);
        // Subtracts exactly 86 400 000 ms, 24 hours, from each bound of the current day, not one
        // calendar day.
        return new DateRange(new Date(r.getFrom().getTime()-86400000L), new Date(r.getTo().getTime()-86400000L));
    }
    
    public static DateRange prevWeek(final Date d, final TimeZone tz) {
        final Date start = monday(d,tz);
        final Date end = nextMonday(d,tz);
        final DateRange r = new DateRange(start, end);
        // The current week runs from monday to nextMonday; both bounds then move back 604 800 000
        // ms, which is 7 × 24 hours.
        return new DateRange(new Date(r.getFrom().getTime()-604800000L), new Date(r.getTo().getTime()-604800000L));
    }
    
    public static DateRange prevMonth(final Date d, final TimeZone tz) {
        // to is the start of d's month; 24 hours before it lies on the last day of the previous
        // month, whose month start becomes from. For d on the 15th, the range runs from the 1st of
        // the previous month to the 1st of d's month, both at 00:00 in tz.
        final Date to = startOfMonth(d, tz);
        final Date from = startOfMonth(new Date(to.getTime()-86400000L), tz);
        return new DateRange(from, to);
    }
    
    public static Date midnight(final Date d,final TimeZone tz) {
        // getInstance() starts in the default zone; the zone is set before the fields are cleared,
        // so the result is 00:00:00.000 of d's local day in tz.
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(tz);
        cal.setTime(d);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * Gives the last millisecond of d's local day, an inclusive end, where nextMidnight gives the
     * exclusive one.
     */
    public static Date endOfDay(Date date, TimeZone tz) {
      Calendar cal = Calendar.getInstance();
      cal.setTimeZone(tz);
      cal.setTime(date);
      cal.set(Calendar.HOUR_OF_DAY, 23);
      cal.set(Calendar.MINUTE, 59);
      cal.set(Calendar.SECOND, 59);
      cal.set(Calendar.MILLISECOND, 999);
      return cal.getTime();
    }

    public static Date nextMidnight(final Date d,final TimeZone tz) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(tz);
        cal.setTime(d);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Adding to DAY_OF_YEAR lets Calendar carry into the next month and year, so a year's last
        // day rolls into the next year.
        cal.add(Calendar.DAY_OF_YEAR,1);
        return cal.getTime();
    }
    
    public static Date monday(final Date d,final TimeZone tz) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(tz);
        cal.setTime(d);
        // Setting DAY_OF_WEEK stays inside the Calendar's current week, whose first day comes from
        // the default locale. Under a Sunday-first week a Sunday maps to the following Monday;
        // under a Monday-first week it maps to the preceding one.
        cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }
    
    public static Date nextMonday(final Date d,final TimeZone tz) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(tz);
        cal.setTime(d);
        // The calendar moves one week forward before Monday is picked, so the result is one week
        // after what monday gives under the same week rule.
        cal.add(Calendar.WEEK_OF_YEAR,1);
        cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }
    
    /**
     * Check if date is between
     * @param d
     * @param from
     * @param to
     * @return 
     */
    public static boolean dateBetween(final Date d, final String from, final String to) {
        // The trailing Z means from and to must end with an RFC 822 offset such as +0300; both
        // bounds are inclusive, and a string that fails to parse is logged and gives false.
        final DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
        
        try {
            final Date sd = df.parse(from);
            final Date ed = df.parse(to);
            
            return (d.getTime() >= sd.getTime() && d.getTime() <= ed.getTime());
            
        } catch (ParseException e) {
            Logger.getLogger(DateTimeUtil.class.getName()).log(Level.SEVERE, "Can not parse date string", e);
        }

        return false;
    }
    
    public static Date startOfMonth(Date d,final TimeZone tz) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(tz);
        cal.setTime(d);
        // Day 1 at 00:00 in tz; the one-argument form fixes the zone to GMT.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }
    
    public static Date startOfMonth(Date d) {
        return startOfMonth(d, TimeZone.getTimeZone("GMT"));
    }
    
    public static DateRange day(final Date d) {
        return day(d,TimeZone.getTimeZone("GMT"));
    }
    
    public static DateRange day(final Date d,final TimeZone tz) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        // The instant is set before the zone, which keeps it and reads the fields in tz; the end d
        // given to the constructor is overwritten below.
        cal.setTimeZone(tz);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        final DateRange ret = new DateRange(cal.getTime(), d);
        // The end is the start plus 24 on HOUR_OF_DAY rather than a call to nextMidnight.
        cal.add(Calendar.HOUR_OF_DAY, 24);
        ret.setTo(cal.getTime());
        return ret;
    }
    
    /**
     * Reads a wall-clock time again in another zone: d is formatted in to, or the default zone if
     * to is null, and the text is parsed in from, keeping to if from is null. For d at 12:00 UTC,
     * to GMT+03:00 and from GMT, the text reads 15:00, so the result is 15:00 UTC, three hours
     * later. With only to set, d comes back without milliseconds; any exception gives null.
     */
    public static Date shiftTime(final Date d, final TimeZone from, final TimeZone to) {
        if (from == null && to == null) return d;
        
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try {
            if (to != null)
                df.setTimeZone(to);
            
            String dateString = df.format(d);
            
            if (from != null)
                df.setTimeZone(from);
            
            return df.parse(dateString);

        } catch (Exception ex) {
            return null;
        }
    }

    public static Date parseWithTimezone( final String dateString, final TimeZone tz ) throws ParseException {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        df.setTimeZone(tz);
        // The text must match yyyy-MM-dd HH:mm:ss and is read as wall-clock time in tz; the int
        // form takes an offset in minutes, positive meaning GMT+.
        return df.parse(dateString);
    }
    
    public static Date parseWithTimezone( final String dateString, final int timezoneoffset) throws ParseException {
        return parseWithTimezone(dateString, getTimeZone(timezoneoffset));
    }

    /**
     * Builds a custom ID GMT±HH:MM from minutes: -330 gives 5 hours and 30 minutes, so GMT-05:30.
     * Zero takes the minus branch, giving GMT-00:00, still a zero offset. TimeZone.getTimeZone
     * falls back to GMT for an ID it cannot parse.
     */
    public static TimeZone getTimeZone(final int timezoneoffset) {
        int absoffset = (timezoneoffset >= 0) ? timezoneoffset : -timezoneoffset;
        int hours = absoffset/60;
        int minutes = absoffset%60;
        String tzName = "GMT";
        String tmp = ""+((hours<10) ? ("0"+hours) : hours)+":"+((minutes<10) ? ("0"+minutes) : minutes);
        tzName += (timezoneoffset > 0) ? "+"+tmp : "-"+tmp;
        return TimeZone.getTimeZone(tzName);
    }
    
    /**
     * Возвращает строку с датой по Гринвичу для сервера inetserver
     * 
     * @param date
     * @return 
     */
    public static String getInetServerDateString(final Date date) {
    
        DateFormat outDf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        outDf.setTimeZone(TimeZone.getTimeZone("GMT"));
        String dateString = outDf.format(date);
        
        return dateString;
    }
    
    /**
     * Возвращает строку с датой в текущем часовом поясе для сервера inetserver
     * 
     * @param date
     * @return 
     */
    public static String getServerDateString(final Date date) {

        // No zone is set, so the text is in the JVM default zone.
        DateFormat outDf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateString = outDf.format(date);

        return dateString;
    }
    
    /**
     * Возвращает дату, у которой время в текущем часовом поясе считается временем по Гринвичу.
     * 
     * @param date
     * @return 
     */
    public static Date getRealDateFromInetServer(final Date date) {
        
        // Formats d as wall-clock time in the default zone, then parses that text with +0000, so
        // the same clock reading is taken as UTC. With a default zone of GMT+03:00, 12:00 UTC
        // becomes 15:00 UTC. Milliseconds are dropped, and a ParseException is rethrown unchecked.
        DateFormat outDf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
        DateFormat inDf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        final String s = inDf.format(date);
        
        try {
            return outDf.parse(s+"+0000");
        } catch (ParseException ex) {
            throw new RuntimeException(ex);
        }
    }
    
    /**
     * Время в человеческом представлении.
     * 
     * @param from
     * @param to
     * @return 
     */
    public static String periodToHumanReadable(final Date from, final Date to) {
        // Whole seconds between the dates; integer division drops the millisecond remainder, so
        // anything under one second gives 0 and the text 0 с.
        final long dt = (to.getTime() - from.getTime())/1000;
        
        // Splits into days, hours, minutes and seconds: 93 784 s gives 1, 2, 3 and 4, printed as 1
        // сут 2 ч 3 мин 4 с. Zero parts are skipped, so the text may end in a space. A negative
        // span gives only non-positive parts and therefore an empty string.
        long d = dt/86400;        
        long h = (dt - d*86400) / 3600;
        long m = (dt - d*86400 - h*3600) / 60;
        long s = dt - d*86400 - h*3600 - m*60;
        
        String res = "";
        if (dt == 0) res = "0 с";
        if (d>0) res += ""+d+" сут ";
        if (h>0) res += ""+h+" ч ";    
        if (m>0) res += ""+m+" мин ";    
        if (s>0) res += ""+s+" с";                

        return res;
    }
    
    /**
     * Время в человеческом представлении.
     * 
     * @param from
     * @param to
     * @return 
     */
    public static String periodToHumanReadable(final long from, final long to) {
        return periodToHumanReadable(new Date(from), new Date(to));
    }
    
    /**
     * Получает день недели из даты с учетом часового пояса. Воскресенье = 1, Понедельник = 2, и.т.д.
     * 
     * @param d Дата
     * @param tz Часовой пояс
     * @return 
     */
    public static int getDayOfWeek(final Date d, final TimeZone tz) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        // The instant is set first and the zone after, so DAY_OF_WEEK is read in tz.
        cal.setTimeZone(tz);
        final int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        return dayOfWeek;
    }
    
    /**
     * Получает день года из даты с учетом часового пояса. Первый день года = 1, второй = 2, и.т.д.
     * 
     * @param d Дата
     * @param tz Часовой пояс
     * @return 
     */
    public static int getDayOfYear(final Date d, final TimeZone tz) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        cal.setTimeZone(tz);
        final int dayOfYear = cal.get(Calendar.DAY_OF_YEAR);
        return dayOfYear;
    }
    
    /**
     * Проверяет, является ли данное время выходным.
     * 
     * @param d
     * @param tz
     * @return 
     */
    public static boolean isDayOff(final Date d, final TimeZone tz) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        cal.setTimeZone(tz);
        final int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        // Only Saturday and Sunday count; holidays are not considered.
        final boolean off = (dayOfWeek == Calendar.SUNDAY || dayOfWeek == Calendar.SATURDAY);
        return off;
    }
    
    
    /**
     * Проверяет, попадает ли дата в один из упорядоченных диапазонов.
     * idx[0] хранит позицию, с которой продолжается поиск при следующем вызове.
     * 
     * @param dates
     * @param idx
     * @param d
     * @return 
     */
    public static boolean contains(final List<DateRange> dates, final int[] idx, final Date d) {
        
        // A date before the first range returns false at once and leaves idx unchanged; for a new
        // list idx[0] should start at 0.
        if (dates.isEmpty() || d.before(dates.get(0).getFrom())) {
            return false;
        }
        
        // idx[0] moves past ranges that neither hold d nor start after it, and stops on the
        // matching range or the first one after d. With hour ranges 8–9, 10–12, 21–23 and idx 0, d
        // = 11 moves to index 1 and returns true. A following d = 15 moves to index 2 and returns
        // false. Dates must come in ascending order, since ranges already passed are not checked
        // again.
        while (idx[0] < dates.size()) {
            final DateRange dateRange = dates.get(idx[0]);
            if (dateRange.contains(d)) {
                return true;
            }
            if (d.before(dateRange.getFrom())) {
                return false;
            }
            idx[0]++;
        }

        return false;
    }
    
    
    public static boolean beforeOrEquals(Date d1, Date d2) {
        // A null on either side gives false, here as in afterOrEquals.
        return d1 != null && d2 != null && (d1.before(d2) || d1.equals(d2));
    }
    
    
    public static boolean afterOrEquals(Date d1, Date d2) {
        return d1 != null && d2 != null && (d1.after(d2) || d1.equals(d2));
    }

	/**
	 * Отбрасывает у <strong>dt</strong> доли секунды и возвращает новый {@link Date}.
	 *
	 * @param dt сущность {@link Date} для обработки.
	 * @return новый {@link Date} без миллисекунд.
	 */
	public static Date clearMillis( final Date dt ) {
		// Truncation works on the instant, so no time zone is involved.
		return Date.from( dt.toInstant().truncatedTo( ChronoUnit.SECONDS ) );
	}

    public static void main1(String[] args) throws ParseException {
        final DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        final DateRange dr = new DateRange(df.parse( "2012-11-28 08:30:00" ), df.parse( "2012-11-28 22:00:00" ));

        final List<DateRange> drl = Arrays.asList(new DateRange[]{
            new DateRange(df.parse( "2012-11-28 08:00:00" ),df.parse( "2012-11-28 09:00:00" )),
            new DateRange(df.parse( "2012-11-28 10:00:00" ),df.parse( "2012-11-28 12:00:00" )),
            new DateRange(df.parse( "2012-11-28 21:00:00" ),df.parse( "2012-11-28 23:00:00" ))
        });

        
        System.out.println(DateRange.intersect(dr, drl));
        System.out.println(DateRange.intersect(dr, new DateRange(df.parse( "2012-11-28 21:00:00" ),df.parse( "2012-11-29 23:00:00" ))));
        System.out.println(periodToHumanReadable(df.parse( "2012-11-22 13:12:11" ),df.parse( "2012-11-28 21:00:00" )));
    }
    
    
    public static void main2(String[] args) {
        final TimeZone timeZone = TimeZone.getDefault();
        System.out.println("tz: "+timeZone);
        System.out.println(yesterday(new Date(), timeZone));
        System.out.println(prevWeek(new Date(), timeZone));
        System.out.println(prevMonth(new Date(), timeZone));        
    }
    
    public static void main3(String[] args) {
        String tzHours = "11";
        String period = "month";
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Hours become minutes for getTimeZone: 11 × 60 = 660, giving GMT+11:00. The formatter
        // uses the same zone, so the printed bounds read as local time there.
        final TimeZone timeZone = getTimeZone(Integer.parseInt(tzHours)*60);
        df.setTimeZone(timeZone);
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(timeZone);
        DateRange range;
        // period picks yesterday, prevWeek or prevMonth; any other value falls back to the current
        // day.
        if ("day".equalsIgnoreCase(period))
            range = yesterday(cal.getTime(), timeZone);
        else if ("week".equalsIgnoreCase(period))
            range = prevWeek(cal.getTime(), timeZone);
        else if ("month".equalsIgnoreCase(period))
            range = prevMonth(cal.getTime(), timeZone);
        else
            range = day(new Date(), timeZone);
        
        final String from = df.format(range.getFrom());
        final String to = df.format(range.getTo());
        System.out.println("now: "+cal.getTime()+" tz: "+timeZone+" from: "+from+" to: "+to);
    }

	public static void main( String[] args ) {
		// Builds the current month with java.time, from local midnight of day 1 to local midnight
		// of day 1 of the next month, in the default zone.
		final LocalDate start = LocalDate.now().with( TemporalAdjusters.firstDayOfMonth() );
		DateRange range = new DateRange( Date.from( start.atStartOfDay( TimeZone.getDefault().toZoneId() ).toInstant() ),
				Date.from( start.plusMonths( 1 ).atStartOfDay( TimeZone.getDefault().toZoneId() ).toInstant() ) );
		System.out.println("range: " + range);
	}
    
}
