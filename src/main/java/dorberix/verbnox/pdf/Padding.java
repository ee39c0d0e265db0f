/*
 * Left and right padding, built only through create; combined gives their sum, for example 10 and
 * 5 give 15.
 */
package dorberix.verbnox.pdf;

public class Padding {
    public float left;
    public float right;

    private Padding(float left, float right) {
        this.left = left;
        this.right = right;
    }

    public float combined() {
        return left + right;
    }

    public static Padding create(float left, float right) {
        return new Padding(left, right);
    }
}
