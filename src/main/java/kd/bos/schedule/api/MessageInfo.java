/*
 * Immutable scheduler message: the task id, the account it belongs to, its message type and the
 * job it carries. All four come from the constructor unchecked, so any of them may be null.
 */
package kd.bos.schedule.api;

/**
 * 调度消息
 */
public class MessageInfo {
	private final String taskId;
	private final String accountId;
	private final MessageType messageType;
	private final JobInfo jobInfo;

	public MessageInfo(String taskId, String accountId, MessageType messageType, JobInfo jobInfo) {
		this.taskId = taskId;
		this.accountId = accountId;
		this.messageType = messageType;
		this.jobInfo = jobInfo;
	}

	public String getTaskId() {
		return taskId;
	}

	public String getAccountId() {
		return accountId;
	}

	public MessageType getMessageType() {
		return messageType;
	}

	/**
	 * 取消息所带的作业信息
	 * 
	 * @return
	 */
	public JobInfo fetchJobInfo() {
		return jobInfo;
	}
}
