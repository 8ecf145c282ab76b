package ru.melnonor.dbcontroller.entities.enums;

/**
 * Alarm state of a controlled object, stored by ordinal: the non-fire alarm and the fire alarm
 * combine into FULL_ALARM.
 */
public enum AlarmState {
    NO_ALARM,
    NO_FIRE_ALARM,
    FIRE_ALARM,
    FULL_ALARM
}
