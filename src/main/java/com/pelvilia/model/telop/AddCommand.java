/*
 * Adds a telop to the activity, the timeline view and the renderer, and undoes that by removing it
 * from all three. Both methods reach those targets through the TelopEditHistoryStack singleton and
 * act on the telop held by CommandBase. exec makes the telop current, while undo clears the
 * current selection only when it still points at this telop.
 */
package com.pelvilia.model.telop;

import android.graphics.Bitmap;

import com.jalnevo.util.Logger;
import com.calnotor.model.TextStamp;
import com.calnotor.view.TextDecorationView;
import com.pelvilia.model.Telop;
import com.bellatra.theta.movie.TelopModel;

public class AddCommand extends TelopEditHistoryStack.CommandBase implements TelopEditHistoryStack.Command {

    private static final Logger LOG = new Logger(AddCommand.class.getSimpleName());

    public AddCommand(Telop telop) {
        super(telop);
    }

    @Override
    public void exec() {
        TelopEditHistoryStack instance = TelopEditHistoryStack.getInstance();
        instance.activity.addTelop(telop);
        instance.videoTelopTimelineView.addTelop(telop);

        instance.videoTelopEditState.setCurrentTelop(telop);

        TextStamp textStamp = telop.getTextStamp();
        Bitmap bitmap = TextDecorationView.createBitmap(textStamp);

        TelopModel telopModel = telop.getTelopModel();
        // A model is created only when the telop has none yet. On a redo after undo, the telop
        // keeps its model, so the renderer gets back the same model whose id undo deleted.
        if(telopModel == null) {
            telopModel = telop.createTelopModel(textStamp.getBitmap());
            telop.setTelopModel(telopModel);
        }
        instance.activity.renderer.addTelop(telopModel);

        // This runs after the model is handed to the renderer and uses the bitmap drawn from the
        // text stamp above.
        telop.updateTelopModel(telop.getTelopModel(), bitmap);
    }

    @Override
    public void undo() {
        TelopEditHistoryStack instance = TelopEditHistoryStack.getInstance();
        instance.activity.removeTelop(telop);
        instance.videoTelopTimelineView.deleteTelop(telop);

        TelopModel telopModel = telop.getTelopModel();
        if (telopModel != null) {
            instance.activity.renderer.deleteTelop(telopModel.getId());
        }
        if (instance.videoTelopEditState.getCurrentTelop() == telop) {
            instance.videoTelopEditState.setCurrentTelop(null);
        }
    }
}
