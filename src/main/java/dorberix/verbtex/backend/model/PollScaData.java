package dorberix.verbtex.backend.model;

/**
 * Request of the second-factor poll after a login. It carries no fields.
 */
public class PollScaData {
}
