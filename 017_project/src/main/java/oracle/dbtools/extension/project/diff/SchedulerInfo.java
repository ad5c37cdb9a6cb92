/*
 * Collects the scheduler settings found in one parsed DDL script into plain maps that the
 * scheduler diff compares. The constructor loads the schedulerDiff.arbori program text with
 * IO.readFile, compiles it and evaluates it against the parse. Handler methods on an anonymous
 * object receive the matches and fill the public fields. Argument, step and rule text is split
 * into key/value pairs by parseKeyValue, using either a short-token pattern or a free-expression
 * pattern. All filling happens inside the constructor, so the maps are complete once it returns.
 */
package oracle.dbtools.extension.project.diff;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.arbori.util.IO;
import oracle.dbtools.arbori.Program;
import oracle.dbtools.arbori.SqlProgram;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.Parsed;

public class SchedulerInfo {

    Parsed target;
    /**
     * Maps each attribute name, lowercased, to every value seen for it, in match order, so
     * repeated names keep all their values.
     */
    public Map<String, List<String>> attributes = new HashMap<>();
    /**
     * Stays false unless the program reports an enabled match, and nothing resets it afterwards.
     */
    public boolean isEnabled = false;
    /**
     * Both step and rule maps are keyed by name. Each entry holds an "attributes" map, and a step
     * entry may also hold an "additional_attributes" list of maps.
     */
    public Map<String, Map<String, Object>> chainSteps = new HashMap<String, Map<String, Object>>();
    public Map<String, Map<String, Object>> chainRules = new HashMap<String, Map<String, Object>>();
    /**
     * Argument maps are keyed by the argument_position text, such as "1", and the remaining pairs
     * are that argument's other settings.
     */
    public Map<String, Map<String, String>> simple_prog_args = new HashMap<String, Map<String, String>>();
    public Map<String, Map<String, String>> complex_prog_args = new HashMap<String, Map<String, String>>();
    public Map<String, Map<String, String>> simple_job_args = new HashMap<String, Map<String, String>>();
    public Map<String, Map<String, String>> complex_job_args = new HashMap<String, Map<String, String>>();

    /**
     * A value is either a quoted string without inner quotes or a run of characters up to the next
     * comma or whitespace. For example, "argument_position => 1, argument_value => 'x'" yields 1
     * and x.
     */
    private static final Pattern SIMPLE_PAIR =
        Pattern.compile("(\\w+)\\s*=>\\s*(?:'([^']*)'|([^,\\s]+))");
    /** Value continues until the next "key => " pair or end */
    private static final Pattern COMPLEX_PAIR =
        Pattern.compile("(\\w+)\\s*=>\\s*(?:'([^']*)'|(.+?))(?=,\\s*\\w+\\s*=>|$)", Pattern.DOTALL);

    public SchedulerInfo(Parsed parsed) throws Exception {
        this.target = parsed;
        // The program text is read and compiled again for every instance.
        String prg = IO.readFile(SchedulerInfo.class, "schedulerDiff.arbori");
        Program program = new SqlProgram(prg);
        // During eval the program passes its matches to the methods of this object. Each method
        // gets the parse and a tuple mapping names such as name, value or node to parse nodes.
        program.eval(target, new Object() {

            public void attributes(Parsed target, Map<String, ParseNode> tuple) {
                SchedulerInfo.this.attributes
                    .computeIfAbsent(tuple.get("name").content(target).toLowerCase(), k -> new ArrayList<String>())
                    .add(tuple.get("value").content(target));
            }

            public void enabled(Parsed target, Map<String, ParseNode> tuple) {
                SchedulerInfo.this.isEnabled = true;
            }

            public void steps_attributes(Parsed target, Map<String, ParseNode> tuple) {
                Map<String, String> stepAttributes =
                    parseKeyValue(tuple.get("node").content(target), false);
                // step_name is taken out so that only the step's settings remain; text without it
                // files the step under a null key. A repeated step replaces its attributes but
                // keeps any additional_attributes.
                String stepName = stepAttributes.remove("step_name");
                Map<String, Object> stepObject =
                    SchedulerInfo.this.chainSteps.computeIfAbsent(stepName, k -> new HashMap<String, Object>());
                stepObject.put("attributes", stepAttributes);
                SchedulerInfo.this.chainSteps.put(stepName, stepObject);
            }

            public void steps_additional_attributes(Parsed target, Map<String, ParseNode> tuple) {
                Map<String, String> stepNewAdditionalAttribute =
                    parseKeyValue(tuple.get("node").content(target), false);
                String stepName = stepNewAdditionalAttribute.remove("step_name");
                Map<String, Object> stepObject =
                    SchedulerInfo.this.chainSteps.computeIfAbsent(stepName, k -> new HashMap<String, Object>());
                // The list is created on first use and stored back, so every additional-attribute
                // match for the same step accumulates in order.
                List<Map<String, String>> additionalAttributes = (List<Map<String, String>>)stepObject.getOrDefault("additional_attributes", new ArrayList<Map<String, String>>());
                additionalAttributes.add(stepNewAdditionalAttribute);
                stepObject.put("additional_attributes", additionalAttributes);
                SchedulerInfo.this.chainSteps.put(stepName, stepObject);
            }

            public void rules_attributes(Parsed target, Map<String, ParseNode> tuple) {
                Map<String, String> ruleAttributes =
                    parseKeyValue(tuple.get("node").content(target), false);
                String ruleName = ruleAttributes.remove("rule_name");
                Map<String, Object> ruleObject =
                    SchedulerInfo.this.chainRules.computeIfAbsent(ruleName, k -> new HashMap<String, Object>());
                ruleObject.put("attributes", ruleAttributes);
                SchedulerInfo.this.chainRules.put(ruleName, ruleObject);
            }

            public void simple_program_arguments(Parsed target, Map<String, ParseNode> tuple) {
                Map<String, String> argumentAttributes =
                    parseKeyValue(tuple.get("node").content(target), false);
                // A later match with the same position replaces the earlier map.
                String argument_position = argumentAttributes.remove("argument_position");
                simple_prog_args.put(argument_position, argumentAttributes);
            }

            public void complex_program_arguments(Parsed target, Map<String, ParseNode> tuple) {
                // Complex parsing lets a value be an expression containing spaces or newlines. For
                // example, "argument_value => SYSDATE + 1, argument_position => 2" keeps SYSDATE +
                // 1, where the simple pattern would stop at SYSDATE.
                Map<String, String> argumentAttributes =
                    parseKeyValue(tuple.get("node").content(target), true);
                String argument_position = argumentAttributes.remove("argument_position");
                complex_prog_args.put(argument_position, argumentAttributes);
            }

            public void simple_job_arguments(Parsed target, Map<String, ParseNode> tuple) {
                Map<String, String> argumentAttributes =
                    parseKeyValue(tuple.get("node").content(target), false);
                String argument_position = argumentAttributes.remove("argument_position");
                simple_job_args.put(argument_position, argumentAttributes);
            }

            public void complex_job_arguments(Parsed target, Map<String, ParseNode> tuple) {
                Map<String, String> argumentAttributes =
                    parseKeyValue(tuple.get("node").content(target), true);
                String argument_position = argumentAttributes.remove("argument_position");
                complex_job_args.put(argument_position, argumentAttributes);
            }
        });
    }

    /**
     * Keys are lowercased; for a repeated key the last value wins. Text with no pairs gives an
     * empty map.
     */
    private static Map<String, String> parseKeyValue(String src, boolean useComplex) {
        Map<String, String> result = new HashMap<>();
        Matcher m = (useComplex ? COMPLEX_PAIR : SIMPLE_PAIR).matcher(src);
        while (m.find()) {
            String key   = m.group(1).trim().toLowerCase();
            // Group 2 holds the inside of a quoted value and group 3 the unquoted form, and only
            // one of them is set per match. Trimming removes spaces that a lazy complex value may
            // carry up to the comma.
            String value = m.group(2) != null ? m.group(2).trim() : m.group(3).trim();
            result.put(key, value);
        }
        return result;
    }

}
