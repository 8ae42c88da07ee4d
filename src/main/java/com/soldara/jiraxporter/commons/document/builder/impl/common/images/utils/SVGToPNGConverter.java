package com.soldara.jiraxporter.commons.document.builder.impl.common.images.utils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Draws an SVG picture into a PNG with Java2D, so it can be placed in a Word document. Plain
 * drawing only: rect, circle, ellipse, line, polyline, polygon and path (arcs as straight lines)
 * with fill, stroke and stroke-width from attributes or style, inherited from groups, and
 * translate/scale/rotate/matrix transforms. Text, gradients, CSS classes and opacity are not drawn.
 */
public class SVGToPNGConverter {

	private static final Pattern NUMBER = Pattern.compile("[-+]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?");
	private static final Pattern PATH_TOKEN = Pattern.compile("[A-Za-z]|" + NUMBER.pattern());
	private static final Pattern TRANSFORM = Pattern.compile("(\\w+)\\s*\\(([^)]*)\\)");
	private static final int DEFAULT_SIZE = 100;
	/** Numbers taken by the path commands Z H V M L T S Q C A, in this order. */
	private static final int[] ARGUMENTS = {0, 1, 1, 2, 2, 2, 4, 4, 6, 7};

	private final byte[] svg;

	public SVGToPNGConverter(byte[] svg) {
		this.svg = svg;
	}

	/**
	 * @throws IOException when the bytes are no SVG the plain drawing can read
	 */
	public byte[] convertToSVG2PNG() throws IOException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(svg)).getDocumentElement();
			double[] box = numbers(root.getAttribute("viewBox"));
			int width = size(root.getAttribute("width"), box.length == 4 ? box[2] : DEFAULT_SIZE);
			int height = size(root.getAttribute("height"), box.length == 4 ? box[3] : DEFAULT_SIZE);
			BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D graphics = image.createGraphics();
			graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			if (box.length == 4 && box[2] > 0 && box[3] > 0) {
				graphics.scale(width / box[2], height / box[3]);
				graphics.translate(-box[0], -box[1]);
			}
			draw(graphics, root, "black", "none", "1");
			graphics.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "png", out);
			return out.toByteArray();
		} catch (Exception e) {
			throw new IOException("The SVG image could not be drawn", e);
		}
	}

	private void draw(Graphics2D graphics, Element element, String parentFill, String parentStroke, String parentWidth) {
		AffineTransform saved = graphics.getTransform();
		graphics.transform(transform(element.getAttribute("transform")));
		String fill = style(element, "fill", parentFill);
		String stroke = style(element, "stroke", parentStroke);
		String strokeWidth = style(element, "stroke-width", parentWidth);
		Shape shape = shape(element);
		if (shape != null) {
			if (!"none".equals(fill)) {
				graphics.setColor(color(fill));
				graphics.fill(shape);
			}
			if (!"none".equals(stroke)) {
				graphics.setColor(color(stroke));
				graphics.setStroke(new BasicStroke((float) number(strokeWidth)));
				graphics.draw(shape);
			}
		}
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element && !child.getNodeName().matches("defs|symbol|clipPath|mask|marker|pattern")) {
				draw(graphics, (Element) child, fill, stroke, strokeWidth);
			}
		}
		graphics.setTransform(saved);
	}

	private Shape shape(Element e) {
		switch (e.getNodeName()) {
			case "rect":
				double rx = number(e.getAttribute("rx")) * 2;
				return new RoundRectangle2D.Double(number(e.getAttribute("x")), number(e.getAttribute("y")),
						number(e.getAttribute("width")), number(e.getAttribute("height")), rx, rx);
			case "circle":
				double r = number(e.getAttribute("r"));
				return new Ellipse2D.Double(number(e.getAttribute("cx")) - r, number(e.getAttribute("cy")) - r, 2 * r, 2 * r);
			case "ellipse":
				double erx = number(e.getAttribute("rx"));
				double ery = number(e.getAttribute("ry"));
				return new Ellipse2D.Double(number(e.getAttribute("cx")) - erx, number(e.getAttribute("cy")) - ery, 2 * erx, 2 * ery);
			case "line":
				return new Line2D.Double(number(e.getAttribute("x1")), number(e.getAttribute("y1")),
						number(e.getAttribute("x2")), number(e.getAttribute("y2")));
			case "polyline":
			case "polygon":
				String type = "polygon".equals(e.getNodeName()) ? "Z" : "";
				return path("M" + e.getAttribute("points") + type);
			case "path":
				return path(e.getAttribute("d"));
			default:
				return null;
		}
	}

	/**
	 * Reads path data. Relative commands are turned absolute; a command letter may be left out
	 * when it repeats (after M it repeats as L).
	 */
	private static Path2D path(String data) {
		List<String> tokens = new ArrayList<>();
		Matcher matcher = PATH_TOKEN.matcher(data);
		while (matcher.find()) {
			tokens.add(matcher.group());
		}
		Path2D.Double path = new Path2D.Double();
		double x = 0, y = 0, cx = 0, cy = 0;
		char command = 'M';
		int i = 0;
		while (i < tokens.size()) {
			boolean letter = Character.isLetter(tokens.get(i).charAt(0));
			if (letter) {
				command = tokens.get(i++).charAt(0);
			}
			int count = ARGUMENTS[Math.max(0, "ZHVMLTSQCA".indexOf(Character.toUpperCase(command)))];
			if (!letter && count == 0) {
				break;
			}
			double ox = Character.isLowerCase(command) ? x : 0;
			double oy = Character.isLowerCase(command) ? y : 0;
			double[] n = new double[7];
			for (int k = 0; k < count && i < tokens.size(); k++) {
				n[k] = Double.parseDouble(tokens.get(i++));
			}
			double x1 = 2 * x - cx, y1 = 2 * y - cy;
			switch (Character.toUpperCase(command)) {
				case 'M':
					path.moveTo(x = ox + n[0], y = oy + n[1]);
					command = Character.isLowerCase(command) ? 'l' : 'L';
					break;
				case 'L':
					path.lineTo(x = ox + n[0], y = oy + n[1]);
					break;
				case 'H':
					path.lineTo(x = ox + n[0], y);
					break;
				case 'V':
					path.lineTo(x, y = oy + n[0]);
					break;
				case 'C':
					path.curveTo(ox + n[0], oy + n[1], cx = ox + n[2], cy = oy + n[3], x = ox + n[4], y = oy + n[5]);
					continue;
				case 'S':
					path.curveTo(x1, y1, cx = ox + n[0], cy = oy + n[1], x = ox + n[2], y = oy + n[3]);
					continue;
				case 'Q':
					path.quadTo(cx = ox + n[0], cy = oy + n[1], x = ox + n[2], y = oy + n[3]);
					continue;
				case 'T':
					path.quadTo(cx = x1, cy = y1, x = ox + n[0], y = oy + n[1]);
					continue;
				case 'A':
					path.lineTo(x = ox + n[5], y = oy + n[6]);
					break;
				default:
					path.closePath();
					x = path.getCurrentPoint().getX();
					y = path.getCurrentPoint().getY();
			}
			cx = x;
			cy = y;
		}
		return path;
	}

	private static AffineTransform transform(String text) {
		AffineTransform result = new AffineTransform();
		Matcher matcher = TRANSFORM.matcher(text);
		while (matcher.find()) {
			double[] n = numbers(matcher.group(2));
			switch (n.length == 0 ? "" : matcher.group(1)) {
				case "translate":
					result.translate(n[0], n.length > 1 ? n[1] : 0);
					break;
				case "scale":
					result.scale(n[0], n.length > 1 ? n[1] : n[0]);
					break;
				case "rotate":
					result.rotate(Math.toRadians(n[0]), n.length > 2 ? n[1] : 0, n.length > 2 ? n[2] : 0);
					break;
				case "matrix":
					result.concatenate(new AffineTransform(n));
					break;
				default:
			}
		}
		return result;
	}

	private static String style(Element element, String name, String inherited) {
		Matcher matcher = Pattern.compile("(?:^|;)\\s*" + name + "\\s*:\\s*([^;]+)").matcher(element.getAttribute("style"));
		String value = matcher.find() ? matcher.group(1).trim() : element.getAttribute(name).trim();
		return value.isEmpty() || "inherit".equals(value) ? inherited : value;
	}

	/**
	 * Reads #rgb, #rrggbb, rgb(r,g,b) and the basic colour names; anything else is black.
	 */
	private static Color color(String value) {
		try {
			if (value.startsWith("#")) {
				String hex = value.length() == 4 ? value.replaceAll("([0-9a-fA-F])", "$1$1") : value;
				return new Color(Integer.parseInt(hex.substring(1, 7), 16));
			} else if (value.startsWith("rgb(")) {
				double[] rgb = numbers(value);
				return new Color((int) rgb[0], (int) rgb[1], (int) rgb[2]);
			}
			return (Color) Color.class.getField(value.toLowerCase()).get(null);
		} catch (ReflectiveOperationException | RuntimeException e) {
			return Color.BLACK;
		}
	}

	private static int size(String value, double fallback) {
		double size = value.endsWith("%") ? 0 : number(value);
		return (int) Math.max(1, Math.round(size > 0 ? size : fallback));
	}

	private static double number(String value) {
		double[] numbers = numbers(value);
		return numbers.length > 0 ? numbers[0] : 0;
	}

	private static double[] numbers(String text) {
		Matcher matcher = NUMBER.matcher(text);
		List<Double> values = new ArrayList<>();
		while (matcher.find()) {
			values.add(Double.parseDouble(matcher.group()));
		}
		return values.stream().mapToDouble(Double::doubleValue).toArray();
	}
}
