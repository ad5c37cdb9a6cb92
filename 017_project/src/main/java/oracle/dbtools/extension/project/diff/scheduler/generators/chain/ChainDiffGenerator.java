/*
 * Builds the DDL text that turns the source scheduler chain into the current one by appending
 * generated statements to a single string. Both attribute maps are first trimmed to three
 * alterable keys and handed to the inherited chain alter helper. Steps and rules then get two
 * passes each: source entries missing from current are dropped, entries in both are re-added with
 * the current attributes when any value differs, and entries only in current are added. Step
 * additional attributes become separate alter statements, and any enable or disable statement is
 * appended last.
 */
package oracle.dbtools.extension.project.diff.scheduler.generators.chain;

import java.util.List;
import java.util.Map;

import oracle.dbtools.extension.project.commands.export.scheduler.utils.SchedulerExportUtils;
import oracle.dbtools.extension.project.diff.SchedulerInfo;
import oracle.dbtools.extension.project.diff.scheduler.generators.AbstractSchedulerDiff;

public class ChainDiffGenerator extends AbstractSchedulerDiff {

    @Override
    @SuppressWarnings("unchecked")
    public String buildObjectDiffDDL(String objectName, SchedulerInfo source, SchedulerInfo current) {
        // Both objects are stored in the inherited fields before any helper runs, so the instance
        // keeps state from its latest call.
        this.source = source;
        this.current = current;

        String ret = "";
        Map<String, List<String>> sourceChainAttributes = source.attributes;
        Map<String, List<String>> currentChainAttributes = current.attributes;

        Map<String, Map<String, Object>> chainSourceSteps = source.chainSteps;
        Map<String, Map<String, Object>> chainCurrentSteps = current.chainSteps;
        Map<String, Map<String, Object>> chainSourceRules = source.chainRules;
        Map<String, Map<String, Object>> chainCurrentRules = current.chainRules;

        // Chain attributes logic
        List<String> allowedAttributesForNormalAlters = List.of("rule_set_name", "evaluation_interval", "comments");
        // Filtering changes the attribute maps inside the passed SchedulerInfo objects themselves,
        // so after this call the callers see only these three keys.
        currentChainAttributes.entrySet().removeIf(entry -> !allowedAttributesForNormalAlters.contains(entry.getKey()));
        sourceChainAttributes.entrySet().removeIf(entry -> !allowedAttributesForNormalAlters.contains(entry.getKey()));
        // Depending on allowed attributes, apply alter logic
        ret = applyChainAlterLogic(objectName, ret, currentChainAttributes, sourceChainAttributes);

        // If state of enabled and source is the same, do nothing. Otherwise disable or enable.
        boolean sourceIsEnabledState = source.isEnabled;
        // Both flags are read here but used only at the end, so any enable or disable follows
        // every step and rule statement in the script.
        boolean currentIsEnabledState = current.isEnabled;

        // Chain steps maps processes
        // Iterate over source steps
        for (Map.Entry<String, Map<String, Object>> step: chainSourceSteps.entrySet()) {
            // With source steps A and B and current steps B and C, this pass drops A and compares
            // B, and the next pass adds C.
            if (!chainCurrentSteps.containsKey(step.getKey())) {
                ret += dropChainStep(objectName, step.getKey());
            }
            else { // If step exists in both maps, compare attributes maps
                Map<String,String> stepSourceAttributes = (Map<String, String>) step.getValue().get("attributes");
                List<Map<String, String>> stepSourceAdditionalAttributes = (List<Map<String, String>>) step.getValue().get("additional_attributes");

                Map<String,String> stepCurrentAttributes = (Map<String, String>) chainCurrentSteps.get(step.getKey()).get("attributes");
                List<Map<String, String>> stepCurrentAdditionalAttributes = (List<Map<String, String>>) chainCurrentSteps.get(step.getKey()).get("additional_attributes");

                for (Map.Entry<String, String> stepAttribute: stepSourceAttributes.entrySet()) {
                    // Every key in the source attribute map must also be in the current map, or
                    // get returns null and this call throws. The first differing value triggers
                    // one add_chain_step carrying the whole current map, and the break stops later
                    // differences from emitting it again.
                    if (!stepCurrentAttributes.get(stepAttribute.getKey()).equals(stepAttribute.getValue())) {
                        // add_chain_step with the current attributes
                        ret += addChainStep(objectName, step.getKey(), stepCurrentAttributes);
                        break; // Break out of the loop after adding the step
                    }
                }
                // Compare source and current step attributes, some of them require alter_chain_step
                for (Map<String,String> sourceAttributeMap: stepSourceAdditionalAttributes) {
                    for (Map<String,String> currentAttributeMap: stepCurrentAdditionalAttributes) {
                        // Additional attributes are matched by name ignoring case. A name found on
                        // only one side produces nothing, and a matched pair whose values differ,
                        // also ignoring case, yields one alter carrying the current value.
                        if (sourceAttributeMap.get("attribute").equalsIgnoreCase(currentAttributeMap.get("attribute"))) {
                            if (!sourceAttributeMap.get("value").equalsIgnoreCase(currentAttributeMap.get("value"))) {
                                ret += applyAlterStep(objectName, step.getKey(), sourceAttributeMap.get("attribute"), currentAttributeMap.get("value"));
                            }
                        }
                    }
                }
            }
        }

        // Iterate over current steps
        for (Map.Entry<String, Map<String, Object>> step: chainCurrentSteps.entrySet()) {
            // A step that exists only in current is added and then gets one alter for each of its
            // additional attributes, with no comparison, since there is no source value.
            if(!chainSourceSteps.containsKey(step.getKey())) {
                Map<String,String> stepCurrentAttributes = (Map<String, String>) step.getValue().get("attributes");
                ret += addChainStep(objectName, step.getKey(), stepCurrentAttributes);

                // Additional step attributes require alter_chain_step
                List<Map<String, String>> stepCurrentAdditionalAttributes = (List<Map<String, String>>) chainCurrentSteps.get(step.getKey()).get("additional_attributes");

                for (Map<String,String> currentAttributeMap: stepCurrentAdditionalAttributes) {
                    ret += applyAlterStep(objectName, step.getKey(), currentAttributeMap.get("attribute"), currentAttributeMap.get("value"));
                }
            }
        }

        // Chain rules maps processes
        // Iterate over source rules
        for (Map.Entry<String, Map<String, Object>> rule: chainSourceRules.entrySet()) {
            // Rules follow the same drop, re-add and add pattern as steps, but they have no
            // additional attributes.
            if (!chainCurrentRules.containsKey(rule.getKey())) {
                ret += dropChainRule(objectName, rule.getKey());
            }
            else {
                Map<String, String> ruleSourceAttributes = (Map<String, String>) rule.getValue().get("attributes");
                Map<String, String> ruleCurrentAttributes = (Map<String, String>) chainCurrentRules.get(rule.getKey()).get("attributes");

                for (Map.Entry<String, String> ruleAttribute : ruleSourceAttributes.entrySet()) {
                    // As with steps, each source rule key must exist in the current map, and the
                    // first differing value re-adds the rule once with the current attributes.
                    if (!ruleCurrentAttributes.get(ruleAttribute.getKey()).equals(ruleAttribute.getValue())) {
                        // add_chain_rule with the current attributes
                        ret += addChainRule(objectName, rule.getKey(), ruleCurrentAttributes);
                        break; // Break out of the loop after adding the rule
                    }
                }
            }
        }

        // Iterate over current rules
        for (Map.Entry<String, Map<String, Object>> rule: chainCurrentRules.entrySet()) {
            if(!chainSourceRules.containsKey(rule.getKey())) {

                Map<String,String> ruleCurrentAttributes = (Map<String, String>) rule.getValue().get("attributes");
                ret += addChainRule(objectName, rule.getKey(), ruleCurrentAttributes);
            }
        }

        // Enable/disable object if needed

        if (currentIsEnabledState && !sourceIsEnabledState) {
            // The first and last characters of the name are stripped, so a quoted "CH1" becomes
            // CH1, and a name shorter than two characters makes substring throw. Equal enabled
            // states add nothing.
            ret += SchedulerExportUtils.enableObject(objectName.substring(1, objectName.length() - 1));
        } else if (!currentIsEnabledState && sourceIsEnabledState) {
            ret += SchedulerExportUtils.disableObject(objectName.substring(1, objectName.length() - 1));
        }

        return ret;
    }
}
