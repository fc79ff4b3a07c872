package com.calvator.dawnvpn.bg

import android.app.job.JobParameters
import android.app.job.JobService

import com.calvator.dawnvpn.common.CoreLogger

class MyJobService : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        // Record the scheduled run, then finish right away without rescheduling
        CoreLogger.instance.d("Core:定时任务执行中")
        jobFinished(params, false)
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        // Returning true asks JobScheduler to reschedule this job if the system stops it early.
        return true
    }
}
