// Stand-in for the platform's id generator: unique longs within this process.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {
	private static final AtomicLong LAST_ID = new AtomicLong(System.currentTimeMillis() << 10);

	/**
	 * 生成新的长整型Id，每次调用都不同
	 * 
	 * @return
	 */
	public static long genLongId() {
		return LAST_ID.incrementAndGet();
	}
}
