// Stand-in for the platform's log factory: an SLF4J logger per class.
package kd.bos.logging;

import org.slf4j.LoggerFactory;

public class LogFactory {

	/**
	 * 取类的日志
	 * 
	 * @param clazz 类
	 * @return
	 */
	public static Log getLog(Class<?> clazz) {
		return new Log(LoggerFactory.getLogger(clazz));
	}
}
