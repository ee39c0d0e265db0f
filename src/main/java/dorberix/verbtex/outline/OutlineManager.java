/*
 * Builds outline trees for a project's documents. createDocument picks the main TeX document, and
 * createOutline reads its lines, adding a child for each sectioning command and, for each include
 * or input, a document node whose own lines are read recursively, so the tree follows file nesting
 * rather than heading nesting. A shared list of processed names stops repeated and circular
 * includes. Once the tree exists, fixLevels gives each node a level relative to the highest
 * heading type in use, while createFileOutline returns a flat, name-sorted list of documents
 * instead.
 */
package dorberix.verbtex.outline;

import static dorberix.verbtex.common.utility.Constant.CHARACTER_NEWLINE;
import static dorberix.verbtex.common.utility.Constant.CHARACTER_SEPARATOR;
import static dorberix.verbtex.common.utility.Constant.SUFFIX_TEX;
import static dorberix.verbtex.common.utility.Constant.TEX_CHAPTER;
import static dorberix.verbtex.common.utility.Constant.TEX_DOCUMENT_CLASS;
import static dorberix.verbtex.common.utility.Constant.TEX_INCLUDE;
import static dorberix.verbtex.common.utility.Constant.TEX_INPUT;
import static dorberix.verbtex.common.utility.Constant.TEX_PARAGRAPH;
import static dorberix.verbtex.common.utility.Constant.TEX_PART;
import static dorberix.verbtex.common.utility.Constant.TEX_SECTION;
import static dorberix.verbtex.common.utility.Constant.TEX_SUBPARAGRAPH;
import static dorberix.verbtex.common.utility.Constant.TEX_SUBSECTION;
import static dorberix.verbtex.common.utility.Constant.TEX_SUBSUBSECTION;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.domain.Document;
import dorberix.verbtex.domain.DocumentType;
import dorberix.verbtex.domain.ProjectBase;
import dorberix.verbtex.domain.local.LocalProject;

public class OutlineManager
{
    private static final ILogger logger = LogManager.getLogger();

    private final ProjectBase currentProject;

    public OutlineManager(ProjectBase project)
    {
        currentProject = project;
    }

    /**
     * Returns a node for the first TeX document, in project order, that has a trimmed line
     * starting with the document-class command; it returns null after a warning when there is
     * none.
     */
    public OutlineElement createDocument()
    {
        for (Document document : currentProject.getDocuments())
        {
            if (document.getDocumentType() != DocumentType.Tex)
                continue;

            String[] lines = document.getText().split(CHARACTER_NEWLINE);
            for (String line : lines)
            {
                if (line.trim().startsWith(TEX_DOCUMENT_CLASS))
                    return new OutlineElement(document);
            }
        }

        logger.warn(String.format("There is no valid main .tex document that contains '%s'.", TEX_DOCUMENT_CLASS));

        return null;
    }

    public List<OutlineElement> createFileOutline()
    {
        List<OutlineElement> list = new ArrayList<>();
        try
        {
            // String.compareTo makes the order case-sensitive; documents of every type are listed,
            // not only TeX files.
            List<Document> documents = currentProject.getDocuments().stream()
                    .sorted((d, d2) -> d.getName().compareTo(d2.getName()))
                    .collect(Collectors.toList());
            for (Document document : documents)
                list.add(new OutlineElement(document));
        }
        catch (Exception ex)
        {
            logger.warn(ex, "Could not create outline.");
        }

        return list;
    }

    /**
     * alreadyUsed is filled in place, and a name already in it is skipped, so it must not hold the
     * main file's name. Exceptions are logged and swallowed, leaving whatever part of the tree was
     * built, possibly without levels.
     */
    public void createOutline(OutlineElement main, List<String> alreadyUsed)
    {
        try
        {
            createOutlineRecursive(main, alreadyUsed);
            // Must run after the recursion, because the top type depends on every heading in the
            // finished tree.
            fixLevels(main);
        }
        catch (Exception ex)
        {
            logger.warn(ex, "Could not create outline.");
        }
    }

    /**
     * Two depth-first passes with an explicit stack: the first finds the heading type with the
     * lowest enum value, the second sets every descendant's level from it. The root itself gets no
     * level, and with no headings at all the top stays Subparagraph.
     */
    private void fixLevels(OutlineElement main)
    {
        // Find highest used level (lowest enum value)
        OutlineType topType = OutlineType.Subparagraph;

        Stack<OutlineElement> stack = new Stack<>();
        for (OutlineElement element : main.getChildren())
            stack.push(element);
        while (!stack.isEmpty())
        {
            OutlineElement current = stack.pop();

            if ((current.getType() != OutlineType.None) && (current.getType().getValue() < topType.getValue()))
                topType = current.getType();

            for (OutlineElement element : current.getChildren())
                stack.push(element);
        }

        logger.info(String.format("Top outline level: '%s'", topType));

        stack = new Stack<>();
        for (OutlineElement element : main.getChildren())
            stack.push(element);
        while (!stack.isEmpty())
        {
            OutlineElement current = stack.pop();
            current.setLevel(getLevel(current.getType(), topType));

            for (OutlineElement element : current.getChildren())
                stack.push(element);
        }
    }

    private void createOutlineRecursive(OutlineElement current, List<String> alreadyUsed)
    {
        String fileName = current.getFile();

        // Check for circular includes.
        if (alreadyUsed.contains(fileName))
        {
            logger.info(String.format("File '%s' already processed. Ignore it.", fileName));
            return;
        }

        // Recorded before the file is read, so a file that includes itself, directly or through
        // others, stops here on its second visit.
        alreadyUsed.add(fileName);

        Document document = currentProject.getDocumentByName(fileName);
        if (document == null)
        {
            logger.warn(String.format("File '%s' is not found in project. Ignore it.", fileName));
            return;
        }

        String text = document.getText();
        String[] lines = text.split(CHARACTER_NEWLINE);
        for (int i = 0; i < lines.length; i++)
        {
            // Trim to allow indented commands.
            String line = lines[i].trim();

            // Each command is tested on its own; a heading node stores the one-based line i + 1
            // and the first braced text, which is null when the line has none.
            if (isLineRelevant(line, TEX_PART))
                current.addChild(new OutlineElement(OutlineType.Part, current.getFile(), i + 1, extractOutlineText(line)));

            if (isLineRelevant(line, TEX_CHAPTER))
                current.addChild(new OutlineElement(OutlineType.Chapter, current.getFile(), i + 1, extractOutlineText(line)));

            if (isLineRelevant(line, TEX_SECTION))
                current.addChild(new OutlineElement(OutlineType.Section, current.getFile(), i + 1, extractOutlineText(line)));

            if (isLineRelevant(line, TEX_SUBSECTION))
                current.addChild(new OutlineElement(OutlineType.Subsection, current.getFile(), i + 1, extractOutlineText(line)));

            if (isLineRelevant(line, TEX_SUBSUBSECTION))
                current.addChild(new OutlineElement(OutlineType.Subsubsection, current.getFile(), i + 1, extractOutlineText(line)));

            if (isLineRelevant(line, TEX_PARAGRAPH))
                current.addChild(new OutlineElement(OutlineType.Paragraph, current.getFile(), i + 1, extractOutlineText(line)));

            if (isLineRelevant(line, TEX_SUBPARAGRAPH))
                current.addChild(new OutlineElement(OutlineType.Subparagraph, current.getFile(), i + 1, extractOutlineText(line)));

            if (isLineRelevant(line, TEX_INCLUDE) || isLineRelevant(line, TEX_INPUT))
            {
                String othertext = extractOutlineText(line);
                if (othertext == null)
                    continue;

                // Add file extension if missing.
                if (!othertext.endsWith(SUFFIX_TEX))
                    othertext += SUFFIX_TEX;


                // The resolved name must equal a project document's name exactly; on a miss the
                // available names are logged so they can be compared.
                if (!currentProject.hasDocumentByName(getAbsoluteFileName(othertext)))
                {
                    logger.warn("Could not find referenced file '" + getAbsoluteFileName(othertext) + "'.");
                    logger.info("Available files are:");
                    for (Document element : currentProject.getDocuments())
                        logger.info(element.getName());
                        continue;
                }

                // A document node, so the recursive call attaches that file's headings beneath it.
                OutlineElement next = new OutlineElement(currentProject.getDocumentByName(getAbsoluteFileName(othertext)));
                current.addChild(next);

                // Recursive call.
                createOutlineRecursive(next, alreadyUsed);
            }
        }
    }

    // region Helper
    public boolean isLineRelevant(String line, String tag)
    {
        if (line == null)
            return false;

        // Only the line is lowercased, so a tag matches only if it is itself lowercase. The tag
        // must be followed by a space, an opening brace or a star, so a longer command that merely
        // begins with it is not matched.
        String fixedLine = line.trim().toLowerCase();

        return fixedLine.startsWith(tag + " ") ||
                fixedLine.startsWith(tag + "{") ||
                fixedLine.startsWith(tag + "*");
    }

    public String extractOutlineText(String line)
    {
        // The lookarounds keep the braces out of the result and at least one non-brace character
        // is needed. '\section[Short]{Long}' gives 'Long', and '{A {B} C}' gives 'A {B', since the
        // first closing brace ends the match.
        String regex = "(?<=\\{)([^\\}]+)(?=\\})";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(line);
        if (matcher.find())
            return matcher.group(1);

        return null;
    }

    /**
     * Each constant is one more than the one for the type above it, and the top type's enum value
     * is subtracted, so lower types get higher levels. With Chapter on top, a Section gets exactly
     * one more than a Chapter; document nodes get 1.
     */
    public int getLevel(OutlineType type, OutlineType top)
    {
        if (type == OutlineType.Part)
            return 2 - top.getValue();

        if (type == OutlineType.Chapter)
            return 3 - top.getValue();

        if (type == OutlineType.Section)
            return 4 - top.getValue();

        if (type == OutlineType.Subsection)
            return 5 - top.getValue();

        if (type == OutlineType.Subsubsection)
            return 6 - top.getValue();

        if (type == OutlineType.Paragraph)
            return 7 - top.getValue();

        if (type == OutlineType.Subparagraph)
            return 8 - top.getValue();

        return 1;
    }

    private String getAbsoluteFileName(String othertext)
    {
        try
        {
            String result = "";
            // An id of -1 is treated as a local project, whose names are canonical paths under its
            // folder; otherwise only the last part of the canonical path is kept. Any failure,
            // including the cast, returns null.
            if (currentProject.getId() == -1)
            {
                LocalProject localProject = (LocalProject)currentProject;

                result =  new File(localProject.getPath() + CHARACTER_SEPARATOR + othertext).getCanonicalPath();
            }
            else
            {
                result = new File(othertext).getCanonicalFile().getName();
            }

            return result;
        }
        catch (Exception ex)
        {
            return null;
        }
    }


    // endregion
}
