/*
 * Holds at most one pending entering-delay task for each pair of object id and area. The client
 * connector schedules a task and registers its future with submit. A later cancel event for the
 * same pair calls cancel, which removes the entry and stops the task if it has not run yet. The
 * task calls remove when it finishes, and stopping the connector calls cancelAll. The static lists
 * bound which start and cancel codes a configuration may pick.
 */
package ru.melnonor.idp.protocol.surgard_v4;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EnteringDelayController {

    /**
     * Map key that pairs an object id with an area; equality and hashing use both fields, so each
     * area of an object holds its own task.
     */
    static class EventKey {
        private final long objectId;
        private final int areaId;

        public EventKey(long objectId, int areaId) {
            this.objectId = objectId;
            this.areaId = areaId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            EventKey eventKey = (EventKey) o;
            if (objectId != eventKey.objectId) return false;
            return areaId == eventKey.areaId;
        }

        @Override
        public int hashCode() {
            // Folds the long the way Long.hashCode does and mixes in the area: objectId 5 and
            // areaId 2 give 5*31+2 = 157.
            int result = (int) (objectId ^ (objectId >>> 32));
            result = 31 * result + areaId;
            return result;
        }

        @Override
        public String toString() {
            return "EventKey{" +
                    "objectId=" + objectId +
                    ", areaId=" + areaId +
                    '}';
        }
    }

    static final int ALARM_POSSIBLE_CODE = 138;
    static final int NO_DISARMING_AT_TIME_CODE = 453;
    /**
     * The extended event codes allowed to start a delay. Configured values outside this list are
     * discarded, and an empty result falls back to the whole list.
     */
    static final List<Integer> ENTERING_DELAY_START_EVENTS = Collections.unmodifiableList(Arrays.asList(
            1301, 1341, 1381, 9991));
    static final List<Integer> ENTERING_DELAY_CANCEL_EVENTS = Collections.unmodifiableList(Arrays.asList(
            4001, 4011, 4021, 4031, 4041, 4051, 4071, 4091, 4581));
    private final static Logger logger = Logger.getLogger(EnteringDelayController.class.getName());
    private final Map<EventKey, Future> scheduledTasks = new ConcurrentHashMap<>();

    void submit(long oid, int partitionNum, ScheduledFuture future) {
        EventKey eventKey = new EventKey(oid, partitionNum);
        // putIfAbsent keeps the first registered future; a second submit for the same key leaves
        // that entry in place and does not store the new future.
        if (scheduledTasks.putIfAbsent(eventKey, future) == null) {
            logger.log(Level.FINE, "submit(): successfully submit scheduled task for {0}", eventKey);
        } else {
            logger.log(Level.FINE, "submit(): scheduled task for {0} already exists", eventKey);
        }
    }

    void remove(long oid, int partitionNum) {
        EventKey eventKey = new EventKey(oid, partitionNum);
        // Only forgets the entry without cancelling it, since it is called from the task's own
        // finally block after the task has run.
        if (scheduledTasks.remove(eventKey) != null) {
            logger.log(Level.INFO, "remove(): successfully remove scheduled task for {0}", eventKey);
        }
    }

    void cancel(long oid, int partitionNum) {
        EventKey eventKey = new EventKey(oid, partitionNum);
        Future future = scheduledTasks.remove(eventKey);
        if (future != null) {
            try {
                // cancel(false) lets a task that has already started run to the end instead of
                // interrupting it; only a successful cancel is logged.
                if (future.cancel(false)) {
                    logger.log(Level.INFO, "cancel(): successfully cancel scheduled task for {0}", eventKey);
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "cancel(): error cancel scheduled task for {0}, message: {1}",
                        new Object[]{eventKey, e.getMessage()});
            }
        }
    }

    void cancelAll() {
        scheduledTasks.entrySet().forEach(e -> {
            EventKey eventKey = e.getKey();
            Future future = scheduledTasks.remove(eventKey);
            try {
                // Unlike cancel, this passes true, so a task that is already running is
                // interrupted.
                if (future.cancel(true)) {
                    logger.log(Level.INFO, "cancelAll(): successfully cancel scheduled task for {0}", eventKey);
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "cancelAll(): error cancel scheduled task for {0}, message: {1}",
                        new Object[]{eventKey, ex.getMessage()});
            }
        });
    }

}
