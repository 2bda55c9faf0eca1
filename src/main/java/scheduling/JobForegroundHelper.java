package scheduling;

import android.app.Notification;
import android.app.job.JobParameters;
import android.app.job.JobService;

public final class JobForegroundHelper {

    /**
     * Attaches the notification to the running job (API 34); it is removed when the job ends.
     */
    public static void setJobNotification(JobService service, JobParameters params, int notificationId,
            Notification notification) {
        service.setNotification(params, notificationId, notification,
                JobService.JOB_END_NOTIFICATION_POLICY_REMOVE);
    }
}
