// Stand-in for the platform's account lookup: reads the environment's accounts from a setting.
package kd.bos.dc.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dc.api.model.Account;

public class AccountUtils {

	/**
	 * 当前环境的所有账套，取自系统属性 env.accounts，形如 tenantId:accountId,tenantId:accountId
	 * 
	 * @return
	 */
	public static List<Account> getAllAccountsOfCurrentEnv() {
		List<Account> accounts = new ArrayList<>();
		for (String pair : System.getProperty("env.accounts", "").split(",")) {
			String[] ids = pair.trim().split(":");
			if (ids.length == 2) {
				accounts.add(new Account(ids[0], ids[1]));
			}
		}
		return accounts;
	}
}
