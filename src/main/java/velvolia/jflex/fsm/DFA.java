package velvolia.jflex.fsm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * Implements a deterministic finite automaton.
 */
public class DFA {

    private final int numStates;
    private final int numSymbols;
    /**
     * One row per state and one column per symbol; each entry is a target state index. minimize
     * and moveAcceptingToEnd unbox every entry, so a null entry throws NullPointerException there.
     */
    private final Integer[][] transitions;
    /**
     * A null entry marks a non-accepting state. Two states with equal entries, nulls included,
     * start out indistinguishable.
     */
    private final Integer[] actions;

    /**
     * Creates a new DFA from the specified transition and action tables.
     *
     * @param transitions table of transitions between states
     * @param actions table that maps (accepting) states to actions
     */
    public DFA(Integer[][] transitions, Integer[] actions) {
        this.numStates = transitions.length;
        // The symbol count is read from row 0, so an empty table throws here, and every row is
        // assumed to have that length.
        this.numSymbols = transitions[0].length;
        this.transitions = transitions;
        this.actions = actions;
    }

    /**
     * Constructs a new DFA that is a minimized version of the current one.
     *
     * @return minimized DFA
     */
    public DFA minimize() {
        // determine which states are distinct
        boolean[][] dist = findDistinct();
        // build table of mappings to lower indices for non-distinct states
        int[] map = buildStateMap(dist);

        // build new state table by traversing from the start state
        Map<Integer, Integer[]> stateMap = new HashMap<>();
        Map<Integer, Integer> actionMap = new HashMap<>();
        // initialize state map
        Integer val = map[0];
        // map[0] is always 0, so the traversal starts from the start state's class, which gets new
        // index 0. Classes not reachable from it are dropped.
        Queue<Integer> queue = new LinkedList<>();
        queue.add(val);
        // order in which the states were visited
        List<Integer> order = new ArrayList<>();
        while (!queue.isEmpty()) {
            val = queue.poll();
            // A class is queued once per incoming transition; only its first visit builds a row.
            if (stateMap.containsKey(val)) {
                continue;
            }

            Integer[] subMap = new Integer[numSymbols];
            // create state node
            Integer qVal;
            for (int i = 0; i < numSymbols; ++i) {
                // Each target is replaced by its class representative, so the rows of merged
                // states collapse into one.
                qVal = map[transitions[val][i]];
                subMap[i] = qVal;
                queue.add(qVal);
            }
            stateMap.put(val, subMap);
            actionMap.put(val, actions[map[val]]);
            
            // add state to order
            order.add(val);
        }

        // convert to integer state values
        int size = order.size();
        // new state table
        Integer[][] newStates = new Integer[size][numSymbols];
        // new action table
        Integer[] newActions = new Integer[size];
        // mapping from old to new state numbers
        Map<Integer, Integer> iMap = new HashMap<>();
        // build state number mapping
        for (int i = 0; i < size; ++i) {
            iMap.put(order.get(i), i);
        }
        // iterate over old state table to get new one
        for (int i = 0; i < size; ++i) {
            val = order.get(i);
            Integer[] oldVal = stateMap.get(val);
            // fill row with Integer values
            Integer[] row = new Integer[numSymbols];
            for (int k = 0; k < numSymbols; ++k) {
                // Every target was queued and therefore visited, so this lookup always finds an
                // index.
                row[k] = iMap.get(oldVal[k]);
            }
            // put new state relations into state table
            newStates[i] = row;
            // set new action
            newActions[i] = actionMap.get(val);
        }

        // create new dfa object
        return new DFA(newStates, newActions);
    }

    /**
     * Finds all states that are different in the DFA.
     *
     * @return matrix of {@code boolean} values that are {@code true} if the respective states are distinct
     */
    private boolean[][] findDistinct() {
        // matrix of state distinctness
        boolean[][] dist = new boolean[numStates][];
        // initialize table
        for (int i = 0; i < numStates; ++i) {
            // Only the lower triangle (j < i) is stored, so a pair is always looked up with the
            // larger index first. At first, states are told apart only by differing actions.
            dist[i] = new boolean[i];
            for (int j = 0; j < i; ++j) {
                // states are different when their action entries differ
                dist[i][j] = !equals(actions[i], actions[j]);
            }
        }

        // iterate until the states don't change any more
        boolean changed;
        // Pairs only ever change from false to true, so at most n(n-1)/2 passes can set changed,
        // and the loop ends.
        do {
            changed = false;
            for (int i = 0; i < numStates; ++i) {
                for (int j = 0; j < i; ++j) {
                    // only process non-distinct states
                    if (!dist[i][j]) {
                        for (int k = 0; k < numSymbols; ++k) {
                            int val1 = transitions[i][k];
                            int val2 = transitions[j][k];
                            if (val1 == val2) {
                                // the same target state does not distinguish the states
                                continue;
                            }
                            // Orders the pair so it indexes the lower triangle.
                            if (val1 < val2) {
                                int tmp = val1;
                                val1 = val2;
                                val2 = tmp;
                            }
                            // If the targets are already distinct, so are i and j. The change may
                            // expose more pairs, so another pass is forced.
                            if (dist[val1][val2]) {
                                // states i and j are distinct when a transition on the same symbol leads to distinct states
                                dist[i][j] = true;
                                changed = true;
                            }
                        }
                    }
                }
            }
        } while (changed);

        return dist;
    }

    /**
     * Creates a mapping with lowest indices for non-distinct state pairs.
     *
     * @param dist matrix of distinct state pairs
     * @return array that stores the lowest state for each DFA state
     */
    private int[] buildStateMap(boolean[][] dist) {
        int[] map = new int[this.numStates];
        for (int i = 0; i < numStates; ++i) {
            map[i] = i;
            for (int j = 0; j < i; ++j) {
                // At the fixpoint, indistinguishability is an equivalence, so the first j found is
                // the smallest state of i's class and all members share it. For example, if only 1
                // and 3 are indistinguishable, map is [0, 1, 2, 1].
                if (!dist[i][j]) {
                    map[i] = j;
                    break;
                }
            }
        }
        return map;
    }
    
    /**
     * Reorders the states so that the start state comes first and all accepting states
     * come after all non-accepting ones.
     * 
     * @return a {@code DFA} object with the altered indexing
     */
    public DFA moveAcceptingToEnd() {
        // sort the actions first, then swap columns and rows accordingly
        class IndexActionPair implements Comparable<IndexActionPair> {
            int index;
            Integer action;

            @Override
            public int compareTo(IndexActionPair par) {
                // Index 0 sorts before everything, so the start state stays at 0 even if it is
                // accepting. Otherwise null actions come before non-null ones, and all other pairs
                // compare equal.
                if (this.index == 0) {
                    return -1;
                } else if (par.index == 0) {
                    return 1;
                } else if (this.action == null) {
                    return (par.action == null) ? 0 : -1;
                } else {
                    return (par.action == null) ? 1 : 0;
                }
            }
        }

        // initialize & sort pairs
        IndexActionPair[] pairs = new IndexActionPair[this.numStates];
        for (int i = 0; i < this.numStates; ++i) {
            pairs[i] = new IndexActionPair();
            pairs[i].index = i;
            pairs[i].action = this.actions[i];
        }
        // Arrays.sort on objects is stable, so states keep their relative order within each group.
        // For example, actions [A, null, B, null] sort to old indices [0, 1, 3, 2].
        Arrays.sort(pairs);

        // build mapping from old to new values, and new table
        int[] iMap = new int[this.numStates];
        for (int i = 0; i < this.numStates; ++i) {
            // iMap maps old index to new; for the example above it is [0, 1, 3, 2].
            iMap[pairs[i].index] = i;
        }

        // initialize new action and transition tables
        Integer[][] trans = new Integer[this.numStates][this.numSymbols];
        // This shadows the field; the old actions are read only through pairs.
        Integer[] actions = new Integer[this.numStates];

        // map actions and transitions
        for (int i = 0; i < actions.length; ++i) {
            // pairs is in new order, so position i gets the action of the state moved there.
            actions[i] = pairs[i].action;
            for (int j = 0; j < this.numSymbols; ++j) {
                // Old row i moves to row iMap[i], and each target is renumbered the same way.
                trans[iMap[i]][j] = iMap[this.transitions[i][j]];
            }
        }

        // build new DFA object
        return new DFA(trans, actions);
    }

    /**
     * Returns the number of states in the DFA.
     *
     * @return number of states
     */
    public int getNumStates() {
        return numStates;
    }

    /**
     * Returns the number of symbols that can be accepted by the DFA.
     *
     * @return number of symbols
     */
    public int getNumSymbols() {
        return numSymbols;
    }

    /**
     * Returns the table of transitions between states in the DFA.
     *
     * @return table of transitions
     */
    public Integer[][] getTransitions() {
        // Returns the array itself, so writes through it change this automaton.
        return transitions;
    }

    /**
     * Returns the table that maps (accepting) states to actions.
     *
     * @return table of actions
     */
    public Integer[] getActions() {
        // Returns the array itself, so writes through it change this automaton.
        return actions;
    }

    /**
     * Two nulls are equal; null and a value are not.
     */
    private static boolean equals(Integer int1, Integer int2) {
        if (int1 == null || int2 == null) {
            return int1 == int2;
        }
        return int1.equals(int2);
    }
}
