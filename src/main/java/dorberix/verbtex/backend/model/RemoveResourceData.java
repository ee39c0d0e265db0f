/*
 * Request naming the resource to remove, with its id given as text.
 */
package dorberix.verbtex.backend.model;

public class RemoveResourceData {
    public String resource = null;
}
