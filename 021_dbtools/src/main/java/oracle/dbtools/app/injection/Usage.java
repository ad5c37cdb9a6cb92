package oracle.dbtools.app.injection;

import java.util.ArrayList;
import java.util.List;

/** A place where a value is defined or consumed, with the flows in and out of it. */
class Usage {
    private final String name;
    private final Loc loc;
    private final boolean safe;
    private final List<Usage> flows = new ArrayList<>();
    private final List<Usage> sources = new ArrayList<>();
    private final List<FlowFunc.FlowFuncLink> funcLinks = new ArrayList<>();

    Usage(String name, Loc loc, boolean safe) {
        this.name = name;
        this.loc = loc;
        this.safe = safe;
    }

    String getName() {
        return name;
    }

    Loc getLoc() {
        return loc;
    }

    boolean isSafe() {
        return safe;
    }

    /**
     * Returns the live list, so a caller that adds to it changes this usage, and the matching
     * sources entry is not added.
     */
    List<Usage> getFlows() {
        return flows;
    }

    List<Usage> getSources() {
        return sources;
    }

    List<FlowFunc.FlowFuncLink> getFuncLinks() {
        return funcLinks;
    }

    /**
     * Records the edge in both directions: the target joins this usage's flows and this usage
     * joins the target's sources. Calling it twice for the same pair lists the edge twice in each
     * list.
     */
    void flowsTo(Usage target) {
        flows.add(target);
        target.sources.add(this);
    }

    /** Name and location, for dumps. */
    String string() {
        return name + "@" + loc;
    }

    /** Prints the sources and sinks of a graph (debugging). */
    static void dumpSaveAll(Object file, String label, List<Usage> sources, List<Usage> sinks) {
        System.out.println("== " + label + (file == null ? "" : " " + file));
        for (Usage u : sources) {
            System.out.println("source " + u.string());
        }
        for (Usage u : sinks) {
            System.out.println("sink   " + u.string());
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
