/*
 * Lists the scheduler object kinds handled by export and checks a name against them by exact,
 * case-sensitive match.
 */
package oracle.dbtools.extension.project.commands.export.scheduler.utils;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

public enum SupportedSchedulerTypes {
    PROGRAM, SCHEDULE, JOB, JOB_CLASS, SCHEDULER_GROUP, CHAIN;
    private static final Set<String> TYPES = Arrays.stream(values())
            .map(Enum::name)
            .collect(Collectors.toUnmodifiableSet());

    public static boolean isSchedulerObject(String value) {
        return TYPES.contains(value);
    }
}
