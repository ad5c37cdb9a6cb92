/*
 * Builds the DDL for a scheduler program difference in two inherited steps. Plain attributes, from
 * the lists under the attribute and value keys, go through the normal alter helper, and the simple
 * and complex program argument maps go through the program argument helper. Each step receives the
 * text built so far and returns it extended, so attribute alters come before argument changes.
 * Enabled state is not read.
 */
package oracle.dbtools.extension.project.diff.scheduler.generators.program;

import java.util.List;
import java.util.Map;

import oracle.dbtools.extension.project.diff.SchedulerInfo;
import oracle.dbtools.extension.project.diff.scheduler.generators.AbstractSchedulerDiff;

public class ProgramDiffGenerator extends AbstractSchedulerDiff {


    @Override
    public String buildObjectDiffDDL(String objectName, SchedulerInfo source, SchedulerInfo current) {
        // Both objects are stored in the inherited fields before either helper is called.
        this.source = source;
        this.current = current;

        String ret = "";
        List<String> sourceAttributes = source.attributes.get("attribute");
        List<String> currentAttributes = current.attributes.get("attribute");
        List<String> sourceAttributesValues = source.attributes.get("value");
        List<String> currentAttributesValues = current.attributes.get("value");

        Map<String, Map<String,String>> programSourceSimpleArgs = source.simple_prog_args;
        Map<String, Map<String,String>> programCurrentSimpleArgs = current.simple_prog_args;
        Map<String, Map<String,String>> programSourceComplexArgs = source.complex_prog_args;
        Map<String, Map<String,String>> programCurrentComplexArgs = current.complex_prog_args;

        ret = applyNormalAlterLogic(objectName, ret, currentAttributes, sourceAttributes, currentAttributesValues, sourceAttributesValues);
        ret = applyProgramArgumentsAlterLogic(objectName, ret, programCurrentSimpleArgs, programSourceSimpleArgs, programCurrentComplexArgs, programSourceComplexArgs);


        return ret;
    }
}
