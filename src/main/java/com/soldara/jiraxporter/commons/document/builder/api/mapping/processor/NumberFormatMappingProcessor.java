/*
 * Formats a resolved field value as a number, using a DecimalFormat pattern taken from the
 * function's parameters. The value comes from FunctionMappingProcessor.resolve. The parameters
 * give either just a pattern or a locale followed by a pattern. When the locale is missing or
 * unknown, the user's locale from the component container is used instead. parseLocale builds a
 * Locale from underscore-separated codes, and isValidLocale checks that it has ISO3 codes.
 */
package com.soldara.jiraxporter.commons.document.builder.api.mapping.processor;

import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.manager.MappingManager;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.FunctionField;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.MissingResourceException;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

/**
 * NumberFormat mapping processor
 */
public class NumberFormatMappingProcessor extends FunctionMappingProcessor implements MappingProcessor {
	/**
	 * Logger
	 */
	protected static final Logger LOGGER = Logger.getLogger(NumberFormatMappingProcessor.class);

	/**
	 * Constant THREE_PARTS
	 */
	private static final int THREE_PARTS = 3;

	/**
	 * Constant TWO_PARTS
	 */
	private static final int TWO_PARTS = 2;

	/**
	 * Constant ONE_PART
	 */
	private static final int ONE_PART = 1;

	/**
	 * @param placeHolder
	 *            Place holder
	 * @param mM
	 *            Mapping Manager
	 * @param cc
	 *            Component Container
	 * @param ff
	 *            Function Fields
	 */
	public NumberFormatMappingProcessor(String placeHolder, MappingManager mM, ComponentContainer cc, FunctionField ff) {
		super(placeHolder, mM, cc, ff);
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.soldara.jiraxporter.commons.document.builder.api.mapping.processor.FunctionMappingProcessor#resolve()
	 */
	@Override
	public Object resolve() {
		// Returned when the value is blank or formatting fails, so such fields render as "0".
		String renderResult = "0";
		String value = super.resolve() != null ? super.resolve().toString() : "";
		if ((value != null) && (!"".equals(value.trim()))) {
			String newValue = value;
			LOGGER.debug("Replacing with numberformat");
			String copyParameter = this.getFunctionField().getParameters();

			Locale userLocal = parseLocale(getComponentContainer().getUserManager().retrieveLocale());
			try {

				// Curly double quotes are normalised to straight ones so the split below sees the
				// same delimiters whatever quote style was typed.
				copyParameter = copyParameter.replaceAll("”", "\"");
				copyParameter = copyParameter.replaceAll("“", "\"");

				// Splits on quote-comma-quote with optional spaces, so "de" , "#,##0.00" gives de
				// and #,##0.00 once quotes are removed, keeping commas inside the pattern.
				String[] parametros = copyParameter.split("\"[ ]*,[ ]*\"");
				for (int i = 0; i < parametros.length; i++) {
					parametros[i] = parametros[i].replace("\"", "");
				}
				
				NumberFormat n;
				String pattern;
				// with locale
				if (parametros.length == TWO_PARTS) {
					// Locale.toString lowercases the language, so "DE" becomes "de"; a language
					// with no three-letter ISO code fails the check and the user's locale is used.
					Locale chosenLocal = parseLocale(new Locale(parametros[0]).toString());
					if(isValidLocale(chosenLocal))				
						n = NumberFormat.getNumberInstance(chosenLocal);
					else
						n = NumberFormat.getNumberInstance(userLocal);
						
					pattern = StringEscapeUtils.unescapeJava(parametros[1]);
				} else {
					// One part, or more than two, uses the user's locale and treats the first part
					// as the pattern.
					n = NumberFormat.getNumberInstance(userLocal);
					pattern = StringEscapeUtils.unescapeJava(parametros[0]);	
				}
				DecimalFormat df = (DecimalFormat) n;
				df.applyPattern(pattern);
				// The value must parse as a double; otherwise the exception is logged and "0" is
				// returned.
				renderResult = df.format(Double.parseDouble(newValue));

			} catch (Exception e) {
				LOGGER.error("Error formating number field", e);
			}
		}
		return renderResult;
	}

	/**
	 * Parse user locale
	 * 
	 * @param locale
	 * @return locale
	 */
	private Locale parseLocale(String locale) {
		// Example: "en_US" splits into two parts and gives new Locale("en", "US"); four or more
		// parts throw IllegalArgumentException.
		String[] parts = locale.split("_");
		switch (parts.length) {
		case ONE_PART:
			return new Locale(parts[0]);
		case TWO_PARTS:
			return new Locale(parts[0], parts[1]);
		case THREE_PARTS:
			return new Locale(parts[0], parts[1], parts[2]);
		default:
			throw new IllegalArgumentException("Invalid locale: " + locale);
		}
	}
	
	private boolean isValidLocale(Locale locale) {
		try {
			// getISO3Language and getISO3Country throw MissingResourceException when no
			// three-letter code exists, which is reported as invalid.
			return locale.getISO3Language() != null && locale.getISO3Country() != null;
		} catch (MissingResourceException mre) {
			LOGGER.warn("Locale is not valid: " + mre);
		}
		return false;
	}
}
