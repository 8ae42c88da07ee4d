/*
 * Expands an image statement into individual image insertions and places the pictures in an Aspose
 * Words document. process reads the attachment list as JSON from the shared field map, sorts it,
 * and keeps one or all attachments depending on the statement's key. It adds one Image child per
 * kept attachment, hands the children to DocumentProcessor, then marks the statement node for
 * removal. The insert methods build picture shapes and put each one into a new paragraph after a
 * given node, returning that paragraph so the next insertion can follow it. In same-line mode,
 * insertImageWithValidations writes at the document end and uses the shared inserted-images set to
 * avoid inserting an attachment id twice.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.replacer.processor;

import com.aspose.words.Document;
import com.aspose.words.DocumentBuilder;
import com.aspose.words.Node;
import com.aspose.words.NodeType;
import com.aspose.words.Paragraph;
import com.aspose.words.ParagraphFormat;
import com.aspose.words.Shape;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.soldara.jiraxporter.commons.document.builder.api.dto.AttachmentDTO;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressInfo;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.helper.ImageHelper;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.DataProcessingModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.ImageAttachModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.ImagesModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model.ProcessingNodeModel;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.utils.SortBy;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.utils.Statement;
import com.soldara.jiraxporter.commons.document.builder.impl.common.images.utils.ImageUtils;
import com.soldara.jiraxporter.commons.document.builder.impl.common.images.utils.SVGToPNGConverter;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class ImageProcessor implements IStatementProcessor {
    private static final Logger LOGGER = Logger.getLogger(ImageProcessor.class);
    private DataProcessingModel dataProcessing;
    /**
     * Receives the generated children and the nodes to remove.
     */
    private DocumentProcessor docProcessor;
    private PatternProcessor patternProcessor;

    public ImageProcessor(DocumentProcessor docProcessor, DataProcessingModel dataProcessing, PatternProcessor patternProcessor) {
        this.docProcessor = docProcessor;
        this.dataProcessing = dataProcessing;
        this.patternProcessor = patternProcessor;
    }

    @Override
    public void process(ProcessingNodeModel pnm, ExportProgressInfo epi) {
        LOGGER.debug("Start Image processing.");

        ImagesModel imageModel = (ImagesModel) pnm.getStatementData();
        // The date format must match how createdDate was written into the attachment JSON.
        // Otherwise parsing throws, the exception is caught below, and no image is produced.
        Gson gson = new GsonBuilder().setDateFormat("EEEE, MMMM d, yyyy h:mm:ss a z").create();
        List<AttachmentDTO> images = new ArrayList<>();
        String imageIndex = null;

        // Sorts case-insensitively by name for SortBy.Name and by creation date for any other sort
        // type.
        final Comparator<AttachmentDTO> imageComparator = new Comparator<AttachmentDTO>() {
            @Override
            public int compare(AttachmentDTO e1, AttachmentDTO e2) {
                if (imageModel.getSortby() == SortBy.Name) {
                    return e1.getName().compareToIgnoreCase(e2.getName());
                } else {
                    return e1.getCreatedDate().compareTo(e2.getCreatedDate());
                }
            }
        };

        // A non-null index means the key uses the variable of the JQL issue loop currently
        // iterating, and selects one attachment at that index.
        imageIndex = patternProcessor.getIndexByVariable(imageModel.getMapKey(), dataProcessing.getCurrentJQLIssuesVariableIterating());
        String finalMapKey = patternProcessor.replaceIterator(imageModel.getMapKey());

        try {

            String imagesString = null;

            // Chooses the JSON source. A linked, subtask or child key with an index, such as
            // Links[0].Images[1], is cut at its last [ to Links[0].Images. A key ending in
            // .Images, such as Subtasks[2].Images, is used as is. Any other key reads the issue's
            // own Images field.
            if ((finalMapKey.contains("Links[") || finalMapKey.contains("Subtasks[") || finalMapKey.contains("Children[")) && !finalMapKey.endsWith(".Images")) {
                imagesString = dataProcessing.getFields().get(finalMapKey.substring(0, finalMapKey.lastIndexOf("["))).toString();
            } else if (finalMapKey.contains("Links[") || finalMapKey.contains("Subtasks[") || finalMapKey.contains("Children[")) {
                imagesString = dataProcessing.getFields().get(finalMapKey).toString();
            } else {
                imagesString = dataProcessing.getFields().get("Images").toString();
            }

            List<AttachmentDTO> tempImages = gson.fromJson(imagesString, new TypeToken<List<AttachmentDTO>>(){}.getType());
            // Sorting happens before selection, so numeric, First and Last indexes refer to the
            // sorted order.
            if (null != imageModel.getSortby() && !SortBy.None.equals(imageModel.getSortby()))
                Collections.sort(tempImages, imageComparator);

            if(imageIndex == null){
                // find also matches inside nested keys. Indexes are zero-based, so Images[2] picks
                // the third attachment.
                Matcher matcher = Pattern.compile("(Images)\\[(\\d+)\\]").matcher(finalMapKey);
                if(matcher.find()){
                    images.add(tempImages.get(Integer.parseInt(matcher.group(2))));
                }else if(finalMapKey.contains("Images[Last]")){
                    images.add(tempImages.get(tempImages.size()-1));
                }else if(finalMapKey.contains("Images[First]")){
                    images.add(tempImages.get(0));
                } else {
                    // Without any index, every parsed attachment is kept.
                    images = tempImages;
                }
            } else {
                images.add(tempImages.get(Integer.parseInt(imageIndex)));
            }

            LOGGER.info("Images from JSON Array.");
        } catch (Exception ex) {
            // Any failure above, such as a missing field, bad JSON or an index past the end, is
            // logged and leaves images empty, so no child is created.
            LOGGER.error("Error sorting individual images..." + ex);
        }

        if (images != null && images.size() > 0) {
            for (AttachmentDTO image : images) {
                // Iterator variables in the expression are replaced with their current values
                // before the child is built.
                imageModel.setExpression(patternProcessor.replaceIterator(imageModel.getExpression()));

                // Keep the alignment of the paragraph holding the statement
                Paragraph tempParagraph = null;
                ParagraphFormat tempPF = null;
                if (pnm.getNode() != null && pnm.getNode().getNodeType() == NodeType.PARAGRAPH) {
                    tempParagraph = (Paragraph) pnm.getNode();
                    tempPF = tempParagraph.getParagraphFormat();

                    try {
                        // Copies the alignment of the statement's paragraph onto the model, so
                        // each child image uses it.
                        imageModel.setAlignment(tempPF.getAlignment());
                    } catch (Exception ex) {
                        LOGGER.error("Error setting image alignment");
                    }
                }

                // Each child pairs the shared model with one attachment and keeps the statement's
                // node and section layout (column count and section break).
                pnm.addNewChild(new ProcessingNodeModel(Statement.Image, pnm.getNode(), new ImageAttachModel(imageModel, image), false, null, null, pnm.getSectionColumnsCount(), pnm.hasSectionBreak()));
                LOGGER.info("Processing image: " + image.getName());
            }
            // Children are passed on only when at least one attachment was selected.
            docProcessor.addNewProcessedChildren(pnm);
            // The inserted-ids set is cleared only outside same-line mode and outside any for
            // loop. Inside them, an attachment already inserted is skipped by
            // insertImageWithValidations.
            if (dataProcessing.getSameLine() == 0 && dataProcessing.getForLevel() == 0) {
                dataProcessing.getInsertedImages().clear();
            }
        }
        // The statement node and its children are scheduled for removal whether or not any image
        // was found.
        docProcessor.addNodeAndChildrenToRemove(pnm);
        LOGGER.debug("Start Image processing.");
    }

    /**
     * Inserts a new paragraph at lastNode holding the image and returns it for use as the next
     * lastNode. On error lastNode is returned, so the insertion chain continues.
     */
    public Node insertImageOnParagraph(Node image, Node lastNode)
    {
        try
        {
            DocumentBuilder builder = new DocumentBuilder((Document) lastNode.getDocument());
            builder.moveTo(lastNode);
            //Insert a paragraph to the output document
            Paragraph paragraph = builder.insertParagraph();
            //Append the image to the new paragraph
            paragraph.appendChild(image);
            return paragraph;
        }
        catch (Exception ex)
        {
            LOGGER.error(ex.getMessage());
            return lastNode;
        }
    }

    public Node insertImageFromUrl(Node node, String url, Integer width, Integer height, Node lastNode)
    {
        try
        {
            LOGGER.debug("Start insertImageFromUrl.");

            DocumentBuilder builder = new DocumentBuilder((Document) node.getDocument());
            Shape image = builder.insertImage(url);
            // The native size is kept to derive the missing dimension when only one is given.
            double defaultWidth = image.getWidth();
            double defaultHeight = image.getHeight();

            // When both sizes are given they are applied exactly. When only one is given,
            // ImageHelper derives the other from the native size. When neither is given, the
            // native size stays.
            if ((width != null) && (height != null))
            {
                image.setWidth(width.intValue());
                image.setHeight(height.intValue());
            }
            else if ((width != null) && (height == null))
            {
                image.setWidth(width.intValue());
                image.setHeight(ImageHelper.getHeightByWidth(defaultWidth, defaultHeight, width));
            }
            else if ((width == null) && (height != null))
            {
                image.setWidth(ImageHelper.getWidthByHeight(defaultWidth, defaultHeight, height).intValue());
                image.setHeight(height.intValue());
            }
            // The shape is created first and then appended to a new paragraph after lastNode; that
            // paragraph is returned as the new position.
            builder.moveTo(lastNode);
            Paragraph paragraph = builder.insertParagraph();
            paragraph.appendChild(image);
            LOGGER.debug("End insertImageFromUrl.");
            return paragraph;
        }
        catch (Exception ex)
        {
            LOGGER.error(ex.getMessage());
        }
        // On failure the insertion point does not move.
        return lastNode;
    }

    /**
     * Loads an attachment, inserts it, shrinks it to the given maxima and places it in an aligned
     * paragraph after lastNode. It returns that paragraph, or null when nothing was inserted, in
     * same-line mode, or on error.
     */
    public Node insertImageWithValidations(ProcessingNodeModel pnm, AttachmentDTO imageAttachment, Integer maxWidth, Integer maxHeight, Node lastNode, int alignment)
    {
        try
        {
            LOGGER.debug("Start insertImageWithValidations.");

            DocumentBuilder builder = new DocumentBuilder((Document) pnm.getNode().getDocument());
            Shape image = null;
            Paragraph paragraph = null;

            // The development environment inserts straight from the URL, skipping the resource
            // manager and duplicate tracking.
            if(dataProcessing.isDevelopmentEnvironment()) {
                image = builder.insertImage(imageAttachment.getUrl());
            }else {
                byte[] imageData = null;
                // A non-empty URL is loaded through the resource manager; otherwise the bytes are
                // read from the local file path.
                if (imageAttachment.getUrl() != null && !"".equals(imageAttachment.getUrl())) {
                    imageData = dataProcessing.getComponentContainer().getResourceManager().loadResource(imageAttachment.getUrl());
                } else {
                    File imageFile = new File(imageAttachment.getFilePath());
                    imageData = Files.readAllBytes(imageFile.toPath());
                }
                // SVG data is converted to PNG before insertion.
                if(ImageUtils.isSVGImage(imageData)){
                    SVGToPNGConverter imageConverter = new SVGToPNGConverter(imageData);
                    imageData = imageConverter.convertToSVG2PNG();
                }


                // In same-line mode, an attachment id already in the inserted-images set is
                // skipped, and new images are written at the document end. Outside that mode,
                // every loaded image is inserted and its id is still recorded.
                if (imageData != null && (dataProcessing.getSameLine() == 0 || !dataProcessing.getInsertedImages().contains(String.valueOf(imageAttachment.getId())))) {
                    if (dataProcessing.getSameLine() > 0){
                        builder.moveToDocumentEnd();
                    }
                    image = builder.insertImage(imageData);
                    dataProcessing.getInsertedImages().add(String.valueOf(imageAttachment.getId()));
                }
            }
            // When nothing was inserted (null data or a same-line duplicate), this returns
            // paragraph, which is still null.
            if (image == null) {
                return paragraph;
            }
            // Each dimension is capped separately, and only when it exceeds its maximum; a null
            // maximum leaves that dimension unchanged.
            if ((maxWidth != null) && (image.getWidth() > maxWidth))
            {
                image.setWidth(maxWidth.intValue());
            }
            if ((maxHeight != null) && (image.getHeight() > maxHeight))
            {
                image.setHeight(maxHeight.intValue());
            }
            // Outside same-line mode the image moves into a new paragraph after lastNode with the
            // given alignment. In same-line mode it stays where it was written at the document
            // end.
            if (dataProcessing.getSameLine() == 0) {
                builder.moveTo(lastNode);
                paragraph = builder.insertParagraph();
                paragraph.appendChild(image);
                paragraph.getParagraphFormat().setAlignment(alignment);
                return paragraph;
            }else{
                return null;
            }

        }
        catch (Exception ex)
        {
            // Errors are logged and the method returns null.
            LOGGER.error(ex.getMessage());
        }
        LOGGER.debug("End insertImageWithValidations.");
        return null;
    }
}
