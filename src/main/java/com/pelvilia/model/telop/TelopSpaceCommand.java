/*
 * Sets a telop's text spacing and redraws it in the decoration view and, when present, in its
 * movie model.
 */
package com.pelvilia.model.telop;

import android.graphics.Bitmap;

import com.jalnevo.util.Logger;
import com.pelvilia.model.Telop;
import com.bellatra.theta.movie.TelopModel;

public class TelopSpaceCommand extends TelopEditHistoryStack.CommandBase implements TelopEditHistoryStack.Command {
    private static final Logger LOG = new Logger(TelopSpaceCommand.class.getSimpleName());

    private int oldTextSpace;
    private int newTextSpace;

    public TelopSpaceCommand(Telop t, int space) {
        super(t);

        // exec applies the spacing the telop has when this command is built, and undo applies the
        // space argument.
        oldTextSpace = space;
        newTextSpace = telop.getTextSpace();
    }

    @Override
    public void exec() {
        TelopEditHistoryStack st = TelopEditHistoryStack.getInstance();

        telop.setTextSpace(newTextSpace);

        st.videoTelopEditState.setCurrentTelop(telop);

        // Unlike the font and style commands there is no updateTextStamp call; the redraw follows
        // setCurrentTelop and the stamp bitmap is read afterwards.
        st.textDecorationView.makeBitmap();
        Bitmap bitmap = telop.getTextStamp().getBitmap();

        TelopModel tm = telop.getTelopModel();
        // Without a movie model only the editor view changes.
        if (tm != null) {
            tm.setBitmap(bitmap);
        }
    }

    @Override
    public void undo() {
        TelopEditHistoryStack st = TelopEditHistoryStack.getInstance();

        telop.setTextSpace(oldTextSpace);

        st.videoTelopEditState.setCurrentTelop(telop);

        st.videoTelopEditState.setCurrentTelop(telop);

        st.textDecorationView.makeBitmap();
        Bitmap bitmap = telop.getTextStamp().getBitmap();

        TelopModel tm = telop.getTelopModel();
        if (tm != null) {
            tm.setBitmap(bitmap);
        }

    }

}
