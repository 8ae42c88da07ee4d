/*
 * Turns a link function placeholder into a cell hyperlink. getParameters splits the placeholder's
 * comma-separated key=value pairs and pre-resolves each value for embedded placeholders. execute
 * puts the title in place of the placeholder text and then adds a one-cell hyperlink to the href.
 * A MalformedLinkFunctionException blanks out the placeholder and is logged instead of being
 * propagated.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.processor;

import com.aspose.cells.Cell;
import com.aspose.cells.HyperlinkCollection;
import com.aspose.cells.Worksheet;
import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.MalformedLinkFunctionException;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.manager.MappingManager;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.processor.utils.MappingProcessorLookup;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinkFunctionFieldProcessor extends GenericFieldProcessor
{

    public LinkFunctionFieldProcessor(final String placeholder, final Worksheet sheet, final Cell cell,
            final ComponentContainer componentContainer, final MappingManager mappingManager,
            final MappingProcessorLookup mappingProcessorLookup)
    {
        super(placeholder, sheet, cell, componentContainer, mappingManager, mappingProcessorLookup);
    }

    @Override
    public void execute() throws Exception
    {

        try
        {
            Map<String, String> parameters;
            parameters = getParameters(getPlaceholder());

            // The hyperlink is added to the worksheet's collection, not to the cell object.
            HyperlinkCollection hyperlinks = getSheet().getHyperlinks();

            super.setValue(getCell(), parameters.get("title"));
            // Covers 1 row by 1 column, starting at this cell's name.
            hyperlinks.add(getCell().getName(), 1, 1, parameters.get("href"));
        }
        catch (final MalformedLinkFunctionException e)
        {
            // Only the malformed-link exception is caught; any other failure escapes execute.
            super.setValue(getCell(), "");
            LOGGER.error(e);
        }
    }

    /**
     * Counts the template tokens in a parameter value. With none, the content is returned
     * unchanged. With exactly one that is the whole content, the raw resolved object is returned
     * without converting it to a string. Otherwise each token is replaced in the text, so "Issue
     * ${key}" becomes "Issue ABC-1". A new MappingProcessorLookup is created for this rather than
     * using the instance's.
     */
    protected Object preResolve(final String content)
    {
        Object result = content;
        String copyOfcontent = content;
        Matcher fieldsMatcher = Pattern.compile("((\\$\\{set\\(([a-zA-Z]|[0-9])+,(\\%\\{|\\$\\{)?.+?(\\)\\}\\)\\}|\\)\\}))|(\\%\\{(.*)\\})|(\\$\\{[a-zA-z0-9]*:\\s*[a-zA-z0-9\\s.-_:;]*\\})|(\\$\\{\\s*\\w+\\s*(\\(.*\\))?\\s*:.*\\})|(\\$\\{(.*?)\\})|\\%\\{([^\\$\\{\\}]*(\\$)*(\\{([^\\{\\}]+)\\})*[^\\$\\{\\}]*)+\\})|\\#\\{break\\}|\\#\\{continue\\}")
                .matcher(content);

        int count = 0;
        while (fieldsMatcher.find())
        {
            count++;
        }

        if (count > 0)
        {
            MappingProcessorLookup mappingProcessorLookup = new MappingProcessorLookup();

            if (count == 1)
            {
                // A fresh matcher is needed because the counting loop has already used up the
                // first one.
                fieldsMatcher = Pattern.compile("((\\$\\{set\\(([a-zA-Z]|[0-9])+,(\\%\\{|\\$\\{)?.+?(\\)\\}\\)\\}|\\)\\}))|(\\%\\{(.*)\\})|(\\$\\{[a-zA-z0-9]*:\\s*[a-zA-z0-9\\s.-_:;]*\\})|(\\$\\{\\s*\\w+\\s*(\\(.*\\))?\\s*:.*\\})|(\\$\\{(.*?)\\})|\\%\\{([^\\$\\{\\}]*(\\$)*(\\{([^\\{\\}]+)\\})*[^\\$\\{\\}]*)+\\})|\\#\\{break\\}|\\#\\{continue\\}")
                        .matcher(content);
                fieldsMatcher.find();

                String placeholderToProcess = fieldsMatcher.group();

                if (placeholderToProcess.equals(content))
                    result = mappingProcessorLookup
                            .lookup(placeholderToProcess, getMappingManager(), getComponentContainer()).resolve();
                else
                    result = copyOfcontent.replaceFirst(Pattern.quote(placeholderToProcess),
                            Matcher.quoteReplacement(mappingProcessorLookup
                                    .lookup(fieldsMatcher.group(), this.getMappingManager(), getComponentContainer())
                                    .resolve().toString()));
            }

            else
            {
                fieldsMatcher = Pattern.compile("((\\$\\{set\\(([a-zA-Z]|[0-9])+,(\\%\\{|\\$\\{)?.+?(\\)\\}\\)\\}|\\)\\}))|(\\%\\{(.*)\\})|(\\$\\{[a-zA-z0-9]*:\\s*[a-zA-z0-9\\s.-_:;]*\\})|(\\$\\{\\s*\\w+\\s*(\\(.*\\))?\\s*:.*\\})|(\\$\\{(.*?)\\})|\\%\\{([^\\$\\{\\}]*(\\$)*(\\{([^\\{\\}]+)\\})*[^\\$\\{\\}]*)+\\})|\\#\\{break\\}|\\#\\{continue\\}")
                        .matcher(content);
                while (fieldsMatcher.find())
                {
                    // replaceFirst on the working copy replaces repeated identical tokens one per
                    // match, in order.
                    copyOfcontent = copyOfcontent.replaceFirst(Pattern.quote(fieldsMatcher.group()),
                            Matcher.quoteReplacement(mappingProcessorLookup
                                    .lookup(fieldsMatcher.group(), getMappingManager(), getComponentContainer())
                                    .resolve().toString()));
                }
                result = copyOfcontent;
            }
        }
        return result;
    }

    /**
     * Keeps the text between the first seven characters and the final character. A field shorter
     * than eight characters makes substring throw StringIndexOutOfBoundsException, which is not
     * the malformed-link exception.
     */
    private Map<String, String> getParameters(final String linkField) throws Exception
    {

        Map<String, String> value = new HashMap<String, String>();

        String parametersString = linkField.substring(7, linkField.length() - 1);

        if (parametersString == null)
            throw new MalformedLinkFunctionException();

        // A comma inside a value also splits it. For example, "title=a,b" yields the fragment "b",
        // which has no "=" and so throws.
        String[] parameters = parametersString.split(",");

        for (String pair : parameters)
        {
            if (!pair.contains("="))
                throw new MalformedLinkFunctionException();

            // Splits at the first '=', so "href=x=1" gives the key "href" and the value "x=1".
            String paramKey = pair.substring(0, pair.indexOf('='));
            String paramValue = pair.substring(pair.indexOf('=') + 1, pair.length());

            if (paramKey == null || "".equals(paramKey.trim()) || paramValue == null || "".equals(paramValue.trim()))
                throw new MalformedLinkFunctionException();

            // Keys are lower-cased and trimmed, so "Title " matches "title". A duplicate key
            // overwrites the earlier one, and values are not trimmed.
            value.put(paramKey.toLowerCase().trim(), preResolve(paramValue).toString());
        }
        return value;
    }

}
