import java.util.BitSet;

import velvolia.jflex.fsm.DFA;
import velvolia.jflex.fsm.ENFA;

/**
 * Builds the ENFA of a two-rule lexer over the symbols a = 0 and b = 1, turns it into a
 * minimized DFA with its accepting states last, and runs each word given on the command line.
 * Rule 0 is the word ab (action 0), rule 1 is ab*|bb* (action 1).
 */
public class Example {

    /**
     * Runs the example.
     *
     * @param args words over a and b to run through the final DFA
     */
    public static void main(String[] args) {
        int numStates = 7;
        BitSet[][] transitions = new BitSet[numStates][2];
        BitSet[] epsilons = new BitSet[numStates];
        for (int i = 0; i < numStates; ++i) {
            transitions[i][0] = new BitSet();
            transitions[i][1] = new BitSet();
            epsilons[i] = new BitSet();
        }
        // the start state reaches both rules by epsilon moves
        epsilons[0].set(1);
        epsilons[0].set(4);
        // rule 0: ab
        transitions[1][0].set(2);
        transitions[2][1].set(3);
        // rule 1: ab*|bb*
        transitions[4][0].set(5);
        transitions[5][1].set(5);
        transitions[4][1].set(6);
        transitions[6][1].set(6);
        // One action per state, and null means not accepting; states 5 and 6 end rule 1 so a, ab,
        // b and bb also match.
        Integer[] actions = {null, null, null, 0, null, 1, 1};

        DFA dfa = new ENFA(transitions, epsilons, actions).convertToNFA().convertToDFA();
        System.out.println("states after convertToDFA: " + dfa.getNumStates());
        dfa = dfa.minimize();
        System.out.println("states after minimize: " + dfa.getNumStates());
        dfa = dfa.moveAcceptingToEnd();

        // the final table, a row a state
        Integer[][] table = dfa.getTransitions();
        for (int i = 0; i < dfa.getNumStates(); ++i) {
            System.out.println(i + ": a -> " + table[i][0] + ", b -> " + table[i][1]
                    + ", action " + dfa.getActions()[i]);
        }

        // run each word from the start state
        for (String word : args) {
            // State 0 is the start, and moveAcceptingToEnd keeps the start at 0 even when it
            // accepts.
            int state = 0;
            for (int i = 0; i < word.length(); ++i) {
                // A letter past b, or any character before a, gives an index outside the two
                // symbol columns and throws.
                state = table[state][word.charAt(i) - 'a'];
            }
            // A null action means the word ends in a state that matches no rule.
            Integer action = dfa.getActions()[state];
            System.out.println(word + ": " + (action == null ? "none" : action));
        }
    }
}
