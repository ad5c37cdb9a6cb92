/*
 * Builds DDL that brings a source scheduler job to the current job's definition, choosing a
 * wrapper from the two enabled flags. Plain attributes, read from the lists under the attribute
 * and value keys, go through the inherited normal alter helper, and simple and complex job
 * arguments go through the inherited argument helper. Each helper receives the text built so far
 * and returns it extended. An enabled source job is disabled before any alter, and an enabled
 * current job gets an enable after them.
 */
package oracle.dbtools.extension.project.diff.scheduler.generators.job;

import java.util.List;
import java.util.Map;

import oracle.dbtools.extension.project.commands.export.scheduler.utils.SchedulerExportUtils;
import oracle.dbtools.extension.project.diff.SchedulerInfo;
import oracle.dbtools.extension.project.diff.scheduler.generators.AbstractSchedulerDiff;

public class JobDiffGenerator extends AbstractSchedulerDiff {

    @Override
    public String buildObjectDiffDDL(String objectName, SchedulerInfo source, SchedulerInfo current) {
        this.source = source;
        this.current = current;


        String ret = "";
        List<String> sourceAttributes = source.attributes.get("attribute");
        List<String> currentAttributes = current.attributes.get("attribute");
        List<String> sourceAttributesValues = source.attributes.get("value");
        List<String> currentAttributesValues = current.attributes.get("value");

        boolean sourceIsJobEnabledState = source.isEnabled;
        boolean currentIsJobEnabledState = current.isEnabled;
        
        Map<String, Map<String,String>> jobSourceSimpleArgs = source.simple_job_args;
        Map<String, Map<String,String>> jobCurrentSimpleArgs = current.simple_job_args;
        Map<String, Map<String,String>> jobSourceComplexArgs = source.complex_job_args;
        Map<String, Map<String,String>> jobCurrentComplexArgs = current.complex_job_args;

        
        // When neither job is enabled, the alters are emitted on their own and the job stays
        // disabled.
        if (!sourceIsJobEnabledState && !currentIsJobEnabledState) {
            ret = applyNormalAlterLogic(objectName, ret, currentAttributes, sourceAttributes, currentAttributesValues, sourceAttributesValues);
            ret = applyJobArgumentsAlterLogic(objectName, ret, jobCurrentSimpleArgs, jobSourceSimpleArgs, jobCurrentComplexArgs, jobSourceComplexArgs);
        }
        else if (sourceIsJobEnabledState && currentIsJobEnabledState) {
            // When both are enabled, the disable replaces the empty start string, and the alters
            // are then wrapped between it and a final enable.
            ret = SchedulerExportUtils.disableObject(objectName.substring(1, objectName.length() - 1));
            ret = applyNormalAlterLogic(objectName, ret, currentAttributes, sourceAttributes, currentAttributesValues, sourceAttributesValues);
            ret = applyJobArgumentsAlterLogic(objectName, ret, jobCurrentSimpleArgs, jobSourceSimpleArgs, jobCurrentComplexArgs, jobSourceComplexArgs);
            ret += SchedulerExportUtils.enableObject(objectName.substring(1, objectName.length() - 1));
        }
        else if (sourceIsJobEnabledState) {
            // When only the source is enabled, the job is disabled first and left disabled to
            // match current.
            ret = SchedulerExportUtils.disableObject(objectName.substring(1, objectName.length() - 1));
            ret = applyNormalAlterLogic(objectName, ret, currentAttributes, sourceAttributes, currentAttributesValues, sourceAttributesValues);
            ret = applyJobArgumentsAlterLogic(objectName, ret, jobCurrentSimpleArgs, jobSourceSimpleArgs, jobCurrentComplexArgs, jobSourceComplexArgs);
        }
        else {
            // When only the current job is enabled, the alters run while the job is still
            // disabled, and the enable is appended last.
            ret = applyNormalAlterLogic(objectName, ret, currentAttributes, sourceAttributes, currentAttributesValues, sourceAttributesValues);
            ret = applyJobArgumentsAlterLogic(objectName, ret, jobCurrentSimpleArgs, jobSourceSimpleArgs, jobCurrentComplexArgs, jobSourceComplexArgs);
            ret += SchedulerExportUtils.enableObject(objectName.substring(1, objectName.length() - 1));
        }

        return ret;
    }
}
