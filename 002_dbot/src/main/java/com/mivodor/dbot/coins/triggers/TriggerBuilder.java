/*
 * Gathers a trigger's settings from wizard answers into one JSON object and turns the text into
 * numbers, with fallbacks when parsing fails. build wraps that same object in a base Trigger.
 */
package com.mivodor.dbot.coins.triggers;

import com.mivodor.dbot.coins.CoinController;

import org.json.JSONObject;

public class TriggerBuilder {

	private JSONObject json;
	
	private TriggerBuilder(JSONObject json) {
		this.json = json;
	}
	
	public Trigger build() {
		return Trigger.fromJSON(json);
	}
	
	public TriggerBuilder setName(String name) {
		json.put("name", name);
		return this;
	}
	
	public TriggerBuilder setCooldown(String cooldown) {
		try {
			// The last character is always cut off, so "5" parses as an empty string and falls
			// back to one hour, as does an empty input, for which substring throws.
			int i = Integer.parseInt(cooldown.substring(0, cooldown.length() - 1));
			// A suffix other than h, m or d is read as seconds: "30m" gives 30 * 60000 = 1800000,
			// and "45s" gives 45000.
			long c = i * 1000L; // millis
			if (cooldown.endsWith("h")) {
				c = i * 1000L * 60 * 60;
			} else if (cooldown.endsWith("m")) {
				c = i * 1000L * 60;
			} else if (cooldown.endsWith("d")) {
				c = i * 1000L * 60 * 60 * 24;
			}
			json.put("cooldown", c);
		} catch (NumberFormatException | StringIndexOutOfBoundsException e) {
			json.put("cooldown", 3600000L);
		}
		return this;
	}
	
	public TriggerBuilder setMin(String min) {
		try {
			long i = CoinController.fromAmount(min);
			json.put("min", i);
		} catch (NumberFormatException e) {
			// A parse failure stores 0 instead of stopping the wizard; setMax does the same.
			json.put("min", 0);
		}
		return this;
	}
	
	public TriggerBuilder setMax(String max) {
		try {
			long i = CoinController.fromAmount(max);
			json.put("max", i);
		} catch (NumberFormatException e) {
			json.put("max", 0);
		}
		return this;
	}
	
	public TriggerBuilder setResponses(String r) {
		for (String string : r.split("\n")) {
			// append creates the responses array on first use and adds to it afterwards, so each
			// line, and each further call, adds another response.
			json.append("responses", string);
		}
		return this;
	}
	
	public static TriggerBuilder create() {
		return new TriggerBuilder(new JSONObject());
	}

}
