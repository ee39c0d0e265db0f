/*
 * One editor location: a file paired with a line number.
 */
package dorberix.verbtex.frontend.fragment;

public class EditorLocationInfo {
    public String file;
    public int line;
}
