package oracle.dbtools.app.injection;

import java.util.ArrayList;
import java.util.List;

/** A function through which values flow from its arguments to its result. */
class FlowFunc {
    final String name;

    FlowFunc(String name) {
        this.name = name;
    }

    /** The link of one call of the function: the usages its result reaches. */
    static class FlowFuncLink {
        final FlowFunc func;
        /**
         * The live list: callers add usages through getFlows(). There is no equals, so links
         * compare by identity.
         */
        private final List<Usage> flows = new ArrayList<>();

        FlowFuncLink(FlowFunc func) {
            this.func = func;
        }

        List<Usage> getFlows() {
            return flows;
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
