/*
 * Reports APEX security findings from an Earley parse of .apx files. readProgram supplies the
 * security.arbori rule program, and lex, parser and rootSymbol supply the APEX lexer, parser and
 * root symbol. multiFileReport turns each file's named predicates into issues, and most rules are
 * gated on predicates checked across all files, so a setting found in any one file (such as
 * application authentication) suppresses a finding in every file. Each rule runs only when its
 * number is absent from ruleExclusions, and issues are grouped per source file in sorted sets. The
 * constructor always throws AssertionError after calling the superclass, so no instance is created
 * through it.
 */
package oracle.dbtools.app.apex;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import oracle.dbtools.app.CodeScan;
import oracle.dbtools.app.Issue;
import oracle.dbtools.arbori.MaterializedPredicate;
import oracle.dbtools.arbori.Tuple;
import oracle.dbtools.parser.Earley;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.Parsed;
import oracle.dbtools.parser.apex.ApexEarley;
import oracle.dbtools.parser.apex.ApexLexer;
import oracle.dbtools.util.Service;

/**
 * Just apex but with Earley parser.
 */
public class ApexEarleyCodeScan extends CodeScan {
    /**
     * The only extension this scanner claims; Set.of makes the set immutable, and fileExtensions
     * hands out this same instance.
     */
    private static final Set<String> FILE_EXTENSIONS = Set.of("apx");

    public ApexEarleyCodeScan() {
        super(new String[0]);
        // Construction always ends here after the superclass has received an empty argument array;
        // the message names APEXLangSecurityAnalyzer as the replacement.
        throw new AssertionError("Deprecated in favor of APEXLangSecurityAnalyzer");
    }

    @Override
    protected String readProgram() throws IOException {
        // The rule program is loaded as a resource relative to this class; an IOException from the
        // read goes to the caller.
        return Service.readFile(ApexEarleyCodeScan.class, "/oracle/dbtools/app/apex/security.arbori");
    }

    @Override
    public Set<String> fileExtensions() {
        return FILE_EXTENSIONS;
    }

    @Override
    public String rulePrefix() {
        // Prefix of the rule numbers reported here, matching the "APEX-" identifiers that
        // multiFileReport checks against ruleExclusions.
        return "APEX-";
    }

    @Override
    protected boolean skipTree(ParseNode parseNode) {
        // Returning false means no parse tree is skipped, so every parsed file reaches rule
        // evaluation.
        return false;
    }
    /**
     * file2Predicates maps each file name to its predicates by name, and file2Parsed gives the
     * matching parse for positions and text, so both need entries for the same files. The result
     * is a TreeMap, so files come out in name order, and a file appears only once it has an issue.
     */
    @Override
    public Map<String, Collection<Issue>> multiFileReport(Map<String,Map<String,MaterializedPredicate>> file2Predicates, Map<String,Parsed> file2Parsed) {
        Map<String,Collection<Issue>> findings = new TreeMap<>();

        if (!ruleExclusions.contains("APEX-002")) {
            String message = "Non-public pages require application authentication and effective authorization";
            // APEX-002 has two independent triggers sharing one message: with no authentication
            // tuple in any file each nonPublicPage is reported, and with no authorization tuple in
            // any file each nonPublicPageWithoutAuthorization page is reported.
            if (!nonEmptyPredicate(file2Predicates, "applicationAuthentication")) {
                addIssues(findings, file2Predicates, file2Parsed, "nonPublicPage", "page", "APEX-002", message);
            }
            if (!nonEmptyPredicate(file2Predicates, "applicationAuthorization")) {
                addIssues(findings, file2Predicates, file2Parsed, "nonPublicPageWithoutAuthorization", "page", "APEX-002", message);
            }
        }

        if (!ruleExclusions.contains("APEX-006")) {
            addNavigationAuthorizationIssues(findings, file2Predicates, file2Parsed);
        }

        if (!ruleExclusions.contains("APEX-007")) {
            addProcessButtonAuthorizationIssues(findings, file2Predicates, file2Parsed);
        }

        // APEX-008 fires only when no file has an authorizationRunsOnPublicPages tuple; then each
        // publicPageUsesAuthorization page is flagged.
        if (!ruleExclusions.contains("APEX-008") && !nonEmptyPredicate(file2Predicates, "authorizationRunsOnPublicPages")) {
            addIssues(findings, file2Predicates, file2Parsed, "publicPageUsesAuthorization", "page", "APEX-008",
                    "Public page uses an authorization scheme, but application authorization does not run on public pages");
        }

        // APEX-009 is triggered by a non-empty predicate rather than an empty one: if any file
        // shows session state protection disabled, every checksum-protected page, page item and
        // application item in every file is reported.
        if (!ruleExclusions.contains("APEX-009") && nonEmptyPredicate(file2Predicates, "applicationSessionStateProtectionDisabled")) {
            String message = "Checksum protection is configured, but application session state protection is not enabled";
            addIssues(findings, file2Predicates, file2Parsed, "checksumProtectedPage", "page", "APEX-009", message);
            addIssues(findings, file2Predicates, file2Parsed, "checksumProtectedPageItem", "item", "APEX-009", message);
            addIssues(findings, file2Predicates, file2Parsed, "checksumProtectedApplicationItem", "item", "APEX-009", message);
        }

        // APEX-013 is suppressed as soon as any file reports an application with disabled browser
        // cache.
        if (!ruleExclusions.contains("APEX-013") && !nonEmptyPredicate(file2Predicates, "applicationWithDisabledBrowserCache")) {
            addIssues(findings, file2Predicates, file2Parsed, "passwordPageWithoutDisabledBrowserCache", "page", "APEX-013",
                    "Pages with password items must disable browser cache");
        }

        // APEX-025 has no application-wide condition; rejoin-enabled applications and pages are
        // reported wherever they occur.
        if (!ruleExclusions.contains("APEX-025")) {
            String message = "Applications and pages must disable session rejoin";
            addIssues(findings, file2Predicates, file2Parsed, "applicationWithRejoinSessionsEnabled", "app", "APEX-025", message);
            addIssues(findings, file2Predicates, file2Parsed, "pageWithRejoinSessionsEnabled", "page", "APEX-025", message);
        }

        return findings;
    }

    /**
     * Authorized page numbers are gathered as text from all files first, so a navigation is
     * checked against authorized pages declared in any file, while its own authorization is looked
     * up only in its own file, by node span. Example: authorizedPage gives "10" in file A, and
     * file B navigates to page 10 with no navigationAuthorization tuple for that node, so B gets
     * APEX-006 at the navigation.
     */
    private static void addNavigationAuthorizationIssues(Map<String, Collection<Issue>> findings,
                    Map<String, Map<String, MaterializedPredicate>> file2Predicates,
                    Map<String, Parsed> file2Parsed) {
        Set<String> authorizedPageNumbers = predicateValues(file2Predicates, file2Parsed, "authorizedPage", "pageNumber");
        for(String sourceFile:file2Predicates.keySet()) {
            MaterializedPredicate navigationTargets = file2Predicates.get(sourceFile).get("navigationTarget");
            if (navigationTargets == null || navigationTargets.cardinality() == 0) {
                continue;
            }
            Parsed parsed = file2Parsed.get(sourceFile);
            Set<String> authorizedNavigations = predicateNodeKeys(file2Predicates.get(sourceFile).get("navigationAuthorization"), "navigation");

            for(Tuple tuple:navigationTargets.getTuples()) {
                ParseNode navigation = navigationTargets.getAttribute(tuple, "navigation");
                ParseNode targetPage = navigationTargets.getAttribute(tuple, "targetPage");
                // Navigations are matched by span key, so two navigation nodes with identical text
                // stay distinct; target pages are compared by source text so they can match page
                // numbers taken from other files.
                if (!authorizedNavigations.contains(nodeKey(navigation)) && authorizedPageNumbers.contains(nodeText(parsed, targetPage))) {
                    addIssue(findings, sourceFile, parsed, navigation, "APEX-006",
                            "Navigation components targeting authorized pages require an authorization scheme");
                }
            }
        }
    }

    /**
     * Everything here is per file: a button-triggered process is reported when its button's name
     * is among the file's authorizedButton names but the process node has no authorizedPageProcess
     * tuple. Example: button SAVE is authorized and process P runs on SAVE with no authorization
     * of its own, so P gets APEX-007.
     */
    private static void addProcessButtonAuthorizationIssues(Map<String, Collection<Issue>> findings,
                    Map<String, Map<String, MaterializedPredicate>> file2Predicates,
                    Map<String, Parsed> file2Parsed) {
        for(String sourceFile:file2Predicates.keySet()) {
            Map<String,MaterializedPredicate> predicates = file2Predicates.get(sourceFile);
            MaterializedPredicate processes = predicates.get("processTriggeredByButton");
            if (processes == null || processes.cardinality() == 0) {
                continue;
            }
            Parsed parsed = file2Parsed.get(sourceFile);
            Set<String> authorizedButtons = predicateValues(predicates.get("authorizedButton"), parsed, "buttonName");
            Set<String> authorizedProcesses = predicateNodeKeys(predicates.get("authorizedPageProcess"), "process");
            for(Tuple tuple:processes.getTuples()) {
                ParseNode process = processes.getAttribute(tuple, "process");
                ParseNode buttonName = processes.getAttribute(tuple, "buttonName");
                if (authorizedButtons.contains(nodeText(parsed, buttonName)) && !authorizedProcesses.contains(nodeKey(process))) {
                    addIssue(findings, sourceFile, parsed, process, "APEX-007",
                                    "Button-triggered processes require an authorization scheme");
                }
            }
        }
    }

    /**
     * Reports one issue per tuple of the named predicate in every file, located at the node bound
     * to locationAttribute; files where the predicate is missing or empty add nothing.
     */
    private static void addIssues(Map<String, Collection<Issue>> findings,
                    Map<String, Map<String, MaterializedPredicate>> file2Predicates,
                    Map<String, Parsed> file2Parsed, String predicateName, String locationAttribute,
                    String ruleNo, String message) {
        for(String sourceFile:file2Predicates.keySet()) {
            MaterializedPredicate predicate = file2Predicates.get(sourceFile).get(predicateName);
            if (predicate == null || predicate.cardinality() == 0) {
                continue;
            }
            Parsed parsed = file2Parsed.get(sourceFile);
            for(Tuple tuple:predicate.getTuples()) {
                ParseNode location = predicate.getAttribute(tuple, locationAttribute);
                addIssue(findings, sourceFile, parsed, location, ruleNo, message);
            }
        }
    }

    /**
     * Turns the start of the node's first token into a line number via parsed.lineMap and a column
     * counted from that line's start. Example: a token beginning at character 47 on a line that
     * begins at 40 gets column 7. The per-file TreeSet is created on the first issue.
     */
    private static void addIssue(Map<String, Collection<Issue>> findings,
                    String sourceFile, Parsed parsed, ParseNode location, String ruleNo, String message) {
        int offset = parsed.getSrc().get(location.from).begin;
        int line = Service.charPos2LineNo0(parsed.lineMap, offset);
        int column = offset - Service.lineNo2CharPos0(parsed.lineMap, line);
        findings.computeIfAbsent(sourceFile, __ -> new TreeSet<>())
            .add(new Issue(line, column, ruleNo, message));
    }

    /**
     * Cross-file variant: collects the source text of one attribute over every tuple of the named
     * predicate in all files, into a sorted set so equal texts collapse.
     */
    private static Set<String> predicateValues(Map<String, Map<String, MaterializedPredicate>> file2Predicates,
                    Map<String, Parsed> file2Parsed, String predicateName, String attributeName) {
        Set<String> values = new TreeSet<>();
        for(String sourceFile:file2Predicates.keySet()) {
            MaterializedPredicate predicate = file2Predicates.get(sourceFile).get(predicateName);
            if (predicate == null) {
                continue;
            }
            Parsed parsed = file2Parsed.get(sourceFile);
            for(Tuple tuple:predicate.getTuples()) {
                values.add(nodeText(parsed, predicate.getAttribute(tuple, attributeName)));
            }
        }
        return values;
    }

    /**
     * Identifies nodes by token span instead of text; a null predicate yields an empty set, so
     * callers need no null check.
     */
    private static Set<String> predicateNodeKeys(MaterializedPredicate predicate, String attributeName) {
        Set<String> keys = new TreeSet<>();
        if (predicate == null) {
            return keys;
        }
        for(Tuple tuple:predicate.getTuples()) {
            keys.add(nodeKey(predicate.getAttribute(tuple, attributeName)));
        }
        return keys;
    }

    /**
     * Single-file variant of predicateValues; a missing predicate yields an empty set, so every
     * membership test against it is false.
     */
    private static Set<String> predicateValues(MaterializedPredicate predicate, Parsed parsed, String attributeName) {
        Set<String> values = new TreeSet<>();
        if (predicate == null) {
            return values;
        }
        for(Tuple tuple:predicate.getTuples()) {
            values.add(nodeText(parsed, predicate.getAttribute(tuple, attributeName)));
        }
        return values;
    }

    /**
     * Example: a node covering tokens 3 up to 7 gives "3:7"; keys only tell nodes apart within one
     * file, since spans repeat across files.
     */
    private static String nodeKey(ParseNode node) {
        return node.from + ":" + node.to;
    }

    private static String nodeText(Parsed parsed, ParseNode node) {
        // Takes the text from the start of the node's first token to the end of token to - 1, its
        // last one, so whitespace between tokens is kept but none before or after.
        return parsed.getInput().substring(parsed.getSrc().get(node.from).begin, parsed.getSrc().get(node.to - 1).end);
    }

    private static boolean nonEmptyPredicate(Map<String,Map<String, MaterializedPredicate>> file2Predicates, String predicateName) {
        // True when at least one file has the predicate with a tuple; absence everywhere, or only
        // empty instances, gives false.
        return file2Predicates.values().stream()
                    .map(predicates -> predicates.get(predicateName))
                    .anyMatch(predicate -> predicate != null && predicate.cardinality() > 0);
    }


    /**
     * This override and the two below supply the Earley parser, the APEX lexer and the root symbol
     * "apex" used for each scanned file.
     */
    @Override
    protected Earley parser() throws IOException {
        return ApexEarley.getInstance();
    }

    @Override
    protected List<LexerToken> lex(String input) {
        return ApexLexer.parse(input);
    }

    @Override
    protected String rootSymbol() {
        return "apex";
    }
}
