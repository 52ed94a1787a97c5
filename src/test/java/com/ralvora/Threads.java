package com.ralvora;

import java.util.Set;

/** Plays a call of the game's and waits, at most ten seconds each, for the threads it starts. */
final class Threads {
	static void awaitStartedBy(Runnable call) throws InterruptedException {
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		call.run();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(thread)) thread.join(10_000);
		}
	}
}
