// Stand-in for the platform's transactions: one transaction per thread on the current account's database.
package kd.bos.db.tx;

import kd.bos.db.DB;

public class TX {
	private static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<>();

	/**
	 * 开始事务，当前线程已有事务时加入它
	 * 
	 * @param name 事务名
	 * @return
	 */
	public static TXHandle required(String name) {
		TXHandle txHandle = CURRENT.get();
		if (txHandle == null) {
			txHandle = new TXHandle(DB.open());
			CURRENT.set(txHandle);
		}
		txHandle.join();
		return txHandle;
	}

	/**
	 * 当前线程打开的事务，没有时为 null
	 * 
	 * @return
	 */
	public static TXHandle current() {
		return CURRENT.get();
	}

	static void end() {
		CURRENT.remove();
	}
}
