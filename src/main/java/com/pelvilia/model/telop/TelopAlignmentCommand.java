/*
 * Changes a telop's text alignment and restores the previous one on undo. The original alignment
 * is read at construction. Both directions set an alignment, rebuild the text stamp, make the
 * telop current and have the shared text decoration view redraw, then pass the stamp's bitmap to
 * the telop's model and the renderer.
 */
package com.pelvilia.model.telop;

import android.graphics.Bitmap;

import com.jalnevo.util.Logger;
import com.calnotor.model.TextStamp;
import com.pelvilia.model.Telop;
import com.bellatra.theta.movie.TelopModel;

public class TelopAlignmentCommand extends TelopEditHistoryStack.CommandBase implements TelopEditHistoryStack.Command {
    private static final Logger LOG = new Logger(TelopAlignmentCommand.class.getSimpleName());

    /**
     * Captured once in the constructor, so a command built after the alignment has already changed
     * would undo to that same alignment.
     */
    private TextStamp.TextAlignment originalTextAlignment;
    private TextStamp.TextAlignment nextTelopAlignment;

    public TelopAlignmentCommand(Telop telop, TextStamp.TextAlignment nextTelopAlignment) {
        super(telop);
        this.nextTelopAlignment = nextTelopAlignment;

        this.originalTextAlignment = telop.getTextAlignment();
    }

    @Override
    public void exec() {
        LOG.i(String.format("exec %s %s -> %s", telop.getTextStamp().getTextString(), telop.getTextStyle().toString(), nextTelopAlignment.toString()));
        TelopEditHistoryStack instance = TelopEditHistoryStack.getInstance();

        telop.setTextAlignment(nextTelopAlignment);
        TextStamp textStamp = telop.getTextStamp();

        // The alignment is set before updateTextStamp so that the rebuilt stamp carries it.
        telop.updateTextStamp(textStamp);
        instance.videoTelopEditState.setCurrentTelop(telop);
        instance.textDecorationView.makeBitmap();

        // The bitmap is read from the stamp only after setCurrentTelop and makeBitmap have run.
        // Reading it earlier would pick up whatever bitmap the stamp held before.
        Bitmap bitmap=textStamp.getBitmap();
        TelopModel telopModel = telop.getTelopModel();
        // A telop without a model only has its stamp updated. As in the color commands, the
        // renderer is told after the bitmap swap so that the new alignment is shown.
        if(telopModel != null) {
            telopModel.setBitmap(bitmap);
            instance.activity.renderer.updateTelop(telopModel);
        }
    }

    @Override
    public void undo() {
        LOG.i(String.format("undo %s %s -> %s", telop.getTextStamp().getTextString(), nextTelopAlignment.toString(), originalTextAlignment.toString()));
        TelopEditHistoryStack instance = TelopEditHistoryStack.getInstance();

        // This mirrors exec with originalTextAlignment, in the same order of stamp update,
        // selection, redraw and renderer update.
        telop.setTextAlignment(originalTextAlignment);
        TextStamp textStamp = telop.getTextStamp();

        telop.updateTextStamp(textStamp);
        instance.videoTelopEditState.setCurrentTelop(telop);

        instance.videoTelopEditState.setCurrentTelop(telop);
        instance.textDecorationView.makeBitmap();

        Bitmap bitmap=textStamp.getBitmap();
        TelopModel telopModel = telop.getTelopModel();
        if(telopModel != null) {
            telopModel.setBitmap(bitmap);
            instance.activity.renderer.updateTelop(telopModel);
        }
    }
}
