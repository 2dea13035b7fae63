package kd.bos.schedule.api;

/**
 * 作业的路由方式
 */
public enum RouteMode {
	// 分片广播
	SHARDINGBROADCAST
}
