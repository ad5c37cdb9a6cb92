/*
 * Builds a PL/SQL anonymous block that recreates one scheduler chain from three dictionary queries
 * on its header row, its steps and its rules. The header fills a create_chain call. Steps and
 * rules are first gathered into maps keyed by double-quoted names, then emitted as
 * define_chain_step or define_chain_event_step, define_chain_rule and alter_chain calls. When the
 * chain is enabled, an enable call comes last. emitSchema decides whether program, schedule,
 * queue, credential, rule-set and rule names are prefixed with their owner. Because the maps are
 * HashMaps, steps and rules come out in no fixed order.
 */
package oracle.dbtools.extension.project.commands.export.scheduler.exporters.chain;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import oracle.arbori.util.DictionaryViews;
import oracle.dbtools.extension.project.commands.export.scheduler.SchedulerObjectExporter;
import oracle.dbtools.extension.project.commands.export.scheduler.utils.SchedulerExportUtils;

public class ChainExporter implements SchedulerObjectExporter {

    private final DictionaryViews dictViews;
    private final Connection conn;
    private final String objectName;
    private final String objectOwner;
    private final boolean emitSchema;
    
    public ChainExporter(DictionaryViews dictViews, Connection conn, String objectName, String objectOwner,
            boolean emitSchema) {
        this.dictViews = dictViews;
        this.conn = conn;
        this.objectName = objectName;
        this.objectOwner = objectOwner;
        this.emitSchema = emitSchema;
    }
    
    @Override
    public String getObjectDDL() throws SQLException {
        // This name is used in every generated call.
        String effectiveObjectName = SchedulerExportUtils.getEffectiveObjectName(emitSchema, objectName, objectOwner);

        // create_chain is left open here, so the header row's attributes are appended as further
        // named arguments before the call is closed.
        String ret =
            "begin\n" + 
            "      dbms_scheduler.create_chain (\n" + 
            "         chain_name => '" + effectiveObjectName + "' \n ";

        // Owner and name have their single quotes doubled before they are placed inside the WHERE
        // literals.
        String ownerLiteral = escapeLiteral(objectOwner);
        String nameLiteral = escapeLiteral(objectName);

        String querySchedulerChains = 
        "SELECT rule_set_owner"+ ",  \n rule_set_name"+ ", \n user_rule_set"+ ", \n enabled"+ ", \n evaluation_interval"+ ""+ ",  \n comments \nFROM all_scheduler_chains"+ " \n WHERE OWNER = '" + ownerLiteral + "' \nAND CHAIN_NAME = '" + nameLiteral + "'\n";
        String querySchedulerChainSteps =
        "SELECT step_name"+ ",  \n program_owner"+ ", \n program_name"+ ", \n event_schedule_owner"+ ",  \n event_schedule_name"+ ", \n event_queue_owner"+ ", \n event_queue_name"+ ", \n event_condition"+ ", \n credential_owner"+ ", \n credential_name"+ ", \n destination"+ ", \n skip"+ ", \n pause"+ ", \n pause_before"+ ", \n restart_on_recovery"+ ", \n restart_on_failure"+ ", \n step_type"+ ""+ ", \n timeout \nFROM all_scheduler_chain_steps"+ " \n WHERE OWNER = '" + ownerLiteral + "' \nAND CHAIN_NAME = '" + nameLiteral + "'\n";
        String querySchedulerChainRules =
        "SELECT rule_owner"+ ",  \n rule_name"+ ", \n condition"+ ", \n action"+ ",  \n comments \nFROM all_scheduler_chain_rules"+ " \n WHERE OWNER = '" + ownerLiteral + "' \nAND CHAIN_NAME = '" + nameLiteral + "'\n";
        
        querySchedulerChains = dictViews.translate(querySchedulerChains);
        querySchedulerChainSteps = dictViews.translate(querySchedulerChainSteps);
        querySchedulerChainRules = dictViews.translate(querySchedulerChainRules);

        // chainSteps holds step definitions and additionalAttrs holds the other settings for each
        // step, both keyed by the quoted step name; chainRules is keyed by the quoted, possibly
        // owner-qualified rule name.
        Map<String, Map<String,String>> chainSteps = new HashMap<>();
        Map<String, Map<String,String>> chainRules = new HashMap<>();
        Map<String, Map<String,String>> additionalAttrs = new HashMap<>();
        // Stays empty when no chain row is found, which means no enable call is added.
        String enabledState = "";
        
        try (Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery(querySchedulerChains);) {
            // With no matching row, create_chain receives only chain_name.
            while(rs.next()) {
                String column = "user_rule_set";
                boolean isUserRuleSet = rs.getBoolean(column);        
                column = "rule_set_name";
                String ruleSetName = rs.getString(column);
                // A user rule set is named, with its owner prefixed when emitSchema is set and an
                // owner exists, for example "OWNER"."RS".
                if (isUserRuleSet) {
                    if (emitSchema) {
                        column = "rule_set_owner";
                        String value = rs.getString(column);
                        if (value != null)
                            ret += ",rule_set_name => '\"" + value + "\".\"" + ruleSetName + "\"'";
                        else
                            ret += ",rule_set_name => '\"" + ruleSetName + "\"'";                       
                    } else {
                        ret += ",rule_set_name => '\"" + ruleSetName + "\"'";
                    }
                } else {
                    // column still holds "rule_set_name" here, so this emits ",rule_set_name =>
                    // null".
                    ret += "," + column + " => null\n";
                }
                column = "evaluation_interval";
                String tvalue = rs.getString(column);
                String value = null;
                if (tvalue != null) {
                    // For example, "+000 00:10:00" becomes interval '+000 00:10:00' day to second;
                    // when the column is null, the concatenation below writes the word null.
                    value = "interval '" + tvalue + "' day to second";
                }
                ret += "," + column + "=>" + value + "\n";
                
                column = "comments";
                value = rs.getString(column);
                
                // Comments are quoted with their quotes doubled; a null value is written as SQL
                // null.
                if (value != null) 
                    value = "'" + escapeLiteral(value) + "'";
                    
                ret += "," + column + " => " + value + "\n";
                
                column = "enabled";
                value = rs.getString(column);
                // The last header row read decides whether the chain is enabled at the end.
                enabledState = value;
            }
        }
        // Closes the create_chain call.
        ret += ");\n";
 
        try (Statement stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery(querySchedulerChainSteps);) {
            while(rs.next()) {
                String column = "step_type"; 
                // step_type is read first because it chooses which branch fills the step
                // definition.
                String value = rs.getString(column);
                
                column = "step_name";
                // The double-quoted step name serves as the map key and is later emitted as-is
                // inside step_name.
                String stepName = "\"" + rs.getString(column) + "\"";
                
                // PROGRAM and SUBCHAIN steps both become define_chain_step calls carrying
                // program_name.
                if(value.equalsIgnoreCase("PROGRAM") || value.equalsIgnoreCase("SUBCHAIN")) {
                    Map<String, String> step = new HashMap<>();
                    step.put("step_type", value);
                    
                    column = "program_name";
                    value = rs.getString(column);
                    if(value != null) {
                        if (emitSchema) {
                            String progName = value;
                            column = "program_owner";
                            value = rs.getString(column);
                            if (value != null)
                                step.put("program_name", "\"" + value + "\".\"" + progName + "\"");
                            else   
                                step.put("program_name", "\"" + progName + "\"");
                        } else { 
                            step.put("program_name", "\"" + value + "\"");
                        }
                    }

                    chainSteps.put(stepName, step);              
                } else if(value.equalsIgnoreCase("EVENT_SCHEDULE") || value.equalsIgnoreCase("INLINE_EVENT")) {
                    Map<String, String> step = new HashMap<>();
                    step.put("step_type", value);
                    
                    if(value.equalsIgnoreCase("EVENT_SCHEDULE")) {
                        column = "event_schedule_name";
                        value = rs.getString(column);
                        if(value!=null) {
                            if (emitSchema) {
                                String eventScheduleName = value;
                                column = "event_schedule_owner";
                                value = rs.getString(column);
                                if (value != null)
                                    step.put("event_schedule_name", "\"" + value + "\".\"" + eventScheduleName + "\"");
                                else   
                                    step.put("event_schedule_name", "\"" + eventScheduleName + "\"");
                            } else 
                                step.put("event_schedule_name", "\"" + value + "\"");
                            
                        }
                    } else {
                        column = "event_queue_name";
                        value = rs.getString(column);
                        if(value!=null) {
                            if (emitSchema) {
                                String eventQueueName = value;
                                column = "event_queue_owner";
                                value = rs.getString(column);
                                if (value != null)
                                    step.put("queue_spec", "\"" + value + "\".\"" + eventQueueName + "\"");
                                else   
                                    step.put("queue_spec", "\"" + eventQueueName + "\"");
                            } else 
                                step.put("queue_spec", "\"" + value + "\"");
                        }
                        column = "event_condition";
                        value = rs.getString(column);
                        // The condition's quotes are doubled here, and the step loop later
                        // wraps it in single quotes.
                        if (value != null)
                            step.put("event_condition", escapeLiteral(value));
                        
                        column = "timeout";
                        String tvalue = rs.getString(column);
                        if (tvalue != null) {
                            // The interval text is wrapped into an INTERVAL DAY TO SECOND literal,
                            // which the step loop emits unquoted.
                            value = "interval '" + tvalue + "' day to second";
                            step.put("timeout", value);
                        }
                    }

                    chainSteps.put(stepName, step);                  
                }
                
                // Extra settings are gathered for every step, whatever its type; null columns are
                // left out.
                Map<String, String> stepWithAdditionalAttrs = new HashMap<>();
                column = "skip";
                value = rs.getString(column);
                if(value!=null) {
                    stepWithAdditionalAttrs.put(column, value);
                }
                column = "pause";
                value = rs.getString(column);
                if(value!=null) {
                    stepWithAdditionalAttrs.put(column, value);
                }
                column = "pause_before";
                value = rs.getString(column);
                if(value!=null) {
                    stepWithAdditionalAttrs.put(column, value);
                }
                
                column = "restart_on_recovery";
                value = rs.getString(column);
                if(value!=null) {
                    stepWithAdditionalAttrs.put(column, value);
                }
                
                column = "restart_on_failure";
                value = rs.getString(column);
                if(value!=null) {
                    stepWithAdditionalAttrs.put(column, value);
                }
                
                // The credential is owner-qualified the same way as program and schedule names.
                column = "credential_name";
                value = rs.getString(column);
                if(value!=null) {
                    if (emitSchema) {
                        String credentialName = value;
                        column = "credential_owner";
                        value = rs.getString(column);
                        if (value != null)
                            stepWithAdditionalAttrs.put("credential_name", "\"" + value + "\".\"" + credentialName + "\"");
                        else   
                            stepWithAdditionalAttrs.put("credential_name", "\"" + credentialName + "\"");
                    } else
                        stepWithAdditionalAttrs.put("credential_name", "\"" + value + "\"");
                }
                
                column = "destination";
                value = rs.getString(column);
                if(value!=null) {
                    stepWithAdditionalAttrs.put(column, value);
                }
                
                // A map is stored for every step, even an empty one, so the additional-attributes
                // header appears whenever the chain has any step.
                additionalAttrs.put(stepName, stepWithAdditionalAttrs);
            }
        }

        try (Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery(querySchedulerChainRules);) {
                while(rs.next()) {
                    // condition, action and comments may be null; the emit loop writes null for
                    // them.
                    Map<String, String> rule = new HashMap<>();

                    String column = "rule_name";
                    String ruleName = rs.getString(column);
                    if (emitSchema) {
                        column = "rule_owner";
                        String ruleOwner = rs.getString(column);
                        if (ruleOwner != null)
                            ruleName = "\"" + ruleOwner + "\".\"" + ruleName + "\"";
                        else 
                            ruleName = "\"" + ruleName + "\"";                      
                    } else 
                        ruleName = "\"" + ruleName + "\"";
                    
                    column = "condition";
                    String value = rs.getString(column);
                    rule.put(column, value);
                    
                    column = "action";
                    value = rs.getString(column);
                    rule.put(column, value);
                    
                    column = "comments";
                    value = rs.getString(column);
                    rule.put(column, value);
                    
                    chainRules.put(ruleName, rule);                   
               }                
        }

        // The header comment is written only when at least one step was defined.
        ret += (chainSteps.isEmpty()?"":"    --Chain steps\n");
        for(Map.Entry<String, Map<String, String>> step : chainSteps.entrySet()) {
            if(step.getValue().get("step_type").equalsIgnoreCase("PROGRAM") || step.getValue().get("step_type").equalsIgnoreCase("SUBCHAIN")) {
                // The key already carries double quotes, so this emits step_name => '"STEP1"' for
                // a step named STEP1.
                ret += "      dbms_scheduler.define_chain_step (\n         chain_name => '" + effectiveObjectName + "',\n         step_name => '" + step.getKey() + "'";
            } else if (step.getValue().get("step_type").equalsIgnoreCase("EVENT_SCHEDULE") || step.getValue().get("step_type").equalsIgnoreCase("INLINE_EVENT")) {
                ret += "      dbms_scheduler.define_chain_event_step (\n         chain_name => '" + effectiveObjectName + "',\n         step_name => '" + step.getKey() + "'";
            }
                        
            Map<String, String> stepAttrs = step.getValue();
            for(Map.Entry<String, String> attribute : stepAttrs.entrySet()) {
                if (attribute.getKey().equalsIgnoreCase("step_type"))
                    continue;
                
                // timeout already holds an interval literal, so it goes in unquoted; every other
                // value is single-quoted.
                if (attribute.getKey().equalsIgnoreCase("timeout"))
                    ret += ",\n         " + attribute.getKey() + " => " + attribute.getValue();
                else
                    ret += ",\n         " + attribute.getKey() + " => '" + attribute.getValue() + "'";
            }
            
            ret += "\n);\n";            
        }
        
        ret += (chainRules.isEmpty()?"":"    --Chain rules\n");
        for(Map.Entry<String, Map<String, String>> rule : chainRules.entrySet()) {
            ret += "      dbms_scheduler.define_chain_rule (\n         chain_name => '" + effectiveObjectName + "',\n         rule_name => '" + rule.getKey() + "'";
            
            Map<String, String> ruleAttrs = rule.getValue();
            for(Map.Entry<String, String> attribute : ruleAttrs.entrySet()) {
                // Rule text has its quotes doubled here, when it is emitted, not when it is
                // collected.
                if (attribute.getValue() != null)
                    ret += ",\n         " + attribute.getKey() + " => '" + escapeLiteral(attribute.getValue()) + "'";
                else 
                    ret += ",\n         " + attribute.getKey() + " => null";
            }
            
            ret += "\n" + ");\n";            
        }
        
        ret += (additionalAttrs.isEmpty()?"":"    --Chain additional attributes\n    --Use alter_running_chain to modify running chains\n");
        for(Map.Entry<String, Map<String, String>> stepWithAdditionalAttrs : additionalAttrs.entrySet()) {
            String stepName = stepWithAdditionalAttrs.getKey();
            Map<String, String> stepAdditionalAttrs = stepWithAdditionalAttrs.getValue();
            
            for(Map.Entry<String, String> attribute : stepAdditionalAttrs.entrySet()) {
                // credential_name and destination are passed positionally with quoted, escaped
                // values; other settings go in unquoted, so a skip value of TRUE emits value =>
                // TRUE.
                if(attribute.getKey().equalsIgnoreCase("credential_name") || attribute.getKey().equalsIgnoreCase("destination")) {
                    ret += "      dbms_scheduler.alter_chain ('" + effectiveObjectName + "','" + stepName + "','" + attribute.getKey() + "','" + escapeLiteral(attribute.getValue()) + "');\n";
                } else {
                    ret += "      dbms_scheduler.alter_chain (\n         chain_name => '" + effectiveObjectName + "',\n" +
                           "         step_name => '" + stepName + "',\n" + 
                           "         attribute => '" + attribute.getKey() + "',\n" +
                           "         value => " + attribute.getValue() + ");\n";
                }
            }
        }

        // Only a case-insensitive "true" adds the enable call.
        if (enabledState.equalsIgnoreCase("true")) {
            ret += SchedulerExportUtils.enableObject(effectiveObjectName);
        }
        
        // The block ends with "end;" and a slash line, so it can run as one script statement.
        ret += "end;\n" + "/\n";
        
        return ret;
    }

    // Doubles single quotes so the value can be embedded in a SQL string literal
    private static String escapeLiteral(String value) {
        // A null value stays null.
        return value == null ? null : value.replace("'", "''");
    }
}
