/*
 * Switches a telop's text style and back, then rebuilds its text stamp and bitmap so that the
 * editor view and, when present, the movie model show it. exec and undo take the same steps with
 * the two styles swapped.
 */
package com.pelvilia.model.telop;

import android.graphics.Bitmap;

import com.jalnevo.util.Logger;
import com.calnotor.model.TextStamp;
import com.pelvilia.model.Telop;
import com.bellatra.theta.movie.TelopModel;

public class TelopStyleCommand extends TelopEditHistoryStack.CommandBase implements TelopEditHistoryStack.Command {
    private static final Logger LOG = new Logger(TelopStyleCommand.class.getSimpleName());

    private TextStamp.TextStyle originalTextStyle;
    private TextStamp.TextStyle nextTelopStyle;

    public TelopStyleCommand(Telop t, TextStamp.TextStyle nts) {
        super(t);

        nextTelopStyle = nts;
        // Read at construction, so the command must be built before the telop's style changes;
        // undo puts this value back.
        originalTextStyle = t.getTextStyle();
    }

    @Override
    public void exec() {
        LOG.i(String.format("exec %s %s -> %s", telop.getTextStamp().getTextString(), telop.getTextStyle().toString(), nextTelopStyle.toString()));

        TelopEditHistoryStack st = TelopEditHistoryStack.getInstance();
        // The style is set before updateTextStamp so that the rebuilt stamp uses it.
        telop.setTextStyle(nextTelopStyle);

        TextStamp textStamp = telop.getTextStamp();
        telop.updateTextStamp(textStamp);

        st.videoTelopEditState.setCurrentTelop(telop);

        // The decoration view redraws for the telop just made current; the stamp's bitmap is read
        // only after that.
        st.textDecorationView.makeBitmap();
        Bitmap bitmap = textStamp.getBitmap();

        TelopModel tm = telop.getTelopModel();
        // Telops without a movie model skip this step.
        if (tm != null) {
            tm.setBitmap(bitmap);
        }
    }

    @Override
    public void undo() {
        LOG.i(String.format("undo %s %s -> %s", telop.getTextStamp().getTextString(), nextTelopStyle.toString(), originalTextStyle.toString()));

        TelopEditHistoryStack st = TelopEditHistoryStack.getInstance();

        telop.setTextStyle(originalTextStyle);
        TextStamp textStamp = telop.getTextStamp();

        telop.updateTextStamp(textStamp);

        st.videoTelopEditState.setCurrentTelop(telop);

        st.textDecorationView.makeBitmap();
        Bitmap bitmap = textStamp.getBitmap();

        TelopModel tm = telop.getTelopModel();
        if (tm != null) {
            tm.setBitmap(bitmap);
        }
    }
}
