package ru.melnonor.util.datetime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

public class ScheduleBuilderTest {

    @Test
    public void spreadWorkingHoursOverAWeekend() throws Exception {
        TimeZone gmt = TimeZone.getTimeZone("GMT");
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        df.setTimeZone(gmt);
        // Fri 2013-05-31 .. Mon 2013-06-03: weekdays 1-5 only, opening at 09:30
        List<DateRange> r = ScheduleBuilder.spread(df.parse("2013-05-31 00:00"), df.parse("2013-06-03 23:00"),
                "09:30,18 # 1-5", gmt);
        assertEquals(2, r.size());
        assertEquals("2013-05-31 09:30", df.format(r.get(0).getFrom()));
        assertEquals("2013-05-31 18:00", df.format(r.get(0).getTo()));
        assertEquals("2013-06-03 09:30", df.format(r.get(1).getFrom()));
        assertEquals("2013-06-03 18:00", df.format(r.get(1).getTo()));
    }
}
