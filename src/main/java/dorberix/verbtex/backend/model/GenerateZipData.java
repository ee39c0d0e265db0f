package dorberix.verbtex.backend.model;

/**
 * Request for a zip of the current cloud project. It carries no fields.
 */
public class GenerateZipData {
}
