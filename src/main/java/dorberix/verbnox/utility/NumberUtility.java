/*
 * Parses a length such as "12pt" into a pixel value at 72 px per inch and returns it together with
 * the unit text that followed the number. An unknown unit adds a warning to PdfState.messages and
 * falls back to the text width. Any parse failure is rethrown as a checked Exception naming the
 * input.
 */
package dorberix.verbnox.utility;

import dorberix.verbnox.pdf.PdfState;

public class NumberUtility {
    public static NumberUnit getNumberUnit(String value) throws Exception {
        value = value.trim();
        StringBuilder numbersBuilder = new StringBuilder();
        // Keeps every digit, '.' and '-' wherever it occurs, and the unit is then the text after
        // that many leading characters; this assumes the number comes first. For example, "2.5 cm"
        // gives numbers "2.5" and unit "cm".
        value.chars()
                .mapToObj(i -> (char)i)
                .filter(c -> Character.isDigit(c) || c.charValue() == '.' || c.charValue() == '-')
                .forEach(character -> {
                    numbersBuilder.append(character);
                });
        String numbers = numbersBuilder.toString();
        String unit = value.substring(numbers.length()).trim();
        try {
            if (unit.equals("pt")){
                float number = ptToPx( Float.parseFloat(numbers));
                return new NumberUnit(number, unit);
            } else if (unit.equals("mm")){
                float number = mmToPx( Float.parseFloat(numbers));
                return new NumberUnit(number, unit);
            } else if (unit.equals("cm")){
                // Centimetres are scaled to millimetres first: "2cm" gives mmToPx(20) = 20 ×
                // 0.0394 × 72 ≈ 56.74.
                float number = mmToPx( Float.parseFloat(numbers) * 10);
                return new NumberUnit(number, unit);
            } else if (unit.equals("in")){
                float number = inToPx( Float.parseFloat(numbers));
                return new NumberUnit(number, unit);
            } else if (unit.equals("ex")){
                float number = exToPx( Float.parseFloat(numbers));
                return new NumberUnit(number, unit);
            } else if (unit.equals("em")){
                float number = emToPx( Float.parseFloat(numbers));
                return new NumberUnit(number, unit);
            } else {
                PdfState.messages.add(new VerbnoxMessage("Unknown unit: " + unit + " for number " + numbers + ". Fallback to [width=\\textwidth]."
                        , VerbnoxMessage.Level.Warn, VerbnoxMessage.Location.NumberUtility));
                // Dividing by 72 and then multiplying by 72 in inToPx returns PdfState.textWidth
                // itself, apart from float rounding. numbers is never parsed here, so input like
                // "abc" ends up in this branch without error.
                float number = inToPx( PdfState.textWidth / 72f);
                return new NumberUnit(number, unit);
            }
        } catch (Exception e){
            // Reached when parseFloat fails, e.g. "pt" with no digits parses the empty string.
            throw new Exception("Invalid parameter: " + value + ".");
        }
    }

    /**
     * 0.0139 in per pt times 72 gives about 1.0008, so 12pt becomes about 12.01 px.
     */
    private static float ptToPx(float value){
        // pt to in
        value *= 0.0139f;
        // in to px
        value *= 72f;
        return value;
    }

    private static float mmToPx(float value){
        // mm to in
        value *= 0.0394f;
        // in to px
        value *= 72f;
        return value;
    }

    private static float inToPx(float value){
        // in to px
        value *= 72f;
        return value;
    }

    /**
     * One ex counts as 2 mm, so 1ex ≈ 5.67 px; emToPx uses 4 mm instead, so 1em ≈ 11.35 px.
     */
    private static float exToPx(float value){
        // ex to mm
        value *= 2f;
        // mm to px
        value = mmToPx(value);
        return value;
    }

    private static float emToPx(float value){
        // em to mm
        value *= 4f;
        // mm to px
        value = mmToPx(value);
        return value;
    }
}
