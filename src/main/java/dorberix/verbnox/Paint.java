/*
 * Plain mutable holder of text size, typeface code and custom font settings.
 */
package dorberix.verbnox;

public class Paint {
    public float textSize = 0f;
    public int typeface = 0;
    public boolean isCustom = false;
    public String fontName = "";
    public String fontPath = "";
}
