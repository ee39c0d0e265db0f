/*
 * Compiles small LaTeX projects with the on-device engine under Robolectric and checks the PDF
 * text, word positions and engine messages. Each test calls compile, which resets the output file,
 * pages and positions, builds a GeneratePdfData from name/text pairs, runs VerbnoxWrapper.execute
 * and turns the wrapper's messages into "level text file:line" strings. When a PDF was written,
 * compile also checks the progress states and extracts each page's trimmed text and the x of each
 * written string; text joins the pages and errors keeps the level 2 messages. The fields hold only
 * the latest run's results, so each assertion must follow the compile it refers to.
 */
package dorberix.verbnox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dorberix.verbtex.backend.model.BibData;
import dorberix.verbtex.backend.model.GeneratePdfData;
import dorberix.verbtex.backend.model.TextData;

/**
 * Rules of the on-device engine, run as the app runs it: VerbnoxWrapper.execute on a project's
 * files, then the PDF's text (PDFBox) and the messages the log and alert list show.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    private static final String HEAD = "\\documentclass{article}\n\\begin{document}\n";
    private static final String TAIL = "\\end{document}\n";

    private final Application app = RuntimeEnvironment.getApplication();
    private final File pdf = new File(app.getFilesDir(), "out.pdf");
    /** The PDF's text per page, and each word's x of its first occurrence. */
    private final List<String> pages = new ArrayList<>();
    private final Map<String, Float> x = new HashMap<>();
    /**
     * Null until the first compile; rebuilt on every compile, including runs that write no PDF.
     */
    private List<String> messages;

    @Test
    public void parserFollowsInputsAndPlacesMessages() throws Exception {
        compile("main.tex", HEAD + "% a comment line\nBefore.\n\\section*{Plain}\n\\input{sub/part}\nAfter.\n\\section{Numbered}\n\\input{gone}\n" + TAIL,
                "sub/part.tex", "Part text.\n\n\\badcmd{Skipped}\n\\input{sub/part}\n");
        // The comment line is dropped, the starred section gets no number, the included text
        // appears once, and the final 1 is the page number.
        assertEquals("Before.\nPlain\nPart text.\nAfter.\n1 Numbered\n1", text());
        assertTrue(messages.contains("1 Command \\badcmd{Skipped} not supported yet. sub/part.tex:3"));
        // The self-inclusion is reported instead of being followed again.
        assertTrue(messages.contains("1 The .tex file was already processed. Circular reference found: sub/part.tex. sub/part.tex:4"));
        // The message appends .tex to the missing name and points at the including line in
        // main.tex.
        assertTrue(messages.contains("1 Could not find .tex file: gone.tex. main.tex:9"));

        // A heading inside a brace group is shown once.
        compile("main.tex", HEAD + "Before {\\section{Title} after}\n" + TAIL);
        assertEquals("Before\n1 Title\nafter\n1", text());
    }

    @Test
    public void bibtexEntriesAreNumberedInCitationOrder() throws Exception {
        compile("main.tex", HEAD + "See \\cite{B}, \\cite{a}, \\cite{b} and \\cite{none}.\n\\bibliography{refs}\n" + TAIL,
                "refs.bib", "@article {a,\n  author= {John Smith},\n  title ={A {Nested} Title},\n  year = 2001\n}\n"
                        + "@book{b, author = \"Jane Roe\", title = {Book}}\n@misc{c, title = {Uncited}}\n");
        // \cite{B} and \cite{b} both give [1], so keys match regardless of case. Numbers follow
        // the first citation, an unknown key prints ?, uncited c is left out, and inner braces
        // vanish from the title.
        assertEquals("See [1], [2], [1] and ?.\nReferences\n[1] Jane Roe, Book\n[2] John Smith, A Nested Title, 2001\n1", text());

        compile("main.tex", HEAD + "\\cite{a}\n\\bibliography{refs}\n" + TAIL, "refs.bib", "@book a, title = {x}}\n");
        // A missing brace after @book stops the run; the error carries no source location, hence
        // the trailing -.
        assertFalse(pdf.exists());
        assertEquals(List.of("2 Expected L_CURLY token. -"), errors());

        // An entry without fields ends at its brace, and spaces may come before the key.
        compile("main.tex", HEAD + "\\cite{a} \\cite{b}\n\\bibliography{refs}\n" + TAIL,
                "refs.bib", "@misc{a}\n@misc{ b, title = {Second}}\n");
        // An entry with no fields lists only its number.
        assertEquals("[1] [2]\nReferences\n[1]\n[2] Second\n1", text());

        // An at-sign inside a braced value is text, so the entries after it are still read.
        compile("main.tex", HEAD + "\\cite{a} \\cite{b}\n\\bibliography{refs}\n" + TAIL,
                "refs.bib", "@misc{a, title = {Mail me@x.org}}\n@misc{b, title = {Second}}\n");
        assertEquals("[1] [2]\nReferences\n[1] Mail me@x.org\n[2] Second\n1", text());
    }

    @Test
    public void tablesLayOutCellsAndRules() throws Exception {
        compile("main.tex", HEAD + "\\begin{tabular}{|l|r|}\n\\hline\nLeft & R \\\\\n\\hline\nLonger left & Right\n\\end{tabular}\n" + TAIL);
        assertEquals("Left R\nLonger left Right\n1", text());
        // 8 pt in from the margin, plus the column padding; not shifted by the margin again
        assertEquals(72 + 8 + 6, x.get("Left"), 0.5);
        // Both cells of the l column start at the same x.
        assertEquals(x.get("Left"), x.get("Longer"), 0.01);
        // the r column: both cells end at the same x
        assertEquals(x.get("R") + width("R"), x.get("Right") + width("Right"), 0.5);
    }

    @Test
    public void mathInlineAndDisplay() throws Exception {
        compile("main.tex", HEAD + "Inline $\\alpha_1 + x^{2} \\leq \\sqrt[3]{y}$ and \\(\\frac{a}{b}\\) end.\n"
                + "\\begin{equation}\nE = mc^2 \\unknown\n\\end{equation}\n" + TAIL);
        // Inline math loses its spaces and flattens sub- and superscripts into the line. The root
        // index and radicand appear apart, and the fraction puts a and b on lines of their own.
        assertEquals("Inline \u03b11+x2\u2264 3 y and\na\nb end.\nE=mc2\n1", text());
        // display math is centred on the text width
        assertTrue(x.get("E=mc2") > 72 + 451 / 2f - 30);
        assertTrue(messages.contains("1 Command \\unknown not supported in math mode. Ignore. main.tex:5"));
    }

    @Test
    public void referencesToFiguresAndTables() throws Exception {
        compile("main.tex", HEAD + "\\begin{figure}\n\\caption{Fig one}\\label{f:1}\n\\end{figure}\n"
                + "\\begin{table}\n\\caption{Tab one}\\label{t:1}\n\\end{table}\n"
                + "\\begin{figure}\n\\caption{Fig two}\\label{f:2}\n\\end{figure}\n"
                + "Refs \\ref{f:2}, \\ref{t:1}, \\ref{f:1}, \\ref{missing}.\n" + TAIL);
        // Figures and tables are numbered separately in order of appearance, and an unknown label
        // prints ?.
        assertEquals("Figure 1: Fig one\nTable 1: Tab one\nFigure 2: Fig two\nRefs 2, 1, 1, ?.\n1", text());
    }

    @Test
    public void errorsEndTheRunWithoutPdf() throws Exception {
        compile("main.tex", HEAD + "\\begin{itemize}\n\\item one\n" + TAIL);
        assertFalse(pdf.exists());
        // A list left open is reported at the end, without a location.
        assertEquals(List.of("2 Missing \\end{itemize}. -"), errors());

        compile("main.tex", HEAD + "Text {unclosed\n" + TAIL);
        assertFalse(pdf.exists());
        assertEquals(1, errors().size());
        // Only the prefix is checked, so the reported line number is not fixed by this test.
        assertTrue(errors().get(0).startsWith("2 Unexpected end of document. Expected: R_CURLY. main.tex:"));

        compile("main.tex", "\\documentclass{article}\nNo document.\n");
        // Without \begin{document} the run stops with this single error.
        assertEquals(List.of("2 Missing \\begin{document}. -"), errors());
    }

    /** A run leaves no paragraph indent or list level behind, even one that failed in a list. */
    @Test
    public void nothingCarriesOverToTheNextRun() throws Exception {
        compile("main.tex", "\\documentclass{article}\n\\setlength{\\parindent}{40pt}\n\\begin{document}\n"
                + "\\begin{itemize}\n\\item \\begin{itemize}\n\\item deep\n\\end{itemize}\n" + TAIL);
        // The failed run sets a 40 pt indent and stops two list levels deep.
        assertFalse(pdf.exists());
        compile("main.tex", HEAD + "First.\n\nSecond.\n\\begin{itemize}\n\\item a\n\\begin{itemize}\n\\item b\n\\end{itemize}\n\\end{itemize}\n" + TAIL);
        // The fresh run starts again at the bullet level, then the dash level, rather than deeper.
        assertEquals("First.\nSecond.\n\u2022 a\n\u2013 b\n1", text());
        // The second paragraph is indented 15 pt, not the 40 pt the failed run had set.
        assertEquals(72 + 15, x.get("Second."), 0.01);
    }

    /** A list inside a quote gives the quote's right margin back at its end. */
    @Test
    public void listInsideQuoteKeepsTheMargins() throws Exception {
        String paragraph = "word ".repeat(20) + "\n";
        compile("main.tex", HEAD + paragraph + TAIL);
        String alone = text();
        compile("main.tex", HEAD + "\\begin{quote}\n\\begin{itemize}\n\\item a\n\\end{itemize}\n\\end{quote}\n" + paragraph + TAIL);
        // An identical paragraph text means it wrapped at the same width as without the quote.
        assertEquals("\u2022 a\n" + alone, text());
    }

    /** Each page carries its own number once; footnote words are measured and spaced. */
    @Test
    public void pagesAndFootnotes() throws Exception {
        compile("main.tex", HEAD + "One\\footnote{foot note words}.\n\\newpage\nTwo.\n\\newpage\nThree.\n" + TAIL);
        // The footnote mark 1 joins the word before it and starts the footnote text, and each page
        // ends with only its own number.
        assertEquals(List.of("One1.\n1foot note words\n1", "Two.\n2", "Three.\n3"), pages);
        // Gaps of more than 15 between word starts show the footnote words are placed one after
        // another, not on top of each other.
        assertTrue(x.get("note") > x.get("1foot") + 15);
        assertTrue(x.get("words") > x.get("note") + 15);
    }

    private void compile(String... files) throws Exception {
        GeneratePdfData data = new GeneratePdfData();
        // Arguments come as name, text pairs, so i steps by 2.
        for (int i = 0; i < files.length; i += 2) {
            // .bib files go into both bib lists; every other file goes into tex.
            if (files[i].endsWith(".bib")) {
                BibData bib = new BibData();
                bib.id = files[i];
                bib.text = files[i + 1];
                data.bib.add(bib);
                data.bibFiles.add(bib);
            } else {
                TextData tex = new TextData();
                tex.id = files[i];
                tex.text = files[i + 1];
                data.tex.add(tex);
            }
        }
        // Deleting first lets pdf.exists() tell whether this very run wrote a PDF.
        pdf.delete();
        pages.clear();
        x.clear();
        List<Integer> states = new ArrayList<>();
        // states::add collects each progress state the engine reports, in order.
        VerbnoxWrapper.getInstance().execute(app, "p", data, states::add, app.getFilesDir(), pdf);
        messages = new ArrayList<>();
        for (VerbnoxMessage m : VerbnoxWrapper.getInstance().getVerbnoxMessages()) {
            // errors() relies on the level coming first in each string; a message without location
            // ends in -.
            messages.add(m.level + " " + m.text + " " + (m.metaInfo == null ? "-" : m.metaInfo.file + ":" + m.metaInfo.line));
        }
        if (!pdf.exists()) {
            // After a failed run, pages and x stay empty, so text() returns an empty string.
            return;
        }
        // A successful run must report states 1 to 6, each once, in order.
        assertEquals(List.of(1, 2, 3, 4, 5, 6), states);
        try (PDDocument document = Loader.loadPDF(pdf)) {
            PDFTextStripper stripper = new PDFTextStripper() {
                @Override
                protected void writeString(String text, List<TextPosition> positions) throws java.io.IOException {
                    // putIfAbsent keeps the x of the first time a string is written; later repeats
                    // do not change it.
                    x.putIfAbsent(text, positions.get(0).getXDirAdj());
                    super.writeString(text, positions);
                }
            };
            for (int page = 1; page <= document.getNumberOfPages(); page++) {
                // Stripping one page at a time gives one trimmed entry per page in pages.
                stripper.setStartPage(page);
                stripper.setEndPage(page);
                pages.add(stripper.getText(document).trim());
            }
        }
    }

    private String text() {
        return String.join("\n", pages);
    }

    private List<String> errors() {
        // Level 2 marks errors in the formatted messages.
        return messages.stream().filter(m -> m.startsWith("2 ")).toList();
    }

    /** Width of a word as the engine measures it: the body font at 10 pt. */
    private float width(String word) {
        android.graphics.Paint paint = new android.graphics.Paint();
        // Uses the same font file and 10 pt size as the body text, so widths match the PDF within
        // the tolerance of the assertions.
        paint.setTypeface(androidx.core.content.res.ResourcesCompat.getFont(app, dorberix.verbtex.R.font.cmunrm));
        paint.setTextSize(10);
        return paint.measureText(word);
    }
}
