package com.meltavex.rmob.base.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.meltavex.rmob.base.manager.AdManager;
import com.meltavex.rmob.base.utils.RmobLogUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 公用的Service，
 * 
 * 这里主要用于任务服务 ，状态上报等等....
 * 
 */

public class RmobAdService extends Service {

	/**
	 * Pool size scales with cores: a 4-core device gets 4 * 3 + 2 = 14 threads. The scheduled pool
	 * uses the same count.
	 */
	private static final int MAX_THREAD_COUNT = Runtime.getRuntime()
			.availableProcessors() * 3 + 2;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	private RmobBinder mBinder = new RmobBinder();

	// 本地任务执行线程池
	private ExecutorService mService = Executors
			.newFixedThreadPool(MAX_THREAD_COUNT);

	// 本地监控功能的线程池
	private ScheduledExecutorService mViewMonitorService;

	/**
	 * 通过Binder暴露Service的功能！！
	 * 
	 *
	 */
	class RmobBinder extends Binder {

		/**
		 * 执行任务的方法！！！
		 * 
		 * @param executor
		 */
		public void execTask(final ServiceTaskExecutor executor) {
			// Returns at once. An exception thrown by the task is kept in the discarded Future, so
			// the caller never sees it.
			mService.submit(new Runnable() {
				@Override
				public void run() {
					executor.execTask();// 在service线程中执行任务。
				}
			});
		}

		/**
		 * 以固定间隔（毫秒）重复执行任务
		 * 
		 */
		public void startTimerTask(int timeSpan, Runnable task) {
			// All timer tasks share one scheduled pool, which onDestroy shuts down.
			if (mViewMonitorService == null) {
				mViewMonitorService = Executors
						.newScheduledThreadPool(MAX_THREAD_COUNT);
			}
			// The first run starts at once (delay 0). Each later run starts timeSpan ms after the
			// previous one finishes, so a slow task stretches the period.
			mViewMonitorService.scheduleWithFixedDelay(task, 0, timeSpan,
					TimeUnit.MILLISECONDS);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		RmobLogUtils.d("");
		// Status reporting is started on every bind, and each bind adds its own report chain.
		initStateReport();
		return mBinder;
	}

	Handler handler = new Handler();

	// 每分钟上报一次状态
	private void initStateReport() {
		Runnable stateReport = new Runnable() {

			@Override
			public void run() {
				AdManager.getInstance(RmobAdService.this.getApplicationContext()).reportState();
				// Reposts itself, so reports repeat every 60,000 ms (1 * 60 * 1000) on the
				// handler's thread.
				handler.postDelayed(this, 1 * 60 * 1000);
			}
		};

		// The first report fires one minute after binding, not at once.
		handler.postDelayed(stateReport, 1 * 60 * 1000);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		RmobLogUtils.d("");
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		RmobLogUtils.d("");

		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		RmobLogUtils.d("");
		if (mService != null && !mService.isShutdown()) {
			mService.shutdown();
		}
		if (mViewMonitorService != null && !mViewMonitorService.isShutdown()) {
			mViewMonitorService.shutdown();
		}
		// Ends the minute report chain that initStateReport started.
		handler.removeCallbacksAndMessages(null);

	}
}
