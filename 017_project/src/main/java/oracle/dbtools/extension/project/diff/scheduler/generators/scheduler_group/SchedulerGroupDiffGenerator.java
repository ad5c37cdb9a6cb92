package oracle.dbtools.extension.project.diff.scheduler.generators.scheduler_group;

import java.util.List;

import oracle.dbtools.extension.project.diff.SchedulerInfo;
import oracle.dbtools.extension.project.diff.scheduler.generators.AbstractSchedulerDiff;

/**
 * Scheduler groups get plain attribute alters; their member list is compared as a set by
 * applyNormalAlterLogic, which turns it into add_group_member/remove_group_member calls.
 */
public class SchedulerGroupDiffGenerator extends AbstractSchedulerDiff {

    @Override
    public String buildObjectDiffDDL(String objectName, SchedulerInfo source, SchedulerInfo current) {
        // Set before the inherited alter logic runs, so it works on this pair.
        this.source = source;
        this.current = current;

        String ret = "";
        // Attribute names and their values come as parallel lists under the keys "attribute" and
        // "value".
        List<String> sourceAttributes = source.attributes.get("attribute");
        List<String> currentAttributes = current.attributes.get("attribute");
        List<String> sourceAttributesValues = source.attributes.get("value");
        List<String> currentAttributesValues = current.attributes.get("value");

        // Current lists come before source lists, both for names and for values.
        ret = applyNormalAlterLogic(objectName, ret, currentAttributes, sourceAttributes, currentAttributesValues, sourceAttributesValues);

        return ret;
    }
}
