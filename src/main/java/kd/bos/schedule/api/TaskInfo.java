/*
 * Immutable task record: the task id, the schedule and job it came from, and the job type, each
 * stored exactly as passed to the constructor.
 */
package kd.bos.schedule.api;

/**
 * 任务信息
 */
public class TaskInfo {
	private final String id;
	private final String scheduleId;
	private final String jobId;
	private final JobType jobType;

	public TaskInfo(String id, String scheduleId, String jobId, JobType jobType) {
		this.id = id;
		this.scheduleId = scheduleId;
		this.jobId = jobId;
		this.jobType = jobType;
	}

	public String getId() {
		return id;
	}

	public String getScheduleId() {
		return scheduleId;
	}

	public String getJobId() {
		return jobId;
	}

	public JobType getJobType() {
		return jobType;
	}
}
