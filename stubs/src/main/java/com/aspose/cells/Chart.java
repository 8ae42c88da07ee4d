/*
 * Always a 480 by 320 image whatever the options; only the title, or "Chart", comes from the
 * chart.
 */
package com.aspose.cells;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

import org.apache.poi.xssf.usermodel.XSSFChart;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;

/** Stand-in for Aspose.Cells' Chart: a chart is not rendered, its image is a plain frame with the chart title. */
public class Chart {

	private final XSSFChart chart;

	Chart(XSSFChart chart) {
		this.chart = chart;
	}

	public void toImage(OutputStream out, ImageOrPrintOptions options) {
		BufferedImage image = new BufferedImage(480, 320, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 480, 320);
		g.setColor(Color.DARK_GRAY);
		g.drawRect(0, 0, 479, 319);
		XSSFRichTextString title = chart.getTitleText();
		g.drawString(title == null ? "Chart" : title.getString(), 12, 24);
		g.dispose();
		try {
			ImageIO.write(image, options.format, out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
