/*
 * Contract for producing one scheduler object's DDL text; SXML output is optional and defaults to
 * an empty string.
 */
package oracle.dbtools.extension.project.commands.export.scheduler;

import java.sql.SQLException;

public interface SchedulerObjectExporter {
    
    String getObjectDDL() throws SQLException;
    
    default String getObjectSXML() throws SQLException  {
        return "";
    }
    
}
