/*
 * Runs database jobs against a DAO that the subclass supplies, and returns the caller's default
 * value when a job cannot run or fails. A job runs on the calling thread, or on one single-thread
 * worker when the caller asks. A job that throws turns local caching off and stops the database
 * caching jobs.
 */
package com.sendbird.android;

import android.util.Log;

import com.sendbird.android.log.Logger;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

abstract class BaseDataSource<Dao> {
    interface DBJob<Dao, R> {
        R call(Dao dao);
    }

    abstract Dao getDao();

    abstract void clearMemoryCache();

    abstract boolean clearDb();

    /**
     * With a single thread, worker jobs run one at a time in the order submitted. The get() call
     * blocks the caller until its job finishes.
     */
    private final ExecutorService dbWorker = Executors.newSingleThreadExecutor();

    protected BaseDataSource() {}

    protected <T> T addDBJob(DBJob<Dao, T> dbJob, T defValue) {
        return addDBJob(dbJob, defValue, false);
    }

    protected <T> T addDBJob(final DBJob<Dao, T> dbJob, final T defValue, boolean useWorker) {
        Logger.d("useCaching: %s, currentUser: %s, db opened: %s", SendBird.isUsingLocalCaching(), SendBird.getCurrentUser(), DB.getDB().isOpened());
        // Any of three conditions skips the job and returns defValue: local caching is off, the
        // user is logged out, or the database is not open.
        if (!SendBird.isUsingLocalCaching() || SendBird.isLoggedOut() || !DB.getDB().isOpened()) {
            return defValue;
        }

        if (useWorker) {
            try {
                return dbWorker.submit(new Callable<T>() {
                    @Override
                    public T call() {
                        return run(dbJob, defValue);
                    }
                }).get();
            } catch (Throwable e) {
                Logger.d(e);
                // fall through
            }
        }
        // If submitting to the worker or waiting on it throws, control reaches here and the job
        // runs on the calling thread.
        return run(dbJob, defValue);
    }

    /**
     * Unlike addDBJob, this ignores the caching setting and the login state, and needs only an
     * open database.
     */
    protected <T> T addDBJobForced(final DBJob<Dao, T> dbJob, final T defValue, boolean useWorker) {
        if (!DB.getDB().isOpened()) {
            return defValue;
        }

        if (useWorker) {
            try {
                return dbWorker.submit(new Callable<T>() {
                    @Override
                    public T call() {
                        return run(dbJob, defValue);
                    }
                }).get();
            } catch (Throwable e) {
                Logger.d(e);
                // fall through
            }
        }
        return run(dbJob, defValue);
    }

    /**
     * Any throwable from getDao or from the job is caught here, so callers never see an exception;
     * they get defValue after caching has been switched off.
     */
    private <T> T run(DBJob<Dao, T> dbJob, T defValue) {
        try {
            return dbJob.call(getDao());
        } catch (Throwable e) {
            clearUseLocalCaching(e);
            return defValue;
        }
    }

    private void clearUseLocalCaching(Throwable e) {
        Logger.w("++ Changing to useLocalCache=false mode from exception:\n%s", Log.getStackTraceString(e));
        SendBird.setUseLocalCaching(false);
        SendBird.stopLocalCachingJobs(ClearCache.DB_ONLY);
    }
}
