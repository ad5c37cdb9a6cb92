package oracle.dbtools.app.injection0;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.parser.ParseNode;

/**
 * One place where a value is defined or consumed: a parameter, an assignment target or a dynamic
 * SQL text. Flows link a usage to the usages its value reaches, sources to the usages it came from.
 */
class Usage {
    private final String name;
    private final ParseNode pos;
    private final boolean safe;
    private final List<Usage> flows = new ArrayList<>();
    private final List<Usage> sources = new ArrayList<>();

    Usage(String name, ParseNode pos, boolean safe) {
        this.name = name;
        this.pos = pos;
        this.safe = safe;
    }

    String getName() {
        return name;
    }

    ParseNode getPos() {
        return pos;
    }

    /** Safe usages (values that cannot carry SQL text) never start an injection path. */
    boolean isSafe() {
        return safe;
    }

    /**
     * Returns the live list; adding to it directly leaves the target's sources unchanged.
     */
    List<Usage> getFlows() {
        return flows;
    }

    List<Usage> getSources() {
        return sources;
    }

    /** Record that this usage's value flows into the target. */
    void flowsTo(Usage target) {
        // Each edge is kept once in each direction, so the same name appearing twice in one
        // expression adds a single edge.
        if (!flows.contains(target)) {
            flows.add(target);
        }
        if (!target.sources.contains(this)) {
            target.sources.add(this);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
