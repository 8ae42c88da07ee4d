package com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel;

import com.aspose.cells.Chart;
import com.aspose.cells.ImageFormat;
import com.aspose.cells.ImageOrPrintOptions;
import com.aspose.cells.Workbook;
import com.aspose.cells.Worksheet;
import com.soldara.jiraxporter.commons.document.builder.api.DocumentBuilder;
import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.exceptions.XporterInterruptException;
import com.soldara.jiraxporter.commons.document.builder.api.format.DocumentFormatManager;
import com.soldara.jiraxporter.commons.document.builder.api.process.param.ProcessParameters;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.AsposeWorksheetConverter;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.utils.AsposeExcelUtils;
import com.soldara.jiraxporter.commons.document.builder.impl.document.DocumentBuilderBase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Fills an Aspose workbook template sheet by sheet, then saves it in the target format, optionally
 * with attachments.
 */
public class AsposeExcelConverter extends DocumentBuilderBase implements DocumentBuilder {

    /**
     * This is my logger
     */
    private static final Logger LOGGER = Logger.getLogger(AsposeExcelConverter.class);

    /**
     * This is the Excel template to be builded grabbing all information
     */
    private Workbook template;

    /**
     * This is the component framework that will have all informations to export the values depending
     * of context, methods and properties
     */
    private ComponentContainer componentContainer;

    /**
     * It's the key/values to fill into the Excel template
     */
    private Map<String, List<Map<String, Object>>> data;

    /**
     * This is the document format manager
     */
    private DocumentFormatManager documentFormatManager;

    /**
     * It's the extension from current document
     */
    private String fromExtension;

    /**
     * It's the extension that will be converted
     */
    private String toExtension;

    /**
     * This is trial version?
     */
    private boolean isTrialVersion = true;

    /**
     * It's all used properties defined in <code>template</code>
     */
    private Map<String, Object> properties;

    /**
     * It builds an instance of <code>AsposeExcelConverter</code>
     *
     * @param template - This is the template to be used during export to Excel
     * @param componentContainer the component engine
     * @param data key/values to fill into the Excel template
     * @param documentFormatManager the document format manager
     * @param fromExtension the extension from current document
     * @param toExtension the extension that will be converted
     * @param isTrialVersion whether the water mark has to be written
     * @param properties the properties defined in the template
     */
    public AsposeExcelConverter(Workbook template, ComponentContainer componentContainer, Map<String, List<Map<String, Object>>> data, DocumentFormatManager documentFormatManager,
            String fromExtension, String toExtension, boolean isTrialVersion, Map<String, Object> properties) {
        super();
        this.template = template;
        this.componentContainer = componentContainer;
        this.data = data;
        this.documentFormatManager = documentFormatManager;
        this.fromExtension = fromExtension;
        this.toExtension = toExtension;
        this.isTrialVersion = isTrialVersion;
        this.properties = properties;
    }

    @Override
    public byte[] convert(ProcessParameters processParam) throws Exception {
        LOGGER.info("Excel export document started...");
        try {
            AsposeWorksheetConverter asposeWorkSheetBuilder = new AsposeWorksheetConverter(data, componentContainer);
            LOGGER.info("Starting process each workseeht...");
            int totalWorkshets = template.getWorksheets().getCount();
            // Progress for this phase runs from 5 to 90 and is shared out over the worksheet
            // count.
            processParam.getExportProgressInfo().setMaxProgress(90);
            processParam.getExportProgressInfo().setCurrentProgress(5);
            processParam.getExportProgressInfo().setDivider(totalWorkshets);
            // Properties are resolved before any worksheet, so every sheet sees the resolved
            // values.
            AsposeExcelUtils.resolveProperties(template, data, componentContainer);
            for (Iterator<Worksheet> iterator = template.getWorksheets().iterator(); iterator.hasNext();) {
                // Cancellation is checked before each sheet, and a cancelled export produces no
                // document.
                if (!processParam.isToContinue()) {
                    throw new XporterInterruptException();
                }
                Worksheet currWorksheet = iterator.next();
                asposeWorkSheetBuilder.process(currWorksheet, processParam);
                processParam.getExportProgressInfo().updateProgress(componentContainer.getExportProgressManager());
            }
            // Leaves issue as the last key in the map's iteration order, or null when data is
            // empty.
            String issue = null;
            for (String key : data.keySet()) {
                issue = key;
            }
            // These fields are used only for attachments, and that step reads their first entry.
            List<Map<String, Object>> fields = data.get(issue);
            LOGGER.info("Worksheet processment done.");
            LOGGER.debug("Verifying if it's a trial version to write the water mark");
            // Setting watermarking message
            if (isTrialVersion) {
                LOGGER.debug("Writing water mark");
                super.writeWaterMark(template);
            }

            // Formulas are recalculated only for a PDF target, written with or without the dot and
            // in any case.
            if ("pdf".equals(toExtension.toLowerCase()) || ".pdf".equals(toExtension.toLowerCase())) {
                template.calculateFormula();
            }

            LOGGER.info("Saving documento to byte array...");
            ByteArrayOutputStream cache = new ByteArrayOutputStream();
            // The save format depends on both the source and the target extension.
            template.save(cache, documentFormatManager.getSaveFormat(fromExtension, toExtension));
            if (processParam.isToIncludeAttachments()) {
                // Attachments are added to bytes already written by the save above.
                DocumentBuilderBase.includeAttachments(cache, componentContainer, fields.get(0));
            }

            LOGGER.info("Document as array. Returning value...");
            return cache.toByteArray();
        } catch (XporterInterruptException e) {
            LOGGER.error("An error has occurred while Xporter was generating the XLSX report.", e);
            throw e;
        } catch (Exception e) {
            LOGGER.error("An error has occurred while Xporter was generating the XLSX report.", e);
            // Wrting in workbook when there is one error
            super.writeError(e, template);
            ByteArrayOutputStream cache = new ByteArrayOutputStream();
            template.save(cache, documentFormatManager.getSaveFormat(fromExtension, toExtension));
            LOGGER.info("Document as array. Returning value...");
            return cache.toByteArray();
        } finally {
            LOGGER.info("Excel export document finished.");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, Object> getProperties() {
        return properties;
    }

    @Override
    public ComponentContainer getComponentContainer() {
        return componentContainer;
    }

    /**
     * Renders one chart as PNG. Returns null when the workbook has no chart or when any step
     * throws; the exception is logged.
     */
    public byte[] converChartToImage(byte[] result) {
        try {
            ByteArrayInputStream inStream = new ByteArrayInputStream(result);

            // Create workbook based on the InputStream
            Workbook workbook = new Workbook(inStream);

            // Iterate through all the worksheets of the input Workbook
            for (Object worksheet : workbook.getWorksheets()) {

                // Get the current worksheet
                Worksheet ws = (Worksheet) worksheet;

                // Iterate through all the charts in the current worksheet
                for (Object chart : ws.getCharts()) {
                    /*
                     * Render the chart within the current worksheet and the chart's image will
                     * correspond to the size of its area in the worksheet.
                     */
                    ImageOrPrintOptions imgOpts = new ImageOrPrintOptions();
                    imgOpts.setImageFormat(ImageFormat.getPng());

                    // Render the chart in the current worksheet and save to output stream
                    ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                    ((Chart) chart).toImage(outStream, imgOpts);
                    // Returning inside both loops means only the first chart of the first sheet
                    // that has charts is rendered.
                    return outStream.toByteArray();
                }
            }

            return null;
        } catch (Exception ex) {
            LOGGER.error("ERROR", ex);
        }

        return null;
    }

}
