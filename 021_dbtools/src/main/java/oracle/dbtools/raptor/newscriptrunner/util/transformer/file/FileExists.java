/*
 * Checks that a string names an existing path, optionally creating an empty file there. On success
 * it returns the path text with any leading tilde expanded; otherwise it adds a localized error to
 * the context and returns null. The path is resolved through the environment and made absolute
 * only for the check. The returned text is the expanded form, not the resolved one.
 */
package oracle.dbtools.raptor.newscriptrunner.util.transformer.file;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Locale;

import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.TransformContext;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.Transformer;

public class FileExists implements Transformer<String, String>
{
    /**
     * When true, a missing file is created instead of reported.
     */
    private final boolean createIfNeeded;



    public FileExists()
    {
        this(false);
    }


    public FileExists(final boolean createIfNeeded)
    {
        this.createIfNeeded=createIfNeeded;
    }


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

            // Files.exists is also true for a directory, so a directory path passes this check.
            if (Files.exists(p))
            {
                return expandedValue;
            }
            else
            {
                if (createIfNeeded)
                {
                    // createFile does not create parent directories; a missing parent, or a file
                    // created in the meantime, throws into the catch.
                    Files.createFile(p);

                    // The file is checked again after creation; if it still does not exist,
                    // CREATE_FILE_FAILED is reported.
                    if (!Files.exists(p))
                    {
                        context.addError(MessageFormat.format(Messages.getString(Messages.Key.CREATE_FILE_FAILED, environment.getLocale()), rawValue));

                        return null;
                    }

                    return expandedValue;
                }
                else
                {
                    context.addError(MessageFormat.format(Messages.getString(Messages.Key.NOT_A_FILE, environment.getLocale()), rawValue));

                    return null;
                }
            }
        }
        catch (final Exception e)
        {
            // Errors quote the raw input rather than the expanded text, so users see what they
            // typed.
            context.addError(MessageFormat.format(Messages.getString(Messages.Key.NOT_A_FILE, environment.getLocale()), rawValue));

            return null;
        }
    }


    @Override
    public String getFormat(final Locale locale)
    {
        return HelpMessages.getString(HelpMessages.Key.FILE, locale);
    }


    /**
     * Only a leading "~" is replaced by user.home, so "~/a.sql" becomes home + "/a.sql".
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
