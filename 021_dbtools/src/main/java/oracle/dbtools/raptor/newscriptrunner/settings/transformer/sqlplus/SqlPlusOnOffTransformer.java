/*
 * Turns ON and OFF into Boolean true and false and back, but names the rejected option in its
 * error message, so each option needs its own instance.
 */
package oracle.dbtools.raptor.newscriptrunner.settings.transformer.sqlplus;

import java.util.Objects;

import oracle.dbtools.raptor.newscriptrunner.settings.SettingMessages;
import oracle.dbtools.raptor.newscriptrunner.settings.transformer.AbstractOnOffTransformer;

/** SQL*Plus-style {@code ON|OFF} for options registered as {@link Boolean} values. */
public final class SqlPlusOnOffTransformer extends AbstractOnOffTransformer<Boolean> {

    private final String optionName;

    public SqlPlusOnOffTransformer(String optionName) {
        // The name is fixed at construction and substituted into the SP_MUST_BE_ON_OR_OFF message
        // each time errorMessage runs.
        this.optionName = Objects.requireNonNull(optionName, "optionName must not be null");
    }

    @Override
    public String toString(Boolean transformedValue) {
        if (transformedValue == null) {
            return null;
        }
        return transformedValue ? ON : OFF;
    }

    @Override
    protected Boolean map(boolean on) {
        return on;
    }

    @Override
    protected String errorMessage() {
        return SettingMessages.format("SP_MUST_BE_ON_OR_OFF", optionName);
    }
}
