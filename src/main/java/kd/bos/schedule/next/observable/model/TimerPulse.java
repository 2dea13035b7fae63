/*
 * Immutable pairing of a task id with the schedule that fired it, carried as an event payload.
 */
package kd.bos.schedule.next.observable.model;

import kd.bos.schedule.api.ScheduleInfo;

/**
 * 定时器产生的脉冲信息
 */
public class TimerPulse {
	private final String taskId;
	private final ScheduleInfo info;

	public TimerPulse(String taskId, ScheduleInfo info) {
		this.taskId = taskId;
		this.info = info;
	}

	public String getTaskId() {
		return taskId;
	}

	public ScheduleInfo getInfo() {
		return info;
	}
}
