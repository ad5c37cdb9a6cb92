/*
 * Maps ON and OFF straight to Boolean true and false and back, with a generic error text when the
 * token is neither; a null Boolean renders as null.
 */
package oracle.dbtools.raptor.newscriptrunner.settings.transformer;

import oracle.dbtools.raptor.newscriptrunner.settings.SettingMessages;

/**
 * Strict {@code ON|OFF} transformer for {@link Boolean} values.
 */
public final class OnOffTransformer extends AbstractOnOffTransformer<Boolean> {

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
        return SettingMessages.getString("EXPECTED_ON_OR_OFF");
    }
}
