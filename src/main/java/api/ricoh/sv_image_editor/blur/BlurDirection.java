/*
 * Names the two blur axes, X and Y, tagged with integer ids 0 and 1.
 */
package api.ricoh.sv_image_editor.blur;

public enum BlurDirection {
    Xblur(0),
    Yblur(1);
    BlurDirection(int id){
        this.id = id;
    }
    private int id;
}
