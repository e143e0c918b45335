/*
 * Subclass that a start request actually instantiates. It creates the preferences before the
 * parent's onCreate uses them, runs startDownload as a task on BackgroundExecutor, and posts both
 * notification methods to a Handler. A runtime exception inside any of these tasks is logged
 * instead of propagating. IntentBuilder_ builds an Intent aimed at this subclass and starts it.
 */
package com.melrevex.android.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.melrevex.android.MelreVexPrefs_;
import com.googlecode.androidannotations.api.BackgroundExecutor;

public final class DownloadService_
    extends DownloadService
{

    /**
     * Created when the service is constructed, which Android does on the main thread, so posted
     * notification work runs there.
     */
    private Handler handler_ = new Handler();

    private void init_() {
        mPrefs = new MelreVexPrefs_(this);
    }

    public void onCreate() {
        // Must come before super.onCreate, which writes through mPrefs.
        init_();
        super.onCreate();
    }

    public static DownloadService_.IntentBuilder_ intent(Context context) {
        return new DownloadService_.IntentBuilder_(context);
    }

    public void createNotification(final int id, final String title) {
        handler_.post(new Runnable() {


            public void run() {
                try {
                    DownloadService_.super.createNotification(id, title);
                } catch (RuntimeException e) {
                    Log.e("DownloadService_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    public void updateNotification(final int id, final int progress, final String title) {
        handler_.post(new Runnable() {


            public void run() {
                try {
                    DownloadService_.super.updateNotification(id, progress, title);
                } catch (RuntimeException e) {
                    Log.e("DownloadService_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    public void startDownload(final Intent intent) {
        // Each call queues a separate task, so every start request is handled away from the main
        // thread that delivered it.
        BackgroundExecutor.execute(new Runnable() {


            public void run() {
                try {
                    DownloadService_.super.startDownload(intent);
                } catch (RuntimeException e) {
                    Log.e("DownloadService_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context, DownloadService_.class);
        }

        public Intent get() {
            return intent_;
        }

        /**
         * Replaces all existing flags on the Intent rather than adding to them.
         */
        public DownloadService_.IntentBuilder_ flags(int flags) {
            intent_.setFlags(flags);
            return this;
        }

        public void start() {
            context_.startService(intent_);
        }

    }

}
