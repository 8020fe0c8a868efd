package velvolia.jflex.fsm;

import java.util.BitSet;

/**
 * Implements a non-deterministic finite automaton with {@code epsilon}-productions.
 */
public class ENFA {

    private final int numStates;
    private final int numSymbols;
    private final BitSet[][] transitions;
    /**
     * For each state, the set of states reached by a single epsilon move.
     */
    private final BitSet[] epsilons;
    private final Integer[] actions;

    /**
     * Creates a new ENFA from the specified transition, epsilon and action tables.
     * 
     * @param transitions global set of state transitions
     * @param epsilons epsilon transitions per state
     * @param actions actions per state
     */
    public ENFA(BitSet[][] transitions, BitSet[] epsilons, Integer[] actions) {
        this.numStates = transitions.length;
        // The symbol count is read from row 0, so an empty table throws here.
        this.numSymbols = transitions[0].length;
        this.transitions = transitions;
        this.epsilons = epsilons;
        this.actions = actions;
    }
    
    /**
     * Converts the ENFA to a standard, non-deterministic finite automaton.
     * 
     * @return equivalent NFA
     */
    public NFA convertToNFA() {
        // epsilon closure of every single state
        BitSet[] closures = new BitSet[this.numStates];
        for(int i = 0; i < this.numStates; ++i) {
            // Single-state closures are computed once and reused by every symbol and by
            // epsilonClosure.
            closures[i] = this.buildEpsilonClosure(i);
        }
        
        // build mapping from n and a to the e-closure of t(e-closure(n), a)
        BitSet[][] closureTrans = new BitSet[this.numStates][this.numSymbols];
        for(int i = 0; i < this.numStates; ++i) {
            for(int sym = 0; sym < this.numSymbols; ++sym) {
                // first get t(n, a)
                BitSet baseM = closures[i];
                BitSet bigt = new BitSet(this.numStates);
                // Takes the union of the direct moves on sym of every state in the closure of i.
                for(int s = 0; s < this.numStates; ++s) {
                    // if s is in tClosure(n)
                    if(baseM.get(s)) {
                        // compute t(s, a) and store it in bigt
                        bigt.or(this.transitions[s][sym]);
                    }
                }
                
                // store the e-closure of bigt in the closure-transition table
                closureTrans[i][sym] = this.epsilonClosure(bigt, closures);
            }
        }
        
        // build resulting NFA
        return new NFA(closureTrans, this.actions);
    }
    
    /**
     * Computes and returns the epsilon-closure of the specified state.
     * 
     * @param state state whose epsilon-closure is computed
     * @return bitset of the epsilon-closure
     */
    private BitSet buildEpsilonClosure(int state) {
        // initialize base set, which contains just the state itself
        BitSet cSet = new BitSet();
        cSet.set(state);
        // Each pass adds the states one more epsilon move away. The set only grows and is bounded
        // by numStates, so the loop ends. For example, with 0→1 and 1→2, {0} becomes {0,1}, then
        // {0,1,2}, and the next pass returns it unchanged.
        while(true) {
            BitSet nSet = this.buildEpsilonClosureStep(cSet);
            // if the new set equals the old one, we're done
            if(nSet.equals(cSet)) {
                return cSet;
            }
            // otherwise, continue with the extended set
            cSet = nSet;
        }
    }
    
    /**
     * Computes the next step of the epsilon-closure of the specified set of states.
     * 
     * @param cSet closure
     * @return next closure state
     */
    private BitSet buildEpsilonClosureStep(BitSet cSet) {
        BitSet nextSet = new BitSet();
        // Starting from a copy of cSet keeps the sets growing, which makes the equality test in
        // buildEpsilonClosure a valid stopping rule.
        nextSet.or(cSet);
        for(int i = 0; i < this.numStates; ++i) {
            // on the current states, epsilon transitions are taken
            if(cSet.get(i)) {
                // add the states reachable from i by one epsilon transition
                nextSet.or(this.epsilons[i]);
            }
        }
        
        return nextSet;
    }
    
    /**
     * Computes the epsilon closure of a BitSet of states.
     * 
     * @param start set of states
     * @param closures list of e-closures per state
     * @return epsilon closure of the BitSet
     */
    private BitSet epsilonClosure(BitSet start, BitSet[] closures) {
        // epsilon closure of N is union of e-closures of N's states
        BitSet nClosure = new BitSet();
        // Closure distributes over union, so the per-state closures are enough. An empty start
        // gives an empty result.
        for(int i = 0; i < this.numStates; ++i) {
            if(start.get(i)) {
                nClosure.or(closures[i]);
            }
        }
        
        return nClosure;
    }
}
