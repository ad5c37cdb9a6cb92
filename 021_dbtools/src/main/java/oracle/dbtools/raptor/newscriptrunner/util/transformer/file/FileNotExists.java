/*
 * Accepts a path only if nothing exists there yet. On success it returns the tilde-expanded text;
 * otherwise it adds a FILE_ALREADY_EXISTS error to the context and returns null. The path is
 * resolved through the environment only for the existence test.
 */
package oracle.dbtools.raptor.newscriptrunner.util.transformer.file;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Locale;

import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.TransformContext;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.Transformer;

public class FileNotExists implements Transformer<String, String>
{
    @Override
    public String transform(final String rawValue,
                            final TransformContext context,
                            final Environment environment)
    {
        String expandedValue=null;

        try
        {
            expandedValue=expandTilde(rawValue);

            final Path p=environment.getAbsolutePath(expandedValue).toAbsolutePath();

            // Files.exists follows links and returns false when existence cannot be determined, so
            // such a path is accepted here.
            if (!Files.exists(p))
            {
                return expandedValue;
            }
            else
            {
                context.addError(MessageFormat.format(Messages.getString(Messages.Key.FILE_ALREADY_EXISTS, environment.getLocale()), rawValue));

                return null;
            }
        }
        catch (final Exception e)
        {
            // Every failure, including a null input, is reported with the same FILE_ALREADY_EXISTS
            // message.
            context.addError(MessageFormat.format(Messages.getString(Messages.Key.FILE_ALREADY_EXISTS, environment.getLocale()), rawValue));

            return null;
        }
    }


    @Override
    public String getFormat(final Locale locale)
    {
        return HelpMessages.getString(HelpMessages.Key.FILE, locale);
    }


    /**
     * Only a leading "~" is replaced by user.home; "~out.txt" becomes home + "out.txt" with no
     * separator.
     */
    private String expandTilde(String path)
    {
        if (path.startsWith("~"))
        {
            String homeDir = System.getProperty("user.home");

            return homeDir + path.substring(1);
        }

        return path;
    }
}
