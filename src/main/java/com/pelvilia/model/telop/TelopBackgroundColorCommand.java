/*
 * Changes a telop's text background color and restores the old color on undo. The old color is
 * read in the constructor. exec and undo each set a color, rebuild the text stamp, make the telop
 * current, invalidate and redraw the text decoration view, and pass the stamp's bitmap to the
 * telop's model and the renderer when a model exists.
 */
package com.pelvilia.model.telop;

import android.graphics.Bitmap;

import com.jalnevo.util.Logger;
import com.calnotor.model.TextStamp;
import com.pelvilia.model.Telop;
import com.bellatra.theta.movie.TelopModel;

/**
 * テロップ背景色の変更に対するhistoryStackクラス
 */
public class TelopBackgroundColorCommand extends TelopEditHistoryStack.CommandBase implements TelopEditHistoryStack.Command {
    private static final Logger LOG = new Logger(TelopBackgroundColorCommand.class.getSimpleName());

    /**
     * Package-private and assigned only in the constructor. exec applies color, and undo applies
     * originalColor.
     */
    int originalColor;
    int color;

    public TelopBackgroundColorCommand(Telop telop, int color) {
        super(telop);
        originalColor = telop.getTextBackgroundColor();
        this.color = color;
    }

    @Override
    public void exec() {
        LOG.i(String.format("exec %s %d -> %d", telop.getTextStamp().getTextString(), originalColor, color));
        TelopEditHistoryStack instance = TelopEditHistoryStack.getInstance();
        instance.videoTelopEditState.getCurrentTelop();

        // The color is set before updateTextStamp so that the rebuilt stamp carries it.
        telop.setTextBackgroundColor(color);
        TextStamp textStamp = telop.getTextStamp();
        telop.updateTextStamp(textStamp);
        instance.videoTelopEditState.setCurrentTelop(telop);
        instance.textDecorationView.invalidate();
        instance.textDecorationView.makeBitmap();

        // This is read after makeBitmap, so the model gets the image drawn after the color change.
        Bitmap bitmap=textStamp.getBitmap();
        TelopModel telopModel = telop.getTelopModel();
        // A telop without a model changes only in its stamp and the decoration view, and nothing
        // is sent to the renderer.
        if(telopModel != null) {
            telopModel.setBitmap(bitmap);
            instance.activity.renderer.updateTelop(telopModel);
        }

    }

    @Override
    public void undo() {
        LOG.i(String.format("undo %s %d -> %d", telop.getTextStamp().getTextString(), color, originalColor));
        TelopEditHistoryStack instance = TelopEditHistoryStack.getInstance();
        instance.videoTelopEditState.getCurrentTelop();

        // Runs the same steps as exec with originalColor, so exec and undo can alternate any
        // number of times.
        telop.setTextBackgroundColor(originalColor);
        TextStamp textStamp = telop.getTextStamp();

        telop.updateTextStamp(textStamp);
        instance.videoTelopEditState.setCurrentTelop(telop);
        instance.textDecorationView.invalidate();
        instance.textDecorationView.makeBitmap();

        Bitmap bitmap=textStamp.getBitmap();
        TelopModel telopModel = telop.getTelopModel();
        if(telopModel != null) {
            telopModel.setBitmap(bitmap);
            instance.activity.renderer.updateTelop(telopModel);
        }

    }
}
