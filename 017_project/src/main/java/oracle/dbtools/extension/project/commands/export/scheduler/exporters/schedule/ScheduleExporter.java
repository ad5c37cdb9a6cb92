/*
 * Generates a PL/SQL block that recreates one scheduler schedule. It reads start_date, end_date,
 * repeat_interval and comments for the owner and name from all_scheduler_schedules, after
 * DictionaryViews translation, and passes them as create_schedule arguments.
 */
package oracle.dbtools.extension.project.commands.export.scheduler.exporters.schedule;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import oracle.arbori.util.DictionaryViews;
import oracle.dbtools.extension.project.commands.export.scheduler.SchedulerObjectExporter;
import oracle.dbtools.extension.project.commands.export.scheduler.utils.SchedulerExportUtils;

public class ScheduleExporter implements SchedulerObjectExporter {
    private final DictionaryViews dictViews;
    private final Connection conn;
    private final String objectName;
    private final String objectOwner;
    private final boolean emitSchema;

    public ScheduleExporter(DictionaryViews dictViews, Connection conn, String objectName, String objectOwner, boolean emitSchema) {
        this.dictViews = dictViews;
        this.conn = conn;
        this.objectName = objectName;
        this.objectOwner = objectOwner;
        this.emitSchema = emitSchema;
    }

    @Override
	public String getObjectDDL() throws SQLException {
        final String effectiveObjectName = SchedulerExportUtils.getEffectiveObjectName(emitSchema, objectName, objectOwner);
        
		String ret="BEGIN\n"+
			    "      DBMS_SCHEDULER.create_schedule (\n"+
			    "         schedule_name => '"+effectiveObjectName+"' \n ";

		// quote-escaped for use inside the SQL string literals
		String ownerLiteral = objectOwner == null ? null : objectOwner.replace("'", "''");
		String nameLiteral = objectName == null ? null : objectName.replace("'", "''");

		String query="SELECT start_date,  \n end_date,  \n repeat_interval, \n comments \n"+
			"FROM all_scheduler_schedules \n"+
			"\tWHERE OWNER = '"+ownerLiteral+"' \n"+
			"AND SCHEDULE_NAME = '"+nameLiteral+"'\n";
		
		query = dictViews.translate(query);
		
		// With no matching row only schedule_name is emitted.
		try(Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(query)){
			while(rs.next()) 
			{
				String column = "start_date";
				Timestamp tvalue = rs.getTimestamp(column);
				String value = null;
				if(tvalue != null)
				{
		            // Timestamp.toString gives yyyy-mm-dd hh:mm:ss.f text in the JVM's default
		            // time zone, and no zone is written into the literal.
		            value="timestamp '"+tvalue+"'";
				}
				// A null date concatenates as start_date=>null.
				ret+=","+column+"=>"+value+"\n";

				// Reset because value is reassigned below only when end_date is non-null; without
				// the reset a null end_date would repeat the start literal.
				value = null;
				
				column = "end_date";
				tvalue = rs.getTimestamp(column);
				if(tvalue != null)
				{
					value="timestamp '"+tvalue+"'";
				}
				ret+=","+column+"=>"+value+"\n";
				
				column = "repeat_interval";
				value=rs.getString(column);
				if(value!=null)
				{
					// Quotes are doubled so the calendar expression survives inside the literal.
					value="'"+value.replace("'", "''")+"'";
				}
				ret+=","+column+"=>"+value+"\n";
				
				column = "comments";
				value=rs.getString(column);
				if(value!=null)
				{
					value="'"+value.replace("'", "''")+"'";
				}
				ret+=","+column+"=>"+value+"\n";
			}
		}
		
		// Closes create_schedule and the block; the slash line lets it run as a script statement.
		ret+=");\n"+
			    "    END;\n"+
			    "/\n";
		
		return ret;
	}
}
