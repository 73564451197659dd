package beldetia.marvin.io.formats.name.nameexport;

/**
 * Runs a function in a thread of its own and gives up on it after a time limit.
 */
public class TimeLimitedTask {

	public interface Function {
		Object run();
	}

	private final int timeLimit;
	private final Function function;

	/**
	 * @param timeLimit in milliseconds
	 */
	public TimeLimitedTask(int timeLimit, Function function) {
		this.timeLimit = timeLimit;
		this.function = function;
	}

	/**
	 * @return what the function returned; an exception it threw is thrown on
	 * @throws InterruptedException if the time limit passed first (the function's thread is then
	 *         interrupted), or if this thread was interrupted while waiting
	 */
	public Object getResult() throws InterruptedException {
		final Object[] result = new Object[1];
		final Throwable[] error = new Throwable[1];
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					result[0] = function.run();
				} catch (Throwable th) {
					error[0] = th;
				}
			}
		}, "TimeLimitedTask");
		thread.setDaemon(true);
		thread.start();
		thread.join(timeLimit);
		if (thread.isAlive()) {
			thread.interrupt();
			throw new InterruptedException("Time limit of " + timeLimit + " ms exceeded");
		}
		if (error[0] instanceof RuntimeException) {
			throw (RuntimeException) error[0];
		}
		if (error[0] instanceof Error) {
			throw (Error) error[0];
		}
		return result[0];
	}
}
