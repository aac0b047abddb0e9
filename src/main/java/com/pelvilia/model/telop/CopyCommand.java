/*
 * Duplicates a telop and adds the copy to the activity, the timeline view and the renderer; undo
 * removes only the copy. The clone is made on the first exec and kept in addedTelop, so a redo
 * adds the very same copy again rather than a new clone, and getAddedTelop hands it to callers.
 * Undo then makes the source telop current again.
 */
package com.pelvilia.model.telop;

import android.graphics.Bitmap;

import com.jalnevo.util.Logger;
import com.calnotor.view.TextDecorationView;
import com.pelvilia.model.Telop;
import com.bellatra.theta.movie.TelopModel;

public class CopyCommand extends TelopEditHistoryStack.CommandBase implements TelopEditHistoryStack.Command {

    private static final Logger LOG = new Logger(CopyCommand.class.getSimpleName());
    /**
     * Null until exec first runs. After that it holds the copy that every later exec and undo acts
     * on.
     */
    private Telop addedTelop;

    public CopyCommand(Telop telop) {
        super(telop);
    }

    @Override
    public void exec() {
        TelopEditHistoryStack instance = TelopEditHistoryStack.getInstance();

        Telop copiedTelop = addedTelop;
        if(copiedTelop == null) {
            copiedTelop = telop.clone();
        }

        instance.activity.addTelop(copiedTelop);
        instance.videoTelopTimelineView.addTelop(copiedTelop);

        instance.videoTelopEditState.setCurrentTelop(copiedTelop);
        Bitmap bitmap = TextDecorationView.createBitmap(copiedTelop.getTextStamp());

        TelopModel telopModel = copiedTelop.getTelopModel();
        if(telopModel == null) {
            telopModel = copiedTelop.createTelopModel(bitmap);
            copiedTelop.setTelopModel(telopModel);
        }
        // The model is refreshed with the new bitmap before the renderer receives it.
        copiedTelop.updateTelopModel(telopModel, bitmap);
        instance.activity.renderer.addTelop(telopModel);


        addedTelop = copiedTelop;
    }

    @Override
    public void undo() {

        // An undo before any exec has no copy to remove, so it does nothing.
        if(addedTelop == null) {
            return;
        }

        TelopEditHistoryStack instance = TelopEditHistoryStack.getInstance();
        instance.activity.removeTelop(addedTelop);
        instance.videoTelopTimelineView.deleteTelop(addedTelop);

        TelopModel telopModel = addedTelop.getTelopModel();
        if (telopModel != null) {
            instance.activity.renderer.deleteTelop(telopModel.getId());
        }
        instance.videoTelopEditState.setCurrentTelop(telop);
    }

    public Telop getAddedTelop() {
        return addedTelop;
    }
}
