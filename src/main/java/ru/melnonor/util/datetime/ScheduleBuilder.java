/*
 * Turns a textual weekly schedule into a sorted list of merged time ranges between two dates.
 * spread splits the template on "&" into sub-templates, each a sequence of hour and day-of-week
 * parts separated by "#". Any ":mm" suffixes are stripped from the hours into a per-hour minute
 * map before the rest configures a TimerScheduleModified. Successive timeouts, shifted by
 * getNextTimeout, become the start and end of each range, and finally all ranges are sorted and
 * those within a minute of each other are merged.
 */
package ru.melnonor.util.datetime;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class ScheduleBuilder {
	
	private static final char minuteChar = ':';
	private static final String templateSeparator = "&";
	
	public static List<DateRange> spread(Date from, Date to, String templateString, TimeZone tz) throws Exception{
		List<DateRange> ret = new ArrayList<DateRange>();
		List<List<DateRange>> tmpList = new ArrayList<List<DateRange>>();
		String[] templates = templateString.split(templateSeparator);
		for (int j = 0; j < templates.length; j++) {
			List<DateRange> tmp = new ArrayList<DateRange>();
			tmpList.add(tmp);
			String template = templates[j];
			String[] parts = template.split("#");
			// Parts are consumed in hour/day pairs, so the template must have an even number of
			// "#"-separated parts.
			for (int i = 0; i < parts.length;) {
				String h = parts[i++];
				String d = parts[i++];
		        Map<Integer, Integer> minutes = new HashMap<Integer, Integer>();
		        TimerScheduleModified ts = new TimerScheduleModified();
		        if (h.indexOf(minuteChar) >= 0){
		        	int pos = 0;
		        	// Each colon needs two hour digits before it and two minute digits after it;
		        	// for example "09:30,18" maps 9 to 30 and leaves "09,18".
		        	while ((pos = h.indexOf(minuteChar, pos)) >= 0){
		        		String hours = h.substring(pos - 2, pos);
		        		String min = h.substring(pos + 1, pos + 3);
		        		minutes.put(Integer.parseInt(hours), Integer.parseInt(min));
		        		//remove minutes
		        		h = h.substring(0, pos) + h.substring(pos + 3, h.length());
		        	}
		        }
		        ts.timezone(tz.getID()).hour(h).dayOfWeek(d);
		        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
		        cal.setTime(from);
		        // Two consecutive timeouts form one range; with "9,13,14,18" this yields 9–13 and
		        // then 14–18. The first range lying wholly after `to` ends the loop and is not
		        // added, but a range that only ends after `to` is kept.
		        do {
			        cal = getNextTimeout(cal.getTime(), ts, minutes);
			        DateRange dr = new DateRange(cal.getTime(), null);
			        cal = getNextTimeout(cal.getTime(), ts, minutes);
			        dr.setTo(cal.getTime());
			        if (dr.getFrom().after(to) && dr.getTo().after(to)){
			        	Collections.sort(tmp, new DateRangeComparator());
			        	break;
			        }
			        tmp.add(dr);
		        } while (true);
			}
		}
		for (List<DateRange> list : tmpList) {
			ret.addAll(list);
		}
		Collections.sort(ret, new DateRangeComparator());
		DateRange prev = null;
		for (Iterator<DateRange> it = ret.iterator(); it.hasNext();) {
			DateRange curr = it.next();
			// A range starting no more than 60000 ms (one minute) after the previous end is folded
			// into it. The previous range keeps the later of the two ends.
			if (prev != null && curr.getFrom().getTime() - prev.getTo().getTime() <= 60000){
				if (curr.getTo().after(prev.getTo()))
					prev.setTo(curr.getTo());
				it.remove();
			}else
				prev = curr;
		}
		return ret;
	}
	
	/**
	 * Looks up the minute offset for the hour of the next timeout and adds it. For 23:59 it adds a
	 * whole hour instead, so that end falls at the next day's start.
	 */
	public static Calendar getNextTimeout(Date date, TimerScheduleModified ts, Map<Integer, Integer> mins){
        Calendar nextTimeout = ts.getNextTimeout(date);
        int hour = nextTimeout.get(Calendar.HOUR_OF_DAY);
        Integer min = mins.get(hour);
        if (min != null){
        	if (min == 59 && hour == 23)
        		nextTimeout.add(Calendar.HOUR, 1);
        	else
        		nextTimeout. add(Calendar.MINUTE, min);
        }
        return nextTimeout;
	}
	
	/**
	 * Prints the ranges for a sample weekday template in a fixed GMT+04:00 zone.
	 */
	public static void main(String[] args) throws Exception {
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
		TimeZone tz = TimeZone.getTimeZone("GMT+04:00");
		String template = "9,13,14,18 # 1-5";
		List<DateRange> split = spread(df.parse("2013-06-01 00:00:00"), df.parse("2013-07-01 00:00:00"), template, tz);
		for (DateRange dateRange : split) {
			System.out.println("" + dateRange);
		}
	}
	
}
