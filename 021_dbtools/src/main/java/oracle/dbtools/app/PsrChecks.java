/*
 * Configures a SQL code scanner with two PSR Arbori rule files and labels its rules with the PSR-
 * prefix. getInstance lazily creates one shared instance.
 */
package oracle.dbtools.app;

/**
 * Shared scanner instance applying the PSR rule files.
 */
public class PsrChecks
  extends SqlCodeScan {

  private static PsrChecks scanner = null;

  public static PsrChecks getInstance() {
    if (scanner == null)
      scanner = new PsrChecks();
    return scanner;
  }

  static String[] rules = new String[] { 
  		"../app/psr/smallchecks.arbori",
  		"../app/psr/mediumchecks.arbori"
  };

  public PsrChecks() {
    super(rules);
  }

  @Override
  public String rulePrefix() {
    return "PSR-";
  }
}
