/*
 * Orders a set of objects by their dependency links, where each pair is an edge from its first
 * element to its second. Each distinct object gets a dense index in the order it is first seen.
 * Edges go into sparse row maps, and tc relaxes path lengths through each intermediate node,
 * keeping the longer length rather than the shorter. order grades each object by the largest
 * distance at which any object reaches it, and lists objects by ascending grade. tc reads
 * objectNames, which order fills before it calls tc.
 */
package oracle.dbtools.extension.project.commands.export;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import oracle.arbori.util.Pair;

public class TransitiveClosure {
  /**
   * Edges in insertion order; duplicates are kept and collapse to one matrix cell later.
   */
  private Collection<Pair<Object, Object>> links = new LinkedList<Pair<Object, Object>>();
  private Object[] objectNames;
  /**
   * Maps each object to its index 0..n-1, assigned when addLink first sees it.
   */
  private Map<Object, Integer> objectIndices = new HashMap<Object, Integer>();
  /**
   * Sparse rows keyed by source index; a present cell holding 1 means a direct edge.
   */
  Map<Integer, Map<Integer, Integer>> adjacencyMatrix = new TreeMap<Integer, Map<Integer, Integer>>();
  /**
   * Sparse path lengths by source and target index; an absent cell means no known path, which
   * getDistance reports as Integer.MAX_VALUE.
   */
  Map<Integer, Map<Integer, Integer>> distance = new TreeMap<Integer, Map<Integer, Integer>>();

  /**
   * Construct a new instance for the given collection of links.
   */
  public static TransitiveClosure getInstance(Collection<Pair<Object, Object>> links) throws SQLException {
    // Registering every link assigns the indices; no distances are computed until order is called.
    TransitiveClosure r = new TransitiveClosure();
    for (Pair<Object, Object> link : links) {
      r.addLink(link);
    }
    return r;
  }

  /**
   * Construct a new instance for the given links with precomputed distances.
   */
  public static TransitiveClosure getInstance(Map<Pair<Object, Object>, Integer> distances) throws SQLException {
    TransitiveClosure r = new TransitiveClosure();
    for (Pair<Object, Object> link : distances.keySet()) {
      r.addLink(link);
      // addLink has just registered both ends, so these lookups cannot come back null.
      int from = r.objectIndices.get(link.first());
      int to = r.objectIndices.get(link.second());
      // Storing these distances makes distance non-empty, so order skips initAdjMatrix and tc and
      // grades from the given values.
      r.setDistance(from, to, distances.get(link));
    }
    return r;
  }

  /**
   * Creates the row on first use.
   */
  void setDistance(int i, int j, int d) {
    Map<Integer, Integer> row = distance.get(i);
    if (row == null) {
      row = new TreeMap<Integer, Integer>();
      distance.put(i, row);
    }
    row.put(j, d);
  }

  /**
   * Integer.MAX_VALUE is the "unreachable" sentinel, and callers compare against it before adding
   * lengths.
   */
  int getDistance(int i, int j) {
    Map<Integer, Integer> row = distance.get(i);
    if (row == null) {
      return Integer.MAX_VALUE;
    }
    Integer ret = row.get(j);
    if (ret == null) {
      return Integer.MAX_VALUE;
    }
    return ret;
  }

  /**
   * When true, order prints each non-zero distance and each final grade to standard output.
   */
  boolean debug = false;

  private void addLink(Pair<Object, Object> link) {
    links.add(link);
    // size() before put gives the next free index: for ("A","B") first, A gets 0 and B gets 1; a
    // self-link ("A","A") adds only one index.
    if (!objectIndices.containsKey(link.first())) {
      objectIndices.put(link.first(), objectIndices.size());
    }
    if (!objectIndices.containsKey(link.second())) {
      objectIndices.put(link.second(), objectIndices.size());
    }
  }

  /**
   * Convert collection of links to matrix.
   */
  public void initAdjMatrix() {
    // A repeated link writes 1 into the same cell again, so duplicates do not change the matrix.
    for (Pair<Object, Object> link : links) {
      int i = objectIndices.get(link.first());
      Map<Integer, Integer> row = adjacencyMatrix.get(i);
      if (row == null) {
        row = new TreeMap<Integer, Integer>();
        adjacencyMatrix.put(i, row);
      }
      row.put(objectIndices.get(link.second()), 1);
    }
  }

  private void initObjectNames() {
    // Inverts objectIndices; because indices are dense from 0, every array slot is filled.
    objectNames = new Object[objectIndices.size()];
    for (Object key : objectIndices.keySet()) {
      objectNames[objectIndices.get(key)] = key;
    }
  }

  /*
   * Compute transitive closure for adjacency matrix.
   */
  public void tc() {
    // diagonal of matrix is object depends on self
    for (int i = 0; i < objectNames.length; i++) {
      // Each object reaches itself at distance 0.
      setDistance(i, i, 0);
    }
    // Each direct edge starts at length 1.
    for (int i : adjacencyMatrix.keySet()) {
      for (int j : adjacencyMatrix.get(i).keySet()) {
        setDistance(i, j, 1);
      }
    }
    // For each intermediate k, extends i→k→j and keeps the larger length: with edges A→B, B→C and
    // A→C, A→C starts at 1, and through B the sum is 1+1=2, so max gives 2.
    for (int k = 0; k < objectNames.length; k++) {
      Map<Integer, Integer> row2 = distance.get(k);
      if (row2 == null) {
        continue;
      }
      for (int i = 0; i < objectNames.length; i++) {
        int ik = getDistance(i, k);
        if (ik == Integer.MAX_VALUE) {
          continue;
        }
        // Only targets already reachable from k are visited, because every other j would hold the
        // sentinel.
        for (int j : row2.keySet()) {
          int kj = getDistance(k, j);
          if (kj == Integer.MAX_VALUE) {
            continue;
          }
          int dist = getDistance(i, j);
          int sum = ik + kj;
          if (dist != Integer.MAX_VALUE) {
            sum = Math.max(dist, sum);
          }
          setDistance(i, j, sum);
        }
      }
    }
  }

  /**
   * Assign grades after computation, these are the max of path lengths
   * Grades run from 0 (lowest) to positive integers. This allows
   * easy sorting of a list of vertices by their grade,
   * as a topological ordering.
   */
  public List<Object> order() {
    // Done on every call, so objectNames matches every link added so far.
    initObjectNames();
    // Distances are computed only when none were supplied through the distances factory.
    if (distance.keySet().size() == 0) {
      initAdjMatrix();
      tc();
    }
    Map<Object, Integer> maxGrades = new TreeMap<Object, Integer>();
    // Sources start at grade 0, so an object with no incoming path still appears in the result.
    for (Pair<Object, Object> o : links) {
      maxGrades.put(o.first(), 0);
    }
    for (int i = 0; i < objectNames.length; i++) {
      for (int j = 0; j < objectNames.length; j++) {
        int dist = getDistance(i, j);
        if (dist < Integer.MAX_VALUE) {
          Object from = objectNames[i];
          Object to = objectNames[j];
          if (dist != 0 && debug) {
            System.out.println(from + "-->" + to + "  " + dist);
          }
          // An object's grade is its largest finite distance from any source; with A→B, B→C and
          // A→C, C gets 2 and B gets 1.
          Integer tmp = maxGrades.get(to);
          if (tmp == null || tmp < dist) {
            maxGrades.put(to, dist);
          }
        }
      }
    }
    // TreeMap and TreeSet order grades ascending and objects by natural order, so the objects must
    // be mutually Comparable.
    Map<Integer, Set<Object>> gradedObjects = new TreeMap<Integer, Set<Object>>();
    for (Object key : maxGrades.keySet()) {
      Integer grade = maxGrades.get(key);
      if (debug) {
        System.out.println(key + "=" + grade);
      }
      Set<Object> objects = gradedObjects.get(grade);
      if (objects == null) {
        objects = new TreeSet<Object>();
        gradedObjects.put(grade, objects);
      }
      objects.add(key);
    }
    List<Object> ret = new LinkedList<Object>();
    // Lower grades come first: the example yields [A, B, C].
    for (Integer grade : gradedObjects.keySet()) {
      for (Object o : gradedObjects.get(grade)) {
        ret.add(o);
      }
    }
    return ret;
  }
}
