package kd.bos.schedule.api;

/**
 * 作业类型
 */
public enum JobType {
	// 业务作业
	BIZ
}
