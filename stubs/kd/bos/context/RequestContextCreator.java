// Stand-in for the platform's request context: the calling thread's tenant and account.
package kd.bos.context;

public class RequestContextCreator {
	private static final ThreadLocal<String> ACCOUNT_ID = new ThreadLocal<>();

	/**
	 * 为当前线程设置请求上下文，之后 DB、TX 和 ORM 都在该账套的数据库上执行
	 * 
	 * @param tenantId 租户Id
	 * @param accountId 账套Id
	 * @param userId 用户Id
	 */
	public static void createBatch(String tenantId, String accountId, String userId) {
		ACCOUNT_ID.set(accountId);
	}

	/**
	 * 当前线程请求上下文的账套Id
	 * 
	 * @return
	 */
	public static String getAccountId() {
		return ACCOUNT_ID.get();
	}
}
