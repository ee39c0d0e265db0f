/*
 * Result of a generation run: output and log text, produced file names, and a zip file's name and
 * size in bytes.
 */
package dorberix.verbtex.backend.model;

import java.util.ArrayList;
import java.util.List;

public class VelaraGenerateResult extends VelaraStatusResult {
    public String output = "";
    public String log = "";
    public List<String> fileNames = new ArrayList<>();
    public String zipFileName = "";
    public long zipFileSizeInBytes = 0L;
}
