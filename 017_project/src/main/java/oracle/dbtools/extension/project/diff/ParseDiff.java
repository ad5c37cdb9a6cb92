package oracle.dbtools.extension.project.diff;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.Parsed;

/**
 * Compares two lists of parse nodes and keeps a list of column-level differences; subclasses say
 * where the name sits in each node through nameIndex.
 */
public abstract class ParseDiff {
    private List<ColDiff> diffs = new LinkedList<ColDiff>();
    
    /**
     * Constructor. Called with lists of nodes from the two sources.
     * This class compares those lists to get a diff.
     * There is special casing to try for a rename,
     * as oposed to a structure difference and a seperate name change.
     * 
     * @param dl1 source 1
     * @param t1 source 1
     * @param dl2 source 2
     * @param t2 source 2
     */
    public ParseDiff(
                List<ParseNode> dl1, Parsed t1, List<ParseNode> dl2, Parsed t2
    ) {
        // Shared by both passes: keys are positions in dl1, values are positions in dl2, so a pair
        // matched forward is skipped when going backward.
        Map<Integer, Integer> matches = new TreeMap<Integer, Integer>();
        diffs = extractDeleteModify(
                    dl1, t1, dl2, t2,
                    matches, true
                );
        // The backward pass reports what only the second list has; a diff already found forward is
        // not added twice.
        for (ColDiff cd: extractDeleteModify(
                                    dl1, t1, dl2, t2,
                                    matches, false
                                )) {
            if (!diffs.contains(cd)) {
                diffs.add(cd);
            }
        }
        // A single difference cannot hide a rename, so the rename search only runs when there are
        // at least two.
        if (1 < diffs.size()) {
            oneRename(
                dl1, t1, dl2, t2
            );
        }
    }
        
    Collection<ColDiff> diffs() {
        return diffs;
    }

    /**
     * Determine whether an index is recorded in the match structure
     * 
     * @param matches the match structure
     * @param index the index
     * @param forward the direction
     * @return true if present
     */
    static boolean contains(
                        Map<Integer, Integer> matches,
                        int index,
                        boolean forward
    ) {
        // Forward looks up dl1 positions among the keys; backward looks up dl2 positions among the
        // values, which is a linear scan.
        if (forward) {
            return matches.containsKey(index);
        }
        return matches.containsValue(index);
    }
    
    /**
     * Add an index pair to the match structure.
     * 
     * @param matches the match structure
     * @param index1 the outer index (the match key when forward)
     * @param index2 the inner index (the match key when backward)
     * @param forward the direction
     */
    static void put(
                        Map<Integer, Integer> matches,
                        int index1,
                        int index2,
                        boolean forward
    ) {
        // Always stores the dl1 position as key and the dl2 position as value, whichever list the
        // caller walked as outer.
        if (forward) {
            matches.put(index1, index2);
        } else {
            matches.put(index2, index1);
        }
    }

    private static List<ColDiff> extractDeleteModify(
                List<ParseNode> dl1, Parsed t1, List<ParseNode> dl2, Parsed t2,
                Map<Integer, Integer> matches,
                boolean forward // if backwards t1 becomes t2 etc
    ) {
        List<ColDiff> ret = new LinkedList<ColDiff>();
        // Forward walks dl1 against dl2; backward walks dl2 against dl1, with the matches map read
        // the other way round.
        List<ParseNode> outer = dl2;
        List<ParseNode> inner = dl1;
        Parsed op = t2;
        Parsed ip = t1;
        if (forward) {
            outer = dl1;
            inner = dl2;
            op = t1;
            ip = t2;
        }
        Set<ColProperties> onlyInA = new TreeSet<ColProperties>();
        for (int index1 = 0; index1 < dl1.size(); ++index1) {
            onlyInA.add(
                    new ColProperties(t1, dl1.get(index1))
            );
        }
        Set<ColProperties> setB = new TreeSet<ColProperties>();
        for (int index2 = 0; index2 < dl2.size(); ++index2) {
            setB.add(
                    new ColProperties(t2, dl2.get(index2))
            );
        }
        // Items equal under ColProperties ordering in both lists are dropped, so only changed or
        // one-sided items are compared below.
        Set<ColProperties> onlyInB = new TreeSet<ColProperties>(setB);
        onlyInB.removeAll(onlyInA);
        onlyInA.removeAll(setB);
        // After the swap onlyInA always holds the outer list's leftovers and onlyInB the inner
        // list's.
        if (!forward) {
            Set<ColProperties> tmp = onlyInA;
            onlyInA = onlyInB;
            onlyInB = tmp;
        }
        // The inner scan only moves forward, so pairs are matched in order; an inner item before
        // the last match is never paired again.
        int innerProgress = 0;
        outerloop:
        for (int index1 = 0; index1 < outer.size(); ++index1) {
            if (contains(matches, index1, forward)) {
                continue;
            }
            ColProperties cp1 = new ColProperties(op, outer.get(index1));
            if (!onlyInA.contains(cp1)) {
                continue;
            }
            String content1 = op.content(outer.get(index1));
            for (int index2 = innerProgress; index2 < inner.size(); ++index2) {
                // Skips inner items already paired, checked against the value side forward and the
                // key side backward.
                if (forward && matches.containsValue(index2)) {
                    continue;
                }
                if (!forward && matches.containsKey(index2)) {
                    continue;
                }
                ColProperties cp2 = new ColProperties(ip, inner.get(index2));
                // An unchanged inner item is a common anchor; later outer items may only pair
                // after it.
                if (!onlyInB.contains(cp2)) {
                    // present in both lists, move past it
                    innerProgress = index2 + 1;
                }
                else {
                    String content2 = ip.content(inner.get(index2));
                    // Identical text means nothing to report for this outer item.
                    if (LexerToken.equals(content1, content2)) {
                        // exact match is the simples and most likely approach
                        innerProgress = index2 + 1;
                        continue outerloop;
                    }
                    // Same name is tried before rename, so a changed column keeps its name match
                    // instead of being treated as renamed.
                    if (ColDiff.sameName(cp1, cp2)) {
                        // The first argument of ColDiff is always the item from the first list, in
                        // both directions.
                        ColDiff cd = new ColDiff(cp2, cp1);
                        if (forward) {
                            cd = new ColDiff(cp1, cp2);
                        }
                        ret.add(cd);
                        put(matches, index1, index2, forward);
                        innerProgress = index2 + 1;
                        continue outerloop;
                    }
                    if (ColDiff.isRenamed(cp1, cp2)) {
                        ColDiff cd = new ColDiff(cp2, cp1);
                        if (forward) {
                            cd = new ColDiff(cp1, cp2);
                        }
                        ret.add(cd);
                        put(matches, index1, index2, forward);
                        innerProgress = index2 + 1;
                        continue outerloop;
                    }
                }
            }
            // No partner found: forward this is an item only in the first list, backward one only
            // in the second.
            if (forward) {
                ret.add(new ColDiff(cp1, null));
            } else {
                ret.add(new ColDiff(null, cp1));
            }
        }
        return ret;
    }
        
    /**
     * Get the adjusted position of p after matches to skip is taken into account
     * 
     * @param p the position to adjust
     * @param skip the skip list
     * @return the numbr of skips before p
     */
    static int adjustedPos(int p, Collection<Integer> skip) {
        if (skip == null) {
            return 0;
        }
        int ret = 0;
        for (int skipIndex: skip) {
            if (skipIndex < p) {
                ret++;
            }
        }
        return ret;
    }

    private void oneRename(
                List<ParseNode> dl1, Parsed t1, List<ParseNode> dl2, Parsed t2
    ) {
        // More than one modification may hide a single rename:
        // look for one rename candidate and keep the result if it yields fewer modifications.
        List<ColDiff> diffs1 = new LinkedList<ColDiff>();
        Map<Integer, Integer> matches = new TreeMap<Integer, Integer>();
        Set<ColProperties> onlyInA = new TreeSet<ColProperties>();
        for (int index1 = 0; index1 < dl1.size(); ++index1) {
            onlyInA.add(
                    new ColProperties(t1, dl1.get(index1))
            );
        }
        Set<ColProperties> setB = new TreeSet<ColProperties>();
        for (int index2 = 0; index2 < dl2.size(); ++index2) {
            setB.add(
                    new ColProperties(t2, dl2.get(index2))
            );
        }
        Set<ColProperties> onlyInB = new TreeSet<ColProperties>(setB);
        onlyInB.removeAll(onlyInA);
        onlyInA.removeAll(setB);
        // Looks for the first pair that differs only in name, with equal type, constraint, default
        // and position among unmatched items.
        outerloop:
        for (int index1 = 0; index1 < dl1.size(); ++index1) {
            if (matches.containsKey(index1)) {
                continue;
            }
            ColProperties cp1 = new ColProperties(t1, dl1.get(index1));
            if (!onlyInA.contains(cp1)) {
                continue;
            }
            innerloop:
            for (int index2 = 0; index2 < dl2.size(); ++index2) {
                // Once an inner item is reached that is already matched, the search for this outer
                // item stops.
                if (matches.containsValue(index2)) {
                    break innerloop;
                }
                ColProperties cp2 = new ColProperties(t2, dl2.get(index2));
                if (!onlyInB.contains(cp2)) {
                    continue innerloop;
                }
                String c1 = t1.content(dl1.get(index1));
                String c2 = t2.content(dl2.get(index2));
                if (ColDiff.sameName(cp1, cp2)) {
                    matches.put(index1, index2);
                    break innerloop;
                }
                if (!ColDiff.sameType(cp1, cp2)) {
                    continue innerloop;
                }
                if (!ColDiff.sameConstraint(cp1, cp2)) {
                    continue innerloop;
                }
                if (!ColDiff.sameDefault(cp1, cp2)) {
                    continue innerloop;
                }
                // Positions are compared after removing earlier matches, e.g. index1 3 with one
                // match before it and index2 2 with none give 2 and 2.
                if (adjustedPos(index1, matches.keySet()) != adjustedPos(index2, matches.values())) {
                    continue innerloop;
                }
                // redundant
                if (ColDiff.sameName(cp1, cp2)) {
                    continue innerloop;
                }
                ColDiff candidate =  new ColDiff(cp1, cp2);
                // A candidate the first run already produced is no improvement; this goes on to
                // the next inner item.
                if (diffs.contains(candidate)) {
                    continue;
                }
                diffs1.add(candidate);
                matches.put(index1, index2);
                break outerloop;
            }
        }
        if (diffs1.size() == 0) {
            // no rename candidate found
            return;
        }
        // Rerun both passes with the rename pair already matched so it is not reported again as a
        // drop and an add.
        for (ColDiff cd: extractDeleteModify(
                                    dl1, t1, dl2, t2,
                                    matches, true
                                )) {
            if (!diffs1.contains(cd)) {
                diffs1.add(cd);
            }
        }
        for (ColDiff cd: extractDeleteModify(
                                    dl1, t1, dl2, t2,
                                    matches, false
                                )) {
            if (!diffs1.contains(cd)) {
                diffs1.add(cd);
            }
        }
        // The rename reading is kept only when it yields strictly fewer differences; ties keep the
        // first result.
        boolean isSimpler = diffs1.size() < diffs.size();
        if (isSimpler ) {
            diffs = diffs1;
        }
    }

    /**
     * @return the index of the name in the relevant parse node
     */
    abstract public int nameIndex();
    
}
