/*
 * Runs two SQL injection analyses over one fixed PL/SQL function and prints what each finds. The
 * text is lexed and parsed once. SqlInjectionGraph turns its dependency chains into advisory
 * issues, and SqlInjection is asked about every parameter and execution pair that shares a scope
 * and has a dependency. Both result sets hold ranges shifted by the same fixed offset, are ordered
 * by ISSUE_ORDER, and are printed with their sizes, followed by the source text.
 */
package oracle.dbtools.app.injection0;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import oracle.dbtools.parser.Lexer;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.Parsed;
import oracle.dbtools.parser.plsql.SqlEarley;

public class SqlInjectionWarningTest {
    private static final boolean DEBUG = false;

    /**
     * Sorts by line, then offset, then message. SqlInjectionAdvice stores a range's start in line
     * and its end in offset, so advisories sort by start, then end, then text. Two issues equal in
     * all three fields count as one entry in a TreeSet.
     */
    private static final Comparator<Issue> ISSUE_ORDER = Comparator.comparingInt((Issue i) -> i.line)
            .thenComparingInt(i -> i.offset).thenComparing(i -> i.msg);
    
    /**
     * The lines are joined with the platform line separator, so character offsets after the first
     * line depend on whether that separator is one or two characters.
     */
    private static final String TEXT = ""
            + "FUNCTION sample1 (d1 VARCHAR2)" + System.lineSeparator()
            + "RETURN NUMBER IS" + System.lineSeparator()
            + "  val NUMBER;" + System.lineSeparator()
            + "BEGIN" + System.lineSeparator()
            + " execute immediate 'SELECT count(1) FROM ' || d1  INTO val;" + System.lineSeparator()
            + " RETURN val;" + System.lineSeparator()
            + "END;" + System.lineSeparator();

    /**
     * Wiggle both for the dependency diagnostics given by SqlInjectionGraph as well as SqlInjection's diagnostics.
     */
    public static void main(String[] args) throws Exception {
        // Find something to parse.
        String text = TEXT;
        List<LexerToken> fragment = Lexer.parse(text);
        Parsed target = new Parsed(text, fragment, SqlEarley.getInstance(), new String[] {"parse with errors"});
        // The root of this parse is the tree passed to SqlInjectionGraph below, next to the same
        // token list.
        ParseNode root =  target.getRoot();
        
        
        // Every reported offset has begin added to it, as if the text started 100 characters into
        // a larger document. For example, a sink at 40..42 is reported as 140..142.
        int begin = 100;
        int caret = 150;
        
        // Both result sets are TreeSets of Issue, which is not Comparable, so they are
        // ordered by range and message.
        Set<Issue> wiggleRangesNew = new TreeSet<>(ISSUE_ORDER);
        Set<Issue> wiggleRangesOld = new TreeSet<>(ISSUE_ORDER);
        String connection = "cosmic";

        //
        // Using SqlInjectionGraph
        //
        try {
            // An exception in this block is caught and printed, so the SqlInjection pass below
            // still runs.
            SqlInjectionGraph sig = new SqlInjectionGraph(text, fragment, root);
            List<List<DependencyLink>> injections = sig.getInjections(text);   
            for (List<DependencyLink> inj : injections) {
                System.out.println("Editor warning: "+ SqlInjectionGraph.getEditorWarningText(inj));
                System.out.println("   "+ inj);  
                // The last link of a chain is the sink the tainted data reaches, so its begin and
                // end give the advisory's range.
                wiggleRangesNew.add(new SqlInjectionAdvice(begin + inj.get(inj.size()-1).getBegin() , begin + inj.get(inj.size()-1).getEnd() , SqlInjectionGraph.getEditorWarningText(inj)));
            }
        } catch (Exception ex) {
            System.out.println("BOOM!  ...ooops");
             System.out.println(ex);
        }
        
        //
        // Using SqlInjection
        //
        SqlInjection inject = SqlInjection.findDependencies(text);
        // Every parameter position is paired with every execution position; the checks below
        // discard the pairs that do not apply.
        for (Integer paramIndex : inject.params) {
            int paramPos = paramIndex.intValue();
            for (Integer execIndex : inject.execs) {
                int execPos =  execIndex.intValue();
                ParseNode paramScope = inject.parseNode2Scope.get(paramPos);
                ParseNode execScope = inject.parseNode2Scope.get(execPos);
                // Scopes are compared by reference, so only the very same ParseNode object counts
                // as a shared scope.
                if (paramScope != execScope) {
                    // not in same scope...
                    continue;
                }
                String vars = inject.dependencyStr(paramPos, execPos);
                if (vars == null) {
                    // no dependency between parameter and statement
                    continue;
                }
                
                // The last element of the chain is a token index into fragment, and that token's
                // begin and end give the character range.
                LinkedList<Integer> dependencyChain = inject.dependencyChain(paramPos, execPos);
                wiggleRangesOld.add(new SqlInjectionAdvice(begin + fragment.get(dependencyChain.getLast()).begin,  begin + fragment.get(dependencyChain.getLast()).end, "SQL Injection dependency: " + vars.toString()));
            }
        }
       
        // %%%%%%%%%%%%%%%%%%%%%%
        //      Done
        // %%%%%%%%%%%%%%%%%%%%%%
        System.out.println(wiggleRangesNew.size()+"wiggles NEW");
        for (Issue issue : wiggleRangesNew) {
            System.out.println(issue);
        }

        System.out.println(wiggleRangesOld.size()+"wiggles OLD");
        for (Issue issue : wiggleRangesOld) {
            System.out.println(issue);
        }
        
        System.out.println(TEXT);
    }

    /**
     * A reported finding with a position, a message and a severity. It is not Comparable, so the
     * sets above need ISSUE_ORDER.
     */
    private static class Issue {
        private int offset;
        private int line;
        private String msg;
        private Type type;

        enum Type {
            ERROR(0), WARNING(1), ADVISORY(2) ;
            int id;
            Type(int i) {
                id = i;
            }
            public int toInt() {
                return id;
            }
        }

        boolean isError() {
            return type == Type.ERROR;
        }
        Issue(int line, int offset, String message, Type type)   {
            this.line = line;
            this.offset = offset;
            msg = message;
            this.type = type;
        }   
    }
    /**
     * Passes from as the line and to as the offset, and always uses the ADVISORY severity.
     */
    private static class SqlInjectionAdvice extends Issue {
       
        SqlInjectionAdvice(int from, int to, String message) {
            super(from, to, message, Type.ADVISORY);
        }
        
        
        
    }
}
