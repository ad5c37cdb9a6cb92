/*
 * Builds the DDL for a scheduler schedule difference by passing each side's attribute names and
 * values, read from the lists under the attribute and value keys, to the inherited normal alter
 * helper. No arguments and no enable or disable statements are involved.
 */
package oracle.dbtools.extension.project.diff.scheduler.generators.schedule;

import java.util.List;

import oracle.dbtools.extension.project.diff.SchedulerInfo;
import oracle.dbtools.extension.project.diff.scheduler.generators.AbstractSchedulerDiff;

public class ScheduleDiffGenerator extends AbstractSchedulerDiff {

    @Override
    public String buildObjectDiffDDL(String objectName, SchedulerInfo source, SchedulerInfo current) {
        this.source = source;
        this.current = current;


        String ret = "";
        List<String> sourceAttributes = source.attributes.get("attribute");
        List<String> currentAttributes = current.attributes.get("attribute");
        List<String> sourceAttributesValues = source.attributes.get("value");
        List<String> currentAttributesValues = current.attributes.get("value");


        // The helper starts from an empty string, so its return is the whole script.
        ret = applyNormalAlterLogic(objectName, ret, currentAttributes, sourceAttributes, currentAttributesValues, sourceAttributesValues);
        
        return ret;
    }
}
