// Stand-in for the platform's logger: hands each call on to SLF4J.
package kd.bos.logging;

import org.slf4j.Logger;

/**
 * 日志，消息用 {} 占位，末尾的 Throwable 作为异常记录
 */
public class Log {
	private final Logger logger;

	Log(Logger logger) {
		this.logger = logger;
	}

	public void debug(String format, Object... args) {
		logger.debug(format, args);
	}

	public void info(String format, Object... args) {
		logger.info(format, args);
	}

	public void error(String format, Object... args) {
		logger.error(format, args);
	}
}
