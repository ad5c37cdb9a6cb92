/*
 * Lower-cases text with the locale the environment reports, or the JVM default when it has none,
 * so case rules follow that locale; null stays null.
 */
package oracle.dbtools.raptor.newscriptrunner.util.transformer.basic;

import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.TransformContext;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.Transformer;

/**
 * The text in lower case.
 */
public class ToLowerCase implements Transformer<String, String> {

    @Override
    public String transform(String rawValue, TransformContext context, Environment environment) {
        return rawValue == null ? null : rawValue.toLowerCase(PrimitiveTransformers.locale(environment));
    }
}
