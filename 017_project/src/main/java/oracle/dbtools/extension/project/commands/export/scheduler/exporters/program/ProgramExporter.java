/*
 * Builds an anonymous PL/SQL block that recreates one scheduler program from the data dictionary.
 * getObjectDDL first reads the program's arguments into a map keyed by argument position. It then
 * reads the program row to fill the create_program call and to collect optional attributes. After
 * closing that call it appends one set_attribute call per collected attribute and a define call
 * for each argument whose default fits one of three handled cases. It ends with the enabling text
 * from SchedulerExportUtils when the program was enabled.
 */
package oracle.dbtools.extension.project.commands.export.scheduler.exporters.program;

import java.sql.Array;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import oracle.arbori.util.DictionaryViews;
import oracle.arbori.util.Pair;
import oracle.dbtools.extension.project.commands.export.scheduler.SchedulerObjectExporter;
import oracle.dbtools.extension.project.commands.export.scheduler.utils.SchedulerExportUtils;
import oracle.sql.ANYDATA;
import oracle.sql.BFILE;
import oracle.sql.Datum;
import oracle.sql.TypeDescriptor;

public class ProgramExporter implements SchedulerObjectExporter {
	private final DictionaryViews dictViews;
	private final Connection conn;
	private final String objectName;
    private final String objectOwner;
    private final boolean emitSchema;

    public ProgramExporter(DictionaryViews dictViews, Connection conn, String objectName, String objectOwner, boolean emitSchema) {
        this.dictViews = dictViews;
        this.conn = conn;
        this.objectName = objectName;
        this.objectOwner = objectOwner;
        this.emitSchema = emitSchema;
    }

    @Override
	public String getObjectDDL() throws SQLException {
        // Computed once, so the create, set_attribute, define and enable calls all refer to the
        // same object name.
        final String effectiveObjectName = SchedulerExportUtils.getEffectiveObjectName(emitSchema, objectName, objectOwner);
        
		// Each column appended later starts with a comma, so parameters can follow program_name
		// without tracking which one comes first.
		String ret="BEGIN\n"+
			    "      DBMS_SCHEDULER.create_program (\n"+
			    "         program_name => '"+effectiveObjectName+"' \n ";

		// quote-escaped for use inside the SQL string literals
		String ownerLiteral = objectOwner == null ? null : objectOwner.replace("'", "''");
		String nameLiteral = objectName == null ? null : objectName.replace("'", "''");

		String query="SELECT program_type,  \n program_action,  \n number_of_arguments, \n enabled, \n schedule_limit, \n max_runs, \n max_failures, \n max_run_duration, \n comments \n"+
			"FROM all_scheduler_programs \n WHERE OWNER = '"+ownerLiteral+"' \n"+
			"AND PROGRAM_NAME = '"+nameLiteral+"'\n";
		
		String queryProgramArguments = "SELECT argument_name,  \n argument_position,  \n argument_type, \n default_value, \n default_anydata_value \n"+
				"FROM all_scheduler_program_args \n WHERE OWNER = '"+ownerLiteral+"' \n"+
				"AND PROGRAM_NAME = '"+nameLiteral+"'\n";
		
		query = dictViews.translate(query);
		queryProgramArguments = dictViews.translate(queryProgramArguments);
		
		// Holds attributes that create_program is not given here; they become separate
		// set_attribute calls after it. HashMap iteration order is unspecified, so the order of
		// those calls is not fixed.
		HashMap<String, String> additional_attributes = new HashMap<String, String>();
		// Keyed by argument_position, so a repeated position overwrites the earlier entry.
		HashMap<Integer,HashMap<String, Object>> program_arguments = new HashMap<Integer,HashMap<String, Object>>();
		
		// Starts empty so the final enable check is false when no program row is found.
		String enabledState="";
		
		try(Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(queryProgramArguments)){
			while(rs.next()) 
			{
				HashMap<String, Object> argumentAttributes = new HashMap<String, Object>();
				String column = "argument_name";
				// Name and type are escaped now because they are later wrapped in quotes verbatim;
				// default_value stays raw and is escaped only where it is emitted.
				argumentAttributes.put(column, quoteEscape(rs.getString(column)));
				column = "argument_type";
				argumentAttributes.put(column, quoteEscape(rs.getString(column)));
				column = "default_value";
				argumentAttributes.put(column, rs.getString(column));
	            column = "default_anydata_value";
				// Null when the argument has no ANYDATA default, which selects the else branch
				// below.
				ANYDATA anyDataValue = (ANYDATA)rs.getObject(column);
               
                if (anyDataValue!=null){
                    Map<String, Object> anyDataValueAttributes = new HashMap<String, Object>();
                    TypeDescriptor typeDescriptor = anyDataValue.getTypeDescriptor();  
                    Datum anyDataDatum = anyDataValue.accessDatum();


                    typeDescriptor.toDatum(conn);

                    // The type code decides the branch in the define loop, where code 9 takes the
                    // plain default_value path; the whole map is also passed to
                    // computeAnydataConversion.
                    anyDataValueAttributes.put("type", typeDescriptor.getTypeCode());
                    anyDataValueAttributes.put("typeSchema", typeDescriptor.getSchemaName());
                    anyDataValueAttributes.put("typeName", typeDescriptor.getTypeName());
                    
                    if (anyDataDatum instanceof Array) {

                        Array array = (Array) anyDataDatum;
                        // handleArray receives the map with an empty list already stored under
                        // value.
                        anyDataValueAttributes.put("value", new ArrayList<Object>());
                        SchedulerExportUtils.handleArray(array, anyDataValueAttributes);
                        
                    } else if (anyDataDatum instanceof Struct) {

                        Struct anyDataStruct = (Struct) anyDataDatum;
                        Object[] attributes = anyDataStruct.getAttributes();
                        // Struct attributes are rendered as Arrays.toString text, for example [1,
                        // abc].
                        anyDataValueAttributes.put("value", Arrays.toString(attributes));

                    } else if ((Object) anyDataDatum instanceof BFILE) {
						BFILE bfile = (BFILE) (Object) anyDataDatum;

						// a BFILE is rendered as its (directory alias, file name) pair
						String dirAlias = bfile.getDirAlias();
						String fileName = bfile.getName();
						// Nulls become empty strings so the text reads ('','x') rather than
						// containing null; a file named it's.txt is written as 'it''s.txt'.
						if (dirAlias == null) dirAlias = "";
						if (fileName == null) fileName = "";
						anyDataValueAttributes.put("value", "('" + quoteEscape(dirAlias) + "','" + quoteEscape(fileName) + "')");

					} else {
                        // With a null datum no value key is stored, so the VARCHAR2 condition in
                        // the define loop, which needs a non-null value, cannot match.
                        if(anyDataDatum != null)
                        {
                          anyDataValueAttributes.put("value", anyDataDatum.stringValue());
                        }
                    }

                    argumentAttributes.put("default_anydata", anyDataValueAttributes);
                }else{
                    argumentAttributes.put("default_anydata", null);
                }
				
				column = "argument_position";
				// The position arrives as text and is parsed; a null or non-numeric value throws
				// NumberFormatException and aborts the export.
				program_arguments.put(Integer.parseInt(rs.getString(column)),argumentAttributes);
			}
		}
		// With no matching row only program_name is emitted and enabledState stays empty.
		try(Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(query)){
			while(rs.next()) 
			{
				String column = "program_type";
				String value="'"+quoteEscape(rs.getString(column))+"'";
				ret+=","+column+"=>"+value+"\n";
				
				column = "program_action";
				value="'"+SchedulerExportUtils.sanitize(rs.getString(column))+"'";
				ret+=","+column+"=>"+value+"\n";
				
				column = "number_of_arguments";
				value=rs.getString(column);
				// Emitted unquoted as a numeric literal.
				ret+=","+column+"=>"+value+"\n";
				
				column = "enabled";
				value=rs.getString(column);
				// Not passed to create_program; remembered so enabling happens at the end, after
				// the arguments are defined.
				enabledState= value;
				
				column = "comments";
				value=rs.getString(column);
				if(value!=null)
				{
					value="'"+quoteEscape(value)+"'";
				}
				// A null comment concatenates as the text null, giving comments=>null, which
				// PL/SQL reads as NULL.
				ret+=","+column+"=>"+value+"\n";
				
				column = "schedule_limit";
				value=rs.getString(column);
				if(value!=null)
				{
					// A value such as +000 01:00:00 becomes INTERVAL '+000 01:00:00' DAY TO
					// SECOND.
					additional_attributes.put("schedule_limit", "INTERVAL '"+quoteEscape(value)+"' DAY TO SECOND");
				}
				
				column = "max_runs";
				value=rs.getString(column);
				if(value!=null)
				{
					additional_attributes.put("max_runs",value);
				}
				
				column = "max_failures";
				value=rs.getString(column);
				if(value!=null)
				{
					additional_attributes.put("max_failures",value);
				}

				column = "max_run_duration";
				value=rs.getString(column);
				if(value!=null)
				{
					additional_attributes.put("max_run_duration","INTERVAL '"+quoteEscape(value)+"' DAY TO SECOND");
				}
			}
		}
		// Closes create_program; the remaining calls are further statements in the same block.
		ret+=");\n";

		for (Map.Entry<String, String> entry : additional_attributes.entrySet()) 
		{
			ret+="      dbms_scheduler.set_attribute(\n"+
				    "   name => '"+effectiveObjectName+"',\n"+
				    "   attribute => '"+entry.getKey()+"',\n"+
				    "   value => "+entry.getValue()+"\n"+
				    ");\n";
		}
		
		for(Map.Entry<Integer, HashMap<String, Object>> argument : program_arguments.entrySet())
		{
			String defaultValue = (String) argument.getValue().get("default_value");
            HashMap anyDataValue = (HashMap) argument.getValue().get("default_anydata");
			// A null default still produces a define call, with an empty-string default_value.
			if(defaultValue == null)
			{
				if(argument.getValue().get("argument_name") != null)
				{
					ret+="      dbms_scheduler.define_program_argument(\n"+
						    "   program_name => '"+effectiveObjectName+"',\n"+
						    "   argument_position => "+argument.getKey()+",\n"+
						    "   argument_name => '"+argument.getValue().get("argument_name")+"',\n"+
						    "   argument_type => '"+argument.getValue().get("argument_type")+"',\n"+
						    "   default_value => ''\n"+
						    ");\n";
				}
				else
				{
					ret+="      dbms_scheduler.define_program_argument(\n"+
						    "   program_name => '"+effectiveObjectName+"',\n"+
						    "   argument_position => "+argument.getKey()+",\n"+
						    "   argument_type => '"+argument.getValue().get("argument_type")+"',\n"+
						    "   default_value => ''\n"+
						    ");\n";
				}

			}
            // type code 9 is VARCHAR2
            else if((defaultValue.equalsIgnoreCase("<NO VALUE>") && anyDataValue == null ) ||
                    (anyDataValue != null && anyDataValue.get("value") != null && (int)anyDataValue.get("type") == 9))
			{
				// Reached for a <NO VALUE> default without ANYDATA, or for an ANYDATA default
				// whose value is present and whose type code is 9.
				if(argument.getValue().get("argument_name") != null)
				{
					ret += "      dbms_scheduler.define_program_argument(\n" +
							"   program_name => '" + effectiveObjectName + "',\n" +
							"   argument_position => " + argument.getKey() + ",\n" +
							"   argument_name => '" + argument.getValue().get("argument_name") + "',\n" +
							"   argument_type => '" + argument.getValue().get("argument_type") + "'";
					// Only the ANYDATA case adds default_value, using the escaped default_value
					// column text; a <NO VALUE> argument gets no default.
					if(anyDataValue != null) {
				          ret += ",\n" +
								 "         default_value => '" + quoteEscape(defaultValue) + "'";
					}
					ret += "\n" +
							");\n";
				}
				else
				{
					ret += "      dbms_scheduler.define_program_argument(\n" +
							"   program_name => '" + effectiveObjectName + "',\n" +
							"   argument_position => " + argument.getKey() + ",\n" +
							"   argument_type => '" + argument.getValue().get("argument_type") + "'";
					if(anyDataValue != null) {
						ret += ",\n" +
								"         default_value => '" + quoteEscape(defaultValue) + "'";
					}
					ret += "\n" +
							");\n";
				}
			} else if (anyDataValue != null && defaultValue.equalsIgnoreCase("<NON-VARCHAR2 VALUE>"))
			{
				// Only a <NON-VARCHAR2 VALUE> default with ANYDATA reaches here; any other
				// non-null default that matches no case gets no define call.
				String correctProcedure ;
				String value;

				// The pair's first element is the SYS.ANYDATA function name and its second is the
				// argument text, so a pair (F, X) yields default_value => SYS.ANYDATA.F(X).
				Pair<String, String> procAndValue = SchedulerExportUtils.computeAnydataConversion(anyDataValue);
				correctProcedure = procAndValue.first();
				value = procAndValue.second();

				if(argument.getValue().get("argument_name") != null)
				{
						ret += "      dbms_scheduler.define_anydata_argument(\n" +
						"   program_name => '" + effectiveObjectName + "',\n" +
						"   argument_position => " + argument.getKey() + ",\n" +
						"   argument_name => '" + argument.getValue().get("argument_name") + "',\n" +
						"   argument_type => '" + argument.getValue().get("argument_type") + "',\n" +
						"   default_value => SYS.ANYDATA." + correctProcedure +"(" + value +")\n" +
						");\n";
				}
				else
				{
					ret += "      dbms_scheduler.define_anydata_argument(\n" +
							"   program_name => '" + effectiveObjectName + "',\n" +
							"   argument_position => " + argument.getKey() + ",\n" +
							"   argument_type => '" + argument.getValue().get("argument_type") + "',\n" +
							"   default_value => SYS.ANYDATA." + correctProcedure +"(" + value +")\n" +
							");\n";

				}

			}
		}
		
		// Placed after every argument definition so the program is enabled only once its arguments
		// exist.
		if(enabledState.equalsIgnoreCase("true"))
		{
			ret += SchedulerExportUtils.enableObject(effectiveObjectName);
		}

		// The trailing slash line lets the block run as one script statement.
		ret+="end;\n/\n";
		
		return ret;
	}

	/**
	 * Doubles each single quote so the text can sit inside a SQL literal, for example it's becomes
	 * it''s; null passes through as null.
	 */
	private static String quoteEscape(String value) {
		return value == null ? null : value.replace("'", "''");
	}
}
