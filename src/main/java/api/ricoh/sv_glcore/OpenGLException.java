/*
 * Checked exception that GLResult throws when OpenGL reports errors.
 */
package api.ricoh.sv_glcore;

public class OpenGLException extends Exception {
    public OpenGLException(Exception e) {
        super(e);
    }

    public OpenGLException(String message) {
        super(message);
    }
}
