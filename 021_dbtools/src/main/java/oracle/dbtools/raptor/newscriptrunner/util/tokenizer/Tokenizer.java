package oracle.dbtools.raptor.newscriptrunner.util.tokenizer;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * Splits a command line into tokens.
 */
public interface Tokenizer {

    /**
     * @param line          the command line
     * @param locale        the locale of error messages
     * @param errorConsumer receives a message for each part of the line that is not a token
     * @return the tokens in line order
     */
    List<Token> tokenize(String line, Locale locale, Consumer<String> errorConsumer);
}
