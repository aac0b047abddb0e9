package api.ricoh.sv_glcore.eventlistener;

import android.graphics.Bitmap;

/**
 * リトルプラネット画像生成イベントリスナー画像を出力後、イベント処理を行う画像の変換処理のバックグラウンド処理終了後のUIスレッド実行に利用する。
 */
public abstract class OnGenerateLittlePlanetListener {

    /**
     * 画像変換終了時に呼ばれる。
     */
    public abstract void onCreate(String filePath, Bitmap thumbnail);
}
