// Stand-in for the platform's thread pools: one named daemon thread per name.
package kd.bos.threads;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ThreadPools {
	private static final Set<String> STARTED_NAMES = ConcurrentHashMap.newKeySet();

	/**
	 * 在名为 name 的守护线程上执行任务，同名只执行一次
	 * 
	 * @param name 线程名
	 * @param task 任务
	 */
	public static void executeOnce(String name, Runnable task) {
		if (STARTED_NAMES.add(name)) {
			Thread thread = new Thread(task, name);
			thread.setDaemon(true);
			thread.start();
		}
	}
}
