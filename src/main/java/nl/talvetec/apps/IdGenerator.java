package nl.talvetec.apps;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that are unique while the process runs, for notifications and PendingIntent
 * request codes.
 */
final class IdGenerator {

    private static final AtomicInteger nextId = new AtomicInteger(1000);

    private IdGenerator() {
    }

    static int nextId() {
        return nextId.getAndIncrement();
    }
}
