package ru.melnonor.dbcontroller.entities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import ru.melnonor.dbcontroller.entities.enums.AlarmState;

class ControlledObjectAlarmTest {

    // Fire on top of a raised alarm gives the full alarm; clearing the alarm drops the fire too.
    @Test
    void fireAndAlarmCombineAndClearTogether() {
        ControlledObject o = new ControlledObject(1);
        o.setInAlarm(true);
        o.setInFire(true);
        assertEquals(AlarmState.FULL_ALARM, o.getAlarmState());
        assertTrue(o.isInFire());
        o.setInAlarm(false);
        assertFalse(o.isInAlarm());
        assertFalse(o.isInFire());
    }
}
