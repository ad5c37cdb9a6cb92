/*
 * Produces a PL/SQL block that turns one scheduler object definition into another. The constructor
 * parses both sides into SchedulerInfo attribute maps. alters() then takes the object kind and
 * name from the first side only, asks SchedulerObjectDiffFactory for the matching generator, and
 * wraps the DDL it returns in BEGIN ... END; followed by a slash line.
 */
package oracle.dbtools.extension.project.diff;

import oracle.dbtools.extension.project.commands.export.scheduler.utils.SupportedSchedulerTypes;
import oracle.dbtools.extension.project.diff.scheduler.SchedulerObjectDiffFactory;
import oracle.dbtools.extension.project.diff.scheduler.generators.AbstractSchedulerDiff;
import oracle.dbtools.parser.plsql.ParsedSql;

public class SchedulerDiff extends ObjectDiff {

    SchedulerInfo source;
    SchedulerInfo current;

    public SchedulerDiff(ParsedSql parsed1, ParsedSql parsed2) throws Exception {
        super(parsed1, parsed2);

        this.source = new SchedulerInfo(parsed1);
        this.current = new SchedulerInfo(parsed2);
    }

    @Override
    public String alters() {
        String objectName = resolveObjectName(source);
        SupportedSchedulerTypes objectType = detectSchedulerObjectType(source);
        AbstractSchedulerDiff generator = SchedulerObjectDiffFactory.getDiffGenerator(objectType);
        String generatedDiff = generator.buildObjectDiffDDL(objectName, source, current);
        // Blank output, including whitespace only, means there is nothing to change, so no empty
        // block is emitted.
        return generatedDiff.isBlank() ? "" : "BEGIN\n" + generatedDiff + "END;\n/";
    }

    /**
     * Keys are checked in a fixed order, so an object carrying several name attributes takes the
     * first one listed. For example, a definition with both job_name and program_name is a JOB.
     * Throws when none of the six keys is present.
     */
    private static SupportedSchedulerTypes detectSchedulerObjectType(SchedulerInfo info) {
        if (info.attributes.get("job_name") != null) return SupportedSchedulerTypes.JOB;
        if (info.attributes.get("chain_name") != null) return SupportedSchedulerTypes.CHAIN;
        if (info.attributes.get("program_name") != null) return SupportedSchedulerTypes.PROGRAM;
        if (info.attributes.get("schedule_name") != null) return SupportedSchedulerTypes.SCHEDULE;
        if (info.attributes.get("job_class_name") != null) return SupportedSchedulerTypes.JOB_CLASS;
        if (info.attributes.get("group_name") != null) return SupportedSchedulerTypes.SCHEDULER_GROUP;
        throw new IllegalStateException("Unable to determine scheduler object type");
    }

    /**
     * A schedule or program name wins only when no job name is present (and, for a program, no
     * chain name either). For example, attributes with chain_name and program_name resolve to the
     * chain name. Each branch takes the first recorded value, and with no known key the name is
     * empty.
     */
    private static String resolveObjectName(SchedulerInfo info) {
        if (info.attributes.get("schedule_name") != null && info.attributes.get("job_name") == null)
            return info.attributes.get("schedule_name").get(0);

        if (info.attributes.get("program_name") != null && info.attributes.get("chain_name") == null
                && info.attributes.get("job_name") == null) {
            return info.attributes.get("program_name").get(0);
        }

        if (info.attributes.get("job_name") != null) return info.attributes.get("job_name").get(0);
        if (info.attributes.get("job_class_name") != null) return info.attributes.get("job_class_name").get(0);
        if (info.attributes.get("group_name") != null) return info.attributes.get("group_name").get(0);
        if (info.attributes.get("chain_name") != null) return info.attributes.get("chain_name").get(0);
        return "";
    }
}
