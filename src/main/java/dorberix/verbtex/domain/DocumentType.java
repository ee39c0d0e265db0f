/*
 * Lists the six kinds of document the domain code tells apart.
 */
package dorberix.verbtex.domain;

public enum DocumentType {
    Tex,
    Bib,
    Resource,
    M,
    R,
    Julia
}
