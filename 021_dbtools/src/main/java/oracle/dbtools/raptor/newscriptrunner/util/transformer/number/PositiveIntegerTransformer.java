/*
 * Accepts Integer values from 1 up to Integer.MAX_VALUE, checking both bounds inclusively, and
 * describes the allowed input as "n > 0".
 */
package oracle.dbtools.raptor.newscriptrunner.util.transformer.number;

import java.util.Locale;

import oracle.dbtools.raptor.newscriptrunner.util.transformer.basic.AbstractRangeTransformer;

/**
 * Accepts a whole number of at least 1.
 */
public class PositiveIntegerTransformer extends AbstractRangeTransformer<Integer> {

    public PositiveIntegerTransformer() {
        super(Integer.class, 1, Integer.MAX_VALUE);
    }

    @Override
    protected boolean checkRange(Integer value, Integer lower, Integer upper) {
        // Both bounds are inclusive: 1 and Integer.MAX_VALUE pass, 0 fails.
        return value >= lower && value <= upper;
    }

    @Override
    public String getFormat(Locale locale) {
        return "n > 0";
    }
}
