/*
 * Moves a telop between two whole snapshots: one passed in by the caller and used by undo, and one
 * cloned from the telop at construction and used by exec. Each direction refreshes the text stamp,
 * the timeline bar and a fresh bitmap, and, if the telop has a movie model, updates that model and
 * the renderer.
 */
package com.pelvilia.model.telop;

import android.graphics.Bitmap;

import com.jalnevo.util.Logger;
import com.calnotor.model.TextStamp;
import com.calnotor.view.TextDecorationView;
import com.pelvilia.model.Telop;
import com.bellatra.theta.movie.TelopModel;

public class TelopTextCommand extends TelopEditHistoryStack.CommandBase implements TelopEditHistoryStack.Command {
    private static final Logger LOG = new Logger(TelopTextCommand.class.getSimpleName());

    private String oldText;
    private String newText;

    private Telop beforeTelopInfo = null;
    private Telop nextTelopInfo = null;

    public TelopTextCommand(Telop t, String s, Telop bt) {
        super(t);

        oldText = t.getText();
        newText = s;

        beforeTelopInfo = bt;
        // Cloned when the command is built, so it holds the telop's state at that moment; exec
        // passes the live telop to copy() on it.
        nextTelopInfo = telop.clone();
    }

    @Override
    public void exec() {
        // oldText and newText play no part here; all state comes from the snapshot.
        nextTelopInfo.copy(telop);

        TextStamp textStamp = telop.getTextStamp();
        telop.updateTextStamp(textStamp);

        TelopEditHistoryStack st = TelopEditHistoryStack.getInstance();
        st.videoTelopTimelineView.updateTelopBar(telop);

        // Built with the static createBitmap from the stamp, not with the shared view's
        // makeBitmap, so this command never changes the edit state's current telop.
        Bitmap bitmap = TextDecorationView.createBitmap(textStamp);

        TelopModel tm = telop.getTelopModel();
        if (tm != null) {
            // Rebuilds the model with the new bitmap and then has the activity's renderer refresh
            // it; activity must have been supplied by setupEdit.
            telop.updateTelopModel(telop.getTelopModel(), bitmap);
            st.activity.renderer.updateTelop(tm);
        }

        LOG.d(String.format("exec size: %s", telop.getSize().toString()));
    }

    @Override
    public void undo() {
        // Undo relies on the caller-supplied snapshot, which must not be null.
        beforeTelopInfo.copy(telop);

        TextStamp textStamp = telop.getTextStamp();
        telop.updateTextStamp(textStamp);

        TelopEditHistoryStack st = TelopEditHistoryStack.getInstance();
        st.videoTelopTimelineView.updateTelopBar(telop);

        Bitmap bitmap = TextDecorationView.createBitmap(textStamp);

        TelopModel tm = telop.getTelopModel();
        if (tm != null) {
            telop.updateTelopModel(telop.getTelopModel(), bitmap);
            st.activity.renderer.updateTelop(tm);
        }

        LOG.d(String.format("undo size: %s", telop.getSize().toString()));

    }
}
