/*
 * Mutable holder for one task-trace row: task, schedule, job and group ids, the current status
 * code, the message type and the accumulated record text. Every field starts null and is filled
 * through setters without checks, so callers decide which fields get set.
 */
package kd.bos.schedule.next.observable.model;

import kd.bos.schedule.api.MessageType;

/**
 * 任务追溯入库信息：t_sch_tasktrace 的一行
 */
public class TaskTraceInfo {
	private String taskId;
	private String scheduleId;
	private String jobId;
	private String status;
	private String groupId;
	private MessageType messageType;
	/**
	 * The tests expect the stored record to be lines joined by CRLF, each split on '#' with the
	 * status code in field 1.
	 */
	private String taskRecord;

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getScheduleId() {
		return scheduleId;
	}

	public void setScheduleId(String scheduleId) {
		this.scheduleId = scheduleId;
	}

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public MessageType getMessageType() {
		return messageType;
	}

	public void setMessageType(MessageType messageType) {
		this.messageType = messageType;
	}

	public String getTaskRecord() {
		return taskRecord;
	}

	public void setTaskRecord(String taskRecord) {
		this.taskRecord = taskRecord;
	}
}
