// Stand-in for the SQL parser library's lexical token kinds.
package oracle.dbtools.parser;

/** Kinds of lexical tokens produced by {@link Lexer}. */
public enum Token {
    WS,
    COMMENT,
    LINE_COMMENT,
    IDENTIFIER,
    QUOTED_STRING,
    DQUOTED_STRING,
    BQUOTED_STRING,
    DIGITS,
    OPERATION,
    MACRO_SKIP,
    INCOMPLETE;
}
