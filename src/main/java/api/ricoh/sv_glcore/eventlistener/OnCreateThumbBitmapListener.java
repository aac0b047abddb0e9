package api.ricoh.sv_glcore.eventlistener;

import android.graphics.Bitmap;

/**
 * 縮小画像イベントリスナー画像を出力後、イベント処理を行う画像の縮小処理のバックグラウンド処理終了後のUIスレッド実行に利用する。
 */
public abstract class OnCreateThumbBitmapListener {

    /**
     * 縮小画像生成終了時に呼ばれる。
     */
    public abstract void onCreate(Bitmap thumbnail);
}
