/*
 * Lists the colour themes a join can use, each pairing a position in the title table with the
 * shader parameters used to render it. None uses plain BoardShader parameters; the others use
 * filter or nostalgic shader parameter sets.
 */
package com.pelvilia.model.videojoin;

import com.jalnevo.opengl.ImageCorrectionItems;
import com.calnotor.R;
import com.bellatra.theta.movie.BoardFilterShader;
import com.bellatra.theta.movie.BoardNostalgicShader;
import com.bellatra.theta.movie.BoardNostalgicShader2;
import com.bellatra.theta.movie.BoardShader;
import com.bellatra.theta.opengl.filter.FilterType;

public enum VideoJoinThemeType {
    None(0,
            new BoardShader.Params()),

    Vivid(1,
            new BoardFilterShader.Params(
                    FilterType.AQUIRA,
                    0.0f, 1.18f, 1.11f, 0.0f,
                    5000.0f, 1.0f, 0.00f
            )),

    Monochrome(2,
            new BoardNostalgicShader.Params(
                    0.11f, 0.11f, 0.10f, 0.3f)),

    Retro(3,
            new BoardNostalgicShader2.Params(
                    FilterType.THETA1,
                    new ImageCorrectionItems(),
                    0.0f,
                    0.22f, 0.08f, 0.05f, 0.21f, 0.21f, 0.3f, 0.41f, 0.49f)),

    ToyCamera(4,
            new BoardNostalgicShader2.Params(
                    FilterType.DELPHINUS,
                    new ImageCorrectionItems(),
                    0.0f,
                    0.15f, 0.14f, 0.06f, 0.20f, 0.21f, 0.3f, 0.41f, 0.50f));

    /**
     * Indexed by each constant's id, so the ids must run 0 to 4 in the same order as these
     * strings; a new theme needs an entry here at its id.
     */
    private static final int[] titleIdArray = {
            R.string.video_join_theme_none,
            R.string.video_join_theme_vivid,
            R.string.video_join_theme_monochrome,
            R.string.video_join_theme_retro,
            R.string.video_join_theme_toy_camera,
    };

    int id;
    BoardShader.Params shaderParams;

    VideoJoinThemeType(int id, BoardShader.Params shaderParams) {
        this.id = id;
        this.shaderParams = shaderParams;
    }

    /**
     * Throws ArrayIndexOutOfBoundsException if an id has no entry in titleIdArray.
     */
    public int getTitleId() {
        return titleIdArray[id];
    }

    /**
     * VideoJoinItem passes these to BoardSnapShot.snapshot to render each theme's preview icon.
     */
    public BoardShader.Params getShaderParams() {
        return shaderParams;
    }
}
