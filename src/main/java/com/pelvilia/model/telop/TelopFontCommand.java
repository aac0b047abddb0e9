/*
 * Switches a telop's typeface and back, then rebuilds its text stamp and bitmap so that the editor
 * view and, when present, the movie model show the change. exec and undo take the same steps and
 * differ only in the typeface applied.
 */
package com.pelvilia.model.telop;

import android.graphics.Bitmap;
import android.graphics.Typeface;

import com.jalnevo.util.Logger;
import com.calnotor.model.TextStamp;
import com.pelvilia.model.Telop;
import com.bellatra.theta.movie.TelopModel;

public class TelopFontCommand extends TelopEditHistoryStack.CommandBase implements TelopEditHistoryStack.Command {
    private static final Logger LOG = new Logger(TelopFontCommand.class.getSimpleName());

    private Typeface originalTypeFace;
    private Typeface nextTypeFace;

    public TelopFontCommand(Telop t, Typeface tf) {
        super(t);

        nextTypeFace = tf;
        // Read at construction, so the command must be built before the telop's typeface changes;
        // undo restores this value.
        originalTypeFace = t.getTypeface();
    }

    @Override
    public void exec() {
        LOG.i(String.format("exec %s %s -> %s", telop.getTextStamp().getTextString(), telop.getTypeface().toString(), nextTypeFace.toString()));

        TelopEditHistoryStack st = TelopEditHistoryStack.getInstance();
        // The typeface is set before updateTextStamp so that the stamp is rebuilt with the new
        // face.
        telop.setTypeface(nextTypeFace);

        TextStamp textStamp = telop.getTextStamp();

        telop.updateTextStamp(textStamp);

        st.videoTelopEditState.setCurrentTelop(telop);

        st.textDecorationView.makeBitmap();
        // Read only after makeBitmap has redrawn the decoration view for the current telop.
        Bitmap bitmap = textStamp.getBitmap();

        TelopModel tm = telop.getTelopModel();
        // A telop without a movie model only gets its editor view updated.
        if (tm != null) {
            tm.setBitmap(bitmap);
        }
    }

    @Override
    public void undo() {
        LOG.i(String.format("undo %s %s -> %s", telop.getTextStamp().getTextString(), nextTypeFace.toString(), originalTypeFace.toString()));

        TelopEditHistoryStack st = TelopEditHistoryStack.getInstance();

        telop.setTypeface(originalTypeFace);
        TextStamp textStamp = telop.getTextStamp();
        telop.updateTextStamp(textStamp);

        st.videoTelopEditState.setCurrentTelop(telop);
        st.videoTelopEditState.setCurrentTelop(telop);
        st.textDecorationView.makeBitmap();
        Bitmap bitmap = textStamp.getBitmap();

        TelopModel tm = telop.getTelopModel();
        if (tm != null) {
            tm.setBitmap(bitmap);
        }
    }
}
