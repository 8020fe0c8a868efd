package velvolia.jflex.fsm;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * Implements a non-deterministic finite automaton.
 */
public class NFA {

    private final int numStates;
    private final int numSymbols;
    /**
     * transitions[s][c] is the set of targets of state s on symbol c. Every entry is passed to
     * BitSet.or, so none may be null.
     */
    private final BitSet[][] transitions;
    private final Integer[] actions;

    /**
     * Creates a new NFA from the specified transition and action tables.
     *
     * @param transitions table of transitions between states
     * @param actions actions per state
     */
    public NFA(BitSet[][] transitions, Integer[] actions) {
        this.numStates = transitions.length;
        this.numSymbols = transitions[0].length;
        this.transitions = transitions;
        this.actions = actions;
    }

    /**
     * Constructs a new DFA that is equivalent to the current NFA.
     *
     * @return DFA
     */
    public DFA convertToDFA() {
        // subset construction
        Map<BitSet, BitSet[]> stateTransitions = new HashMap<>();
        Map<BitSet, Integer> actions = new HashMap<>();
        BitSet val = new BitSet(this.numStates);
        
        // start with the set that contains only the start state
        val.set(0); // state 0 is the start state
        Queue<BitSet> openQ = new LinkedList<>();
        // The start set is just {0}; this class has no epsilon moves to close over.
        openQ.add(val);
        // order in which the state sets were visited
        List<BitSet> order = new ArrayList<>();
        while (!openQ.isEmpty()) {
            val = openQ.poll();
            // check table values for this state
            if (stateTransitions.containsKey(val)) {
                continue;
            }

            // set of transitions on a specific symbol is the combined set of
            //  t(s, c) for every state inside <val>
            BitSet[] states = new BitSet[numSymbols];
            for (int i = 0; i < numSymbols; ++i) {
                // build set from all sets with this symbol, add to <states> entry
                BitSet symbSet = new BitSet(numStates);
                for (int j = 0; j < numStates; ++j) {
                    // state is in <val>
                    if (val.get(j)) {
                        symbSet.or(this.transitions[j][i]);
                    }
                }
                states[i] = symbSet;
                // The empty set is queued too, so it becomes an explicit dead state whose
                // transitions all lead back to itself.
                openQ.add(symbSet);
            }
            stateTransitions.put(val, states);
            
            // check if any of the states in <val> is an accepting state
            for (int i = 0; i < this.numStates; ++i) {
                // The lowest-numbered accepting NFA state in the set decides the action, so lower
                // states take priority. Sets with none get null from actions.get.
                if (val.get(i) && this.actions[i] != null) {
                    actions.put(val, this.actions[i]);
                    break;
                }
            }
            
            // add state to order
            order.add(val);
        }

        // map to new values
        int size = order.size();
        Integer[][] newStates = new Integer[size][numSymbols];
        Integer[] newActions = new Integer[size];
        Map<BitSet, Integer> iMap = new HashMap<>();
        // The size argument only sizes storage; this key equals every empty BitSet. Every target
        // set is visited and added to order, so the loop below overwrites this null whenever the
        // empty set is reachable.
        iMap.put(new BitSet(this.numSymbols), null); // none-state
        for (int i = 0; i < size; ++i) {
            val = order.get(i);
            iMap.put(val, i);
        }
        
        for(int i = 0; i < size; ++i) {
            val = order.get(i);
            // get set of set states
            BitSet[] states = stateTransitions.get(val);
            // initialize new row
            Integer[] transitions = new Integer[numSymbols];
            for(int j = 0; j < numSymbols; ++j) {
                // Every target set was visited, so each lookup yields an index. {0} is visited
                // first, so the DFA start state is index 0.
                transitions[j] = iMap.get(states[j]);
            }
            newStates[i] = transitions;
            newActions[i] = actions.get(val);
        }

        // build resulting DFA
        return new DFA(newStates, newActions);
    }
}
