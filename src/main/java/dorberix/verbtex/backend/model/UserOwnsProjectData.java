/*
 * Carries a project's numeric id, which is 0 until set.
 */
package dorberix.verbtex.backend.model;

public class UserOwnsProjectData {
    public long project = 0L;
}
