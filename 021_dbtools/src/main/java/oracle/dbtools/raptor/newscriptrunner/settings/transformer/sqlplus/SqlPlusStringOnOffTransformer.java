/*
 * Accepts ON or OFF in any case and keeps the upper-case constant as a String, so "on" is stored
 * as "ON"; the error message names the option.
 */
package oracle.dbtools.raptor.newscriptrunner.settings.transformer.sqlplus;

import java.util.Objects;

import oracle.dbtools.raptor.newscriptrunner.settings.SettingMessages;
import oracle.dbtools.raptor.newscriptrunner.settings.transformer.AbstractOnOffTransformer;

/** SQL*Plus-style {@code ON|OFF} for options registered as {@link String} values. */
public final class SqlPlusStringOnOffTransformer extends AbstractOnOffTransformer<String> {

    private final String optionName;

    public SqlPlusStringOnOffTransformer(String optionName) {
        this.optionName = Objects.requireNonNull(optionName, "optionName must not be null");
    }

    @Override
    protected String map(boolean on) {
        return on ? ON : OFF;
    }

    @Override
    protected String errorMessage() {
        return SettingMessages.format("SP_MUST_BE_ON_OR_OFF", optionName);
    }

    @Override
    public String toString(String transformedValue) {
        // Values produced by map are already "ON" or "OFF", so they are returned as they are.
        return transformedValue;
    }
}
