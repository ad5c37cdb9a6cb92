package oracle.dbtools.app.injection0;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

/**
 * Collect information about data flow within one scope.
 */
class FlowGraph  {
    static final private boolean DEBUG = false;
    
	List<Usage> sources = new ArrayList<>();
	List<Usage> sinks = new ArrayList<>();
	

	void addSource(Usage source) {
		sources.add(source);
	}

	void addSink(Usage sink) {
		sinks.add(sink);
	}


	/**
	 * One step of a search path; prev links back toward the unsafe source the search started from.
	 */
	private static class Path {
		Usage usage;
		Path prev;
		private Path(Usage usage, Path reachedFrom) {
			this.usage = usage;
			this.prev = reachedFrom;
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
		
		/**
		 * Builds the list recursively from the root, so the result is ordered source first and the
		 * recursion depth equals the path length.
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
		
		private String toString(Function<Usage, Integer> linenum) {
			StringBuffer sb = new StringBuffer(usage.toString() + ":" + linenum.apply(usage) + " |");
			for (Usage u : getPath()) {
				sb.append(" " + u + ":" + linenum.apply(u));
			}
			return sb.toString();
		}

		public @Override String toString() {
			StringBuffer sb = new StringBuffer(usage.toString() + " |");
			for (Usage u : getPath()) {
				sb.append(" " + u );
			}
			return sb.toString();
		}
	}
	
	/**
	 * Return a list of dependencies describing how user input flow into Dynamic SQL.
	 * 
	 * The Usage instances in the graph don't have line numbers.  These are added through 
	 * a function that converts a usage to its line number.
	 * 
	 * @param linenum maps a usage to its line number
	 * @return one dependency chain per sink reached from an unsafe source
	 */
	List<List<DependencyLink>> getInjections(Function<Usage, Integer> linenum) {
		// The TreeSet orders usages by start offset only, so two distinct usages starting at the
		// same offset count as one entry.
		Set<Usage> debugUsages = new TreeSet<>((a,b) -> {return a.getPos().from - b.getPos().from;});
		ArrayDeque<Path> todo = new ArrayDeque<>();
		HashMap<Usage, Path> paths = new HashMap<>();
		for (Usage u : sources) {
			debugUsages.add(u);
			// Only unsafe sources seed the search; a safe source is recorded for display but never
			// starts a path.
			if (!u.isSafe()) {	
				Path p = new Path(u);
				paths.put(u, p);
				todo.addLast(p);
			}
		}

		//
		// Follow edges through the graph starting from the unsafe sources.
		// Record the shortest path found in this way - breadth first search.
		while (!todo.isEmpty()) {
			Path cur = todo.removeFirst();
			for (Usage u : cur.getFlows()) {
				debugUsages.add(u);
				// The first path stored for a usage is kept, so with breadth-first order each
				// usage keeps its shortest path from some unsafe source and cycles in the flow
				// graph cannot loop forever.
				Path p = paths.get(u); 
				if (p == null) {
					p = new Path(u, cur);
					paths.put(u, p);
					todo.addLast(p);
				}
			}
			for (Usage u : cur.getSources()) {
				debugUsages.add(u);
			}
		}

		List<List<DependencyLink>> allInjections = new ArrayList<>();
		//
		// Reconstruct all paths that reach a sink
		//
		for (Usage sink : sinks) {
			debugUsages.add(sink);
			// A sink without a stored path was never reached from an unsafe source and yields no
			// injection.
			Path p = paths.get(sink);
			if (p != null) {
				List<DependencyLink> injection = new ArrayList<>();
				// The path runs from the unsafe source to the sink, so the sink is the last link.
				for (Usage u : p.getPath()) {
					injection.add(new DependencyLink(u.getName(), linenum.apply(u), u.getPos().from, u.getPos().to));
				}
				allInjections.add(injection);
			}
		}

		//
		// Let's get a nice set of nodes to view.
		//
		Deque<Usage> addmore = new ArrayDeque<>(debugUsages);
		// Expands the view set to everything reachable along flows and sources in either
		// direction; a usage is queued only when first added, so this terminates.
		while(!addmore.isEmpty()) {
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
		
		for (Usage u : debugUsages) {
			for (Usage source : u.getSources()) {
			}
			for (Usage flow : u.getFlows()) {
			}
		}
		
		return allInjections;
	}
}
