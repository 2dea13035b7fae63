/*
 * Records the life of each scheduled task as status lines and writes them to the t_sch_tasktrace
 * table. handle(ObservableModel) picks the work by payload type and event name: timer pulses and
 * message events, plus a direct write for tasks aborted at reboot. Intermediate statuses are held
 * in per-account, per-task-id string lists. A closing event merges the held lines with its own
 * status into a TaskTraceInfo and adds it to one of four per-account queues. A background loop
 * started by init wakes every 60 seconds and drains each account's queues: before-send entries are
 * batch-inserted and the rest update the row with the same task id, so the insert has to come
 * first.
 */
package kd.bos.schedule.next.observable.filter;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.SqlParameter;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.id.ID;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.api.RouteMode;
import kd.bos.schedule.api.ScheduleInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.next.observable.IObservableDataFilter;
import kd.bos.schedule.next.observable.model.ObservableModel;
import kd.bos.schedule.next.observable.model.TaskTraceInfo;
import kd.bos.schedule.next.observable.model.TaskTraceStatusEnum;
import kd.bos.schedule.next.observable.model.TimerPulse;
import kd.bos.threads.ThreadPools;

/**
 * 任务追溯过滤器
 */
public class TaskTraceFilter implements IObservableDataFilter {
	private final static Log logger = LogFactory.getLog(TaskTraceFilter.class);
	// 任务追溯表
	private static final String TASK_TRACE_TABLE = "t_sch_tasktrace";
	/**
	 * Every insert, update and existence check in this class goes through the basedata route.
	 */
	private final static DBRoute Sch_Route = DBRoute.basedata;
	/**
	 * Applied as a size() > cap test before adding, so once a cache map or queue has passed 50000
	 * entries further events are silently dropped until the drain loop empties it.
	 */
	private final static Integer CACHE_TASK_RECORD_MAXSIZE = 50000;
	/**
	 * insertTaskTraceInfo flushes a batch each time 500 entries have been gathered; for example,
	 * 1,203 queued entries go out as batches of 500, 500 and 203.
	 */
	private final static Integer BATCH_EXECUTE_SQL_NUMBER = 500;
	// 时间格式化
	private static final ThreadLocal<SimpleDateFormat> sdf = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS"));
	// 服务器端发送消息之前的任务状态
	private Map<String, Map<String, List<String>>> serverBeforeSendMQTaskStatus = new ConcurrentHashMap<>(16);
	// 服务器端发送消息之前的任务追溯入库信息队列
	private Map<String, LinkedBlockingQueue<TaskTraceInfo>> serverBeforeSendMQTaskTraceQueue = new ConcurrentHashMap<>(16);
	// 服务器端发送消息之后的任务追溯入库信息队列
	private Map<String, LinkedBlockingQueue<TaskTraceInfo>> serverAfterSendMQTaskTraceQueue = new ConcurrentHashMap<>(16);
	// 客户端放入本地就绪队列的任务追溯入库信息队列
	private Map<String, LinkedBlockingQueue<TaskTraceInfo>> executorPushReadyTaskTraceQueue = new ConcurrentHashMap<>(16);
	// 客户端完成之前的任务状态
	private Map<String, Map<String, List<String>>> executorBeforeCompleteTaskStatus = new ConcurrentHashMap<>(16);
	// 客户端完成的任务追溯入库信息队列
	private Map<String, LinkedBlockingQueue<TaskTraceInfo>> executorCompleteTaskTraceQueue = new ConcurrentHashMap<>(16);
	// 任务追溯批量插入线程
	private Thread taskTraceFilterThread = new Thread(() -> {
		// Sleeping first means the first flush comes 60 seconds after init, and each later cycle
		// starts 60 seconds after the previous one ends rather than at a fixed rate. The outer
		// catch keeps the loop alive after any error, including an interrupted sleep.
		while (true) {
			try {
				Thread.sleep(60000);
				// Accounts are fetched again on every cycle. The queues are keyed by account id,
				// so entries for an account missing from this list stay queued.
				List<Account> accounts = getAllAccountsOfCurrentEnv();
				long startTime = System.currentTimeMillis();
				for (Account account : accounts) {
					try {
						// Called with this account's tenant and account ids before any of its
						// queues are written, so each account's rows are written after its own
						// context call.
						RequestContextCreator.createBatch(account.getTenantId(), account.getAccountId(), null);
						// The insert of before-send rows runs first because every later step
						// matches rows by FTASKID. A task whose row is not yet inserted cannot be
						// updated.
						LinkedBlockingQueue<TaskTraceInfo> serverBeforeSendMQTaskTrace = serverBeforeSendMQTaskTraceQueue.get(account.getAccountId());
						if (serverBeforeSendMQTaskTrace != null && !serverBeforeSendMQTaskTrace.isEmpty()) {
							try {
								insertTaskTraceInfo(serverBeforeSendMQTaskTrace);
							} catch (Throwable t) {
								logger.error("Schedule***TaskTraceFilter serverBeforeSendMQTaskTrace insert error", t);
							}
						}
						// Send results only append to an existing row. Entries whose update fails
						// are put back in this queue for the next cycle.
						LinkedBlockingQueue<TaskTraceInfo> serverAfterSendMQTaskTrace = serverAfterSendMQTaskTraceQueue.get(account.getAccountId());
						if (serverAfterSendMQTaskTrace != null && !serverAfterSendMQTaskTrace.isEmpty()) {
							try {
								updateTaskTraceInfo(serverAfterSendMQTaskTrace);
							} catch (Throwable t) {
								logger.error("Schedule***TaskTraceFilter serverAfterSendMQTaskTrace update error", t);
							}
						}
						// This queue uses a separate drain method because broadcast entries in it
						// become new rows instead of updates.
						LinkedBlockingQueue<TaskTraceInfo> executorPushReadyTaskTrace = executorPushReadyTaskTraceQueue.get(account.getAccountId());
						if (executorPushReadyTaskTrace != null && !executorPushReadyTaskTrace.isEmpty()) {
							try {
								updateExecutorTaskTraceInfo(executorPushReadyTaskTrace);
							} catch (Throwable t) {
								logger.error("Schedule***TaskTraceFilter executorPushReadyTaskTrace update error", t);
							}
						}
						// Completion entries carry the executor-side lines buffered before
						// completion, plus the final status.
						LinkedBlockingQueue<TaskTraceInfo> executorCompleteTaskTrace = executorCompleteTaskTraceQueue.get(account.getAccountId());
						if (executorCompleteTaskTrace != null && !executorCompleteTaskTrace.isEmpty()) {
							try {
								updateTaskTraceInfo(executorCompleteTaskTrace);
							} catch (Throwable t) {
								logger.error("Schedule***TaskTraceFilter executorCompleteTaskTrace update error", t);
							}
						}
					} catch (Throwable t) {
						// Errors are caught per account, so one account failing does not skip the
						// accounts after it.
						logger.error("Schedule***TaskTraceFilter account error,accountId:{}", account.getAccountId(), t);
					}
				}
				logger.debug("Schedule***TaskTraceFilter task trace costTime : {}", System.currentTimeMillis() - startTime);
			} catch (Throwable t) {
				logger.error("Schedule***TaskTraceFilter task trace filter error", t);
			}
		}
	});

	/**
	 * Raw objects are ignored; only ObservableModel events are traced.
	 */
	@Override
	public void handle(Object data) {
	}

	/**
	 * The switch values are event names carried in the model. Any name not listed, or any payload
	 * of another type, is ignored.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void handle(ObservableModel model) {
		// 定时器产生的脉冲信息
		if (model.getData() instanceof TimerPulse) {
			TimerPulse timerPulse = (TimerPulse) model.getData();
			// A pulse is dropped when it has no schedule info or when its job does not have
			// tracing turned on.
			if (!isSupportTaskTrace(timerPulse)) {
				return;
			}
			switch (model.getClassfiy()) {
				// 产生脉冲
				case "generateTime":
					// Starts a fresh buffered list for the task with the generate status line.
					addGenerateTimeTaskTraceStatus(timerPulse, model.getAccountId(), model.getTenantId());
					break;
				// 服务器端：账套不存在
				case "accountNotExist":
					// The trigger was refused, so the buffered lines and this status are turned
					// into a row right away.
					addTaskNotAllowedFire(timerPulse, model.getAccountId(), model.getTenantId(), TaskTraceStatusEnum.SERVER_ACCOUNT_NOT_EXIST);
					break;
				// 任务拉取者处于暂停状态
				case "scheduleVisitorPaused":
					addTaskNotAllowedFire(timerPulse, model.getAccountId(), model.getTenantId(), TaskTraceStatusEnum.SERVER_SCHEDULE_VISITOR_PAUSED);
					break;
				// 服务器端：放入本地队列
				case "pushLocalQueue":
					// Local queue push and pop only add lines to the task's buffer; no row is
					// queued yet.
					addTaskTraceStatusBeforeSendMQ(timerPulse, model.getAccountId(), model.getTenantId(), TaskTraceStatusEnum.SERVER_PUSH_LOCAL_QUEUE);
					break;
				// 服务器端：从本地队列拉取
				case "popLocalQueue":
					addTaskTraceStatusBeforeSendMQ(timerPulse, model.getAccountId(), model.getTenantId(), TaskTraceStatusEnum.SERVER_POP_LOCAL_QUEUE);
					break;
				default:
					break;
			}
			// 消息信息
		} else if (model.getData() instanceof MessageInfo) {
			MessageInfo messageInfo = (MessageInfo) model.getData();
			// A missing job info fails the check below, so the event is skipped.
			JobInfo jobInfo = messageInfo.fetchJobInfo();
			if (!isSupportTaskTrace(jobInfo)) {
				return;
			}
			// Only business and broadcast job messages that come from the scheduler are traced.
			if ((messageInfo.getMessageType() == MessageType.BIZJOB || messageInfo.getMessageType() == MessageType.BROADCASTJOB) && jobInfo != null && jobInfo.isFromScheduler()) {
				switch (model.getClassfiy()) {
					// 服务器端：开始发送消息
					case "beginSendMQ":
						// The first message event on the server closes out the pulse-stage buffer
						// and queues the row for insert.
						addTaskTraceStatusSendMQ(messageInfo);
						break;
					// 服务器端：消息发送成功
					case "sendMQSuccess":
						// Both a successful send and a send error only append one line to the
						// existing row.
						addTaskTraceStatusAfterSendMQ(messageInfo, TaskTraceStatusEnum.SERVER_SEND_MQ_SUCCESS);
						break;
					// 服务器端：发送消息错误
					case "sendMQERROR":
						addTaskTraceStatusAfterSendMQ(messageInfo, TaskTraceStatusEnum.SERVER_ERROR);
						break;
					// 客户端：放入就绪队列
					case "pushLocalReadyQueue":
						addTaskTraceStatusPushReady(messageInfo);
						break;
					// 客户端：从就绪队列拉取
					case "popLocalReadyQueue":
						// Pop, submit and begin on the executor are buffered until a
						// completion-type event arrives.
						addTaskTraceStatusBeforeComplete(messageInfo, TaskTraceStatusEnum.EXECUTOR_POP_READY);
						break;
					// 客户端：收到广播任务消息
					case "receiveBroadcastTask":
						addTaskTraceStatusForBroadcast(messageInfo);
						break;
					// 客户端：准备提交线程池中执行
					case "submitThreadPool":
						addTaskTraceStatusBeforeComplete(messageInfo, TaskTraceStatusEnum.EXECUTOR_SUBMIT_THREAD_POOL);
						break;
					// 客户端：开始执行任务
					case "beginExecuteTask":
						addTaskTraceStatusBeforeComplete(messageInfo, TaskTraceStatusEnum.EXECUTOR_BEGIN_TASK);
						break;
					// 客户端：任务执行完成
					case "completeTaskSuccess":
						// Every completion-type event below (success, no handler, error, user
						// abort, skip, timeout) flushes the executor buffer into one update.
						addTaskTraceStatusComplete(messageInfo, TaskTraceStatusEnum.EXECUTOR_COMPLETE_TASK);
						break;
					// 客户端：任务没有对应的监听器
					case "haveNoMessageHandlers":
						addTaskTraceStatusComplete(messageInfo, TaskTraceStatusEnum.EXECUTOR_HAVE_NO_MESSAGE_HANDLE);
						break;
					// 客户端执行任务抛出异常
					case "threadPoolError":
						addTaskTraceStatusComplete(messageInfo, TaskTraceStatusEnum.EXECUTOR_ERROR);
						break;
					// 用户界面终止任务
					case "abortTaskByUser":
						addTaskTraceStatusComplete(messageInfo, TaskTraceStatusEnum.EXECUTOR_TASK_ABORTED);
						break;
					case "skipTask":
						addTaskTraceStatusComplete(messageInfo, TaskTraceStatusEnum.EXECUTOR_TASK_SKIP);
						break;
					// 客户端任务执行超时
					case "timeoutTask":
						addTaskTraceStatusComplete(messageInfo, TaskTraceStatusEnum.EXECUTOR_TASK_TIMEOUT);
						break;
					default:
						break;
				}
			}
		} else if (model.getData() instanceof TaskInfo) {
			// 服务器终止所有重启前的任务
			if ("abortTaskByReboot".equalsIgnoreCase(model.getClassfiy())) {
				// Aborts at reboot bypass the queues and are written to the database right away.
				abortTaskTraceInfo(model);
			}
		}
	}

	/**
	 * 判断是否支持任务追溯
	 * 
	 * @param timerPulse
	 * @return
	 */
	private boolean isSupportTaskTrace(TimerPulse timerPulse) {
		// With no schedule info there is no job to check, so the pulse is treated as not traced.
		ScheduleInfo scheduleInfo = timerPulse.getInfo();
		if (scheduleInfo != null) {
			return isSupportTaskTrace(scheduleInfo.getJobInfo());
		}
		return false;
	}

	/**
	 * 判断是否支持任务追溯
	 * 
	 * @param jobInfo
	 * @return
	 */
	private boolean isSupportTaskTrace(JobInfo jobInfo) {
		// Tracing is enabled per job through its task-trace flag.
		return jobInfo != null && jobInfo.isTaskTrace();
	}

	/**
	 * 通知服务器创建任务，脉冲生成
	 * 
	 * @param timerPulse 脉冲信息
	 * @param accountId 账套Id
	 * @param tenantId 租户Id
	 */
	private void addGenerateTimeTaskTraceStatus(TimerPulse timerPulse, String accountId, String tenantId) {
		// Not null here, because handle only gets this far after isSupportTaskTrace found schedule
		// info.
		ScheduleInfo scheduleInfo = timerPulse.getInfo();
		// 同一租户的所有任务
		Map<String, List<String>> beforeSendMQTaskStatus = serverBeforeSendMQTaskStatus.computeIfAbsent(accountId, k -> new ConcurrentHashMap<>());
		// The cap counts distinct task ids buffered for this account on the server side.
		if (beforeSendMQTaskStatus.size() > CACHE_TASK_RECORD_MAXSIZE) {
			return;
		}
		// 初始化
		List<String> taskStatuses = Collections.synchronizedList(new ArrayList<>());
		// Unlike other lines, this one has a third field:
		// time#statusCode#lastExecuteTime:instanceId followed by CRLF.
		StringBuilder statusBuilder = new StringBuilder();
		// 时间
		statusBuilder.append(sdf.get().format(new Date())).append("#")
				// 状态
				.append(TaskTraceStatusEnum.SERVER_GENERATE_TIME.getStatusCode()).append("#")
				// 任务执行时间
				.append(sdf.get().format(Date.from(scheduleInfo.getLastExecuteTime().toInstant()))).append(":").append(Instance.getInstanceId()).append("\r\n");
		taskStatuses.add(statusBuilder.toString());
		// put replaces any list already stored under this task id, so lines left from an earlier
		// pulse of the same task are discarded.
		beforeSendMQTaskStatus.put(timerPulse.getTaskId(), taskStatuses);
	}

	/**
	 * 任务不允许触发
	 * 
	 * @param timerPulse 脉冲信息
	 * @param accountId 账套Id
	 * @param tenantId 租户Id
	 * @param taskTraceStatusEnum
	 */
	private void addTaskNotAllowedFire(TimerPulse timerPulse, String accountId, String tenantId, TaskTraceStatusEnum taskTraceStatusEnum) {
		// The cached statuses (none when no generateTime pulse was cached) plus this refusal become
		// one row queued for insert, and the cache entry is then removed.
		Map<String, List<String>> taskIdTaskTrace = serverBeforeSendMQTaskStatus.computeIfAbsent(accountId, k -> new ConcurrentHashMap<>());
		// Queues are created lazily per account. The drain loop skips accounts that have none.
		LinkedBlockingQueue<TaskTraceInfo> taskTraceInfoQueue = serverBeforeSendMQTaskTraceQueue.computeIfAbsent(accountId, k -> new LinkedBlockingQueue<>());
		// 当前任务已存在的任务记录
		List<String> taskTraces = taskIdTaskTrace.getOrDefault(timerPulse.getTaskId(), Collections.emptyList());
		// The merge happens before the cap check, so even a dropped entry costs the string
		// building.
		TaskTraceInfo taskTraceInfo = mergeTaskTraceLog(taskTraces, taskTraceStatusEnum, timerPulse);
		try {
			// When the queue is over the cap the method returns before the remove, so the task's
			// buffered lines stay cached.
			if (taskTraceInfoQueue.size() > CACHE_TASK_RECORD_MAXSIZE) {
				return;
			}
			// The queue is unbounded, so put only fails through an interrupt of the calling
			// thread.
			taskTraceInfoQueue.put(taskTraceInfo);
			// Removing only after a successful put keeps the buffered lines if the put is
			// interrupted.
			taskIdTaskTrace.remove(timerPulse.getTaskId());
		} catch (InterruptedException e) {
			logger.error("Schedule***TaskTraceFilter BEFORE_SEND_MQ_TASK_TRACE_QUEUE IS INTERRUPTED, taskId : {}", timerPulse.getTaskId(), e);
		}
	}

	/**
	 * 从已有任务记录中获取最新的任务记录
	 * 
	 * @param taskTraces 任务记录
	 * @param currentTaskTraceStatus 当前任务状态
	 * @param timerPulse 脉冲信息
	 * @return
	 */
	private TaskTraceInfo mergeTaskTraceLog(List<String> taskTraces, TaskTraceStatusEnum currentTaskTraceStatus, TimerPulse timerPulse) {
		// Assumes non-null schedule info, which every caller has already checked.
		ScheduleInfo info = timerPulse.getInfo();
		TaskTraceInfo taskTraceInfo = new TaskTraceInfo();
		taskTraceInfo.setTaskId(timerPulse.getTaskId());
		taskTraceInfo.setScheduleId(info.getId());
		taskTraceInfo.setJobId(info.getJobId());
		taskTraceInfo.setStatus(currentTaskTraceStatus.getStatusCode());
		JobInfo jobInfo = info.getJobInfo();
		if (jobInfo != null) {
			taskTraceInfo.setGroupId(jobInfo.getGroupId());
			// The message type comes from the job's route mode: sharding broadcast gives
			// BROADCASTJOB, and anything else gives BIZJOB. Without job info, group id and message
			// type stay unset.
			if (jobInfo.getRouteMode() == RouteMode.SHARDINGBROADCAST) {
				taskTraceInfo.setMessageType(MessageType.BROADCASTJOB);
			} else {
				taskTraceInfo.setMessageType(MessageType.BIZJOB);
			}
		}
		StringBuilder statusRecordBuilder = new StringBuilder();
		// Buffered lines are copied in the order they were added, and the current status is added
		// as the last line. Buffered "T1#a" and "T2#b" plus current c give "T1#a, T2#b, T3#c"
		// (each ending in CRLF), with status c.
		for (String taskTrace : taskTraces) {
			statusRecordBuilder.append(taskTrace);
		}
		statusRecordBuilder.append(sdf.get().format(new Date())).append("#").append(currentTaskTraceStatus.getStatusCode()).append("\r\n");
		taskTraceInfo.setTaskRecord(statusRecordBuilder.toString());
		return taskTraceInfo;
	}

	/**
	 * 从已有任务记录中获取最新的任务记录
	 * 
	 * @param taskTraces 任务记录
	 * @param currentTaskTraceStatus 当前任务状态
	 * @param messageInfo 消息体
	 * @return
	 */
	private TaskTraceInfo mergeTaskTraceLog(List<String> taskTraces, TaskTraceStatusEnum currentTaskTraceStatus, MessageInfo messageInfo) {
		// Not null here, because handle returns earlier for messages without job info.
		JobInfo jobInfo = messageInfo.fetchJobInfo();
		TaskTraceInfo taskTraceInfo = new TaskTraceInfo();
		taskTraceInfo.setTaskId(messageInfo.getTaskId());
		taskTraceInfo.setScheduleId(jobInfo.getScheduleId());
		taskTraceInfo.setJobId(jobInfo.getId());
		taskTraceInfo.setStatus(currentTaskTraceStatus.getStatusCode());
		taskTraceInfo.setGroupId(jobInfo.getGroupId());
		// The message's own type is kept. For broadcast messages this later sends push-ready
		// entries down the insert path.
		taskTraceInfo.setMessageType(messageInfo.getMessageType());
		StringBuilder statusRecordBuilder = new StringBuilder();
		for (String taskTrace : taskTraces) {
			statusRecordBuilder.append(taskTrace);
		}
		statusRecordBuilder.append(sdf.get().format(new Date())).append("#").append(currentTaskTraceStatus.getStatusCode()).append("\r\n");
		taskTraceInfo.setTaskRecord(statusRecordBuilder.toString());
		return taskTraceInfo;
	}

	/**
	 * 服务器端发送消息之前添加任务状态
	 * 
	 * @param timerPulse 脉冲信息
	 * @param accountId 账套Id
	 * @param tenantId 租户Id
	 * @param taskTraceStatusEnum
	 */
	private void addTaskTraceStatusBeforeSendMQ(TimerPulse timerPulse, String accountId, String tenantId, TaskTraceStatusEnum taskTraceStatusEnum) {
		// 同一租户的所有任务
		Map<String, List<String>> taskIdTaskTrace = serverBeforeSendMQTaskStatus.computeIfAbsent(accountId, k -> new ConcurrentHashMap<>());
		// Drops the status when more than 50000 tasks are already buffered for this account.
		if (taskIdTaskTrace.size() > CACHE_TASK_RECORD_MAXSIZE) {
			return;
		}
		// The lists are synchronized wrappers, so add calls from different threads for the same
		// task do not interleave.
		List<String> taskTraces = taskIdTaskTrace.computeIfAbsent(timerPulse.getTaskId(), k -> Collections.synchronizedList(new ArrayList<>()));
		taskTraces.add(generateTaskTraceRecord(taskTraceStatusEnum, sdf.get()));
	}

	/**
	 * 服务器开始发送消息
	 * 
	 * @param messageInfo 消息体
	 */
	private void addTaskTraceStatusSendMQ(MessageInfo messageInfo) {
		// Same map as the pulse path, so lines buffered by the push and pop local queue events for
		// this task id end up in the row's record.
		Map<String, List<String>> taskIdTaskTrace = serverBeforeSendMQTaskStatus.computeIfAbsent(messageInfo.getAccountId(), k -> new ConcurrentHashMap<>());
		if (taskIdTaskTrace.size() > CACHE_TASK_RECORD_MAXSIZE) {
			return;
		}
		// 当前任务已存在的任务状态
		List<String> taskTraces = taskIdTaskTrace.computeIfAbsent(messageInfo.getTaskId(), k -> Collections.synchronizedList(new ArrayList<>()));
		// When nothing was buffered, computeIfAbsent above creates an empty list, and the row
		// holds only the begin-send line.
		TaskTraceInfo taskTraceInfo = mergeTaskTraceLog(taskTraces, TaskTraceStatusEnum.SERVER_BEGIN_SEND_MQ, messageInfo);
		// Rows from both the refusal path and the begin-send path share this insert queue.
		LinkedBlockingQueue<TaskTraceInfo> taskTraceInfoQueue = serverBeforeSendMQTaskTraceQueue.computeIfAbsent(messageInfo.getAccountId(), k -> new LinkedBlockingQueue<>());
		try {
			if (taskTraceInfoQueue.size() > CACHE_TASK_RECORD_MAXSIZE) {
				return;
			}
			taskTraceInfoQueue.put(taskTraceInfo);
			// The buffer for the task is cleared once its row is queued. Later server events for
			// the task only append.
			taskIdTaskTrace.remove(messageInfo.getTaskId());
		} catch (InterruptedException e) {
			logger.error("Schedule***TaskTraceFilter BEFORE_SEND_MQ_TASK_TRACE_QUEUE IS INTERRUPTED, taskId : {}", messageInfo.getTaskId(), e);
		}
	}

	/**
	 * 服务器端发送消息完成
	 * 
	 * @param messageInfo 消息体
	 * @param sendMQStatusEnum
	 */
	private void addTaskTraceStatusAfterSendMQ(MessageInfo messageInfo, TaskTraceStatusEnum sendMQStatusEnum) {
		// No buffer is read here, so the update appends exactly one status line to the row.
		TaskTraceInfo taskTraceInfo = mergeTaskTraceLog(Collections.EMPTY_LIST, sendMQStatusEnum, messageInfo);
		LinkedBlockingQueue<TaskTraceInfo> taskTraceInfoQueue = serverAfterSendMQTaskTraceQueue.computeIfAbsent(messageInfo.getAccountId(), k -> new LinkedBlockingQueue<>());
		try {
			if (taskTraceInfoQueue.size() > CACHE_TASK_RECORD_MAXSIZE) {
				return;
			}
			taskTraceInfoQueue.put(taskTraceInfo);
		} catch (InterruptedException e) {
			logger.error("Schedule***TaskTraceFilter AFTER_SEND_MQ_TASK_TRACE_QUEUE IS INTERRUPTED, taskId : {}", messageInfo.getTaskId(), e);
		}
	}

	/**
	 * 客户端添加任务放入就绪队列状态
	 * 
	 * @param messageInfo 消息体
	 */
	private void addTaskTraceStatusPushReady(MessageInfo messageInfo) {
		// Push-ready and broadcast-receipt entries share this queue. The drain step splits them by
		// message type.
		LinkedBlockingQueue<TaskTraceInfo> taskTraceInfos = executorPushReadyTaskTraceQueue.computeIfAbsent(messageInfo.getAccountId(), k -> new LinkedBlockingQueue<>());
		TaskTraceInfo taskTraceInfo = mergeTaskTraceLog(Collections.EMPTY_LIST, TaskTraceStatusEnum.EXECUTOR_PUSH_READY, messageInfo);
		try {
			if (taskTraceInfos.size() > CACHE_TASK_RECORD_MAXSIZE) {
				return;
			}
			taskTraceInfos.put(taskTraceInfo);
		} catch (InterruptedException e) {
			logger.error("Schedule***TaskTraceFilter PUSH_READY_TASK_TRACE_QUEUE IS INTERRUPTED, taskId : {}", messageInfo.getTaskId(), e);
		}
	}

	/**
	 * 客户端添加收到广播任务状态
	 * 
	 * @param messageInfo 消息体
	 */
	private void addTaskTraceStatusForBroadcast(MessageInfo messageInfo) {
		// The entry is tagged with the message's type. When that is BROADCASTJOB, it is inserted
		// as a new row instead of being applied as an update.
		LinkedBlockingQueue<TaskTraceInfo> taskTraceInfos = executorPushReadyTaskTraceQueue.computeIfAbsent(messageInfo.getAccountId(), k -> new LinkedBlockingQueue<>());
		TaskTraceInfo taskTraceInfo = mergeTaskTraceLog(Collections.EMPTY_LIST, TaskTraceStatusEnum.EXECUTOR_REVEICE_BROADCAST_TASK, messageInfo);
		try {
			if (taskTraceInfos.size() > CACHE_TASK_RECORD_MAXSIZE) {
				return;
			}
			taskTraceInfos.put(taskTraceInfo);
		} catch (InterruptedException e) {
			logger.error("Schedule***TaskTraceFilter PUSH_READY_TASK_TRACE_QUEUE IS INTERRUPTED, taskId : {}", messageInfo.getTaskId(), e);
		}
	}

	/**
	 * 客户端添加任务完成之前的状态
	 * 
	 * @param messageInfo 消息体
	 * @param currentTaskTraceStatusEnum
	 */
	private void addTaskTraceStatusBeforeComplete(MessageInfo messageInfo, TaskTraceStatusEnum currentTaskTraceStatusEnum) {
		// The executor buffer is separate from the server one and keyed by the message's account
		// id.
		Map<String, List<String>> taskIdTaskTrace = executorBeforeCompleteTaskStatus.computeIfAbsent(messageInfo.getAccountId(), k -> new ConcurrentHashMap<>());
		if (taskIdTaskTrace.size() > CACHE_TASK_RECORD_MAXSIZE) {
			return;
		}
		List<String> taskStatuses = taskIdTaskTrace.computeIfAbsent(messageInfo.getTaskId(), k -> Collections.synchronizedList(new ArrayList<>()));
		// Adds a line only; nothing is queued until a completion-type event arrives.
		taskStatuses.add(generateTaskTraceRecord(currentTaskTraceStatusEnum, sdf.get()));
	}

	/**
	 * 客户端添加任务完成状态
	 * 
	 * @param messageInfo 消息体
	 * @param currentTaskTraceStatusEnum
	 */
	private void addTaskTraceStatusComplete(MessageInfo messageInfo, TaskTraceStatusEnum currentTaskTraceStatusEnum) {
		// After queuing, the task's cache entry is dropped. It is kept when the queue is over the
		// cap.
		Map<String, List<String>> taskIdTaskTrace = executorBeforeCompleteTaskStatus.computeIfAbsent(messageInfo.getAccountId(), k -> new ConcurrentHashMap<>());
		// Over the cap, the completion status is dropped and any buffered lines for the task stay
		// in the map.
		if (taskIdTaskTrace.size() > CACHE_TASK_RECORD_MAXSIZE) {
			return;
		}
		List<String> taskTraces = taskIdTaskTrace.computeIfAbsent(messageInfo.getTaskId(), k -> Collections.synchronizedList(new ArrayList<>()));
		// The merged record carries the buffered executor lines plus the final status, and the
		// row's status becomes that final status.
		TaskTraceInfo taskTraceInfo = mergeTaskTraceLog(taskTraces, currentTaskTraceStatusEnum, messageInfo);
		LinkedBlockingQueue<TaskTraceInfo> taskTraceInfos = executorCompleteTaskTraceQueue.computeIfAbsent(messageInfo.getAccountId(), k -> new LinkedBlockingQueue<>());
		try {
			if (taskTraceInfos.size() > CACHE_TASK_RECORD_MAXSIZE) {
				return;
			}
			taskTraceInfos.put(taskTraceInfo);
			// The task's buffer is removed only after the put succeeds. An over-cap return leaves
			// it in place.
			taskIdTaskTrace.remove(messageInfo.getTaskId());
		} catch (InterruptedException e) {
			logger.error("Schedule***TaskTraceFilter COMPLETE_TASK_TRACE_QUEUE IS INTERRUPTED, taskId : {}", messageInfo.getTaskId(), e);
		}
	}

	/**
	 * 生成任务状态记录
	 * 
	 * @param taskTraceStatusEnum 任务状态
	 * @param sdf
	 * @return
	 */
	private String generateTaskTraceRecord(TaskTraceStatusEnum taskTraceStatusEnum, SimpleDateFormat sdf) {
		// One status line in the form time#statusCode with a trailing CRLF. The time uses the
		// millisecond pattern of the shared formatter.
		StringBuilder recordBuilder = new StringBuilder();
		recordBuilder.append(sdf.format(new Date())).append("#").append(taskTraceStatusEnum.getStatusCode()).append("\r\n");
		return recordBuilder.toString();
	}

	/**
	 * 终止任务追溯
	 * 
	 * @param model 观察者模型
	 */
	private void abortTaskTraceInfo(ObservableModel model) {
		// Only business-type tasks are written. Other job types are ignored.
		if (model.getData() instanceof TaskInfo) {
			TaskInfo taskInfo = (TaskInfo) model.getData();
			if (taskInfo.getJobType() == JobType.BIZ) {
				// The context is set from the model's tenant and account ids, because this runs on
				// the caller's thread and not in the drain loop.
				RequestContextCreator.createBatch(model.getTenantId(), model.getAccountId(), null);
				// The existence check goes through the ORM entity by task id. It decides between
				// appending to the row and creating one.
				if (existTaskTraceInfo(taskInfo.getId())) {
					// Appends the abort line to the existing record and sets the row's status to
					// aborted.
					String updateSQL = "update t_sch_tasktrace SET FTASKRECORD = CONCAT(FTASKRECORD, ?), FMODIFYTIME = ?, FSTATUS = ? WHERE FTASKID = ?";
					SqlParameter[] params = new SqlParameter[4];
					StringBuilder statusDesc = new StringBuilder();
					statusDesc.append(sdf.get().format(new Date())).append("#").append(TaskTraceStatusEnum.EXECUTOR_TASK_ABORTED.getStatusCode()).append("\r\n");
					params[0] = new SqlParameter(":ftaskrecord", java.sql.Types.VARCHAR, statusDesc.toString());
					params[1] = new SqlParameter(":fmodifytime", java.sql.Types.TIMESTAMP, new Timestamp(System.currentTimeMillis()));
					params[2] = new SqlParameter(":fstatus", java.sql.Types.VARCHAR, TaskTraceStatusEnum.EXECUTOR_TASK_ABORTED.getStatusCode());
					params[3] = new SqlParameter(":ftaskid", java.sql.Types.VARCHAR, taskInfo.getId());
					// A failed statement is logged and the transaction is marked for rollback; the
					// error does not reach handle's caller.
					try (TXHandle txHandle = TX.required("abortTaskTraceInfo")) {
						try {
							DB.execute(Sch_Route, updateSQL, params);
						} catch (Exception e) {
							logger.error("Schedule***TaskTraceFilter abortTaskTraceInfo error", e);
							txHandle.markRollback();
						}
					}
				} else {
					// The fallback row gets a new long id, and its record holds only the abort
					// line. FGROUPID is not set here.
					String insertSQL = "INSERT INTO t_sch_tasktrace (FID,FTASKID,FTASKRECORD,FMODIFYTIME,FSCHEDULEID,FJOBID,FSTATUS) values(?,?,?,?,?,?,?)";
					SqlParameter[] params = new SqlParameter[7];
					params[0] = new SqlParameter(":FID", java.sql.Types.BIGINT, ID.genLongId());
					params[1] = new SqlParameter(":FTASKID", java.sql.Types.VARCHAR, taskInfo.getId());
					StringBuilder statusDesc = new StringBuilder();
					statusDesc.append(sdf.get().format(new Date())).append("#").append(TaskTraceStatusEnum.EXECUTOR_TASK_ABORTED.getStatusCode()).append("\r\n");
					params[2] = new SqlParameter(":FTASKRECORD", java.sql.Types.VARCHAR, statusDesc.toString());
					params[3] = new SqlParameter(":FMODIFYTIME", java.sql.Types.TIMESTAMP, new Timestamp(System.currentTimeMillis()));
					params[4] = new SqlParameter(":FSCHEDULEID", java.sql.Types.VARCHAR, taskInfo.getScheduleId());
					params[5] = new SqlParameter(":FJOBID", java.sql.Types.VARCHAR, taskInfo.getJobId());
					params[6] = new SqlParameter(":FSTATUS", java.sql.Types.VARCHAR, TaskTraceStatusEnum.EXECUTOR_TASK_ABORTED.getStatusCode());
					try (TXHandle txHandle = TX.required("taskTraceFilterInsert")) {
						try {
							DB.execute(Sch_Route, insertSQL, params);
						} catch (Exception e) {
							logger.error("Schedule***TaskTraceFilter taskTraceFilterInsert error", e);
							txHandle.markRollback();
						}
					}
				}
			}
		}
	}

	/**
	 * 判断是否已存在任务追溯日志
	 * 
	 * @param taskId 任务Id
	 * @return
	 */
	private boolean existTaskTraceInfo(String taskId) {
		// Matches on the entity's taskid field with equality.
		QFilter[] filters = { new QFilter("taskid", "=", taskId) };
		return ORM.create().exists("sch_tasktracerecord", filters);
	}

	/**
	 * 批量执行任务信息插入
	 * 
	 * @param taskTraceInfos
	 */
	private void insertTaskTraceInfo(LinkedBlockingQueue<TaskTraceInfo> taskTraceInfos) {
		// Entries are taken one at a time until the queue looks empty, and the remainder under 500
		// is flushed at the end.
		List<TaskTraceInfo> tempInfo = new ArrayList<>();
		while (!taskTraceInfos.isEmpty()) {
			try {
				TaskTraceInfo taskTraceInfo = taskTraceInfos.take();
				tempInfo.add(taskTraceInfo);
			} catch (InterruptedException e) {
				logger.error("Schedule***TaskTraceFilter insertTaskTraceInfo Queue is interrupted", e);
			}
			// The batch is cleared only after batchInsertTaskTraceInfo returns, and that method
			// logs its own errors without throwing.
			if (tempInfo.size() == BATCH_EXECUTE_SQL_NUMBER) {
				batchInsertTaskTraceInfo(tempInfo);
				tempInfo.clear();
			}
		}
		if (!tempInfo.isEmpty()) {
			batchInsertTaskTraceInfo(tempInfo);
		}
	}

	/**
	 * 批量插入任务追溯
	 * 
	 * @param batchInsertTaskTraceInfos
	 */
	private void batchInsertTaskTraceInfo(List<TaskTraceInfo> batchInsertTaskTraceInfos) {
		// Eight columns; unlike the abort insert, this one also stores the group id.
		String insertSQL = "INSERT INTO t_sch_tasktrace (FID,FTASKID,FTASKRECORD,FMODIFYTIME,FSCHEDULEID,FJOBID,FSTATUS,FGROUPID) VALUES(?,?,?,?,?,?,?,?)";
		List<Object[]> paramsList = new ArrayList<>(batchInsertTaskTraceInfos.size());
		for (TaskTraceInfo taskTraceInfo : batchInsertTaskTraceInfos) {
			// A null schedule or job id is stored as a single space instead of null.
			String scheduleId = taskTraceInfo.getScheduleId() != null ? taskTraceInfo.getScheduleId() : " ";
			String jobId = taskTraceInfo.getJobId() != null ? taskTraceInfo.getJobId() : " ";
			// Each row gets a new long id and its own current timestamp.
			Object[] params = { ID.genLongId(), taskTraceInfo.getTaskId(), taskTraceInfo.getTaskRecord(), new Timestamp(System.currentTimeMillis()), scheduleId, jobId, taskTraceInfo.getStatus(), taskTraceInfo.getGroupId() };
			paramsList.add(params);
		}
		try (TXHandle txHandle = TX.required("taskTraceFilterInsert")) {
			try {
				// Each row count of zero is logged against the entry at the same index. Inserts
				// are not put back in any queue, so failed rows are lost.
				int[] rows = DB.executeBatch(Sch_Route, insertSQL, paramsList);
				for (int i = 0; i < rows.length; i++) {
					if (rows[i] == 0 && batchInsertTaskTraceInfos.size() > i) {
						logger.error("Schedule***TaskTraceFilter insert task trace info error,taskId={}", batchInsertTaskTraceInfos.get(i).getTaskId());
					}
				}
			} catch (Exception e) {
				// A batch-level failure is only logged here.
				logger.error("Schedule***TaskTraceFilter taskTraceFilterInsert error", e);
			}
		}
	}

	/**
	 * 更新任务追溯信息
	 * 
	 * @param updateTaskTraceInfos
	 */
	private void updateTaskTraceInfo(LinkedBlockingQueue<TaskTraceInfo> updateTaskTraceInfos) {
		// Failures are gathered during the drain and put back after it ends, so a failing row
		// waits for the next cycle instead of spinning in this loop.
		List<TaskTraceInfo> failUpdateInfos = new ArrayList<>();
		while (!updateTaskTraceInfos.isEmpty()) {
			try {
				TaskTraceInfo taskTraceInfo = updateTaskTraceInfos.take();
				updateTaskTraceInfoStatus(taskTraceInfo, failUpdateInfos);
			} catch (InterruptedException e) {
				logger.error("Schedule***TaskTraceFilter updateTaskTraceInfo Queue is interrupted", e);
			}
		}
		if (!failUpdateInfos.isEmpty()) {
			StringBuilder failTaskId = new StringBuilder();
			for (TaskTraceInfo failUpdateInfo : failUpdateInfos) {
				try {
					// Re-queued entries go back on the same queue that was just drained, and
					// failTaskId lists their task ids for the info log.
					updateTaskTraceInfos.put(failUpdateInfo);
					failTaskId.append(failUpdateInfo.getTaskId()).append(",");
				} catch (InterruptedException e) {
					logger.error("Schedule***TaskTraceFilter updateTaskTraceInfo putFailUpdateTraceInfo is interrupted, taskId : {}", failUpdateInfo.getTaskId());
				}
			}
			logger.info("Schedule***TaskTraceFilter failUpdateTraceInfo taskIds : {}", failTaskId.toString());
		}
	}

	/**
	 * 更新客户端任务追溯状态
	 * 
	 * @param updateTaskTraceInfos
	 */
	private void updateExecutorTaskTraceInfo(LinkedBlockingQueue<TaskTraceInfo> updateTaskTraceInfos) {
		// Broadcast entries are gathered in a local queue so they can go through the insert path
		// once the drain ends.
		List<TaskTraceInfo> failUpdateInfos = new ArrayList<>();
		LinkedBlockingQueue<TaskTraceInfo> broadcastJob = new LinkedBlockingQueue<>();
		while (!updateTaskTraceInfos.isEmpty()) {
			try {
				TaskTraceInfo taskTraceInfo = updateTaskTraceInfos.take();
				// Broadcast executor events get their own rows, because their FTASKID holds no
				// server row to update.
				if (taskTraceInfo.getMessageType() == MessageType.BROADCASTJOB) {
					broadcastJob.put(taskTraceInfo);
				} else {
					updateTaskTraceInfoStatus(taskTraceInfo, failUpdateInfos);
				}
			} catch (InterruptedException e) {
				logger.error("Schedule***TaskTraceFilter updateTaskTraceInfo Queue is interrupted", e);
			}
		}
		if (!broadcastJob.isEmpty()) {
			// Broadcast inserts go through the same 500-per-batch path as the server rows.
			insertTaskTraceInfo(broadcastJob);
		}
		if (!failUpdateInfos.isEmpty()) {
			StringBuilder failTaskId = new StringBuilder();
			for (TaskTraceInfo failUpdateInfo : failUpdateInfos) {
				try {
					// Only the non-broadcast updates that failed are retried next cycle.
					updateTaskTraceInfos.put(failUpdateInfo);
					failTaskId.append(failUpdateInfo.getTaskId()).append(",");
				} catch (InterruptedException e) {
					logger.error("Schedule***TaskTraceFilter updateTaskTraceInfo putFailUpdateTraceInfo is interrupted, taskId : {}", failUpdateInfo.getTaskId());
				}
			}
			logger.info("Schedule***TaskTraceFilter failUpdateTraceInfo taskIds : {}", failTaskId.toString());
		}
	}

	/**
	 * 更新任务追溯状态
	 * 
	 * @param taskTraceInfo
	 * @param failUpdateInfos
	 */
	private void updateTaskTraceInfoStatus(TaskTraceInfo taskTraceInfo, List<TaskTraceInfo> failUpdateInfos) {
		// CONCAT appends the new lines to the stored record, so a row's record keeps growing as
		// events arrive.
		String updateSQL = "UPDATE t_sch_tasktrace SET FTASKRECORD = CONCAT(FTASKRECORD, ?), FMODIFYTIME = ?, FSTATUS = ? WHERE FTASKID = ?";
		boolean success = false;
		try (TXHandle txHandle = TX.required("taskTraceFilterUpdate")) {
			try {
				// A false result or any thrown error counts as a failure. That includes the case
				// where the task's row has not been inserted yet.
				success = DB.execute(Sch_Route, updateSQL,
						new Object[] { taskTraceInfo.getTaskRecord(), new Timestamp(System.currentTimeMillis()), taskTraceInfo.getStatus(), taskTraceInfo.getTaskId() });
			} catch (Throwable t) {
				logger.error("Schedule***TaskTraceFilter taskTraceFilterUpdate error", t);
			}
		}
		// The caller decides what happens to failures; both drain methods put them back in their
		// queue.
		if (!success) {
			failUpdateInfos.add(taskTraceInfo);
		}
	}

	@Override
	public void init() {
		// Hands the drain loop to the platform thread pool under a fixed name. Until this runs,
		// queued entries are never written.
		ThreadPools.executeOnce("BOSSchedule-ObservableDataFilter-TaskTrace-Thread", taskTraceFilterThread);
	}

	/**
	 * Returns all accounts of the current environment; the drain loop walks this list each cycle.
	 */
	private static List<Account> getAllAccountsOfCurrentEnv() {
		return AccountUtils.getAllAccountsOfCurrentEnv();
	}

}
