/*
 * Converts a numeric restrict-level string to the RunnerRestrictedLevel.Level constant with the
 * same getLevel value, and converts it back to that number. Non-numeric text and numbers that
 * match no constant both record INVALID_RESTRICT_LEVEL and return null.
 */
package oracle.dbtools.raptor.newscriptrunner.settings.namespaces.global;

import oracle.dbtools.raptor.newscriptrunner.restricted.RunnerRestrictedLevel;
import oracle.dbtools.raptor.newscriptrunner.settings.SettingMessages;
import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.TransformContext;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.Transformer;

final class RestrictSetting {

    private RestrictSetting() {
    }

    static final class RestrictTransformer implements Transformer<String, RunnerRestrictedLevel.Level> {

        @Override
        public RunnerRestrictedLevel.Level transform(String rawValue, TransformContext context, Environment environment) {
            try {
                // parseInt does not trim, so " 2" fails here as well as null or "abc".
                int level = Integer.parseInt(rawValue);
                // The first constant whose level equals the parsed number is returned.
                for (RunnerRestrictedLevel.Level candidate : RunnerRestrictedLevel.Level.values()) {
                    if (candidate.getLevel() == level) {
                        return candidate;
                    }
                }
            } catch (NumberFormatException e) {
                // fall through to validation error
            }
            // Unlike the pagesize transformer, this dereferences the context unconditionally, so a
            // context is required.
            context.addError(SettingMessages.format("INVALID_RESTRICT_LEVEL", rawValue));
            return null;
        }

        @Override
        public String toString(RunnerRestrictedLevel.Level transformedValue) {
            // The numeric form is written back, so transform accepts it again.
            return transformedValue == null ? null : String.valueOf(transformedValue.getLevel());
        }
    }
}
