/*
 * Calls named entries of the small program in Rules.sqc with two arguments each. It checks operand
 * order, conditional jumps, frames, host calls into the canvas's scene panel, the value returned
 * without op 42, and unknown entries.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;

/** The interpreter's rules, on the small program in Rules.sqc, with the running canvas as host. */
public class ScriptVmTest extends MidletHarness {
    static ScriptVm vm;

    @Before
    public void loadRules() {
        // @Before runs before every test; the null check means the program is loaded only once per
        // class.
        if (vm == null) {
            vm = new ScriptVm("/Rules.sqc");
        }
    }

    /**
     * stackTop is a static field of ScriptVm, so it is read with a null target.
     */
    static int stackTop() throws Exception {
        java.lang.reflect.Field field = ScriptVm.class.getDeclaredField("stackTop");
        field.setAccessible(true);
        return field.getInt(null);
    }

    @Test
    public void subtractDivideAndComparesTakeTheirOperandsInOrder() {
        // Sub gives the first argument minus the second, 10 - 3 = 7. Div gives the second divided
        // by the first, 12 / 4 = 3.
        assertEquals(7, vm.callWithArgs("Sub", 10, 3));
        assertEquals(3, vm.callWithArgs("Div", 4, 12)); // the top divided by the one below
        int[][] compares = {{3, 5}, {5, 3}, {4, 4}};
        String[] names = {"Lt", "Le", "Gt", "Ge", "Eq", "Ne"};
        // Rows follow the pairs in compares, and columns follow names; for 3 and 5, Lt, Le and Ne
        // give 1.
        int[][] expected = {{1, 1, 0, 0, 0, 1}, {0, 0, 1, 1, 0, 1}, {0, 1, 0, 1, 1, 0}};
        for (int c = 0; c < compares.length; c++) {
            for (int n = 0; n < names.length; n++) {
                assertEquals(names[n] + " " + compares[c][0] + " " + compares[c][1], expected[c][n],
                        vm.callWithArgs(names[n], compares[c][0], compares[c][1]));
            }
        }
    }

    @Test
    public void conditionalJumpsTakeOnlyExactlyOneOrZero() {
        // IfOne with 2 gives 0, so the jump is taken on exactly 1, not on any nonzero value.
        assertEquals(1, vm.callWithArgs("IfOne", 1, 0));
        assertEquals(0, vm.callWithArgs("IfOne", 2, 0));
        assertEquals(1, vm.callWithArgs("IfZero", 0, 0));
        assertEquals(0, vm.callWithArgs("IfZero", 1, 0));
    }

    @Test
    public void framesAndNestedCallsRestoreTheCallersFrameAndStack() throws Exception {
        // Outer leaves 14 in memory[0] and returns 4. The static stack top is the same afterwards,
        // so the nested frames pop all they push.
        int top = stackTop();
        assertEquals(4, vm.callWithArgs("Outer", 3, 4));
        assertEquals(14, vm.memory[0]);
        assertEquals(top, stackTop());
    }

    @Test
    public void aHostCallPassesItsThreeValues() throws Exception {
        // Host with 4 and 35 appends value 35, labelled with text 35, as the last entry of scene
        // group 4.
        MenuPanel scene = (MenuPanel) get("scene");
        vm.callWithArgs("Host", 4, 35);
        int last = scene.groupSizes[4] - 1;
        assertEquals(35, scene.groupValues[4][last]);
        assertEquals(text(35), MenuPanel.groupNames[4][last]);
    }

    @Test
    public void aCallWithoutOp42ReturnsTheLastStoredValueAndAnUnknownEntryThrows() {
        vm.callWithArgs("Sub", 9, 1);
        // NoResult returns 8, the value the preceding Sub call left (9 - 1).
        assertEquals(8, vm.callWithArgs("NoResult", 0, 0));
        // An unknown entry throws a RuntimeException from both callWithArgs and callEntry.
        try {
            vm.callWithArgs("Missing", 0, 0);
            fail();
        } catch (RuntimeException expected) {
        }
        try {
            vm.callEntry("Missing");
            fail();
        } catch (RuntimeException expected) {
        }
    }
}
