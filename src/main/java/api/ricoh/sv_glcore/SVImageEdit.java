/*
 * An empty interface: implementing it requires no methods.
 */
package api.ricoh.sv_glcore;

public interface SVImageEdit {

}
