package oracle.dbtools.app;

/**
 * Shared scanner instance applying the SQL and PL/SQL best practice rules.
 */
public class BestPractice
  extends SqlCodeScan {

  /**
   * Shared by getInstance(); the public constructor still allows separate instances.
   */
  private static BestPractice scanner = null;

  /**
   * Lazy and unsynchronized, like PsrChecks.getInstance().
   */
  public static BestPractice getInstance() {
    if (scanner == null)
      scanner = new BestPractice();
    return scanner;
  }

  /**
   * Rule file paths are resolved by the base scanner relative to its own location.
   */
  static String[] rules = new String[] {
  		"../app/bestpractice/bestpractice.arbori"
  };

  public BestPractice() {
    // The rule list is static because instance fields cannot be passed to super().
    super(rules);
  }

  @Override
  public String rulePrefix() {
    return "BP-";
  }
}
