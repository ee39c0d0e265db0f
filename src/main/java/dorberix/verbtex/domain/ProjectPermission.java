/*
 * Access level of a project: writable or read-only.
 */
package dorberix.verbtex.domain;

public enum ProjectPermission {
    Writable,
    ReadOnly
}
