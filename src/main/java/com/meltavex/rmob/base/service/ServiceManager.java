/*
 * Gives the rest of the SDK one shared handle to RmobAdService. The first getInstance call binds
 * the service. Once the connection callback stores the binder, submitTask and startTimerTask pass
 * work to the service's thread pools. Binding finishes asynchronously, so until onServiceConnected
 * runs, every submission is logged and dropped. stop and close clear the static binder, and after
 * that start, or a fresh getInstance after close, must bind again before tasks are accepted.
 */
package com.meltavex.rmob.base.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.meltavex.rmob.base.utils.RmobLogUtils;

/**
 * 需要本地service提交的任务，通过ServiceManager进行提交即可...
 * 
 * 
 */
public class ServiceManager {

    private Intent mServiceIntent;
    private Context mContext;
    /**
     * The same connection object is reused for every bind and unbind, so the system pairs them
     * with one binding.
     */
    private ServiceConnection mServiceConnect;
    /**
     * True only while the last bindService call reported success; close checks it so it does not
     * unbind when nothing is bound.
     */
    private boolean isBind = false;
    /**
     * Set by the connection callback. It is null until the first connection arrives and null again
     * after stop or close, which is the state isBinderNull tests.
     */
    private static RmobAdService.RmobBinder mRmobBinder;

    private static ServiceManager sInstance;

    /**
     * 单例构造ServiceManager对象
     * 
     * @param context
     * @return
     */
    public static ServiceManager getInstance(Context context) {
        // Double-checked locking. Only the first caller's context is kept, and contexts passed on
        // later calls are ignored.
        if (sInstance == null) {
            synchronized (ServiceManager.class) {
                if (sInstance == null) {
                    sInstance = new ServiceManager(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * 
     * 构造方法里面再bind service
     * 
     * @param context
     * 
     */
    private ServiceManager(Context context) {
        mContext = context;
        mServiceIntent = new Intent(mContext, RmobAdService.class);
        mServiceConnect = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // The cast to the concrete binder type works because the service returns its own
                // in-process Binder object.
                mRmobBinder = (RmobAdService.RmobBinder) iBinder;
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                RmobLogUtils.d("--*******--> onServiceDisconnected <--******---");
                // 当service端出现异常死掉的时候，这里重新bind
                if (mContext != null) {
                    mContext.bindService(mServiceIntent, mServiceConnect, Context.BIND_AUTO_CREATE);
                }
            }
        };
        // isBind holds the bind result; stop() clears it and start() binds again. The rebind in
        // onServiceDisconnected reuses the same binding.
        isBind = mContext.bindService(mServiceIntent, mServiceConnect, Context.BIND_AUTO_CREATE);
    }

    /**
     * 本地任务异步执行的方法，需要任务实现ServiceTaskExecutor接口
     * 
     * @param executor 任务实体执行者
     */
    public void submitTask(ServiceTaskExecutor executor) {
        // Tasks submitted before the connection arrives are not queued; they are simply lost.
        if (isBinderNull()) {
            RmobLogUtils.d("-----------when submitTask ServiceManager isBinderNull ------------- ");
            return;
        }
        mRmobBinder.execTask(executor);
    }

    /**
     * 启动时间片任务,比如定时发送view上报或检测
     * 
     * @param timeInterval
     * @param runnable
     */
    public void startTimerTask(int timeInterval, Runnable runnable) {

        if (isBinderNull()) {
            RmobLogUtils.d("-----------when startTimerTask ServiceManager isBinderNull ------------- ");
            return;
        }
        // Each call schedules one more repeating task, and nothing in this class cancels earlier
        // ones.
        mRmobBinder.startTimerTask(timeInterval, runnable);
    }

    /**
     * start service，binder为空时重新bind
     */
    public void start() {

        // Does nothing while a binder is held, so repeated calls do not bind again.
        if (mRmobBinder == null) {
            isBind = mContext.bindService(mServiceIntent, mServiceConnect, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * 中断整个service
     */
    public void stop() {
        if (mRmobBinder == null) {
            return;
        }
        // The binder is cleared first, so submitTask and startTimerTask start dropping work right
        // away, before the unbind completes.
        mRmobBinder = null;
        mContext.unbindService(mServiceConnect);
        isBind = false;
        mContext.stopService(mServiceIntent);
    }

    /**
     * 判断了mRmobBinder是否为空
     * 
     * @return true为空,false不为空
     */
    public boolean isBinderNull() {

        if (mRmobBinder == null) {
            return true;
        }
        return false;
    }

    public void close() {
        RmobLogUtils.d("-------------ServiceManager close()------------- ");
        if (mRmobBinder != null) {
            mRmobBinder = null;
        }
        if (isBind) {
            RmobLogUtils.d("-------------unbindService()------------- ");
            mContext.unbindService(mServiceConnect);
            isBind = false;
        }
        // Dropping the singleton lets the next getInstance build a new manager and bind again.
        sInstance = null;
    }
}
