/*
 * Declares an interface with no methods, usable only as a marker type.
 */
package api.ricoh.sv_glcore;

public interface SVMovieEdit {
}
