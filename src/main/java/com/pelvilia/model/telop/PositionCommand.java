/*
 * Stores a telop's position change, made before the command is built, and replays it on exec and
 * undo. The constructor takes a snapshot of the earlier state and clones the telop's current
 * state. exec and undo each copy one snapshot onto the live telop, rebuild its text stamp, resize
 * the telop to the freshly drawn bitmap, update its model and make it current.
 */
package com.pelvilia.model.telop;

import android.graphics.Bitmap;

import com.jalnevo.util.Logger;
import com.calnotor.model.TextStamp;
import com.calnotor.view.TextDecorationView;
import com.pelvilia.model.Telop;

public class PositionCommand extends TelopEditHistoryStack.CommandBase implements TelopEditHistoryStack.Command {

    private static final Logger LOG = new Logger(PositionCommand.class.getSimpleName());

    private Telop beforeTelopInfo;
    private Telop nextTelopInfo;

    public PositionCommand(Telop telop, Telop beforeTelopInfo) {
        super(telop);
        this.beforeTelopInfo = beforeTelopInfo;
        // 現在の位置情報はbeforeTelopInfoから変化しているので、変更後の情報として保持する
        this.nextTelopInfo = this.telop.clone();
    }

    @Override
    public void exec() {
        // 変更後の位置情報に変更する
        nextTelopInfo.copy(telop);

        // copy writes into its argument, so the live telop now has the snapshot's values, and the
        // stamp is rebuilt from them.
        TextStamp textStamp = telop.getTextStamp();
        telop.updateTextStamp(textStamp);

        Bitmap bitmap = TextDecorationView.createBitmap(textStamp);
        // The size is taken from the freshly drawn bitmap so that it matches the stamp after the
        // copy.
        telop.setSize(bitmap.getWidth(), bitmap.getHeight());
        telop.updateTelopModel(telop.getTelopModel(), bitmap);

        TelopEditHistoryStack instance = TelopEditHistoryStack.getInstance();
        telop.updateTextStamp(textStamp);
        instance.videoTelopEditState.setCurrentTelop(telop);

        LOG.d(String.format("exec size: %s", telop.getSize().toString()));
    }

    @Override
    public void undo() {
        // 変更前の位置情報に戻す
        beforeTelopInfo.copy(telop);

        // Undo follows the same steps as exec, but starts from the snapshot taken before the edit.
        TextStamp textStamp = telop.getTextStamp();
        telop.updateTextStamp(textStamp);

        Bitmap bitmap = TextDecorationView.createBitmap(textStamp);
        telop.setSize(bitmap.getWidth(), bitmap.getHeight());
        telop.updateTelopModel(telop.getTelopModel(), bitmap);

        TelopEditHistoryStack instance = TelopEditHistoryStack.getInstance();
        telop.updateTextStamp(textStamp);

        instance.videoTelopEditState.setCurrentTelop(telop);
        LOG.d(String.format("undo size: %s", telop.getSize().toString()));
    }


}
