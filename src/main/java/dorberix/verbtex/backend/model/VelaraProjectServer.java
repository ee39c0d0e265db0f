package dorberix.verbtex.backend.model;

/**
 * A project as listed by the Velara server, with id and name.
 */
public class VelaraProjectServer extends ResourceData {
}
