// Stand-in for the platform's database routes: every route leads to the current account's database.
package kd.bos.db;

public enum DBRoute {
	// 基础资料库
	basedata
}
