/*
 * Base for commands that go stale after a fixed timeout.
 */
package ru.melnonor.idp.connector.gr;

import ru.melnonor.commons.Constants;

/**
 * Заготовка для исполнения задания, ограниченного во времени
 */
public abstract class IdpCmdTask implements Runnable {

	private final long createdAt = System.currentTimeMillis();
	
	public boolean isExpired() {
		// Age counts from construction, so time spent queued also counts.
		return (System.currentTimeMillis() - createdAt) >= Constants.IDP_RESPONSE_TIMEOUT_MS;
	}
	
}
