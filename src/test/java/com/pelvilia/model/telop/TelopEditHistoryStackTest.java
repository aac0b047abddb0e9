/*
 * Exercises the singleton TelopEditHistoryStack with commands that log "+name" on exec and "-name"
 * on undo, so the log shows the order in which the stack runs them. The stack is shared through
 * getInstance, so the test clears it before and after use.
 */
package com.pelvilia.model.telop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The caption edit history: undo, redo, and cancelling an edit session. */
public class TelopEditHistoryStackTest {

    private final List<String> log = new ArrayList<>();

    private TelopEditHistoryStack.Command command(final String name) {
        return new TelopEditHistoryStack.Command() {
            @Override public void exec() { log.add("+" + name); }
            @Override public void undo() { log.add("-" + name); }
            @Override public int getId() { return name.hashCode(); }
        };
    }

    @Test
    public void cancellingAnEditRollsBackEveryStepSinceItsStart() {
        TelopEditHistoryStack stack = TelopEditHistoryStack.getInstance();
        stack.clear();
        stack.execCommand(command("before"));
        stack.editStart();
        stack.execCommand(command("a"));
        stack.execCommand(command("b"));
        stack.undo();
        assertEquals(2, stack.getUndoStackSize());
        assertEquals(1, stack.getRedoStackSize());
        // The undo stack now holds before, a and c.
        stack.execCommand(command("c"));                 // a new step drops the redo history
        assertTrue(stack.isRedoEmpty());
        stack.redo();                                    // nothing left to redo
        assertTrue(stack.isEdited());

        // The log is cleared so that only the calls made by editCancel are compared.
        log.clear();
        stack.editCancel();
        // editCancel inverts each operation since editStart in reverse order. The run was +a, +b,
        // -b, +c, so the cancel gives -c, re-executes b to invert the undo, then -b and -a.
        assertEquals(List.of("-c", "+b", "-b", "-a"), log);
        assertFalse(stack.isEdited());
        assertEquals(1, stack.getUndoStackSize());       // only the step from before the edit
        assertTrue(stack.isRedoEmpty());
        stack.clear();
    }
}
