/*
 * Splits a telop at divideTime into two back-to-back telops. The original is shortened to end at
 * the split, and a clone covers the rest. exec updates the original's model and timeline bar, then
 * adds the clone to the activity, timeline and renderer and makes it current. undo lengthens the
 * original by the clone's duration and removes the clone. The clone is kept in addedTelop, so a
 * redo reuses it.
 */
package com.pelvilia.model.telop;

import android.graphics.Bitmap;

import com.jalnevo.util.Logger;
import com.calnotor.view.TextDecorationView;
import com.pelvilia.model.Telop;
import com.bellatra.theta.movie.TelopModel;

public class DivideCommand extends TelopEditHistoryStack.CommandBase implements TelopEditHistoryStack.Command {

    private static final Logger LOG = new Logger(DivideCommand.class.getSimpleName());

    private Telop addedTelop;
    /**
     * An absolute time in the same units as getStart and getDuration, not an offset into the
     * telop.
     */
    private int divideTime;

    public DivideCommand(Telop telop, int divideTime) {
        super(telop);
        this.divideTime = divideTime;
    }

    @Override
    public void exec() {
        TelopEditHistoryStack instance = TelopEditHistoryStack.getInstance();

        // On a redo, undo has already given the original its full duration back, so the arithmetic
        // below yields the same split again.
        Telop dividedTelop = addedTelop;
        if(dividedTelop == null) {
            dividedTelop = telop.clone();
        }

        int start = telop.getStart();
        int duration = telop.getDuration();

        // With start 1000, duration 3000 and divideTime 1800, the clone starts at 1800 and lasts
        // 3000 - (1800 - 1000) = 2200.
        dividedTelop.setStart(divideTime);
        dividedTelop.setDuration(duration - (divideTime - start));

        // The original keeps start 1000 and gets 3000 - 2200 = 800, so it ends at 1800, exactly
        // where the clone begins.
        telop.setDuration(duration - dividedTelop.getDuration());

        // The model's times are copied from the telop so that the renderer plays the shortened
        // span.
        TelopModel telopModel = telop.getTelopModel();
        if (telopModel != null) {
            telopModel.setStart(telop.getStart());
            telopModel.setDuration(telop.getDuration());
        }
        instance.videoTelopTimelineView.updateTelopBar(telop);

        instance.activity.addTelop(dividedTelop);
        instance.videoTelopTimelineView.addTelop(dividedTelop);

        instance.videoTelopEditState.setCurrentTelop(dividedTelop);
        Bitmap bitmap= TextDecorationView.createBitmap(dividedTelop.getTextStamp());

        TelopModel dividedTelopModel = dividedTelop.getTelopModel();

        if(dividedTelopModel==null){
            dividedTelopModel = dividedTelop.createTelopModel(bitmap);
            dividedTelop.setTelopModel(dividedTelopModel);
        }
        dividedTelop.updateTelopModel(dividedTelopModel, bitmap);
        instance.activity.renderer.addTelop(dividedTelopModel);

        addedTelop = dividedTelop;
    }

    @Override
    public void undo() {

        if(addedTelop == null) {
            return;
        }

        // 800 + 2200 brings the original back to 3000. Its start was never changed, so only the
        // duration needs restoring.
        telop.setDuration(telop.getDuration() + addedTelop.getDuration());

        TelopModel telopModel = telop.getTelopModel();
        if (telopModel != null) {
            telopModel.setStart(telop.getStart());
            telopModel.setDuration(telop.getDuration());
        }

        TelopEditHistoryStack instance = TelopEditHistoryStack.getInstance();
        instance.videoTelopTimelineView.updateTelopBar(telop);

        instance.activity.removeTelop(addedTelop);
        instance.videoTelopTimelineView.deleteTelop(addedTelop);

        TelopModel dividedTelopModel = addedTelop.getTelopModel();
        if (dividedTelopModel != null) {
            instance.activity.renderer.deleteTelop(dividedTelopModel.getId());
        }

        // Selection returns to the original, which exec had replaced with the clone.
        instance.videoTelopEditState.setCurrentTelop(telop);
    }

    public Telop getAddedTelop() {
        return addedTelop;
    }
}
