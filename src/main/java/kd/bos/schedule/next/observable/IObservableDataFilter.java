package kd.bos.schedule.next.observable;

import kd.bos.schedule.next.observable.model.ObservableModel;

/**
 * 可观测数据过滤器：调度的可观测管道创建它，调用一次 init()，再把每个事件交给 handle
 */
public interface IObservableDataFilter {

	/**
	 * 处理普通数据
	 * 
	 * @param data 数据
	 */
	void handle(Object data);

	/**
	 * 处理一个可观测事件
	 * 
	 * @param model 观察者模型
	 */
	void handle(ObservableModel model);

	/**
	 * 初始化，管道加载过滤器后调用一次
	 */
	void init();
}
