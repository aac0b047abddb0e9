/*
 * Keeps undo/redo history for telop edits as Command objects, plus a log of every exec, undo and
 * redo, so that an edit session can be cancelled back to its start. Callers run changes through
 * execCommand, undo and redo on the single shared instance. Each of these copies both stacks first
 * and then pushes an ExecuteInfo onto execList. editStart marks the log size, and editCancel pops
 * and reverses entries down to that mark, restoring the saved stacks each time. Commands reach the
 * activity and views through fields set by setupEdit, so it must run before any command executes.
 */
package com.pelvilia.model.telop;

import com.jalnevo.util.Logger;
import com.calnotor.view.TextDecorationView;
import com.pelvilia.activity.VideoEditMainActivity;
import com.pelvilia.edit.VideoTelopEditState;
import com.pelvilia.model.Telop;
import com.pelvilia.view.VideoTelopTimelineView;

import java.util.Stack;

public class TelopEditHistoryStack {
    private static final Logger LOG = new Logger(TelopEditHistoryStack.class.getSimpleName());
    private static final TelopEditHistoryStack sSingleton = new TelopEditHistoryStack();
    private final Stack<Command> undoStack = new Stack<>();
    private final Stack<Command> redoStack = new Stack<>();
    private final Stack<ExecuteInfo> execList = new Stack<>();

    /**
     * Size of execList when editStart last ran; editCancel rolls back down to it and isEdited
     * compares against it, while clear() leaves it unchanged.
     */
    private int startCount = 0;

    public static TelopEditHistoryStack getInstance() {
        return sSingleton;
    }

    public void editStart() {
        startCount = execList.size();
        LOG.i(String.format("editStart() %d", startCount));
    }

    public void editCancel() {
        LOG.i(String.format("editCancel() start:%d now:%d", startCount, execList.size()));

        if (execList.empty()) {
            return;
        }
        // Roll back every operation recorded since editStart()
        while (execList.size() > startCount) {
            // With startCount 2 and five logged entries this loop makes three rollBack calls,
            // ending at size 2; a false result stops it early instead of looping forever.
            if (!rollBack()) {
                LOG.d(String.format("editCancel() error start:%d now:%d", startCount, execList.size()));
                return;
            }
        }
        LOG.d(String.format("editCancel() end start:%d now:%d", startCount, execList.size()));
    }

    public boolean isEdited() {
        // True once any exec, undo or redo has been logged since editStart, even if a later undo
        // brought the telop back to how it looked.
        return startCount != execList.size();
    }

    // Reverts the latest recorded operation and restores the stacks saved before it
    private boolean rollBack() {
        if (execList.empty()) {
            return false;
        }
        // The entry is popped before the checks below, so a failed check still drops it from the
        // log.
        ExecuteInfo ei = execList.pop();
        LOG.i(String.format("rollBack() id: %d", ei.command.getId()));

        if (ei.execType == ExecType.Undo) {
            // An undo left its command on top of redoStack, so that must still hold; reversing an
            // undo means running exec again.
            if (redoStack.peek() != ei.command) return false;
            ei.command.exec();

            // Replacing both stacks with the copies saved before the operation also brings back
            // redo entries that an Exec cleared.
            undoStack.clear();
            undoStack.addAll(ei.undoStack);
            redoStack.clear();
            redoStack.addAll(ei.redoStack);

        } else {
            // Exec and Redo both leave the command on top of undoStack, so they are reversed with
            // undo().
            if (undoStack.peek() != ei.command) return false;
            ei.command.undo();

            undoStack.clear();
            undoStack.addAll(ei.undoStack);
            redoStack.clear();
            redoStack.addAll(ei.redoStack);
        }
        return true;
    }

    private enum ExecType {
        Exec,
        Undo,
        Redo
    }

    /**
     * One log entry: the command, how it was applied, and copies of both stacks as they were just
     * before it ran.
     */
    private static class ExecuteInfo {
        Command command;
        ExecType execType;
        Stack<Command> undoStack;
        Stack<Command> redoStack;

        ExecuteInfo(Command c, ExecType t, Stack<Command> us, Stack<Command> rs) {
            this.command = c;
            this.execType = t;
            this.undoStack = us;
            this.redoStack = rs;
        }
    }

    /**
     * Read directly by the command classes in this package during exec and undo; null until
     * setupEdit runs and again after endEdit, so commands run outside that window would throw
     * NullPointerException.
     */
    VideoEditMainActivity activity;
    TextDecorationView textDecorationView;
    VideoTelopTimelineView videoTelopTimelineView;
    VideoTelopEditState videoTelopEditState;

    public void setupEdit(VideoEditMainActivity a, TextDecorationView tv, VideoTelopTimelineView vtv, VideoTelopEditState vts) {
        activity = a;
        textDecorationView = tv;
        videoTelopTimelineView = vtv;
        videoTelopEditState = vts;
    }

    public void endEdit() {
        activity = null;
        textDecorationView = null;
        videoTelopTimelineView = null;
        videoTelopEditState = null;
    }

    public void clear() {
        LOG.i("clear()");
        undoStack.clear();
        redoStack.clear();
        execList.clear();
    }

    public void clearRedo() {
        redoStack.clear();
    }

    /**
     * These push and pop helpers do not write to execList, so changes made through them alone are
     * invisible to editCancel.
     */
    public void pushUndo(Command c) {
        undoStack.push(c);
    }

    /**
     * Stack.pop throws EmptyStackException on an empty stack; undo() checks isUndoEmpty first.
     */
    public Command popUndo() {
        return undoStack.pop();
    }

    public boolean isUndoEmpty() {
        return undoStack.empty();
    }

    public int getUndoStackSize() {
        return undoStack.size();
    }

    public void pushRedo(Command c) {
        redoStack.push(c);
    }

    public Command popRedo() {
        return redoStack.pop();
    }

    public boolean isRedoEmpty() {
        return redoStack.empty();
    }

    public int getRedoStackSize() {
        return redoStack.size();
    }


    public void execCommand(Command command) {
        LOG.i(String.format("execCommand() %s id: %d", command.getClass().getSimpleName(), command.getId()));

        // Shallow copies taken before the command runs: the Command objects are shared and only
        // the stack order is saved; clone returns Object, hence the cast.
        Stack<Command> undoStack = (Stack<Command>) this.undoStack.clone();
        Stack<Command> redoStack = (Stack<Command>) this.redoStack.clone();

        execCommand(command, true);
        execList.push(new ExecuteInfo(command, ExecType.Exec, undoStack, redoStack));

    }

    /**
     * cancelRedo is true for a new command because a fresh change drops the redo branch; redo()
     * passes false so the remaining redo entries stay.
     */
    private void execCommand(Command command, boolean cancelRedo) {
        command.exec();
        pushUndo(command);

        if (cancelRedo) {
            clearRedo();
        }
    }

    public void undo() {
        if (isUndoEmpty()) {
            return;
        }

        // Copied before popping so that rollBack can restore the exact order seen before this
        // undo.
        Stack<Command> uStack = (Stack<Command>) undoStack.clone();
        Stack<Command> rStack = (Stack<Command>) redoStack.clone();

        Command command = popUndo();
        LOG.i(String.format("undo() %s id: %d", command.getClass().getSimpleName(), command.getId()));
        command.undo();
        pushRedo(command);

        execList.push(new ExecuteInfo(command, ExecType.Undo, uStack, rStack));
    }

    public void redo() {
        if (isRedoEmpty()) {
            return;
        }

        Stack<Command> uStack = (Stack<Command>) undoStack.clone();
        Stack<Command> rStack = (Stack<Command>) redoStack.clone();

        Command command = popRedo();
        LOG.i(String.format("redo() %s id: %d", command.getClass().getSimpleName(), command.getId()));
        // Reuses the exec path without clearing redoStack, so the command returns to undoStack and
        // the rest of the redo chain survives.
        execCommand(command, false);

        execList.push(new ExecuteInfo(command, ExecType.Redo, uStack, rStack));
    }

    public interface Command {
        void exec();
        void undo();
        int getId();
    }

    /**
     * The static counter is shared by every subclass, so ids run 1, 2, 3 in construction order
     * across all command types; telop is the object the command changes.
     */
    public static class CommandBase {
        private static int _counter;

        protected int id;

        protected Telop telop;

        CommandBase(Telop t) {
            _counter++;
            id = _counter;
            telop = t;
        }

        public int getId() {
            return id;
        }

    }
}
