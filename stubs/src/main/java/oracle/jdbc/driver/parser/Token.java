// Stand-in for the maker's driver SQL lexer token kinds.
package oracle.jdbc.driver.parser;

public enum Token {
    IDENTIFIER, DIGITS, QUOTED_STRING, DQUOTED_STRING, OPERATION, COMMENT, LINE_COMMENT, WS
}
