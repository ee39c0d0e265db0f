/*
 * One-method callback receiving four floats: x, y, w and h.
 */
package dorberix.verbnox;

public interface ICallbackDrawRect {
    void execute(float x, float y, float w, float h);
}
