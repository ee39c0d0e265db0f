/*
 * Engine types a request can target, with none as the default in most request classes.
 */
package dorberix.verbtex.backend.model;

public enum VelaraGenerateEngineType {
    none,
    latex,
    octave,
    r,
    julia
}
