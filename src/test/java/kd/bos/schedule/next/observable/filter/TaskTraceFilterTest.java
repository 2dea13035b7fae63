/*
 * Drives one TaskTraceFilter through scripted server, executor, broadcast and untraced events,
 * each under its own task id. It then reads t_sch_tasktrace back per account to check which rows
 * exist, their FSTATUS, and the codes in FTASKRECORD. The @BeforeAll method feeds all the shared
 * events, so every test sees the same filter and database state. Only the abort and late-update
 * tests add events of their own.
 */
package kd.bos.schedule.next.observable.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContextCreator;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.instance.Instance;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.api.ScheduleInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.next.observable.model.ObservableModel;
import kd.bos.schedule.next.observable.model.TimerPulse;

/**
 * One filter and one drain thread for the whole run: every event is handed over first, then each
 * test polls t_sch_tasktrace until the drain pass (60 s after init, then every 60 s) has written.
 */
class TaskTraceFilterTest {
	/**
	 * initStartsOneDrainThread counts live threads that carry exactly this name.
	 */
	private static final String THREAD_NAME = "BOSSchedule-ObservableDataFilter-TaskTrace-Thread";
	/**
	 * Trace on and fired by the scheduler, which every traced scenario below uses; the route mode
	 * is left null.
	 */
	private static final JobInfo TRACED_JOB = new JobInfo("job1", "schedule1", "group1", null, true, true);
	private static final TaskTraceFilter filter = new TaskTraceFilter();
	/**
	 * Bounds taken around the first server generateTime pulse; the time at the start of that row's
	 * first record line must fall between them.
	 */
	private static long generateTimeBefore;
	private static long generateTimeAfter;

	@BeforeAll
	static void handAllEvents() throws InterruptedException {
		// Two tenant:account pairs in the form AccountUtils parses, set before the filter's first
		// init() call.
		System.setProperty("env.accounts", "tenant1:account1,tenant2:account2");
		// Calling init() a second time lets initStartsOneDrainThread check that a repeat still
		// leaves exactly one thread with that name.
		filter.init();
		filter.init();
		generateTimeBefore = System.currentTimeMillis();
		// Task "server" gets three timer pulses, then beginSendMQ and sendMQSuccess as messages;
		// one row with codes S01, S04, S05, S06, S07 is expected.
		pulse("generateTime", "server", TRACED_JOB);
		generateTimeAfter = System.currentTimeMillis();
		pulse("pushLocalQueue", "server", TRACED_JOB);
		pulse("popLocalQueue", "server", TRACED_JOB);
		message("beginSendMQ", "account1", "server", MessageType.BIZJOB, TRACED_JOB);
		message("sendMQSuccess", "account1", "server", MessageType.BIZJOB, TRACED_JOB);

		// Task "refused" is generated and then hits accountNotExist, and is expected to leave S01
		// then S02 in one row.
		pulse("generateTime", "refused", TRACED_JOB);
		pulse("accountNotExist", "refused", TRACED_JOB);
		// Four threads send 200 pulses each, 800 tasks in all. Thread t uses a last execute time
		// of t times 400 days after the epoch, so a pulse picking up another thread's time would
		// show up in its record.
		Thread[] threads = new Thread[4];
		for (int i = 0; i < threads.length; i++) {
			int thread = i;
			threads[i] = new Thread(() -> {
				for (int j = 0; j < 200; j++) {
					// 400L forces long arithmetic: thread 3 gives 3 * 400 * 86,400,000 =
					// 103,680,000,000 ms, far past int range.
					ScheduleInfo scheduleInfo = new ScheduleInfo("schedule1", "job1", new Date(thread * 400L * 86_400_000), TRACED_JOB);
					TimerPulse timerPulse = new TimerPulse("concurrent-" + thread + "-" + j, scheduleInfo);
					filter.handle(new ObservableModel("generateTime", "tenant1", "account1", timerPulse));
					filter.handle(new ObservableModel("accountNotExist", "tenant1", "account1", timerPulse));
				}
			});
			threads[i].start();
		}
		// Joined so every concurrent pulse has been handed over before the executor events follow.
		for (Thread thread : threads) {
			thread.join();
		}

		// Task "executor" gets a beginSendMQ, then the five executor steps; codes S06, E01, E03,
		// E04, E05, E06 are expected in one row.
		message("beginSendMQ", "account1", "executor", MessageType.BIZJOB, TRACED_JOB);
		for (String event : new String[] { "pushLocalReadyQueue", "popLocalReadyQueue", "submitThreadPool", "beginExecuteTask", "completeTaskSuccess" }) {
			message(event, "account1", "executor", MessageType.BIZJOB, TRACED_JOB);
		}

		// Two receipts and a push for task "broadcast"; the test expects three rows whose FSTATUS
		// reads E02, E02, E01 in FID order.
		message("receiveBroadcastTask", "account1", "broadcast", MessageType.BROADCASTJOB, TRACED_JOB);
		message("receiveBroadcastTask", "account1", "broadcast", MessageType.BROADCASTJOB, TRACED_JOB);
		message("pushLocalReadyQueue", "account1", "broadcast", MessageType.BROADCASTJOB, TRACED_JOB);

		// Untraced cases, each expected to write no row: trace off, not fired by the scheduler, a
		// null message type, and a model passed as plain data.
		JobInfo traceOff = new JobInfo("job1", "schedule1", "group1", null, false, true);
		pulse("generateTime", "trace-off", traceOff);
		message("beginSendMQ", "account1", "trace-off", MessageType.BIZJOB, traceOff);
		message("beginSendMQ", "account1", "not-from-scheduler", MessageType.BIZJOB, new JobInfo("job1", "schedule1", "group1", null, true, false));
		message("beginSendMQ", "account1", "other-type", null, TRACED_JOB);
		// The cast to Object selects handle(Object) instead of handle(ObservableModel).
		filter.handle((Object) new ObservableModel("beginSendMQ", "tenant1", "account1", new MessageInfo("plain-data", "account1", MessageType.BIZJOB, TRACED_JOB)));

		// sendMQSuccess for "late" arrives with no beginSendMQ before it.
		message("sendMQSuccess", "account1", "late", MessageType.BIZJOB, TRACED_JOB);
		// Expected only in account2's database.
		message("beginSendMQ", "account2", "other-account", MessageType.BIZJOB, TRACED_JOB);
		// Null job and schedule ids, which are expected to be stored as a single space each.
		message("beginSendMQ", "account1", "no-ids", MessageType.BIZJOB, new JobInfo(null, null, "group1", null, true, true));
	}

	@Test
	void initStartsOneDrainThread() {
		long threads = Thread.getAllStackTraces().keySet().stream().filter(thread -> THREAD_NAME.equals(thread.getName())).count();
		assertEquals(1, threads);
	}

	@Test
	void serverPathWritesOneRowWithEveryStep() throws Exception {
		// Waiting for S07, the last server step, ensures the whole record is present before it is
		// checked.
		List<String[]> rows = awaitStatus("account1", "server", "S07");
		assertEquals(1, rows.size());
		assertEquals(Arrays.asList("S01", "S04", "S05", "S06", "S07"), codes(rows.get(0)));
		String firstLine = lines(rows.get(0)).get(0);
		// Record lines are expected to end with ':' plus this process's instance id.
		assertTrue(firstLine.endsWith(":" + Instance.getInstanceId()), firstLine);
		// The pattern yyyy-MM-dd HH:mm:ss:SSS is 10 + 1 + 12 = 23 characters, hence the substring.
		long time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS").parse(firstLine.substring(0, 23)).getTime();
		// Both the moment of handling and the pulse's last execute time, taken with new Date()
		// inside pulse(), fall in this window.
		assertTrue(time >= generateTimeBefore && time <= generateTimeAfter, firstLine);
	}

	@Test
	void refusedFireWritesCachedStepsAndRefusal() {
		List<String[]> rows = awaitStatus("account1", "refused", "S02");
		assertEquals(1, rows.size());
		assertEquals(Arrays.asList("S01", "S02"), codes(rows.get(0)));
	}

	@Test
	void concurrentPulsesKeepTheirOwnExecuteTime() {
		for (int thread = 0; thread < 4; thread++) {
			// Thread 1, for example, expects the epoch plus 400 days, formatted in the default
			// time zone.
			String executeTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS").format(new Date(thread * 400L * 86_400_000));
			for (int j = 0; j < 200; j++) {
				// S02 marks each task's refusal step; every awaitStatus call may wait up to 150 s
				// on its own.
				String firstLine = lines(awaitStatus("account1", "concurrent-" + thread + "-" + j, "S02").get(0)).get(0);
				// Field 2 of the generateTime line carries the execute time, then ':' and the
				// instance id.
				assertEquals(executeTime + ":" + Instance.getInstanceId(), firstLine.split("#")[2]);
			}
		}
	}

	@Test
	void executorPathAppendsCachedStepsAndCompletion() {
		List<String[]> rows = awaitStatus("account1", "executor", "E06");
		assertEquals(1, rows.size());
		assertEquals(Arrays.asList("S06", "E01", "E03", "E04", "E05", "E06"), codes(rows.get(0)));
	}

	@Test
	void broadcastReceiptsInsertARowEach() {
		List<String[]> rows = awaitStatus("account1", "broadcast", "E01");
		assertEquals(Arrays.asList("E02", "E02", "E01"), rows.stream().map(row -> row[0]).collect(Collectors.toList()));
	}

	@Test
	void abortAtRebootInsertsThenAppends() {
		// The rows are read at once without polling, so the abort must already be stored when
		// handle returns.
		ObservableModel abort = new ObservableModel("abortTaskByReboot", "tenant1", "account1", new TaskInfo("aborted", "schedule1", "job1", JobType.BIZ));
		filter.handle(abort);
		List<String[]> rows = rows("account1", "aborted");
		assertEquals(1, rows.size());
		assertEquals(Arrays.asList("E09"), codes(rows.get(0)));
		// A second abort for the same task must add no row: the single row keeps E09 and its
		// record gains a second E09 line.
		filter.handle(abort);
		rows = rows("account1", "aborted");
		assertEquals(1, rows.size());
		assertEquals("E09", rows.get(0)[0]);
		assertEquals(Arrays.asList("E09", "E09"), codes(rows.get(0)));
	}

	@Test
	void untracedEventsWriteNoRow() {
		// A finished server row shows a drain pass has run, so the zero counts below are not just
		// a pass that hasn't happened yet.
		awaitStatus("account1", "server", "S07");
		for (String taskId : new String[] { "trace-off", "not-from-scheduler", "other-type", "plain-data" }) {
			assertEquals(0, rows("account1", taskId).size(), taskId);
		}
	}

	@Test
	void updateWithoutRowIsAppliedOnLaterPass() {
		awaitStatus("account1", "server", "S07");
		// After a drain pass, the sendMQSuccess that had no row yet has still written nothing.
		assertEquals(0, rows("account1", "late").size());
		// This creates the row; the earlier S07 must then land on a later pass, giving S06 before
		// S07 even though S07 was handed in first.
		message("beginSendMQ", "account1", "late", MessageType.BIZJOB, TRACED_JOB);
		List<String[]> rows = awaitStatus("account1", "late", "S07");
		assertEquals(Arrays.asList("S06", "S07"), codes(rows.get(0)));
	}

	@Test
	void eachAccountWritesToItsOwnDatabase() {
		// Rows stay in their own account's database: none for other-account in account1, none for
		// server in account2.
		assertEquals(1, awaitStatus("account2", "other-account", "S06").size());
		assertEquals(0, rows("account1", "other-account").size());
		assertEquals(0, rows("account2", "server").size());
	}

	@Test
	void nullScheduleAndJobIdAreStoredAsSpace() {
		String[] row = awaitStatus("account1", "no-ids", "S06").get(0);
		// Index 2 is FSCHEDULEID and index 3 is FJOBID, per the column order in rows().
		assertEquals(" ", row[2]);
		assertEquals(" ", row[3]);
	}

	private static void pulse(String event, String taskId, JobInfo jobInfo) {
		// Ids come from the JobInfo and the last execute time is the moment of handing over.
		ScheduleInfo scheduleInfo = new ScheduleInfo(jobInfo.getScheduleId(), jobInfo.getId(), new Date(), jobInfo);
		filter.handle(new ObservableModel(event, "tenant1", "account1", new TimerPulse(taskId, scheduleInfo)));
	}

	private static void message(String event, String accountId, String taskId, MessageType messageType, JobInfo jobInfo) {
		// Messages use tenant "tenant", unlike pulses, which use tenant1; the account id is set on
		// both the model and the MessageInfo.
		filter.handle(new ObservableModel(event, "tenant", accountId, new MessageInfo(taskId, accountId, messageType, jobInfo)));
	}

	/**
	 * The task's rows as {FSTATUS, FTASKRECORD, FSCHEDULEID, FJOBID}, in the order they were written.
	 */
	private static List<String[]> rows(String accountId, String taskId) {
		// Sets this thread's account so the query runs on that account's database.
		RequestContextCreator.createBatch("tenant", accountId, null);
		return DB.query(DBRoute.basedata, "SELECT FSTATUS, FTASKRECORD, FSCHEDULEID, FJOBID FROM t_sch_tasktrace WHERE FTASKID = ? ORDER BY FID", new Object[] { taskId }, rs -> {
			List<String[]> rows = new ArrayList<>();
			while (rs.next()) {
				rows.add(new String[] { rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4) });
			}
			return rows;
		});
	}

	private static List<String[]> awaitStatus(String accountId, String taskId, String status) {
		// Polls every 500 ms for up to 150 s, long enough for the first drain pass at 60 s and the
		// next one at 120 s.
		long deadline = System.currentTimeMillis() + 150_000;
		while (System.currentTimeMillis() < deadline) {
			List<String[]> rows = rows(accountId, taskId);
			// Returns all the task's rows as soon as any one of them has the wanted FSTATUS.
			if (rows.stream().anyMatch(row -> status.equals(row[0]))) {
				return rows;
			}
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		// fail always throws; its generic return type only lets this line compile as a return.
		return fail("no row of task " + taskId + " with status " + status + " in " + accountId);
	}

	private static List<String> lines(String[] row) {
		return Arrays.asList(row[1].split("\r\n"));
	}

	private static List<String> codes(String[] row) {
		// Field 0 starts with a timestamp, field 1 is the status code, and field 2 of generateTime
		// lines holds the execute time and instance id.
		return lines(row).stream().map(line -> line.split("#")[1]).collect(Collectors.toList());
	}
}
