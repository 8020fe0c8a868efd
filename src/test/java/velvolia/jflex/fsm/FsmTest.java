package velvolia.jflex.fsm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.BitSet;

import org.junit.jupiter.api.Test;

/**
 * Tests the four jobs through the classes as a caller joins them.
 */
class FsmTest {

    /**
     * Returns a table of empty target sets.
     */
    private static BitSet[][] sets(int numStates, int numSymbols) {
        BitSet[][] sets = new BitSet[numStates][numSymbols];
        for (int i = 0; i < numStates; ++i) {
            for (int j = 0; j < numSymbols; ++j) {
                sets[i][j] = new BitSet();
            }
        }
        return sets;
    }

    /**
     * Runs a word over a, b, ... from state 0 and returns the action of the state it ends in.
     */
    private static Integer run(DFA dfa, String word) {
        int state = 0;
        for (int i = 0; i < word.length(); ++i) {
            // The letter minus a picks the symbol column: a is 0, b is 1.
            state = dfa.getTransitions()[state][word.charAt(i) - 'a'];
        }
        return dfa.getActions()[state];
    }

    /**
     * The ENFA of a two-rule lexer: ab with action 0, ab*|bb* with action 1.
     */
    private static ENFA lexer() {
        BitSet[][] trans = sets(7, 2);
        // one row of seven sets gives the epsilon moves
        BitSet[] epsilons = sets(1, 7)[0];
        epsilons[0].set(1);
        epsilons[0].set(4);
        trans[1][0].set(2);
        trans[2][1].set(3);
        trans[4][0].set(5);
        trans[5][1].set(5);
        trans[4][1].set(6);
        trans[6][1].set(6);
        return new ENFA(trans, epsilons, new Integer[] {null, null, null, 0, null, 1, 1});
    }

    /**
     * Checks the lexer's words; ab is matched by both rules and rule 0 wins.
     */
    private static void assertLexerWords(DFA dfa) {
        assertEquals(0, run(dfa, "ab"));
        assertEquals(1, run(dfa, "a"));
        assertEquals(1, run(dfa, "abb"));
        assertEquals(1, run(dfa, "bbb"));
        assertNull(run(dfa, "ba"));
        assertNull(run(dfa, "aab"));
    }

    @Test
    void convertToNFARemovesEpsilonMoves() {
        assertLexerWords(lexer().convertToNFA().convertToDFA());
    }

    @Test
    void convertToNFAFollowsEpsilonChains() {
        // 0 -e-> 1 -e-> 2 -a-> 3 -e-> 4, and only 4 accepts
        BitSet[][] trans = sets(5, 1);
        trans[2][0].set(3);
        BitSet[] epsilons = sets(1, 5)[0];
        epsilons[0].set(1);
        epsilons[1].set(2);
        epsilons[3].set(4);
        // State 4 is reached only through an epsilon move after a, and 0 needs two epsilon moves
        // to reach the a move.
        DFA dfa = new ENFA(trans, epsilons, new Integer[] {null, null, null, null, 9})
                .convertToNFA().convertToDFA();
        assertEquals(9, run(dfa, "a"));
        assertNull(run(dfa, "aa"));
    }

    @Test
    void convertToDFAMakesSubsetsDeterministic() {
        // words over a, b that end in b: 0 -a-> 0, 0 -b-> 0 and 1, 1 accepts
        BitSet[][] trans = sets(2, 2);
        trans[0][0].set(0);
        trans[0][1].set(0);
        trans[0][1].set(1);
        DFA dfa = new NFA(trans, new Integer[] {null, 7}).convertToDFA();
        // The subsets are {0} and {0, 1}; every subset has a move on both symbols, so no dead
        // state is added.
        assertEquals(2, dfa.getNumStates());
        assertEquals(7, run(dfa, "abab"));
        assertNull(run(dfa, "abba"));
    }

    @Test
    void convertToDFAAddsDeadStateAndPrefersLowerStates() {
        // 0 -a-> 1 and 2, nothing on b; 1 has action 5, 2 has action 3
        BitSet[][] trans = sets(3, 2);
        trans[0][0].set(1);
        trans[0][0].set(2);
        DFA dfa = new NFA(trans, new Integer[] {null, 5, 3}).convertToDFA();
        // The states are {0}, {1, 2} and the empty set; {1, 2} takes action 5 because 1 is the
        // lower state.
        assertEquals(3, dfa.getNumStates());
        assertEquals(5, run(dfa, "a"));
        // On b the start reaches the empty set, whose row loops to itself on both symbols.
        int dead = dfa.getTransitions()[0][1];
        assertArrayEquals(new Integer[] {dead, dead}, dfa.getTransitions()[dead]);
        assertNull(dfa.getActions()[dead]);
    }

    @Test
    void minimizeMergesStates() {
        DFA dfa = lexer().convertToNFA().convertToDFA().minimize();
        // Six subsets become five, because {5} and {6} both have action 1 and loop on b.
        assertEquals(5, dfa.getNumStates());
        assertLexerWords(dfa);
    }

    @Test
    void minimizeKeepsActionsApartAndDropsUnreachableStates() {
        // 2 behaves as the start 0; 3 moves as 1 but has another action; 4 is unreachable
        Integer[][] trans = {{1, 3}, {2, 2}, {1, 3}, {2, 2}, {4, 4}};
        DFA dfa = new DFA(trans, new Integer[] {null, 1, null, 2, 1}).minimize();
        // 0 and 2 merge, 1 and 3 stay apart by action, and 4 is dropped, leaving three states.
        assertEquals(3, dfa.getNumStates());
        assertNull(dfa.getActions()[0]);
        // a, a goes 0 to 1 to 2, and 2 is now merged into the start.
        assertEquals(0, dfa.getTransitions()[dfa.getTransitions()[0][0]][0]);
        assertEquals(1, run(dfa, "aaa"));
        assertEquals(2, run(dfa, "bab"));
        assertNull(run(dfa, "ab"));
    }

    @Test
    void moveAcceptingToEndOrdersStates() {
        DFA dfa = lexer().convertToNFA().convertToDFA().minimize().moveAcceptingToEnd();
        // The start and the dead state lead, then the accepting states keep their old order.
        assertArrayEquals(new Integer[] {null, null, 1, 1, 0}, dfa.getActions());
        assertLexerWords(dfa);
    }

    @Test
    void moveAcceptingToEndKeepsAcceptingStartAndOrder() {
        // old order 0, 2, 4, 1, 3 becomes 0, 1, 2, 3, 4
        Integer[][] trans = {{1, 2}, {3, 0}, {4, 1}, {2, 3}, {0, 4}};
        DFA dfa = new DFA(trans, new Integer[] {3, 1, null, 2, null}).moveAcceptingToEnd();
        // Old row 0 {1, 2} becomes {3, 1}, since old 1 is new 3 and old 2 is new 1.
        assertArrayEquals(new Integer[] {3, null, null, 1, 2}, dfa.getActions());
        Integer[][] expected = {{3, 1}, {2, 3}, {0, 2}, {4, 0}, {1, 4}};
        assertArrayEquals(expected, dfa.getTransitions());
    }

    @Test
    void emptyTableThrows() {
        // A DFA with no states is rejected with this exception.
        assertThrows(ArrayIndexOutOfBoundsException.class,
                () -> new DFA(new Integer[0][], new Integer[0]));
    }
}
