/*
 * Specializes CodeScan for SQL and PL/SQL sources. It selects files by nine extensions, lexes with
 * Lexer, and parses from the sql_statements root symbol with the shared SqlEarley instance. It
 * reports each file independently, leaving subclasses to supply only their rule files.
 */
package oracle.dbtools.app;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import oracle.dbtools.parser.Earley;
import oracle.dbtools.parser.Lexer;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.plsql.SqlEarley;

public abstract class SqlCodeScan
  extends CodeScan {

  private static final Set<String> FILE_EXTENSIONS = Set.of("sql", "pks", "pkb", "pkh", "pls", "plb", "pck", "tps", "tpb");

  protected SqlCodeScan(String[] ruleFiles) {
    super(ruleFiles);
  }

  @Override
  public Set<String> fileExtensions() {
    return FILE_EXTENSIONS;
  }

  @Override
  protected boolean reportsFilesIndependently() {
    return true;
  }

  @Override
  protected Earley parser() throws IOException {
    return SqlEarley.getInstance();
  }

  @Override
  protected List<LexerToken> lex(String input) {
    return new Lexer().doParse(input);
  }

  @Override
  protected String rootSymbol() {
    return "sql_statements";
  }
}
