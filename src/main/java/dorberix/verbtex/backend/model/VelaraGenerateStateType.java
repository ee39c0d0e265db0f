/*
 * State types that a generation request can carry.
 */
package dorberix.verbtex.backend.model;

public enum VelaraGenerateStateType {
    undefined,
    local,
    cloud
}
