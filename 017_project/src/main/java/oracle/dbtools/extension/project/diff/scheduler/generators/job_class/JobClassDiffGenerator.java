/*
 * Builds the DDL for a scheduler job class difference by passing each side's attribute names and
 * values, read from the lists under the attribute and value keys, to the inherited normal alter
 * helper. No arguments and no enabled state are involved.
 */
package oracle.dbtools.extension.project.diff.scheduler.generators.job_class;

import java.util.List;

import oracle.dbtools.extension.project.diff.SchedulerInfo;
import oracle.dbtools.extension.project.diff.scheduler.generators.AbstractSchedulerDiff;

public class JobClassDiffGenerator extends AbstractSchedulerDiff {

    @Override
    public String buildObjectDiffDDL(String objectName, SchedulerInfo source, SchedulerInfo current) {
        this.source = source;
        this.current = current;


        String ret = "";
        List<String> sourceAttributes = source.attributes.get("attribute");
        List<String> currentAttributes = current.attributes.get("attribute");
        List<String> sourceAttributesValues = source.attributes.get("value");
        List<String> currentAttributesValues = current.attributes.get("value");


        // The helper starts from an empty string, so the result is only its output.
        ret = applyNormalAlterLogic(objectName, ret, currentAttributes, sourceAttributes, currentAttributesValues, sourceAttributesValues);        
        
        return ret;
    }
}
