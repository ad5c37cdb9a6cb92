/*
 * Finds injection flows by breadth-first search over a Usage graph. addSource and addSink register
 * endpoints, and getInjections walks from each unsafe source along direct flows and function-link
 * flows, keeping for each Usage the first Path that reaches it. Each sink reached this way yields
 * one list of DependencyLink entries from source to sink, and unreached sinks yield none. Paths
 * share prefixes through their prev links, and keeping one Path per Usage makes the search end on
 * cyclic graphs. A separate stack of node labels, seeded by the constructor, holds a current label
 * through push and pop.
 */
package oracle.dbtools.app.injection;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/** Data structure to compute flows linking Sources with Sinks
 */
class FlowGraph {
    /**
     * Endpoints registered by addSource and addSink; their order fixes the order of seeding and of
     * results.
     */
    ArrayList<Usage> sources = new ArrayList();
    ArrayList<Usage> sinks = new ArrayList();

    /**
     * Labels are kept at the tail; the constructor's label is returned by getNodeLabel until
     * another is pushed.
     */
    Deque<Object> nodeLabelStack = new ArrayDeque();

    /**
     * Switches for console dumps: output is printed only while a switch's debug field is true; it
     * starts false and neither constructor sets it.
     */
    enum Debug {
        DUMP_PATHS(true),
        DUMP_GRAPH(true);

        boolean debug = false;
        Object[] parms;

        Debug(boolean b) {
        }

        Debug(boolean b, Object... parms) {
            this.parms = parms;
        }

        void out(String string) {
            if (debug) {
                System.out.print(string);
            }
        }
        void outln(String line) {
            if (debug) {
                System.out.println(line);
            }
        }
        void outln() {
            outln("");
        }

    }

    FlowGraph(Object label) {
        nodeLabelStack.addLast(label);
    }

    void addSource(Usage source) {
        sources.add(source);
    }
    void addSink(Usage sink) {
        sinks.add(sink);
    }

    /**
     * One reached Usage plus the Path it was reached from, so following prev leads back to a
     * source. funcChain records function flows: the two-argument constructor inherits the
     * predecessor's chain, and the three-argument one makes a new pair of predecessor and
     * FlowFunc.
     */
    private static class Path {
        Usage usage;
        Tuple<Path,FlowFunc> funcChain;
        Path prev;

        private Path(Usage usage, Path reachedFrom) {
            this.funcChain = reachedFrom == null ? null : reachedFrom.funcChain;
            this.usage = usage;
            prev = reachedFrom;
        }
        private Path(Usage usage, Path reachedFrom, FlowFunc flowFunc) {
            this.funcChain = new Tuple(reachedFrom, flowFunc);
            this.usage = usage;
            prev = reachedFrom;
        }

        private Path(Usage usage) {
            this(usage, null);
        }

        private List<Usage> getFlows() {
            return usage.getFlows();
        }
        private List<Usage> getSources() {
            return usage.getSources();
        }
        private List<FlowFunc.FlowFuncLink> getFuncLinks() {
            return usage.getFuncLinks();
        }
        /**
         * Recursion reaches the source first and each level appends, so the list runs from the
         * source to this usage, with depth equal to the path length.
         */
        private List<Usage> getPath() {
            List<Usage> ret;
            if (prev == null) {
                ret = new ArrayList<>();
            } else {
                ret = prev.getPath();
            }
            ret.add(usage);
            return ret;
        }

        /**
         * Prints the usage with its location, then every usage on the route with its location; the
         * usage itself appears again as the route's last entry.
         */
        private String toString(Function<Usage,? extends DependencyLink.LocationTuple> linenum) {
            StringBuffer sb = new StringBuffer(usage.toString() + ":" + linenum.apply(usage) + " |");
            for (Usage u : getPath()) {
                sb.append(" " + u + ":" + linenum.apply(u));
            }
            return sb.toString();
        }
        @Override
        public String toString() {
            StringBuffer sb = new StringBuffer(usage.toString() + " |");
            for (Usage u : getPath()) {
                sb.append(" " + u);
            }
            return sb.toString();
        }

    }
    /**
     * Returns one DependencyLink list per reached sink, in sink order. The queue is first-in
     * first-out and a Usage gets a Path only once, so each route is shortest by hop count, and
     * among several sources the first to arrive wins. Example: source a flows to b and b to sink
     * c, giving links for a, b and c.
     */
    List<List<DependencyLink>> getInjections(Function<Usage,? extends DependencyLink.LocationTuple> linenum, SymbolTable debugScope, boolean keepDuplicates) {
        Set<Usage> debugUsages = new HashSet<>();
        ArrayDeque<Path> todo = new ArrayDeque();
        HashMap<Usage,Path> paths = new HashMap<>();

        if (SqlInjectionGraph.Debug.DUMP_USAGES.has(obj -> "getInjections".equals(obj))) {
            Usage.dumpSaveAll(null, "getInjections", sources, sinks);
        }

        // Safe sources are noted for the dump but not searched from; they can still lie on a route
        // if another source's flow reaches them.
        for (Usage u : sources) {
            debugUsages.add(u);
            if (!u.isSafe()) {
                Path p = new Path(u);
                paths.put(u, p);
                todo.addLast(p);
            }
        }
        while (!todo.isEmpty()) {
            Path cur = todo.removeFirst();
            for (Usage u : cur.getFlows()) {
                debugUsages.add(u);
                Path p = paths.get(u);
                // A later arrival at an already reached Usage is ignored, so each Usage is
                // expanded once even when the graph has cycles.
                if (p == null) {
                    p = new Path(u, cur);
                    paths.put(u, p);
                    todo.addLast(p);
                }
            }
            // Function-link targets are added with the two-argument constructor, so their
            // funcChain stays the predecessor's.
            for (FlowFunc.FlowFuncLink link:cur.getFuncLinks()) {
                for (Usage u : link.getFlows()) {
                    debugUsages.add(u);
                    Path p = paths.get(u);
                    if (p == null) {
                        p = new Path(u, cur);
                        paths.put(u, p);
                        todo.addLast(p);
                    }
                }
            }
            // Backward edges are not followed here; they are only noted for the dump.
            for (Usage u : cur.getSources()) {
                debugUsages.add(u);
            }
        }
        List<List<DependencyLink>> allInjections = new ArrayList<>();
        for (Usage sink : sinks) {
            debugUsages.add(sink);
            Path p = paths.get(sink);
            if (p == null) {
                continue;
            }
            List<DependencyLink> injection = new ArrayList<>();
            for (Usage u : p.getPath()) {
                DependencyLink.LocationTuple lt = linenum.apply(u);
                DependencyLink link = new DependencyLink(u.getName(), u.getLoc(), lt);
                // The new link is compared only with the last one kept, so runs of equal
                // neighbours collapse but repeats further apart stay.
                if (!keepDuplicates && !injection.isEmpty()
                        && link.equals(injection.get(injection.size() - 1))) {
                    continue; // skip consecutive duplicates
                }
                injection.add(new DependencyLink(u.getName(), u.getLoc(), lt));
            }
            allInjections.add(injection);
        }
        // dump traversed graph
        Deque<Usage> addmore = new ArrayDeque<>(debugUsages);
        // Grows the set to every usage reachable over flow or source edges, taking newly found
        // ones from the front so the walk goes depth first; the contains check stops it on cycles.
        while (!addmore.isEmpty()) {
            Usage u = addmore.removeFirst();
            for (Usage u2 : u.getFlows()) {
                if (!debugUsages.contains(u2)) {
                    debugUsages.add(u2);
                    addmore.addFirst(u2);
                }
            }
            for (Usage u2 : u.getSources()) {
                if (!debugUsages.contains(u2)) {
                    debugUsages.add(u2);
                    addmore.addFirst(u2);
                }
            }
        }
        if (Debug.DUMP_GRAPH.debug) {
            System.out.println("====================== Dumping traverssed usage graph");
            for (Usage u : debugUsages) {
                System.out.print(u.string() + " <-");
                for (Usage u2 : u.getSources()) {
                    System.out.print(" " + u2.string());
                }
                System.out.print(" ->");
                for (Usage u2 : u.getFlows()) {
                    System.out.print(" " + u2.string());
                }
                System.out.println();
            }

        }
        if (Debug.DUMP_PATHS.debug) {
            Debug.DUMP_PATHS.outln("====================== Dumping paths");
            // Each Path is mapped back to its Usage, and any Path that is another's prev is marked
            // non-final, so only leaf routes are printed, walked from leaf back to source.
            HashMap<Path,Usage> inverted = new HashMap<>();
            HashSet<Path> notFinal = new HashSet<>();
            for (Map.Entry<Usage, Path> e : paths.entrySet()) {
                Path p = e.getValue();
                inverted.put(p, e.getKey());
                if (p.prev != null) {
                    notFinal.add(p.prev);
                }
            }
            for (Path p : paths.values()) {
                if (notFinal.contains(p)) continue;
                while (p != null) {
                    Usage u = inverted.get(p);
                    System.out.print(u.string() + "<=");
                    p = p.prev;
                }
                System.out.println();
            }
        }
        return allInjections;
    }

    /**
     * Recursively collects the assigned usage of each symbol, descending into nested symbol tables
     * instead of adding them.
     */
    void collectUsages(SymbolTable debugScope, Set<Usage> debugUsages) {
        for (Map.Entry<String,Symbol> e : debugScope.getSymbols().entrySet()) {
            String name = e.getKey();
            Symbol sym = e.getValue();
            if (sym instanceof SymbolTable) {
                collectUsages((SymbolTable)sym, debugUsages);
                continue;
            }
            if (sym.getAssigned() != null)
                debugUsages.add(sym.getAssigned());
        }
    }

    public Object getNodeLabel() {
        // On an empty stack ArrayDeque.getLast throws NoSuchElementException.
        return nodeLabelStack.getLast();
    }
    public void pushNodeLabel(Object nodeLabel) {
        nodeLabelStack.addLast(nodeLabel);
    }

    public void popNodeLabel() {
        // An empty stack gives NullPointerException; otherwise the latest label is removed, which
        // can be the constructor's own.
        if (nodeLabelStack.isEmpty()) throw new NullPointerException();
        nodeLabelStack.pollLast();
    }
}
