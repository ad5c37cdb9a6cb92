/*
 * Base type for the agent's scheduled jobs. Each subclass passes a job name and an RCVCommand to
 * the constructor and builds a scheduler Job whose payload is that command's text. The shared
 * methods find and remove a job in a SchedulerFile by matching on that name. getSchedule reads
 * back the start and step of one cron field.
 */
package oracle.dbtools.extension.rcv.models.jobs;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import oracle.dbtools.extension.rcv.commands.RCVCommand;
import oracle.dbtools.raptor.scheduler.SchedulerFile;
import oracle.dbtools.raptor.scheduler.job.Job;

public abstract class FleetAgentJob {
    private String jobName;
    private RCVCommand rcvCommand;

    public FleetAgentJob(String jobName, RCVCommand rcvCommand) {
        this.jobName = jobName;
        this.rcvCommand = rcvCommand;
    }

    public String getJobName() {
        return jobName;
    }

    public RCVCommand getCommand() {
        return rcvCommand;
    }

    // Generic methods
    public Job getCurrentJob(SchedulerFile schedulerFile) {
        // Reloads the jobs from the file on each call and returns the first one whose name equals
        // this job's name, or null when none matches.
        List<Job> jobs = schedulerFile.loadJobs();
        for (Job job : jobs) {
            if (job.getName().equals(jobName)) {
                return job;
            }
        }
        return null;
    }

    public static int[] getSchedule(Job job, TimeUnit timeUnit) {
        if (job == null)    return null;

        String cron = job.getCron();
        String[] fields = cron.split("\\s+"); // Split the cron statement by any number of spaces
        // Field positions in a Quartz cron expression
        int index = -1;
        if (timeUnit.equals(TimeUnit.SECOND)) {
            index = 0;
        }
        else if (timeUnit.equals(TimeUnit.MINUTE)) {
            index = 1;
        }
        else if (timeUnit.equals(TimeUnit.HOUR)) {
            index = 2;
        }
        else if (timeUnit.equals(TimeUnit.DAY)) {
            index = 3;
        }
        else if (timeUnit.equals(TimeUnit.MONTH)) {
            index = 4;
        }
        else if (timeUnit.equals(TimeUnit.WEEK)) {
            index = 5;
        }
        else if (timeUnit.equals(TimeUnit.YEAR)) {
            index = 6;
        }
        if (index == -1)    return null;

        int currentStart = 0;
        int currentInterval = 0;
        if (fields[index].contains("/")) {
            String[] strings = fields[index].split("/");
            if (strings.length == 2) {
                try {
                    currentInterval = Integer.parseInt(strings[1]);
                    if (!strings[0].equals("*"))    currentStart = Integer.parseInt(strings[0]);
                }
                catch (NumberFormatException e) {
                    return null;
                }
                return new int[]{currentStart, currentInterval};
            }
        }
        else if (fields[index].equals("*") || fields[index].equals("?")) {
            return new int[]{0, 0};
        }
        return null;
    }

    /**
     * Default removal deletes the entry by name; ConfigureHostJob overrides this to rewrite its
     * payload instead.
     */
    public void removeJob(SchedulerFile schedulerFile) throws IOException {
        schedulerFile.removeJob(getJobName());
    }

    // Implemented by each job type
    public abstract Optional<Path> getLastExecutedLog();
    public abstract boolean isLocalOnly();
    public abstract TimeUnit getTimeUnit();
    public abstract int getDefaultInterval();
    /**
     * The implementations shown treat a null start or interval as a default, except
     * RemoveMetadataDirectoryJob, which ignores both.
     */
    public abstract Job createJob(Integer start, Integer interval);
}
