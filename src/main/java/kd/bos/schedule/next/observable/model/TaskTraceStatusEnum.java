/*
 * Maps each trace step to a short code: S01 to S08 for server-side steps and E01 to E11 for
 * executor-side ones, numbered in declaration order. The tests compare these codes, not the
 * constant names, with FSTATUS and the record lines, so changing a code changes what they expect.
 */
package kd.bos.schedule.next.observable.model;

/**
 * 任务追溯状态，状态码写入 FSTATUS 和任务记录
 */
public enum TaskTraceStatusEnum {
	// 服务器端
	SERVER_GENERATE_TIME("S01"),
	SERVER_ACCOUNT_NOT_EXIST("S02"),
	SERVER_SCHEDULE_VISITOR_PAUSED("S03"),
	SERVER_PUSH_LOCAL_QUEUE("S04"),
	SERVER_POP_LOCAL_QUEUE("S05"),
	SERVER_BEGIN_SEND_MQ("S06"),
	SERVER_SEND_MQ_SUCCESS("S07"),
	SERVER_ERROR("S08"),
	// 客户端
	EXECUTOR_PUSH_READY("E01"),
	EXECUTOR_REVEICE_BROADCAST_TASK("E02"),
	EXECUTOR_POP_READY("E03"),
	EXECUTOR_SUBMIT_THREAD_POOL("E04"),
	EXECUTOR_BEGIN_TASK("E05"),
	EXECUTOR_COMPLETE_TASK("E06"),
	EXECUTOR_HAVE_NO_MESSAGE_HANDLE("E07"),
	EXECUTOR_ERROR("E08"),
	EXECUTOR_TASK_ABORTED("E09"),
	EXECUTOR_TASK_SKIP("E10"),
	EXECUTOR_TASK_TIMEOUT("E11");

	private final String statusCode;

	TaskTraceStatusEnum(String statusCode) {
		this.statusCode = statusCode;
	}

	public String getStatusCode() {
		return statusCode;
	}
}
