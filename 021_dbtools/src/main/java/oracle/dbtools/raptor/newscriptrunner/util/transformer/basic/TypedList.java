/*
 * Turns "a, b,,c" into three elements by splitting on commas, trimming, skipping empty parts and
 * running each through the element transformer. getFormat and toString describe and rebuild the
 * comma-separated form.
 */
package oracle.dbtools.raptor.newscriptrunner.util.transformer.basic;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.TransformContext;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.Transformer;

/**
 * Splits comma-separated text and transforms each trimmed element; empty elements are skipped.
 * Any element that fails makes the whole list fail.
 *
 * @param <T> element type
 */
public class TypedList<T> implements Transformer<String, List<T>> {
    private final Transformer<String, T> elementTransformer;

    public TypedList(Transformer<String, T> elementTransformer) {
        this.elementTransformer = elementTransformer;
    }

    protected Transformer<String, T> getElementTransformer() {
        return elementTransformer;
    }

    @Override
    public List<T> transform(String rawValue, TransformContext context, Environment environment) {
        if (rawValue == null) {
            return null;
        }
        List<T> result = new ArrayList<>();
        // A failed element does not stop the loop, so the context collects errors for every bad
        // element, not just the first.
        boolean failed = false;
        // String.split drops trailing empty parts and gives one empty part for empty text, so ""
        // and " , " both yield an empty list rather than null.
        for (String element : rawValue.split(",")) {
            String trimmed = element.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            T value = elementTransformer.transform(trimmed, context, environment);
            if (value == null) {
                failed = true;
            } else {
                result.add(value);
            }
        }
        return failed ? null : result;
    }

    @Override
    public String getFormat(Locale locale) {
        String elementFormat = elementTransformer.getFormat(locale);
        // With an element format of integer, this shows integer,...; with no element format, there
        // is no list format either.
        return elementFormat == null ? null : elementFormat + ",...";
    }

    @Override
    public String toString(List<T> transformedValue) {
        if (transformedValue == null) {
            return null;
        }
        StringBuilder buff = new StringBuilder();
        for (T value : transformedValue) {
            if (buff.length() > 0) {
                buff.append(',');
            }
            buff.append(elementTransformer.toString(value));
        }
        return buff.toString();
    }
}
