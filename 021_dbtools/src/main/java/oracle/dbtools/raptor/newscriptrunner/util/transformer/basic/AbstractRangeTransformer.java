/*
 * Parses a string into a number of type N with the shared primitive transformer for that class,
 * then has the subclass test it against the bounds fixed at construction. An out-of-range value is
 * reported on the context but still returned, and a null parse result skips the check.
 */
package oracle.dbtools.raptor.newscriptrunner.util.transformer.basic;

import java.util.Locale;

import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.TransformContext;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.Transformer;

public abstract class AbstractRangeTransformer<N extends Number> implements Transformer<String, N>
{
    private final Transformer<String, N> numberTransformer;
    private final N lower;
    private final N upper;
    
    protected AbstractRangeTransformer(final Class<N> cls,
                                       final N lower,
                                       final N upper)
    {
        // The parser is looked up by cls, so cls must be the class of N.
        this.numberTransformer=PrimitiveTransformers.get(cls);
        this.lower=lower;
        this.upper=upper;
    }


    @Override
    public N transform(final String rawValue,
                       final TransformContext context,
                       final Environment environment)
    {
        final N value=numberTransformer.transform(rawValue, context, environment);

        if (value!=null && !checkRange(value, lower, upper))
        {
            context.addError(Messages.getString(Messages.Key.OUT_OF_RANGE, environment.getLocale(), lower, upper));
        }

        return value;
    }

    
    /**
     * Subclasses decide whether the bounds are inclusive; returning false only adds an error.
     */
    protected abstract boolean checkRange(final N value,
                                          final N lower,
                                          final N upper);


    @Override
    public String getFormat(final Locale locale)
    {
        // The bounds print with their toString, so 1 and 100 give "1 ... 100"; the locale is
        // ignored.
        return lower + " ... " + upper;
    }
}
