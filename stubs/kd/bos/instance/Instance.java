// Stand-in for the platform's instance: this process's id.
package kd.bos.instance;

import java.lang.management.ManagementFactory;

public class Instance {
	private static final String INSTANCE_ID = ManagementFactory.getRuntimeMXBean().getName();

	/**
	 * 当前进程的实例Id
	 * 
	 * @return
	 */
	public static String getInstanceId() {
		return INSTANCE_ID;
	}
}
