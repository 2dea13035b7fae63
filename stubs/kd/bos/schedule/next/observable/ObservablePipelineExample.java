// Stand-in for the scheduler's observable pipeline: loads the filter and hands it one task's whole path.
package kd.bos.schedule.next.observable;

import java.util.Date;

import kd.bos.context.RequestContextCreator;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.api.ScheduleInfo;
import kd.bos.schedule.next.observable.filter.TaskTraceFilter;
import kd.bos.schedule.next.observable.model.ObservableModel;
import kd.bos.schedule.next.observable.model.TaskTraceStatusEnum;
import kd.bos.schedule.next.observable.model.TimerPulse;

public class ObservablePipelineExample {

	/**
	 * 加载过滤器，交给它一个任务的全部事件，等入库后打印该账套的任务追溯
	 * 
	 * @param args
	 * @throws InterruptedException
	 */
	public static void main(String[] args) throws InterruptedException {
		String tenantId = "tenant1";
		String accountId = "account1";
		System.setProperty("env.accounts", tenantId + ":" + accountId);
		String taskId = "task-" + System.currentTimeMillis();
		JobInfo jobInfo = new JobInfo("job1", "schedule1", "group1", null, true, true);
		IObservableDataFilter filter = new TaskTraceFilter();
		filter.init();
		TimerPulse pulse = new TimerPulse(taskId, new ScheduleInfo("schedule1", "job1", new Date(), jobInfo));
		for (String event : new String[] { "generateTime", "pushLocalQueue", "popLocalQueue" }) {
			filter.handle(new ObservableModel(event, tenantId, accountId, pulse));
		}
		MessageInfo message = new MessageInfo(taskId, accountId, MessageType.BIZJOB, jobInfo);
		for (String event : new String[] { "beginSendMQ", "sendMQSuccess", "pushLocalReadyQueue", "popLocalReadyQueue", "submitThreadPool", "beginExecuteTask", "completeTaskSuccess" }) {
			filter.handle(new ObservableModel(event, tenantId, accountId, message));
		}
		System.out.println("Waiting for the first drain pass, 60 s after init ...");
		RequestContextCreator.createBatch(tenantId, accountId, null);
		Object[] completed = { TaskTraceStatusEnum.EXECUTOR_COMPLETE_TASK.getStatusCode() };
		for (int i = 0; i < 120 && !DB.query(DBRoute.basedata, "SELECT 1 FROM t_sch_tasktrace WHERE FSTATUS = ?", completed, rs -> rs.next()); i++) {
			Thread.sleep(1000);
		}
		DB.query(DBRoute.basedata, "SELECT FTASKID, FSTATUS, FTASKRECORD FROM t_sch_tasktrace", new Object[0], rs -> {
			while (rs.next()) {
				System.out.println("FTASKID=" + rs.getString(1) + " FSTATUS=" + rs.getString(2) + "\nFTASKRECORD=\n" + rs.getString(3));
			}
			return null;
		});
	}
}
