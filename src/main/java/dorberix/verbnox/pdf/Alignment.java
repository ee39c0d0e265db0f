/*
 * Three horizontal alignment values: left, center and right.
 */
package dorberix.verbnox.pdf;

public enum Alignment {
    left,
    center,
    right
}
