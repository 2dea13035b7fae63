/*
 * Immutable schedule record pairing a schedule id and job id with the last execution time and the
 * job's details. The Date is stored and returned as the same object, not a copy.
 */
package kd.bos.schedule.api;

import java.util.Date;

/**
 * 调度计划信息
 */
public class ScheduleInfo {
	private final String id;
	private final String jobId;
	private final Date lastExecuteTime;
	private final JobInfo jobInfo;

	public ScheduleInfo(String id, String jobId, Date lastExecuteTime, JobInfo jobInfo) {
		this.id = id;
		this.jobId = jobId;
		this.lastExecuteTime = lastExecuteTime;
		this.jobInfo = jobInfo;
	}

	public String getId() {
		return id;
	}

	public String getJobId() {
		return jobId;
	}

	public Date getLastExecuteTime() {
		return lastExecuteTime;
	}

	public JobInfo getJobInfo() {
		return jobInfo;
	}
}
