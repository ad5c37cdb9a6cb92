/*
 * Looks up localized message text in a resource bundle named after this class, keyed by the enum
 * constant names, and can fill in MessageFormat placeholders.
 */
package oracle.dbtools.raptor.newscriptrunner.util.transformer.basic;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

final class Messages
{
    enum Key
    {
        OUT_OF_RANGE, NOT_AN_ENUM_ITEM, FORMAT_ERROR
    }


    private Messages()
    {
        // hide constructor
    }


    static String getString(final Key key,
                            final Locale locale)
    {
        // A missing bundle or key makes ResourceBundle throw MissingResourceException.
        return ResourceBundle.getBundle(Messages.class.getName(), locale).getString(key.toString());
    }


    static String getString(final Key key,
                            final Locale locale,
                            final Object ... args)
    {
        // The arguments fill {0}, {1} and so on; the range transformer passes the lower and upper
        // bounds.
        return MessageFormat.format(getString(key, locale), args);
    }
}
