package dorberix.verbtex.backend.model;

/**
 * A bibliography file sent for PDF generation, with the same id and text as VelaraFile.
 */
public class BibData extends VelaraFile {
}
