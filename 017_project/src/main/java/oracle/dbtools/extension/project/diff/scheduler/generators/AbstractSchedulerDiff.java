/*
 * Builds the text of DBMS_SCHEDULER PL/SQL calls that turn the source version of a scheduler
 * object into its current version. The alter-logic methods compare the two versions and append the
 * output of small statement builders onto an accumulating string: set_attribute and
 * set_attribute_null, group member changes, chain steps and rules, and program or job arguments.
 * The source and current fields must be set before applyNormalAlterLogic or
 * applyProgramArgumentsAlterLogic runs, because those methods read the fields directly. Object
 * names are inserted verbatim into every statement, so they must already be valid SQL literals.
 */
package oracle.dbtools.extension.project.diff.scheduler.generators;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.dbtools.extension.project.commands.export.scheduler.utils.SchedulerExportUtils;
import oracle.dbtools.extension.project.commands.export.scheduler.utils.SupportedSchedulerTypes;
import oracle.dbtools.extension.project.diff.SchedulerInfo;
import oracle.dbtools.parser.Lexer;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Token;

/**
 * Abstract generator for Scheduler object DDL differences
 */
public abstract class AbstractSchedulerDiff {
    /**
     * Source and current versions of the object being diffed. applyNormalAlterLogic reads their
     * attributes maps and applyProgramArgumentsAlterLogic reads their isEnabled flags; neither
     * method takes them as parameters.
     */
    protected SchedulerInfo source;
    protected SchedulerInfo current;

    /**
     * Generates DDL statements showing the differences between current and source versions
     * of a Scheduler object.
     *
     * @param objectName The name of the object
     * @param sourceInfo The SchedulerInfo representing the source version
     * @param currentInfo The SchedulerInfo representing the current version
     * @return DDL statements that would transform the source version to match the current version
     */
    public abstract String buildObjectDiffDDL(String objectName, SchedulerInfo sourceInfo, SchedulerInfo currentInfo);

    /**
     * Appends to ret the calls that move plain attributes from source to current, then reconciles
     * the separately passed attribute lists, and finally emits enable or disable when the enabled
     * value changed for a non-job object. The name and value lists are parallel: index i of
     * currentAttributes names the value at index i of currentAttributesValues, and the source
     * lists work the same way.
     */
    public String applyNormalAlterLogic(String name, String ret, List<String> currentAttributes, List<String> sourceAttributes, List<String> currentAttributesValues, List<String> sourceAttributesValues) {
        String sourceEnabledState = null;
        String currentEnabledState = null;

        // Only keys of the source map are walked, so a key present only in current is never set by
        // this loop. Each key that reaches the lookups below must map to a non-empty list in both
        // source and current.
        for (String attr : source.attributes.keySet()) {
            if (!isSkippableSchedulerAttribute(attr) && !attr.equals(name) && !attr.equals("attribute") && !attr.equals("value")
                    && !attr.equals("name")) {

                //arguments are handled separately; we skip attributes that are a part of an argument (simple)
                if (source.attributes.get("program_name") != null && source.attributes.get("chain_name") == null) {
                    // For a program without a chain_name, argument fields share the attribute map
                    // with plain attributes. They are diffed by the argument methods instead, so
                    // here they must not produce set_attribute calls.
                    List<String> programArgsAttrs = List.of("argument_position", "argument_name", "default_value", "argument_type");

                    if (programArgsAttrs.contains(attr)) {
                        continue;
                    }
                }

                //arguments for job are handled separately; we skip attributes that are a part of an argument (simple)
                if (source.attributes.get("job_name") != null) {
                    List<String> jobArgsAttrs = List.of("argument_position", "argument_name", "argument_value");

                    if (jobArgsAttrs.contains(attr)) {
                        continue;
                    }
                }

                //enabled attribute is handled separately and not for job objects
                if (attr.equals("enabled") && source.attributes.get("job_name") == null) {
                    // For non-job objects, enabled is only recorded here and is acted on after all
                    // attribute calls, so the enable or disable call comes last in the output. For
                    // jobs it falls through and is compared like any other attribute.
                    sourceEnabledState = source.attributes.get(attr).get(0);
                    currentEnabledState = current.attributes.get(attr).get(0);
                    continue;
                }

                String value1 = source.attributes.get(attr).get(0);
                String value2 = current.attributes.get(attr).get(0);

                //group member attribute is handled separately
                if (source.attributes.get("group_name") != null && attr.equals("member")) {
                    // Members are compared as lists of names rather than as one string, so
                    // reordering 'A,B' to 'B,A' produces no calls.
                    List<String> sourceMembers = splitGroupMembers(value1);
                    List<String> currentMembers = splitGroupMembers(value2);
                    ret = ret + handleGroupMembers(name, currentMembers, sourceMembers);
                    continue;
                }
                    // The comparison ignores case, so ABC versus abc emits nothing. A current
                    // value that reads null in any case becomes set_attribute_null rather than a
                    // set_attribute call.
                    if (!value1.equalsIgnoreCase(value2)) {
                        if (!value2.equalsIgnoreCase("null")) {
                            ret = ret + setAttribute(name, attr, value2);
                        } else {//if the current value is null, then we nullify the attribute
                            ret = ret + nullifyAttribute(name, attr);
                        }
                    }
                }
            }

        if (currentAttributes != null && !currentAttributes.isEmpty()) {
            for (String attr : currentAttributes) {
                // indexOf returns the first match, so a name listed twice uses its first value for
                // both occurrences and may be set twice.
                int indexOfAttr = currentAttributes.indexOf(attr);
                String valueOfAttr = currentAttributesValues.get(indexOfAttr);
                //if the attribute was not found in the source array, we set it
                if (sourceAttributes != null && !sourceAttributes.isEmpty()) {
                    // Worked example: current [a, b] with values ['1', '2'] and source [b] with
                    // ['3'] gives set_attribute for a = '1' and for b = '2'. Values that match,
                    // ignoring case, emit nothing.
                    boolean existsInSource = sourceAttributes.contains(attr);

                    if (!existsInSource) {
                        ret = ret + setAttribute(name, attr, currentAttributesValues.get(indexOfAttr));
                    } else {
                        String sourceValue = sourceAttributesValues.get(sourceAttributes.indexOf(attr));
                        if (!sourceValue.equalsIgnoreCase(valueOfAttr)) {
                            ret = ret + setAttribute(name, attr, valueOfAttr);
                        }
                    }
                } else {
                    // With no source list, every current attribute counts as new and is set
                    // unconditionally.
                    ret = ret + setAttribute(name, attr, valueOfAttr);
                }
            }
        }

        // Source attributes missing from current are cleared with set_attribute_null. When current
        // is null or empty, every source attribute is cleared.
        if (sourceAttributes != null && !sourceAttributes.isEmpty()) {
            for (String attr : sourceAttributes) {
                if (currentAttributes != null && !currentAttributes.isEmpty()) {
                    boolean existInCurrent = currentAttributes.contains(attr);
                    if (!existInCurrent) {
                        ret = ret + nullifyAttribute(name, attr);
                    }
                } else {
                    ret = ret + nullifyAttribute(name, attr);
                }
            }
        }

        // This fires only when enabled was recorded in the loop above. The substring drops the
        // first and last character of name, so "P1" becomes P1; name must therefore arrive wrapped
        // in one delimiter character on each side.
        if (source.attributes.get("job_name") == null && sourceEnabledState != null && currentEnabledState != null) {
            if (!sourceEnabledState.equalsIgnoreCase(currentEnabledState)) {
                if (currentEnabledState.equalsIgnoreCase("true")) {
                    ret = ret + SchedulerExportUtils.enableObject(name
                            .substring(1, name.length() - 1));
                } else {
                    ret = ret + SchedulerExportUtils.disableObject(name
                            .substring(1, name.length() - 1));
                }
            }
        }

        return ret;
    }
    /**
     * Splits a comma-separated member list into trimmed names: 'A, B ,C' yields [A, B, C]. A
     * member ends only at a token whose whole content is a comma, so a comma inside a larger lexer
     * token stays in the member. Whitespace tokens stay inside a member and are trimmed only at
     * its ends, so A B remains one member. Null, empty or blank input gives an empty immutable
     * list.
     */
    List<String> splitGroupMembers(String input) {
        if (input == null || input.isEmpty()) return List.of();

        String members = input;

        // Strip outer quotes if present
        if (members.startsWith("'") && members.endsWith("'") && members.length() > 1) {
            members = members.substring(1, members.length() - 1);
        }

        // If string is blank, return empty list
        if (members.isBlank()) return List.of();

        // Tokenize the members with the Lexer
        List<LexerToken> tokens = Lexer.parse(members, true);
        List<String> result = new ArrayList<>();
        StringBuilder current = new StringBuilder();

        for (LexerToken token : tokens) {
            if (token.type == Token.WS) {
                current.append(token.content);
                continue;
            }
            if (",".equals(token.content)) {
                String member = current.toString().trim();
                if (!member.isEmpty()) result.add(member);
                current.setLength(0);
            } else {
                current.append(token.content);
            }
        }

        // Add trailing member (if any) after loop ends
        String member = current.toString().trim();
        if (!member.isEmpty()) result.add(member);

        return result;
    }

    /**
     * Prepares text for a single-quoted SQL literal by removing one surrounding pair of quotes and
     * doubling every quote that remains, so 'it's' becomes it''s. A lone ' is not stripped,
     * because of the length check, and comes back as ''. Null and empty input are returned
     * unchanged.
     */
    public String normalizeQuotedString(String input) {
        if (input == null || input.isEmpty()) {
            return input;
        }

        // Remove outer quotes first (if present)
        if (input.startsWith("'") && input.endsWith("'") && input.length() > 1) {
            input = input.substring(1, input.length() - 1);
        }

        // Escape inner single quotes
        return input.replace("'", "''");
    }

    /**
     * Only the attribute is escaped and quoted; name is inserted as given.
     */
    public String nullifyAttribute(String name, String attr) {
        attr = normalizeQuotedString(attr); // escape inside quotes

        return "DBMS_SCHEDULER.set_attribute_null (\n" + "name      => " + name + ",\n" + "attribute => '" + attr + "');\n";
    }

    /**
     * value is inserted verbatim and is not escaped like attr, so the caller must pass it already
     * written as SQL, such as a quoted string or a number.
     */
    public String setAttribute(String name, String attr, String value) {
        attr = normalizeQuotedString(attr); // escape inside quotes

        return "DBMS_SCHEDULER.set_attribute (\n" + "name      => " + name + ",\n" + "attribute => '" + attr + "',\n" + "value     => " + value + ");\n";
    }

    /**
     * Works out which members to add and which to remove by exact, case-sensitive name matching.
     * Example: source [A, B] and current [B, C] give newMembers [C] and oldMembers [A], so one
     * add_group_member for 'C' is followed by one remove_group_member for 'A'. When one side is
     * empty, the whole other side is added or removed in a single call.
     */
    public String handleGroupMembers(String name, List<String> currentGroupMembers, List<String> sourceGroupMembers) {
        List<String> newMembers = new ArrayList<>();
        List<String> oldMembers = new ArrayList<>();

        if (sourceGroupMembers.isEmpty() && !currentGroupMembers.isEmpty()) {
            return addGroupMembers(name, String.join(",",  currentGroupMembers));
        }

        if (currentGroupMembers.isEmpty() && !sourceGroupMembers.isEmpty()) {
            return removeGroupMembers(name, String.join(",",  sourceGroupMembers));
        }

        for (int i = 0; i < currentGroupMembers.size(); i++) {
            if (!sourceGroupMembers.contains(currentGroupMembers.get(i))) {
                newMembers.add(currentGroupMembers.get(i));
            }
        }

        for (int i = 0; i < sourceGroupMembers.size(); i++) {
            if (!currentGroupMembers.contains(sourceGroupMembers.get(i))) {
                oldMembers.add(sourceGroupMembers.get(i));
            }
        }

        // The two lists are disjoint by construction, so they are equal only when both are empty,
        // which means no change and an empty result.
        if (!newMembers.equals(oldMembers)) {
            if (newMembers.isEmpty()) {
                return removeGroupMembers(name, String.join(",", oldMembers));
            } else if (oldMembers.isEmpty()) {
                return addGroupMembers(name, String.join(",", newMembers));
            }
            // When members are both added and removed, the add call is emitted before the remove
            // call.
            return addGroupMembers(name, String.join(",", newMembers)) + removeGroupMembers(name, String.join(",",  oldMembers));
        }

        return "";
    }

    /**
     * The comma-joined members are wrapped in one quoted literal, such as 'C,D', while group_name
     * is inserted verbatim.
     */
    public String addGroupMembers(String name, String newMembers) {
        return "DBMS_SCHEDULER.add_group_member (\n" + "group_name      => " + name + ",\n" + "member => '" + newMembers + "');\n";
    }

    public String removeGroupMembers(String name, String oldMembers) {
        return "DBMS_SCHEDULER.remove_group_member (\n" + "group_name      => " + name + ",\n" + "member => '" + oldMembers + "');\n";
    }

    /**
     * Each rule attribute becomes a named parameter whose value is single-quoted, except the text
     * null in any case, which stays a bare SQL NULL. Parameters appear in the map's iteration
     * order, and the closing parenthesis is written after the last entry.
     */
    public String addChainRule(String chainName, String ruleName, Map<String, String> ruleAttributes) {
        String result = "DBMS_SCHEDULER.define_chain_rule (\n" +
                "chain_name      => " + chainName + ",\n" +
                "rule_name      => '" + ruleName + "',\n";

        Iterator<Map.Entry<String, String>> iterator = ruleAttributes.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();

            String value = entry.getValue();
            if (!value.equalsIgnoreCase("null")) {
                value = "'" + value + "'";
            }

            result += entry.getKey() + "      => " + value;

            if (iterator.hasNext()) {
                result += ",\n"; // Add newline before the next attribute
            } else {
                result += "\n);\n"; // Close the statement for the last attribute
            }
        }

        return result;
    }


    /**
     * The force parameter is emitted commented out, so the generated call passes only the chain
     * and rule names.
     */
    public String dropChainRule(String chainName, String ruleName) {
        return "DBMS_SCHEDULER.drop_chain_rule (\n" +
                "chain_name      => " + chainName + ",\n" +
                "rule_name      => '" + ruleName + "'\n" +
                "        --force        => true -- Uncomment to forcibly drop the rule\n" +
                ");\n";
    }

    /**
     * Unlike the define calls, attributeValue is inserted without quoting, so the caller supplies
     * it as SQL text.
     */
    public String applyAlterStep(String chainName, String stepName, String attributeName, String attributeValue){
        return "DBMS_SCHEDULER.alter_chain (\n" +
                "chain_name      => " + chainName + ",\n" +
                "step_name      => '" + stepName + "',\n" +
                "attribute      => '" + attributeName + "',\n" +
                "value      => " + attributeValue + "\n" +
                ");\n";
    }


    /**
     * Uses the same quoting rule as addChainRule: values are quoted unless they read null in any
     * case.
     */
    public String addChainStep(String chainName, String stepName, Map<String, String> stepAttributes) {
        String result = "DBMS_SCHEDULER.define_chain_step (\n" +
                "chain_name      => " + chainName + ",\n" +
                "step_name      => '" + stepName + "',\n";

        Iterator<Map.Entry<String, String>> iterator = stepAttributes.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            String value = entry.getValue();
            if (!value.equalsIgnoreCase("null")) {
                value = "'" + value + "'";
            }
            result += entry.getKey() + "      => " + value;

            if (iterator.hasNext()) {
                result += ",\n"; // Add newline before the next attribute
            } else {
                result += "\n);\n"; // Close the statement for the last attribute
            }
        }

        return result;
    }


    /**
     * As in dropChainRule, force is left commented out.
     */
    public String dropChainStep(String chainName, String stepName) {
        return "DBMS_SCHEDULER.drop_chain_step (\n" +
                "chain_name      => " + chainName + ",\n" +
                "step_name      => '" + stepName + "'\n" +
                "        --force        => true -- Uncomment to forcibly drop the step\n" +
                ");\n";
    }

    /**
     * Walks only the keys of the current chain map and looks each one up in the source map, so
     * every current key must exist in the source map with a non-empty list. Unlike
     * applyNormalAlterLogic, the comparison is case-sensitive here, so ABC versus abc emits
     * set_attribute.
     */
    public String applyChainAlterLogic(String name, String ret, Map<String, List<String>> currentChainAttributes, Map<String, List<String>> sourceChainAttributes) {
        for (Map.Entry<String, List<String>> entry : currentChainAttributes.entrySet()) {
            String currentValue = entry.getValue().get(0);
            String sourceValue = sourceChainAttributes.get(entry.getKey()).get(0);

            if (!currentValue.equals(sourceValue)) {
                if (!currentValue.equalsIgnoreCase("null")) {
                    ret = ret + setAttribute(name, entry.getKey(), currentValue);
                } else {
                    ret = ret + nullifyAttribute(name, entry.getKey());
                }
            }
        }
        return ret;
    }

    public String applyProgramArgumentsAlterLogic(String name, String ret,
                                                  Map<String, Map<String, String>> programCurrentSimpleArgs,
                                                  Map<String, Map<String, String>> programSourceSimpleArgs,
                                                  Map<String, Map<String, String>> programCurrentComplexArgs,
                                                  Map<String, Map<String, String>> programSourceComplexArgs) {

        // Here the enabled state comes from the isEnabled flags, not from the attribute map.
        // Arguments are diffed first and the enable or disable call is appended last, so in the
        // output it follows the argument definitions.
        boolean sourceIsEnabledState = source.isEnabled;
        boolean currentIsEnabledState = current.isEnabled;

        ret = ret + diffProgramAndJobArguments(name, programCurrentSimpleArgs, programSourceSimpleArgs, "simple", SupportedSchedulerTypes.PROGRAM);
        ret = ret + diffProgramAndJobArguments(name, programCurrentComplexArgs, programSourceComplexArgs, "complex", SupportedSchedulerTypes.PROGRAM);

        //enable the program if the current definition is enabled but the source is disabled, and disable it in the opposite case
        if (currentIsEnabledState && !sourceIsEnabledState) {
            ret = ret + SchedulerExportUtils.enableObject(name
                    .substring(1, name.length() - 1));
        }else if(!currentIsEnabledState && sourceIsEnabledState) {
            ret = ret + SchedulerExportUtils.disableObject(name
                    .substring(1, name.length() - 1));
        }
        return ret;
    }

    /**
     * Argument maps are keyed by argument position, and each value is that argument's attribute
     * map. A position found only in current is defined. A position in both is redefined in full
     * when any current attribute differs from the source one, ignoring case. A position found only
     * in source is dropped. Scheduler types other than PROGRAM and JOB produce no output.
     */
    public String diffProgramAndJobArguments(String name, Map<String, Map<String, String>> currentArgs, Map<String, Map<String, String>> sourceArgs, String argumentType, SupportedSchedulerTypes schedulerType) {
        String ret = "";

        for (Map.Entry<String, Map<String, String>> entry : currentArgs.entrySet()) {
            boolean existsInSource = sourceArgs.containsKey(entry.getKey());

            if (!existsInSource) {
                if (schedulerType == SupportedSchedulerTypes.PROGRAM) {
                    ret = ret + addProgramArgument(name, entry.getKey(), entry.getValue(), argumentType);
                } else if (schedulerType == SupportedSchedulerTypes.JOB) {
                    // For jobs, only argument_value is carried into the call for that position.
                    String argumentValue = entry.getValue().get("argument_value");
                    ret = ret + addJobArgument(name, entry.getKey(), argumentValue, argumentType);
                }
                continue;
            }

            Map<String, String> sourceArgumentAttributes = sourceArgs.get(entry.getKey());

            // A current attribute missing from the source argument is compared against null and
            // counts as changed. Attributes present only in the source argument are not examined.
            // The break emits a changed argument once, however many of its attributes differ.
            for (Map.Entry<String, String> valueEntry : entry.getValue().entrySet()) {
                if (!valueEntry.getValue().equalsIgnoreCase(sourceArgumentAttributes.get(valueEntry.getKey()))) {
                    Map<String, String> currentArgumentAttributes = currentArgs.get(entry.getKey());

                    if (schedulerType == SupportedSchedulerTypes.PROGRAM) {
                        ret = ret + addProgramArgument(name, entry.getKey(), currentArgumentAttributes, argumentType);
                    } else if (schedulerType == SupportedSchedulerTypes.JOB) {
                        String argumentValue = currentArgumentAttributes.get("argument_value");
                        ret = ret + addJobArgument(name, entry.getKey(), argumentValue, argumentType);
                    }
                    break;
                }
            }
        }
        for (Map.Entry<String, Map<String, String>> entry : sourceArgs.entrySet()) {
            boolean existsInCurrent = currentArgs.containsKey(entry.getKey());

            if (!existsInCurrent) {
                if (schedulerType == SupportedSchedulerTypes.PROGRAM) {
                    ret = ret + dropProgramArgument(name, entry.getKey());
                } else if (schedulerType == SupportedSchedulerTypes.JOB) {
                    ret = ret + dropJobArgument(name, entry.getKey());
                }
            }
        }
        return ret;
    }

    /**
     * argument_position is inserted unquoted. Every attribute value is single-quoted except
     * default_value of a complex argument, which is written verbatim. Example: a simple argument
     * {argument_name=X} at position 1 yields argument_position => 1 and argument_name => 'X'.
     */
    public String addProgramArgument(String programName, String argumentPosition, Map<String, String> argumentAttributes, String argumentType) {
        String result = "DBMS_SCHEDULER.";
        if (argumentType.equals("simple")) {
            result += "define_program_argument (\n";
        } else if (argumentType.equals("complex")) {
            result += "define_anydata_argument (\n";
        }

        result = result + "program_name      => " + programName + ",\n" +
                "argument_position      => " + argumentPosition + ",\n";

        Iterator<Map.Entry<String, String>> iterator = argumentAttributes.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            String value = entry.getValue();
            if (!entry.getKey().equalsIgnoreCase("default_value") || !argumentType.equals("complex")) {
                value = "'" + value + "'";
            }
            result += entry.getKey() + "      => " + value;

            if (iterator.hasNext()) {
                result += ",\n"; // Add newline before the next attribute
            } else {
                result += "\n);\n"; // Close the statement for the last attribute
            }
        }

        return result;
    }

    public String dropProgramArgument(String programName, String argumentPosition) {
        return "DBMS_SCHEDULER.drop_program_argument (\n" +
                "program_name      => " + programName + ",\n" +
                "argument_position      => " + argumentPosition + "\n" +
                ");\n";
    }

    /**
     * applyNormalAlterLogic skips these six keys, so they never produce set_attribute or
     * set_attribute_null calls.
     */
    public boolean isSkippableSchedulerAttribute(String attributeName) {
        List<String> skippableAttributes = List.of(
                "program_name",
                "schedule_name",
                "job_name",
                "chain_name",
                "job_class_name",
                "group_name"
        );

        return skippableAttributes.contains(attributeName);
    }

    /**
     * Unlike applyProgramArgumentsAlterLogic, this adds no enable or disable call; for jobs,
     * enabled is compared as an ordinary attribute in applyNormalAlterLogic.
     */
    public String applyJobArgumentsAlterLogic(String name, String ret, Map<String, Map<String, String>> jobCurrentSimpleArgs,
                                              Map<String, Map<String, String>> jobSourceSimpleArgs,
                                              Map<String, Map<String, String>> jobCurrentComplexArgs,
                                              Map<String, Map<String, String>> jobSourceComplexArgs) {
        ret = ret + diffProgramAndJobArguments(name, jobCurrentSimpleArgs, jobSourceSimpleArgs, "simple", SupportedSchedulerTypes.JOB);
        ret = ret + diffProgramAndJobArguments(name, jobCurrentComplexArgs, jobSourceComplexArgs, "complex", SupportedSchedulerTypes.JOB);

        return ret;
    }

    /**
     * Simple values are quoted here, while complex values are inserted verbatim, so the caller
     * must pass a complex value as SQL text.
     */
    public String addJobArgument(String jobName, String argumentPosition, String argumentValue, String argumentType) {
        String result = "DBMS_SCHEDULER.";
        if (argumentType.equals("simple")) {
            result = result + "set_job_argument_value (\n";
            argumentValue = "'" + argumentValue + "'";
        } else if (argumentType.equals("complex")) {
            result = result + "set_job_anydata_value (\n";
        }

        result = result + "job_name      => " + jobName + ",\n" +
                "argument_position      => " + argumentPosition + ",\n" +
                "argument_value       => " + argumentValue + "\n" +
                ");\n";

        return result;
    }

    /**
     * Removing a job argument is written as resetting the value at that position.
     */
    public String dropJobArgument(String jobName, String argumentPosition) {
        return "DBMS_SCHEDULER.reset_job_argument_value (\n" +
                "job_name      => " + jobName + ",\n" +
                "argument_position      => " + argumentPosition + "\n" +
                ");\n";
    }
}
