/*
 * One observed event: its name in classfiy, the tenant and account it belongs to, and an untyped
 * payload. The tests pass a TimerPulse, a MessageInfo or a TaskInfo here, depending on the event.
 */
package kd.bos.schedule.next.observable.model;

/**
 * 观察者模型：一个事件的名称、账套、租户和数据
 */
public class ObservableModel {
	private final String classfiy;
	private final String tenantId;
	private final String accountId;
	private final Object data;

	public ObservableModel(String classfiy, String tenantId, String accountId, Object data) {
		this.classfiy = classfiy;
		this.tenantId = tenantId;
		this.accountId = accountId;
		this.data = data;
	}

	public String getClassfiy() {
		return classfiy;
	}

	public String getTenantId() {
		return tenantId;
	}

	public String getAccountId() {
		return accountId;
	}

	public Object getData() {
		return data;
	}
}
