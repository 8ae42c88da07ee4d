/*
 * Pairs the image settings parsed from an images expression with one attachment. One settings
 * object can be shared by several of these pairs.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model;

import com.soldara.jiraxporter.commons.document.builder.api.dto.AttachmentDTO;

public class ImageAttachModel {

	private ImagesModel imagesModel;
	private AttachmentDTO attachment;
	
	/**
	 * Stores both references as given, without copying them.
	 */
	public ImageAttachModel(ImagesModel imagesModel, AttachmentDTO attachment) {
		this.imagesModel = imagesModel;
		this.attachment = attachment;
	}

	public ImagesModel getImagesModel() {
		return imagesModel;
	}

	public void setImagesModel(ImagesModel imagesModel) {
		this.imagesModel = imagesModel;
	}

	public AttachmentDTO getAttachment() {
		return attachment;
	}

	public void setAttachment(AttachmentDTO attachment) {
		this.attachment = attachment;
	}
	
	
	
}
