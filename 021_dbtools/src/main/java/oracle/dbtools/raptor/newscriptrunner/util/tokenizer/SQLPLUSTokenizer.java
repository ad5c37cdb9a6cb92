/*
 * Splits a SQL*Plus-style command line into tokens and passes each one to the match registry. A
 * token is a single- or double-quoted string, a lone '=' or ':', or a run of characters that are
 * none of whitespace, quotes, '=' or ':'. Quoted tokens have doubled quotes collapsed to one, and
 * the raw text and its offsets are kept alongside. The static quoting helpers produce the form
 * that findMatches reads back as one token.
 */
package oracle.dbtools.raptor.newscriptrunner.util.tokenizer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLPLUSTokenizer extends AbstractTokenizer
{
    /**
     * Inside quotes, a doubled quote does not end the string, so 'it''s' is one token; an
     * unterminated quote matches no alternative, so find skips that character.
     */
    private static final Pattern LINE_PATTERN=Pattern.compile("(?:('(?:[^']|'')*')|(\\\"(?:[^\\\"]|\\\"\\\")*\\\")|[=:]|([^\\s'\\\"=:]+))");
    private static final Pattern ESCAPES_SINGLE_PATTERN=Pattern.compile("''");
    private static final Pattern ESCAPES_DOUBLE_PATTERN=Pattern.compile("\"\"");

    /**
     * Doubles each embedded double quote, so a"b becomes "a""b".
     */
    public static String quoteLiteral(final String value)
    {
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }

    public static String quoteIfNeeded(final String value)
    {
        if (requiresQuotes(value))
        {
            return quoteLiteral(value);
        }
        else
        {
            return value;
        }
    }

    /**
     * An empty value, or any character that would split or start a token, forces quoting so the
     * value comes back as exactly one token.
     */
    private static boolean requiresQuotes(final String value)
    {
        return value.isEmpty() || value
            .chars()
            .anyMatch((ch) -> Character.isWhitespace(ch) || ch=='\"' || ch=='\'' || ch=='=' || ch==':');
    }

    @Override
    protected void findMatches(final String line,
                               final MatchRegistry registry)
    {
        final Matcher lineMatcher=LINE_PATTERN.matcher(line);

        while (lineMatcher.find())
        {
            final String wordMatch=lineMatcher.group(0);
            Pattern escapesPattern=null;

            // Only quoted matches need unescaping; a quoted match always has at least two
            // characters.
            if (wordMatch.length()>1)
            {
                final char first=wordMatch.charAt(0);

                if (first=='\'')
                {
                    escapesPattern=ESCAPES_SINGLE_PATTERN;
                }
                else if (first=='"')
                {
                    escapesPattern=ESCAPES_DOUBLE_PATTERN;
                }
            }

            final int start=lineMatcher.start(0);
            final int end=lineMatcher.end(0);
            final String reducedValue;

            if (escapesPattern!=null)
            {
                // The region skips the outer quotes so they cannot pair with an inner quote: for
                // '' (empty literal) nothing is found and the value stays ''.
                final Matcher escapesMatcher=escapesPattern.matcher(wordMatch).region(1, wordMatch.length()-1);
                final StringBuilder sbuf=new StringBuilder();
                int charNo=0;

                while (escapesMatcher.find())
                {
                    final String escapesMatch=escapesMatcher.group();
                    final int escapesStart=escapesMatcher.start();
                    final int escapesEnd=escapesMatcher.end();

                    switch (escapesMatch)
                    {
                        case "''":
                            sbuf.append(wordMatch.substring(charNo, escapesStart));
                            sbuf.append("\'");
                            break;

                        case "\"\"":
                            sbuf.append(wordMatch.substring(charNo, escapesStart));
                            sbuf.append("\"");
                            break;
                    }

                    // The switch has no default because each pattern matches only its own pair.
                    charNo=escapesEnd;
                }

                // The outer quotes are kept: 'a''b' gives 'a' then b' appended, so the result is
                // 'a'b'.
                sbuf.append(wordMatch.substring(charNo));
                reducedValue=sbuf.toString();
            }
            else
            {
                reducedValue=wordMatch;
            }

            registry.addMatch(reducedValue, wordMatch, start, end);
        }
    }
}
