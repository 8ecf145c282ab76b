package ru.melnonor.util.datetime;

import org.glassfish.common.util.timer.TimerSchedule;

/**
 * EJB timer schedule of the application server (second "0", minute "0", every day by default),
 * used to find the next firing time of an hour/day-of-week template.
 */
public class TimerScheduleModified extends TimerSchedule {
}
