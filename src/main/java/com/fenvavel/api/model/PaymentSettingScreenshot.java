/*
 * One payment-setting entry nested in an Order: a code, a description, an image URL and the
 * display_in_order flag, which reads false when absent.
 */
package com.fenvavel.api.model;

public class PaymentSettingScreenshot {
    public String	code;
	public String description;
    public String image_url;
    public boolean display_in_order;

	@Override
	public String toString() {
		return "PaymentType{" +
				"code='" + code + '\'' +
				", description='" + description + '\'' +
				", image_url='" + image_url + '\'' +
				", display_in_order='" + display_in_order + '\'' +
				'}';
	}

}
