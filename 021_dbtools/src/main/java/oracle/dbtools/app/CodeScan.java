package oracle.dbtools.app;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.script.ScriptException;

import oracle.dbtools.arbori.MaterializedPredicate;
import oracle.dbtools.arbori.Program;
import oracle.dbtools.arbori.Tuple;
import oracle.dbtools.parser.Earley;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.Parsed;
import oracle.dbtools.parser.plsql.SyntaxError;
import oracle.dbtools.raptor.newscriptrunner.ScriptExecutor;
import oracle.dbtools.util.Directory;
import oracle.dbtools.util.Service;

/**
 * Base class for code scanners that evaluate arbori rule programs against parsed source files.
 * Use listRules() to list all findings that the code scanners can generate.
 */
public abstract class CodeScan {

    /** limit on the size of scanned files */
    private static final int MAX_SOURCE_LENGTH = 1_000_000;

    /** Arbori rule files; names starting with "../" are read as class path resources */
    String[] ruleFiles;

    /** Rule numbers whose findings are not reported */
    public Set<String> ruleExclusions = new HashSet<>();

    /** The parse result */
    protected Parsed parsedFile;

    public CodeScan(String[] files) {
        ruleFiles = files;
    }

    /**
     * Two scanners are equal when they run the same rule files.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CodeScan)) {
            return false;
        }

        CodeScan other = (CodeScan) obj;
        return Arrays.equals(ruleFiles, other.ruleFiles);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(ruleFiles);
    }

    /**
     * Supported file types
     *
     * @return lower case file extensions without the dot
     */
    public abstract Set<String> fileExtensions();

    /**
     * Prefix of the rule numbers reported by this scanner.
     *
     * @return rule number prefix
     */
    public abstract String rulePrefix();

    /*
     * Scan may choose to ignore parse trees, for example because they contain wrapped code.
     */
    protected boolean skipTree(ParseNode tree) {
        // Any node labelled "wrap" anywhere in the tree skips the whole file, so such a file
        // reports no findings and no syntax error.
        for (ParseNode n : tree.descendants()) {
            if (n.contains("wrap")) {
                return true;
            }
        }
        return false;
    }

    /** Called before lexing and parsing a new file. */
    protected void resetOnFileBoundary() {
    }

    /**
     * True when report() should evaluate each file independently.
     * False when it should perform cross-file analysis on the supplied file set.
     */
    protected boolean reportsFilesIndependently() {
        return false;
    }

    /** True when batch reporting has a meaningful per-file progress unit. */
    protected boolean reportsFileProgress() {
        return true;
    }

    /**
     * Inspects the supplied file name to determine its type.
     */
    public final boolean supports(String filename) {
        int i = filename.lastIndexOf('.');
        // A name without a dot gives -1 and is rejected; "a.SQL" matches "sql" because the
        // extension is lower-cased first, and a trailing dot yields an empty extension.
        return (0 <= i && fileExtensions().contains(filename.substring(i + 1).toLowerCase()));
    }

    /**
     * Descriptions of rules implemented by this scanner, keyed by rule number.
     */
    public Map<String, String> ruleDescriptions() {
        return Map.of();
    }

    /**
     * APEX application code scanners available to the current runtime.
     * APEX code scanners are optional and discovered through {@link ServiceLoader}.
     */
    public static List<CodeScan> apexSecurityScanners() {
        // Only providers that accept an ".apx" file name and whose prefix starts with "APEX-" are
        // kept; each Provider.get() creates a new scanner instance.
        return ServiceLoader.load(CodeScan.class).stream()
                .map(ServiceLoader.Provider::get)
                .filter(scanner -> scanner.supports("application.apx"))
                .filter(scanner -> scanner
                        .rulePrefix().startsWith("APEX-"))
                .collect(Collectors.toList());
    }

    /** Returns the combined arbori program. Rule files starting with "../" are read from /oracle/dbtools/ resources. */
    protected String readProgram() throws IOException {

        StringBuilder prg = new StringBuilder();

        for (int i = 0; i < ruleFiles.length; i++) {
            String rulejar = ruleFiles[i];
            // "../rules/x.arbori" becomes the resource "/oracle/dbtools/rules/x.arbori"; other
            // names go to Program.getContent.
            if (rulejar.startsWith("../")) {
                String fname = "/oracle/dbtools/" + rulejar.substring(3);
                String text = Service.readFile(CodeScan.class, fname);
                // Rule files are joined in array order with no separator, so each file must end in
                // a way that lets the next one parse.
                prg.append(text);
            } else {
                prg.append(Program.getContent(rulejar));
            }
        }
        return prg.toString();
    }

    /**
     * Create parser for current file type
     *
     * @return parser
     */
    protected abstract Earley parser() throws IOException;

    /**
     * Create lexer for current file type
     *
     * @param text
     * @return tokens
     */
    protected abstract List<LexerToken> lex(String text);

    protected abstract String rootSymbol();

    /** Scan a large number of files. Returns a map of filenames to the issues. */
    public Map<String, Collection<Issue>> reportFiles(List<String> files, ScriptExecutor se)
        throws Exception {

        // Independent scanners read and scan one file at a time, so the whole file set never sits
        // in memory at once.
        if (reportsFilesIndependently()) {
            return reportIndependently(files, CodeScan::readSource, se);
        }

        return report(readFiles(files, se), se);
    }

    /**
     * Compiles the rule program into a parsed result
     *
     * @return parsed rule program
     * @throws IOException
     */
    private Parsed compile() throws IOException {

        String program = readProgram();

        /*
         * Interpret the grammar
         */
        Parsed target = new Parsed(program, Program.getArboriParser(), "program");

        return target;
    }

    /**
     * List out the rules available in this requested scan
     *
     * @return rule texts
     * @throws IOException
     */
    List<String> rules() throws IOException {

        Parsed target = compile();

        List<String> ret = new LinkedList();
        for (ParseNode n : target.getRoot().descendants()) {
            if (n.contains("rule")) {
                // The rule text is the token at the start of the "rule" node, which includes its
                // surrounding quotes.
                LexerToken t = target.getSrc().get(n.from);
                ret.add(t.content);
            }
        }

        return ret;
    }

    /**
     * List all available rules for all types of checks.
     *
     * @return mapping from rule names to descriptions
     * @throws IOException
     */
    public static Map<String, String> listRules() throws IOException {
        Map<String, String> ret = new TreeMap();

        final List<CodeScan> scanners = new ArrayList<>();
        scanners.add(BestPractice.getInstance());
        scanners.add(PsrChecks.getInstance());
        scanners.addAll(apexSecurityScanners());

        for (CodeScan scanner : scanners) {
            final Map<String, String> descriptions = scanner.ruleDescriptions();
            // Scanners with a description map skip compiling their rule program; a later scanner
            // with the same rule number overwrites the earlier entry.
            if (!descriptions.isEmpty()) {
                for (Map.Entry<String, String> rule : descriptions.entrySet()) {
                    ret.put(rule.getKey(), '"' + rule.getValue() + '"');
                }
                continue;
            }

            final List<String> rules = scanner.rules();
            for (String rule : rules) {
                // Only quoted names that begin with this scanner's prefix are listed, e.g.
                // "\"PSR-1: text\"" passes for prefix "PSR-".
                if (!rule.startsWith('"' + scanner.rulePrefix())) {
                    continue;
                }
                final int pos = rule.indexOf(':');
                // The key drops the opening quote and stops at the colon, so a rule with no colon
                // makes substring throw.
                ret.put(rule.substring(1, pos), rule);
            }
        }

        return ret;
    }

    /**
     * Static and shared by every scanner instance, it is bumped once per file that is evaluated,
     * and only when an executor is given and progress is tracked.
     */
    public static int total = 0;

    /** Scan a collection of files. Returns a map of filenames to the issues. */
    public Map<String, Collection<Issue>> report(Map<String, String> file2content, ScriptExecutor se) {
        if (reportsFilesIndependently()) {
            if (file2content == null || file2content.isEmpty()) {
                return new TreeMap<String, Collection<Issue>>();
            }

            final List<String> files = new ArrayList<>(file2content.keySet());
            // Sorting gives a stable scan order no matter what kind of map the caller passed.
            Collections.sort(files);
            try {
                return reportIndependently(files, file2content::get, se);
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure returns an empty map and drops the findings already collected.
                return new TreeMap();
            }
        }

        return report(file2content, se, null, true, true);
    }

    private Map<String, Collection<Issue>> reportSingleFile(String file, String file2content,
            ScriptExecutor se, String prg) {
        try {
            // The compiled program text is passed in so the rule files are read once per batch
            // rather than once per file; cross-file analysis is off here.
            return report(Collections.singletonMap(file, file2content), se, prg, false, false);
        } finally {
            // release the parse tree of the scanned file
            parsedFile = null;
        }
    }

    @FunctionalInterface
    private interface SourceReader {
        String read(String file) throws Exception;
    }

    private Map<String, Collection<Issue>> reportIndependently(List<String> files,
            SourceReader sourceReader, ScriptExecutor se) throws Exception {
        final Map<String, Collection<Issue>> ret = new TreeMap<>();
        if (files == null || files.isEmpty()) {
            return ret;
        }

        final Logger LOGGER = Logger.getLogger(ScriptExecutor.class.getName());
        // The rule source is read once before the loop and reused for every file.
        final String prg = readProgram();
        final boolean showProgress = se != null && reportsFileProgress();
        int processedFiles = 0;
        boolean reportedProgress = false;

        for (String file : files) {
            if (se != null && se.getInterrupted()) {
                LOGGER.warning("\nCancelled codescan");
                break;
            }

            // The growth of the shared counter tells whether this file was evaluated, as skipped
            // and syntax-error files never increment it.
            final int totalBeforeFile = total;
            final Map<String, Collection<Issue>> fileFindings =
                    reportSingleFile(file, sourceReader.read(file), se, prg);
            for (Map.Entry<String, Collection<Issue>> entry : fileFindings.entrySet()) {
                Collection<Issue> prior = ret.get(entry.getKey());
                if (prior == null) {
                    // A TreeSet merges the same file key from several passes and drops duplicate
                    // issues.
                    prior = new TreeSet<>();
                    ret.put(entry.getKey(), prior);
                }
                prior.addAll(entry.getValue());
            }

            if (showProgress && total > totalBeforeFile) {
                processedFiles += total - totalBeforeFile;
                printProcessedFilesProgress(processedFiles);
                reportedProgress = true;
            }
        }

        if (reportedProgress) {
            // Ends the carriage-return progress line so later output starts on a new line.
            System.out.println();
        }

        return ret;
    }

    private void printProcessedFilesProgress(int processedFiles) {
        System.out.print(rulePrefix() + "rules code scan: processed " + processedFiles + " files...\r");
    }

    /** Scan a collection of files. Returns a map of filenames to the issues. */
    private Map<String, Collection<Issue>> report(Map<String, String> file2content,
            ScriptExecutor se, String prg, boolean showProgress, boolean multiFileReport) {
        Map<String, Collection<Issue>> ret = new TreeMap<>();

        try {

            Map<String, Map<String, MaterializedPredicate>> file2Predicates = new TreeMap<>();
            Map<String, Parsed> file2Parsed = new TreeMap<>();

            final Logger LOGGER = Logger.getLogger(ScriptExecutor.class.getName());

            if (prg == null) {
                prg = readProgram();
            }

            int processedFiles = 0;

            for (Iterator<String> iterator = file2content.keySet().iterator(); iterator.hasNext();) {
                String file = iterator.next();

                String input = null;
                Earley parser = null;

                // Lets subclasses clear per-file state before each new parse.
                resetOnFileBoundary();

                if (se != null && se.getInterrupted()) {
                    LOGGER.warning("\nCancelled codescan");
                    return ret;
                }

                input = file2content.get(file);

                /*
                 * Lex and parse the source
                 */
                parser = parser();
                // The parse tree is kept in a field so rule callbacks, which receive this scanner,
                // can reach the current file.
                parsedFile = new Parsed(input, lex(input), parser, rootSymbol());

                SyntaxError syntaxError = parsedFile.getSyntaxError();
                if(syntaxError != null) {
                    // The offset is shifted down by one and clamped at 0, so an offset of 0 or 1
                    // both map to column 0.
                    ret.put(file, List.of(new Issue(syntaxError.line
                    , Math.max(0, syntaxError.offset -1)
                    , "ERR", "Syntax error")));
                    // A file with a syntax error gets only that one issue, and rules are not run
                    // on it.
                    continue;
                }

                if (skipTree(parsedFile.getRoot())) {
                    continue;
                }

                /* Drop the parse matrix, it is not needed any more. */
                parsedFile.matrix = null;

                /*
                 * Interpret the grammar
                 */
                Program program = new Program(parser, this);
                try {
                    program.compile(prg, this);
                } catch (ScriptException e) {
                    // The rule program is not expected to fail compiling; the AssertionError
                    // escapes the per-file catch and is caught by the outer handler, ending the
                    // whole report.
                    throw new AssertionError(e);
                }

                /*
                 * Isolate individual functional predicate vectors
                 */
                Map<String, MaterializedPredicate> predicateVectors = program.eval(parsedFile, this);
                file2Predicates.put(file, predicateVectors);
                file2Parsed.put(file, parsedFile);
                if (se != null && reportsFileProgress()) {
                    total++;
                    processedFiles++;
                    if (showProgress) {
                        printProcessedFilesProgress(processedFiles);
                    }
                }

            }
            if (showProgress && se != null && reportsFileProgress() && !file2Predicates.isEmpty()) {
                System.out.println();
            }
            for (Iterator<String> iterator = file2Predicates.keySet().iterator(); iterator
                    .hasNext();) {
                String file = iterator.next();

                try {

                    Map<String, MaterializedPredicate> predicateVectors = file2Predicates.get(file);
                    Parsed target = file2Parsed.get(file);

                    /** Cache of char pos to newline ordinals for quick line count. */
                    int[] lineMap = Service.lineMap(target.getInput());

                    Set<Issue> issues = new TreeSet();

                    /*
                     * Scan through the predicate vector looking for predicates named "ruleNo:message".
                     */
                    for (Iterator<String> iterator2 = predicateVectors.keySet().iterator(); iterator2
                            .hasNext();) {
                        String key = iterator2.next();

                        // Only predicates with a colon in the name and an opening quote count as
                        // findings; other predicates are helper relations.
                        if (!key.contains(":")) {
                            continue;
                        }

                        if (!key.startsWith("\"")) {
                            continue;
                        }

                        // Strips the quotes: "\"R-1: msg\"" becomes "R-1: msg".
                        String ruleNo = key.substring(1, key.length() - 1);

                        // Split off the message: "rule number: message"
                        String msg = null;
                        int i = ruleNo.indexOf(":");
                        if (0 < i) {
                            // Skips the colon and one following space, so "R-1: msg" gives the
                            // rule "R-1" and the message "msg".
                            msg = ruleNo.substring(i + 2);
                            ruleNo = ruleNo.substring(0, i);
                        }

                        // Exclusions are checked against the rule number without quotes or
                        // message.
                        if (ruleExclusions.contains(ruleNo)) {
                            continue;
                        }

                        MaterializedPredicate rulePred = predicateVectors.get(key);

                        /** Collect all attribute names that aren't computed or negated. */
                        List<String> cols = new LinkedList();
                        for (int c = 0; c < rulePred.arity(); c++) {
                            String col = rulePred.getAttribute(c);
                            // Attributes whose names contain '^', '+' or '-' are left out when
                            // choosing where an issue is placed.
                            if (col.contains("^") || col.contains("+") || col.contains("-")) {
                                continue;
                            }
                            cols.add(col);
                        }

                        // position the issue on column "node" if present, otherwise on the first collected column.
                        String attr = cols.get(0);
                        if (cols.contains("node")) {
                            attr = "node";
                        }

                        for (Tuple t : rulePred.getTuples()) {
                            // This inner loop records the same issue arity() times; the TreeSet
                            // keeps only one copy.
                            for (int c = 0; c < rulePred.arity(); c++) {

                                // issue has a character position.
                                final ParseNode cell = rulePred.getAttribute(t, attr);

                                LexerToken token = target.getSrc().get(cell.from);

                                final int begin = token.begin;
                                int ln = Service.charPos2LineNo0(lineMap, begin);
                                // The column is counted from the start of the line holding the
                                // token, using the precomputed line map.
                                int pos = begin - Service.lineNo2CharPos0(lineMap, ln);

                                Issue issue = new Issue(ln, pos, ruleNo, msg);
                                issues.add(issue);
                            }
                        }

                    }

                    // Files that parse but produce no findings still get an empty set, unlike
                    // skipped files.
                    ret.put(file, issues);

                } catch (SyntaxError e) {
                    LOGGER.severe(e.getDetailedMessage());
                } catch (AssertionError e) {
                    LOGGER.severe(e.getMessage());
                }
            }

            if (multiFileReport) {
                final Map<String, Collection<Issue>> addendum =
                        multiFileReport(file2Predicates, file2Parsed);
                for (String file : addendum.keySet()) {
                    final Collection<Issue> add = addendum.get(file);
                    final Collection<Issue> prior = ret.get(file);
                    // Assumes every file in the addendum already has an entry in the result; a
                    // file that does not have one gives a null entry here.
                    prior.addAll(add);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Implementers can choose to gain information across all files, or can follow cross references.
     * Ships with nothing to do.
     *
     * @param file2Predicates
     * @param file2Parsed
     * @return additional issues per file
     */
    public Map<String, Collection<Issue>> multiFileReport(
            Map<String, Map<String, MaterializedPredicate>> file2Predicates,
            Map<String, Parsed> file2Parsed) {
        return new TreeMap();
    }

    /**
     * Convenience method to read a folder, and read all the files, and tally up the issues.
     *
     * @param folder source file folder
     * @param extensions file types of interest
     * @param se connection for cancel operation
     * @return issues per file
     * @throws Exception
     */
    public Map<String, Collection<Issue>> report(String folder, String[] extensions,
            ScriptExecutor se) throws Exception {
        return report(folder, extensions, se, Integer.MAX_VALUE);
    }

    /**
     * Convenience method to read a folder, and read all the files, and tally up the issues.
     *
     * @param folder
     * @param extensions
     * @param se
     * @param walkDepth
     * @return issues per file
     * @throws Exception
     */
    public Map<String, Collection<Issue>> report(String folder, String[] extensions,
            ScriptExecutor se, int walkDepth) throws Exception {
        return reportFiles(listFiles(folder, extensions, null, walkDepth), se);
    }

    /**
     * List all files in the given folder with any of the listed extensions.
     *
     * @param folder source file folder
     * @param extensions file types of interest
     * @param walkDepth number of directories to descend
     * @return sorted file list
     * @throws IOException
     */
    public static List<String> listFiles(String folder, String[] extensions, ScriptExecutor se,
            int walkDepth) throws IOException {

        // The TreeSet removes duplicate paths and sorts the list.
        return new ArrayList<>(new TreeSet(Directory.visitor4Directory(folder, extensions, se, walkDepth)));
    }

    /**
     * Convenience method to list a folder and read all the files.
     *
     * @param folder source file folder
     * @param extensions file types of interest
     * @return file to content map
     * @throws Exception
     */
    public static Map<String, String> readFiles(String folder, String[] extensions, ScriptExecutor se,
            int walkDepth) throws Exception {
        return readFiles(listFiles(folder, extensions, null, walkDepth), se);
    }

    /**
     * Read the content of all supplied files.
     *
     * @param files list of file fullpaths to read
     * @return file to content map
     * @throws Exception
     */
    public static Map<String, String> readFiles(List<String> files, ScriptExecutor se) throws Exception {
        final Logger LOGGER = Logger.getLogger(ScriptExecutor.class.getName());
        final Map<String, String> file2content = new TreeMap<>();
        for (String file : files) {
            if (se != null && se.getInterrupted()) {
                LOGGER.warning("\nCancelled codescan");
                // Cancelling drops everything read so far rather than returning a partial map.
                return new TreeMap<>();
            }
            file2content.put(file, readSource(file));
            if (se != null) {
                System.out.print("Read " + file2content.size() + " files...\r");
            }
        }
        if (se != null) {
            if (!file2content.isEmpty()) {
                System.out.println();
            } else {
                System.out.println("Read 0 files...");
            }
        }
        
        return file2content;
    }

    /**
     * Performs a safe read of one input file, capped by MAX_SOURCE_LENGTH
     * 
     * @param file
     * @return file content
     * @throws Exception
     */
    static String readSource(String file) throws Exception {
        String input = Service.readFile(file);
        if (MAX_SOURCE_LENGTH < input.length()) {
            // Longer files are cut to the first 1,000,000 characters, so findings past that point
            // are never reported.
            input = input.substring(0, MAX_SOURCE_LENGTH);
        }
        return input;
    }

    /**
     * Reports on all issues found in the provided input.
     */
    public Collection<Issue> report(String input) {
        final String N_A = "N/A";

        Map<String, String> tmp = new TreeMap<String, String>();
        tmp.put(N_A, input);
        Map<String, Collection<Issue>> ret = report(tmp, null);
        // Uses the multi-file path with the placeholder key "N/A"; the result is null when the
        // input was skipped as wrapped.
        return ret.get(N_A);
    }

    /**
     * List all available rules.
     *
     * @param args
     * @throws Exception
     */
    public static void main(String[] args) throws Exception {
        Map<String, String> all = listRules();
        for (String name : all.keySet()) {
            System.out.println(name + " -> " + all.get(name));
        }
    }

}
