package oracle.dbtools.raptor.newscriptrunner.util.tokenizer;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * Builds tokens from the matches a subclass finds. A match enclosed in single or double quotes
 * becomes a {@link Token.Type#LITERAL} whose value has the quotes removed; any other match is a
 * {@link Token.Type#SYMBOL}. Non-blank text that no match covers (such as an unterminated quote)
 * is reported to the error consumer.
 */
public abstract class AbstractTokenizer implements Tokenizer {

    private static final String UNMATCHED_TEXT = "Unrecognized text ''{0}'' at position {1}";

    @Override
    public List<Token> tokenize(String line, Locale locale, Consumer<String> errorConsumer) {
        if (line == null) {
            // A null line gives an empty list and reports no errors.
            return Collections.emptyList();
        }
        final List<Token> tokens = new ArrayList<>();
        findMatches(line, (value, rawValue, start, end) -> tokens.add(createToken(line, value, rawValue, start, end)));
        // Matches may arrive in any order, and the gap check below needs them sorted by start.
        tokens.sort((left, right) -> Integer.compare(left.getStart(), right.getStart()));

        if (errorConsumer != null) {
            int position = 0;
            for (Token token : tokens) {
                reportGap(line, position, token.getStart(), errorConsumer);
                // Math.max keeps the position from moving back when matches overlap, so the same
                // text is not reported twice.
                position = Math.max(position, token.getEnd());
            }
            // Reports any text left after the last token.
            reportGap(line, position, line.length(), errorConsumer);
        }
        return tokens;
    }

    /**
     * Finds the tokens of the line and hands each to the registry.
     */
    protected abstract void findMatches(String line, MatchRegistry registry);

    /**
     * Makes the token of one match.
     */
    protected Token createToken(String line, String value, String rawValue, int start, int end) {
        // A length of at least 2 keeps a lone quote from being read as a literal. For example,
        // 'abc' gives abc, '' gives an empty literal, and ' alone stays a symbol.
        if (value != null && value.length() >= 2) {
            char first = value.charAt(0);
            char last = value.charAt(value.length() - 1);
            if ((first == '\'' || first == '"') && last == first) {
                return new Token(value.substring(1, value.length() - 1), rawValue, start, end, line, Token.Type.LITERAL);
            }
        }
        return new Token(value, rawValue, start, end, line, Token.Type.SYMBOL);
    }

    private static void reportGap(String line, int from, int to, Consumer<String> errorConsumer) {
        if (to > from) {
            String gap = line.substring(from, to);
            if (!gap.isBlank()) {
                int offset = from;
                // Skips leading white space so the reported position is the first non-blank
                // character. The loop ends because the gap is not blank. For example, in "a  ?"
                // the gap from 1 reports ? at 3.
                while (Character.isWhitespace(line.charAt(offset))) {
                    offset++;
                }
                errorConsumer.accept(MessageFormat.format(UNMATCHED_TEXT, gap.trim(), offset));
            }
        }
    }
}
