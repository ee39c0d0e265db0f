/*
 * The kinds of page content a CanvasItem can hold.
 */
package dorberix.verbnox.proxy;

public enum CanvasType {
    line,
    table,
    image,
    verticalSpace,
    pageBreak
}
