/*
 * Changes a telop's start and duration, and switches between the old and new values on exec and
 * undo. The old values are read from the telop when the command is constructed, so it has to be
 * built before the telop is changed. Both directions copy the times into the telop's model, if it
 * has one, and redraw the telop's bar on the timeline.
 */
package com.pelvilia.model.telop;

import com.jalnevo.util.Logger;
import com.pelvilia.model.Telop;
import com.bellatra.theta.movie.TelopModel;

public class DurationTimeCommand extends TelopEditHistoryStack.CommandBase implements TelopEditHistoryStack.Command {

    private static final Logger LOG = new Logger(DurationTimeCommand.class.getSimpleName());

    private int oldStartTime;
    private int oldDurationTime;
    private int newStartTime;
    private int newDurationTime;


    public DurationTimeCommand(Telop telop, int newStartTime, int newDurationTime) {
        super(telop);
        this.oldStartTime = telop.getStart();
        this.oldDurationTime = telop.getDuration();
        this.newStartTime = newStartTime;
        this.newDurationTime = newDurationTime;
    }

    @Override
    public void exec() {
        TelopEditHistoryStack instance = TelopEditHistoryStack.getInstance();

        telop.setStart(this.newStartTime);
        telop.setDuration(this.newDurationTime);
        TelopModel telopModel = telop.getTelopModel();
        if (telopModel != null) {
            // The model is fed from the telop's getters rather than from the fields, so it gets
            // whatever values the setters stored.
            telopModel.setStart(telop.getStart());
            telopModel.setDuration(telop.getDuration());
        }
        instance.videoTelopTimelineView.updateTelopBar(telop);
    }

    @Override
    public void undo() {
        TelopEditHistoryStack instance = TelopEditHistoryStack.getInstance();

        // Restores both values captured in the constructor, then syncs the model and the bar
        // exactly as exec does.
        telop.setStart(this.oldStartTime);
        telop.setDuration(this.oldDurationTime);
        TelopModel telopModel = telop.getTelopModel();
        if (telopModel != null) {
            telopModel.setStart(telop.getStart());
            telopModel.setDuration(telop.getDuration());
        }
        instance.videoTelopTimelineView.updateTelopBar(telop);
    }


}
