/*
 * Immutable description of a job as the scheduler passes it around: its id, schedule and group
 * ids, routing mode, and two flags. Values are set once in the constructor and only read back.
 */
package kd.bos.schedule.api;

/**
 * 作业信息
 */
public class JobInfo {
	private final String id;
	private final String scheduleId;
	private final String groupId;
	private final RouteMode routeMode;
	/**
	 * Stored independently of fromScheduler; nothing in this class ties the two flags together.
	 */
	private final boolean taskTrace;
	private final boolean fromScheduler;

	public JobInfo(String id, String scheduleId, String groupId, RouteMode routeMode, boolean taskTrace, boolean fromScheduler) {
		this.id = id;
		this.scheduleId = scheduleId;
		this.groupId = groupId;
		this.routeMode = routeMode;
		this.taskTrace = taskTrace;
		this.fromScheduler = fromScheduler;
	}

	public String getId() {
		return id;
	}

	public String getScheduleId() {
		return scheduleId;
	}

	public String getGroupId() {
		return groupId;
	}

	public RouteMode getRouteMode() {
		return routeMode;
	}

	/**
	 * 是否开启任务追溯
	 * 
	 * @return
	 */
	public boolean isTaskTrace() {
		return taskTrace;
	}

	/**
	 * 是否由调度器触发
	 * 
	 * @return
	 */
	public boolean isFromScheduler() {
		return fromScheduler;
	}
}
