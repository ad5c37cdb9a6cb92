/*
 * Supplies the inclusive Integer comparison for the range base class; with IntRange(1, 10), 1 and
 * 10 pass, while 0 and 11 fail.
 */
package oracle.dbtools.raptor.newscriptrunner.util.transformer.basic;

/**
 * A whole number between two bounds, both inclusive.
 */
public class IntRange extends AbstractRangeTransformer<Integer> {

    public IntRange(int lower, int upper) {
        super(Integer.class, lower, upper);
    }

    @Override
    protected boolean checkRange(Integer value, Integer lower, Integer upper) {
        return value >= lower && value <= upper;
    }
}
