package dorberix.verbtex.common.formatter;

import android.widget.EditText;

/**
 * Colours the text of an EditText within the given index range.
 */
public interface ITextFormatter {

    void formatText(EditText editText, TextIndexInformation textIndexInformation);
}
