/*
 * Base for placeholder processors that act on one template placeholder found in an Excel cell. The
 * constructor sets the placeholder, sheet, cell and collaborators once; only getters expose them
 * afterwards. resolve delegates to getValue, which resolves the placeholder through the mapping
 * processor lookup and turns null into "". The base setValue substitutes the resolved text for the
 * placeholder inside the cell's current string. processField and resolveField expand placeholders
 * embedded in larger strings, and subclasses override execute, which does nothing here.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.processor;

import com.aspose.cells.Cell;
import com.aspose.cells.Worksheet;
import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.manager.MappingManager;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.processor.utils.MappingProcessorLookup;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.FunctionField;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.XporterBuilderUtils;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer.processor.lookup.ProcessorLookup;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class GenericFieldProcessor implements FieldProcessor
{
    /**
     * Shared by all subclasses, which log through it.
     */
    protected static final Logger LOGGER = Logger.getLogger(GenericFieldProcessor.class);

    private String placeholder;

    private Worksheet sheet;

    private Cell cell;

    private ComponentContainer componentContainer;

    private MappingManager mappingManager;

    private MappingProcessorLookup mappingProcessorLookup;

    public GenericFieldProcessor(final String placeholder, final Worksheet sheet, final Cell cell,
            final ComponentContainer componentContainer, final MappingManager mappingManager,
            final MappingProcessorLookup mappingProcessorLookup)
    {
        this.placeholder = placeholder;
        this.sheet = sheet;
        this.cell = cell;
        this.componentContainer = componentContainer;
        this.mappingManager = mappingManager;
        this.mappingProcessorLookup = mappingProcessorLookup;
    }

    protected boolean isValidPlaceHolder()
    {
        return XporterBuilderUtils.isValidPlaceholder(getPlaceholder());
    }

    /**
     * The cell must hold a String, because of the cast. Only the first occurrence of the
     * placeholder is replaced, and a null cell is skipped. For example, "Key: ${key}" with the
     * value ABC-1 becomes "Key: ABC-1". Pattern.quote makes the placeholder literal, and
     * quoteReplacement keeps any $ or \ in the value literal.
     */
    protected void setValue(final Cell cell, final Object value)
    {

        if (cell != null)
        {

            String cellValue = (String) cell.getValue();
            String finalValue = cellValue.replaceFirst(Pattern.quote(this.getPlaceholder()),
                    Matcher.quoteReplacement(value.toString()));

            cell.setValue(finalValue);
        }
    }

    /**
     * Intentionally empty default; subclasses supply the actual cell write.
     */
    @Override
    public void execute() throws Exception
    {
    }

    /**
     * Resolves each ${...} token in order and, for each non-null result, replaces every occurrence
     * of that token. So "${a}-${a}" with a=1 becomes "1-1". Tokens whose value is null stay in the
     * text.
     */
    public String processField(final String fieldValue)
    {

        String newValue = fieldValue;
        // The lazy group splits "${a}${b}" into two tokens rather than one spanning both.
        Matcher fieldsMatcher = Pattern.compile("\\$\\{(.*?)\\}").matcher(fieldValue);
        while (fieldsMatcher.find())
        {
            Object value = this.mappingProcessorLookup.lookup(fieldsMatcher.group(), getMappingManager(), getComponentContainer())
                    .resolve();
            if (value != null)
                newValue = newValue.replaceAll(Pattern.quote(fieldsMatcher.group()),
                        Matcher.quoteReplacement(value.toString()));
        }
        return newValue;
    }

    public String getPlaceholder()
    {
        return placeholder;
    }

    public Worksheet getSheet()
    {
        return sheet;
    }

    public Cell getCell()
    {
        return cell;
    }

    public ComponentContainer getComponentContainer()
    {
        return this.componentContainer;
    }

    public MappingManager getMappingManager()
    {
        return mappingManager;
    }

    @Override
    public Object resolve()
    {

        return this.getValue();
    }

    protected Object getValue()
    {

        Object placeHolderValue = getMappingProcessorLookup()
                .lookup(getPlaceholder(), getMappingManager(), getComponentContainer()).resolve();

        if (placeHolderValue == null)
            return "";
        return placeHolderValue;
    }

    /**
     * Counts the ${...} tokens first. A string that is exactly one token takes the first branch;
     * anything else, including "${a} text", is scanned with the broader token pattern.
     */
    protected Object resolveField(final String placeholder, final boolean ignoreJS)
    {
        String renderResult = placeholder;

        ProcessorLookup processorLookup = new ProcessorLookup();
        FieldProcessor processor = null;
        Matcher fieldsMatcher = Pattern.compile("\\$\\{(.*?)\\}").matcher(placeholder);

        int count = 0;
        while (fieldsMatcher.find())
        {
            count++;
        }

        if (count == 1 && placeholder.startsWith("${") && placeholder.endsWith("}"))
        {

            // A function placeholder gets its processor from ProcessorLookup, which also receives
            // ignoreJS. A plain field gets a SingleFieldProcessor.
            FunctionField f = XporterBuilderUtils.getFunction(placeholder);
            if (f != null)
            {
                processor = processorLookup.lookup(placeholder, this.sheet, this.cell, componentContainer,
                        this.getMappingManager(), ignoreJS);
            }
            else
                processor = new SingleFieldProcessor(placeholder, this.sheet, this.cell, componentContainer,
                        this.getMappingManager(), this.mappingProcessorLookup);

            // renderResult equals the placeholder here, so the outcome is simply the processor's
            // resolved text.
            renderResult = renderResult.replaceFirst(Pattern.quote(placeholder),
                    Matcher.quoteReplacement(processor.resolve().toString()));
        }
        else
        {

            // The pattern's alternatives cover set(...) calls, %{...} blocks, ${...} forms
            // containing a colon, plain ${...} tokens, and the #{break} and #{continue} markers.
            fieldsMatcher = Pattern.compile("((\\$\\{set\\(([a-zA-Z]|[0-9])+,(\\%\\{|\\$\\{)?.+?(\\)\\}\\)\\}|\\)\\}))|(\\%\\{(.*)\\})|(\\$\\{[a-zA-z0-9]*:\\s*[a-zA-z0-9\\s.-_:;]*\\})|(\\$\\{\\s*\\w+\\s*(\\(.*\\))?\\s*:.*\\})|(\\$\\{(.*?)\\})|\\%\\{([^\\$\\{\\}]*(\\$)*(\\{([^\\{\\}]+)\\})*[^\\$\\{\\}]*)+\\})|\\#\\{break\\}|\\#\\{continue\\}")
                    .matcher(placeholder);
            // Matches come from the original string, so resolved text is never rescanned. Each
            // match replaces only its first remaining occurrence in renderResult.
            while (fieldsMatcher.find())
            {
                processor = processorLookup.lookup(fieldsMatcher.group(), this.sheet, this.cell, componentContainer,
                        this.getMappingManager(), ignoreJS);
                renderResult = renderResult.replaceFirst(Pattern.quote(fieldsMatcher.group()),
                        Matcher.quoteReplacement(processor.resolve().toString()));
            }
        }

        return renderResult;
    }

    /**
     * Convenience overload that uses ignoreJS = false.
     */
    protected Object resolveField(final String placeholder)
    {
        return resolveField(placeholder, false);
    }

    public MappingProcessorLookup getMappingProcessorLookup()
    {
        return mappingProcessorLookup;
    }

}
