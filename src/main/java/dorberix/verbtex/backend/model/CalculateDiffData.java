package dorberix.verbtex.backend.model;

/**
 * Request of the diff action. It carries no fields.
 */
public class CalculateDiffData {
}
