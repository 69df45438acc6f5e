package com.alvafen.domain;

/**
 * A country and its international calling code, as read from assets/countries.json
 * (e.g. {"country": "American Samoa", "code": "+1 684"}). selected marks the country the
 * picker opened on; it is not part of the file.
 */
public class PhoneCode {

	private String country;
	private String code;
	private boolean selected;

	public String getCountry() {
		return country;
	}

	public String getCode() {
		return code;
	}

	/**
	 * The code as sent to the server: a leading '+' followed by its digits only, so "+1 684"
	 * gives "+1684".
	 */
	public String getFormattedCode() {
		return "+" + code.replaceAll("[^0-9]", "");
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
