package kd.bos.schedule.api;

/**
 * 消息类型
 */
public enum MessageType {
	// 业务作业消息
	BIZJOB,
	// 广播作业消息
	BROADCASTJOB
}
