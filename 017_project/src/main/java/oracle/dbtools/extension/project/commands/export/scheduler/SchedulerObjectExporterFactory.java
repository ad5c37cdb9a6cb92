/*
 * Picks the exporter class for a scheduler object type. Every branch passes the same dictionary
 * views, connection, name, owner and emitSchema flag unchanged to the exporter it creates. The
 * factory itself only selects and constructs an exporter, and the caller then asks that exporter
 * for DDL.
 */
package oracle.dbtools.extension.project.commands.export.scheduler;

import java.sql.Connection;

import oracle.arbori.util.DictionaryViews;
import oracle.dbtools.extension.project.commands.export.scheduler.exporters.chain.ChainExporter;
import oracle.dbtools.extension.project.commands.export.scheduler.exporters.job.JobExporter;
import oracle.dbtools.extension.project.commands.export.scheduler.exporters.job_class.JobClassExporter;
import oracle.dbtools.extension.project.commands.export.scheduler.exporters.program.ProgramExporter;
import oracle.dbtools.extension.project.commands.export.scheduler.exporters.schedule.ScheduleExporter;
import oracle.dbtools.extension.project.commands.export.scheduler.exporters.scheduler_group.SchedulerGroupExporter;
import oracle.dbtools.extension.project.commands.export.scheduler.utils.SupportedSchedulerTypes;

public class SchedulerObjectExporterFactory {
    
    public static SchedulerObjectExporter getExporter(SupportedSchedulerTypes objectType, DictionaryViews dictViews, Connection conn, String objectName, String objectOwner, boolean emitSchema) {
        // A null objectType throws NullPointerException here, as switching on a null enum does.
        switch(objectType) {
            case PROGRAM:
                return new ProgramExporter(dictViews, conn, objectName, objectOwner, emitSchema);         
            case SCHEDULE:
                return new ScheduleExporter(dictViews, conn, objectName, objectOwner, emitSchema);         
            case JOB:
                return new JobExporter(dictViews, conn, objectName, objectOwner, emitSchema);         
            case JOB_CLASS:
                return new JobClassExporter(dictViews, conn, objectName, objectOwner, emitSchema);         
            case SCHEDULER_GROUP:
                return new SchedulerGroupExporter(dictViews, conn, objectName, objectOwner, emitSchema);
            case CHAIN:
                return new ChainExporter(dictViews, conn, objectName, objectOwner, emitSchema);
            default:
                // Reached by any enum constant not listed above.
                throw new UnsupportedOperationException("Unsupported object type");
        }
    }
}
