/*
 * A unit of work that RmobAdService runs once on its fixed thread pool.
 */
package com.meltavex.rmob.base.service;

/**
 * 提交到service线程池中执行的任务
 * 
 *
 */
public interface ServiceTaskExecutor {
	public void execTask();
}
