package ru.melnonor.util.datetime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

public class DateRangeTest {

    @Test
    public void intersectAndJoin() {
        DateRange a = new DateRange(100, 200);
        DateRange b = new DateRange(150, 300);
        DateRange i = DateRange.intersect(a, b);
        assertEquals(150, i.getFrom().getTime());
        assertEquals(200, i.getTo().getTime());
        assertNull(DateRange.intersect(a, new DateRange(250, 300)));

        DateRange j = DateRange.join(Arrays.asList(new DateRange(250, 300), a));
        assertEquals(100, j.getFrom().getTime());
        assertEquals(300, j.getTo().getTime());
    }

    @Test
    public void intersectListsIsSorted() {
        List<DateRange> r = DateRange.intersect(new DateRange(0, 1000),
                Arrays.asList(new DateRange(500, 600), new DateRange(-50, 100), new DateRange(2000, 3000)));
        assertEquals(2, r.size());
        assertEquals(0, r.get(0).getFrom().getTime());
        assertEquals(100, r.get(0).getTo().getTime());
        assertEquals(500, r.get(1).getFrom().getTime());
    }
}
