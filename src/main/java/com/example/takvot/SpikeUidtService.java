package com.example.takvot;

import scheduling.JobForegroundHelper;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.BaseBundle;
import android.os.Build;

import com.dexterous.flutterlocalnotifications.a_2;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.insets.NotificationHelper;
import core.UploadTask;
import app.insets.UploadThread;

import kotlin.Pair;

import kotlin.collections.MapsKt;

/**
 * Job service that runs one upload per job on its own thread; jobs maps job id to thread so
 * onStopJob can cancel it.
 */
public final class SpikeUidtService extends JobService {
    public static final ConcurrentHashMap<Integer, UploadThread> jobs = new ConcurrentHashMap<>();

    @Override
    public final boolean onStartJob(JobParameters params) {
        UploadTask task = null;
        // Below API 34 no task is built and the job ends at once.
        if (Build.VERSION.SDK_INT >= 34) {
            final BaseBundle extras = params.getExtras();
            String taskId = extras.getString("taskId");
            if (taskId != null) {
                final String[] headerNames = extras.getStringArray("headerNames");
                final String[] headerValues = extras.getStringArray("headerValues");
                String filePath = extras.getString("filePath");
                if (filePath != null) {
                    long fileOffset = extras.getLong("fileOffset");
                    long byteLength = extras.getLong("byteLength");
                    final String url = extras.getString("url");
                    if (url != null) {
                        String method = extras.getString("method");
                        if (method != null) {
                            // Headers pair by index; entries beyond the shorter array are dropped,
                            // and a missing array means no headers.
                            int headerCount = Math.min(headerNames == null ? 0 : headerNames.length, headerValues == null ? 0 : headerValues.length);
                            ArrayList<Pair<String, String>> headerPairs = new ArrayList<>(headerCount);
                            for (int index = 0; index < headerCount; index++) {
                                String headerName = headerNames[index];
                                String headerValue = headerValues[index];
                                headerPairs.add(new Pair<>(headerName, headerValue));
                            }
                            Map<String, String> headers = MapsKt.toMap(headerPairs);
                            task = new UploadTask(
                                taskId,
                                filePath,
                                fileOffset,
                                byteLength,
                                url,
                                method,
                                headers
                            );
                        }
                    }
                }
            }
        }

        // Returning false tells the scheduler the job is already finished.
        if (task == null) return false;
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            if (NotificationHelper.getSpikeChannel(manager) == null) {
                a_2.p();
                manager.createNotificationChannel(NotificationHelper.createSpikeChannel());
            }
            Notification notification = NotificationHelper.createSpikeBuilder(this)
                .setContentTitle("Спайк загрузки")
                .setSmallIcon(R.drawable.kid_star)
                .setOngoing(true)
                .build();
            // Id is 5902336 plus the job id's low 12 bits, so 5902336 to 5906431; e.g. job id 4097
            // gives 5902337.
            JobForegroundHelper.setJobNotification(
                this,
                params,
                5902336 + (params.getJobId() & 4095),
                notification
            );
        }

        UploadThread thread = new UploadThread(this, params, task);
        // Registered before start so onStopJob can find the thread as soon as it runs.
        jobs.put(params.getJobId(), thread);
        thread.start();
        return true;
    }

    @Override
    public final boolean onStopJob(JobParameters params) {
        // getStopReason exists only from API 31; earlier versions report -1.
        int stopReason = Build.VERSION.SDK_INT >= 31 ? params.getStopReason() : -1;
        // Removing the entry makes a stop act once; disconnect unblocks network I/O before the
        // interrupt.
        UploadThread thread = jobs.remove(params.getJobId());
        if (thread != null) {
            thread.cancelReason = "job_stopped:" + stopReason;
            HttpURLConnection connection = thread.connection;
            if (connection != null) {
                connection.disconnect();
            }
            thread.interrupt();
        }
        // False asks the scheduler not to reschedule the stopped job.
        return false;
    }
}
