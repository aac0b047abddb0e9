/*
 * Removes a telop from the activity, the timeline view and the renderer, and puts it back at its
 * former position on undo. exec records the telop's index before removing it, and undo reinserts
 * the telop at that index in both the activity and the timeline.
 */
package com.pelvilia.model.telop;

import com.jalnevo.util.Logger;
import com.pelvilia.model.Telop;
import com.bellatra.theta.movie.TelopModel;

public class DeleteCommand extends TelopEditHistoryStack.CommandBase implements TelopEditHistoryStack.Command {

    private static final Logger LOG = new Logger(DeleteCommand.class.getSimpleName());

    /**
     * Filled by exec. An undo with no earlier exec passes index 0.
     */
    private int deleteIndex;

    public DeleteCommand(Telop telop) {
        super(telop);
    }

    @Override
    public void exec() {
        TelopEditHistoryStack instance = TelopEditHistoryStack.getInstance();

        // This is read before removeTelop, because after the removal the telop no longer sits at
        // its old position.
        deleteIndex = instance.activity.getTelopIndex(telop);
        instance.activity.removeTelop(telop);
        instance.videoTelopTimelineView.deleteTelop(telop);

        TelopModel telopModel = telop.getTelopModel();
        if (telopModel != null) {
            instance.activity.renderer.deleteTelop(telopModel.getId());
        }
        if (telop == instance.videoTelopEditState.getCurrentTelop()) {
            instance.videoTelopEditState.setCurrentTelop(null);
        }
    }

    @Override
    public void undo() {
        TelopEditHistoryStack instance = TelopEditHistoryStack.getInstance();

        instance.activity.addTelop(telop, deleteIndex);
        instance.videoTelopTimelineView.addTelop(telop, deleteIndex);

        TelopModel telopModel = telop.getTelopModel();
        // A telop that had no model is restored to the lists only and is not sent to the renderer.
        if (telopModel != null) {
            instance.activity.renderer.addTelop(telopModel);
        }
    }

}
