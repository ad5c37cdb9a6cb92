/*
 * Maps each supported scheduler object type to its own diff generator. Callers get the generator
 * for a program, schedule, job, job class, scheduler group or chain through one static lookup and
 * then call its buildObjectDiffDDL.
 */
package oracle.dbtools.extension.project.diff.scheduler;

import oracle.dbtools.extension.project.commands.export.scheduler.utils.SupportedSchedulerTypes;
import oracle.dbtools.extension.project.diff.scheduler.generators.AbstractSchedulerDiff;
import oracle.dbtools.extension.project.diff.scheduler.generators.chain.ChainDiffGenerator;
import oracle.dbtools.extension.project.diff.scheduler.generators.job.JobDiffGenerator;
import oracle.dbtools.extension.project.diff.scheduler.generators.job_class.JobClassDiffGenerator;
import oracle.dbtools.extension.project.diff.scheduler.generators.program.ProgramDiffGenerator;
import oracle.dbtools.extension.project.diff.scheduler.generators.schedule.ScheduleDiffGenerator;
import oracle.dbtools.extension.project.diff.scheduler.generators.scheduler_group.SchedulerGroupDiffGenerator;

public class SchedulerObjectDiffFactory {
    /**
     * Returns the appropriate diff generator for the given scheduler object type.
     *
     * @param objectType The type of the scheduler object.
     * @return An instance of AbstractSchedulerDiff.
     * @throws UnsupportedOperationException if the type is unsupported.
     */
    public static AbstractSchedulerDiff getDiffGenerator(SupportedSchedulerTypes objectType) {
        // Each call builds a new generator instance, so no generator is shared between calls. A
        // null objectType makes the enum switch throw NullPointerException before any case is
        // tried.
        switch (objectType) {
            case PROGRAM:
                return new ProgramDiffGenerator();
            case SCHEDULE:
                return new ScheduleDiffGenerator();
            case JOB:
                return new JobDiffGenerator();
            case JOB_CLASS:
                return new JobClassDiffGenerator();
            case SCHEDULER_GROUP:
                return new SchedulerGroupDiffGenerator();
            case CHAIN:
                return new ChainDiffGenerator();
            // Any SupportedSchedulerTypes constant without a case above ends up here instead of
            // getting a generator.
            default:
                throw new UnsupportedOperationException("Unsupported object type");
        }
    }
}
