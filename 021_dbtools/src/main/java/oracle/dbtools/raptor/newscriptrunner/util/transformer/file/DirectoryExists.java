/*
 * Checks that a string names an existing directory, optionally creating it. On success it returns
 * the path text with any leading tilde expanded; otherwise it adds a localized error to the
 * context and returns null. The path is resolved through the environment and made absolute only
 * for the check, so the returned text stays relative if it was given that way.
 */
package oracle.dbtools.raptor.newscriptrunner.util.transformer.file;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Locale;

import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.TransformContext;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.Transformer;

public class DirectoryExists implements Transformer<String, String>
{
    /**
     * When true, a missing directory and any missing parents are created instead of reported.
     */
    private final boolean createIfNeeded;



    public DirectoryExists()
    {
        this(false);
    }


    public DirectoryExists(final boolean createIfNeeded)
    {
        this.createIfNeeded=createIfNeeded;
    }


    @Override
    public String transform(final String rawValue,
                            final TransformContext context,
                            final Environment environment)
    {
        String expandedValue=null;

        // Any exception, including one from a null rawValue, becomes a NOT_A_DIRECTORY error
        // rather than propagating.
        try
        {
            expandedValue=expandTilde(rawValue);

            final Path p=environment.getAbsolutePath(expandedValue).toAbsolutePath();

            if (Files.isDirectory(p))
            {
                return expandedValue;
            }
            else
            {
                if (createIfNeeded)
                {
                    // If a non-directory file is in the way, createDirectories throws and the
                    // catch reports NOT_A_DIRECTORY.
                    Files.createDirectories(p);

                    // The directory is checked again after creation; if it is still not a
                    // directory, CREATE_DIRECTORY_FAILED is reported.
                    if (!Files.isDirectory(p))
                    {
                        context.addError(MessageFormat.format(Messages.getString(Messages.Key.CREATE_DIRECTORY_FAILED, environment.getLocale()), rawValue));

                        return null;
                    }

                    return expandedValue;
                }
                else
                {
                    // A missing path and a regular file both get the same message.
                    context.addError(MessageFormat.format(Messages.getString(Messages.Key.NOT_A_DIRECTORY, environment.getLocale()), rawValue));

                    return null;
                }
            }
        }
        catch (final Exception e)
        {
            context.addError(MessageFormat.format(Messages.getString(Messages.Key.NOT_A_DIRECTORY, environment.getLocale()), rawValue));

            return null;
        }
    }


    @Override
    public String getFormat(final Locale locale)
    {
        return HelpMessages.getString(HelpMessages.Key.PATH, locale);
    }


    /**
     * Only a leading "~" is replaced by user.home: "~/logs" becomes home + "/logs", and "~x"
     * becomes home + "x" with no separator added.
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
