/*
 * Referral info from getReferralInfo: a link, a string map of order rewards and a referee count.
 * Marked Serializable, so Java serialization also needs the map instance held here to be
 * serializable.
 */
package com.fenvavel.api.model;

import java.io.Serializable;
import java.util.Map;

public class Referral implements Serializable {
    public String       referral_link;
    public Map<String, String> order_rewards;
    public int          referees_count;

	@Override
	public String toString() {
		return "Referral{" +
				"referral_link='" + referral_link + '\'' +
				", order_rewards='" + order_rewards + '\'' +
				", referees_count='" + referees_count + '\'' +
				'}';
	}
}
