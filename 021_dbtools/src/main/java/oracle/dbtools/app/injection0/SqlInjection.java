package oracle.dbtools.app.injection0;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import oracle.dbtools.parser.ParseNode;

/**
 * Token level view of the injection analysis: positions (token indexes) of parameters and of
 * dynamic SQL, their scopes, and the dependency between them.
 */
public class SqlInjection {
    /** Token positions of the character parameters. */
    public List<Integer> params = new ArrayList<>();
    /** Token positions of the dynamic SQL texts. */
    public List<Integer> execs = new ArrayList<>();
    /** Token position -> enclosing PL/SQL unit. */
    public Map<Integer, ParseNode> parseNode2Scope = new HashMap<>();

    private final Map<Integer, Usage> pos2usage = new HashMap<>();

    private SqlInjection() {
    }

    /**
     * Parameter positions come only from sources without the safe flag, while every sink gives an
     * exec position. Each position is the first token of the usage's node.
     */
    public static SqlInjection findDependencies(String text) {
        SqlInjection ret = new SqlInjection();
        SqlInjectionGraph g = new SqlInjectionGraph(text);
        for (FlowGraph fg : g.graphs) {
            for (Usage u : fg.sources) {
                if (!u.isSafe()) {
                    ret.params.add(u.getPos().from);
                }
            }
            for (Usage u : fg.sinks) {
                ret.execs.add(u.getPos().from);
            }
        }
        for (Usage u : g.usages) {
            int pos = u.getPos().from;
            // Several usages can start at the same token. The first one created, in document
            // order, keeps that position, and chains resolve through it.
            ret.pos2usage.putIfAbsent(pos, u);
            ret.parseNode2Scope.put(pos, g.scopes.get(u));
        }
        return ret;
    }

    /** Token positions from the parameter to the dynamic SQL, or null when there is no flow. */
    public LinkedList<Integer> dependencyChain(int param, int exec) {
        Usage from = pos2usage.get(param);
        Usage to = pos2usage.get(exec);
        if (from == null || to == null) {
            return null;
        }
        // Breadth-first search along flows, so the chain returned has the fewest steps. prev maps
        // each reached usage to the one it was reached from. The start maps to itself, which also
        // marks it as visited.
        Map<Usage, Usage> prev = new HashMap<>();
        ArrayDeque<Usage> todo = new ArrayDeque<>();
        todo.add(from);
        prev.put(from, from);
        while (!todo.isEmpty()) {
            Usage u = todo.removeFirst();
            if (u == to) {
                LinkedList<Integer> ret = new LinkedList<>();
                // Walks prev back from the sink, prepending each step, so the list runs from
                // parameter to dynamic SQL.
                for (Usage p = to; ; p = prev.get(p)) {
                    ret.addFirst(p.getPos().from);
                    if (p == from) {
                        break;
                    }
                }
                return ret;
            }
            for (Usage f : u.getFlows()) {
                if (!prev.containsKey(f)) {
                    prev.put(f, u);
                    todo.addLast(f);
                }
            }
        }
        return null;
    }

    /** The names along the dependency, e.g. "P_TAB -> V_SQL -> EXECUTE IMMEDIATE", or null. */
    public String dependencyStr(int param, int exec) {
        LinkedList<Integer> chain = dependencyChain(param, exec);
        if (chain == null) {
            return null;
        }
        StringBuilder ret = new StringBuilder();
        for (int pos : chain) {
            if (0 < ret.length()) {
                ret.append(" -> ");
            }
            // The name shown is that of the usage registered for the token, which is the first one
            // created there.
            ret.append(pos2usage.get(pos).getName());
        }
        return ret.toString();
    }
}
