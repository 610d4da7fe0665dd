/*
 * Shared base of the currency web API plugins, holding the bd_currency field keys and an integer
 * check used on precision parameters.
 */
package kd.bd.assistant.api;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.bill.IBillWebApiPlugin;

public class AbstractCurrencyApi implements IBillWebApiPlugin {

	protected static final String ENTITY_NAME = "bd_currency";

	protected static final String NUMBER = "number";

	protected static final String ID = "id";

	protected static final String NAME = "name";
	
	/**
	 * Accepts an optional plus sign and a positive integer without leading zero: "+12" and "3"
	 * match, "0", "012" and "-1" do not.
	 */
	private static final Pattern NUMBER_PATTERN = Pattern.compile("^\\+?[1-9][0-9]*$");
	
	boolean isNumber(Object object) {
		Matcher m = NUMBER_PATTERN.matcher(object.toString());
		return m.matches();
	}

}
