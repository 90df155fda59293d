/* Stand-in for the progress reporting library's Progress, written from its callers. */
package com.sshtools.sequins;

/**
 * Reports the progress of a job.
 */
public interface Progress extends AutoCloseable {

	/**
	 * Message levels.
	 */
	public enum Level {
		NORMAL, WARNING
	}

	/**
	 * Report a message.
	 * 
	 * @param level level
	 * @param pattern {@link java.text.MessageFormat} pattern
	 * @param args arguments
	 */
	void message(Level level, String pattern, Object... args);

	/**
	 * Start a job, reported here by default.
	 * 
	 * @param pattern {@link java.text.MessageFormat} pattern
	 * @param args arguments
	 * @return progress of the job
	 */
	default Progress newJob(String pattern, Object... args) {
		message(Level.NORMAL, pattern, args);
		return this;
	}

	/**
	 * Report how much of the job is done. Ignored by default.
	 * 
	 * @param percent percent done
	 */
	default void progressed(int percent) {
	}

	@Override
	default void close() {
	}
}
