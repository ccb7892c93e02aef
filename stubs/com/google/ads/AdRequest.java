/*
 * Stand-in for the ad service's AdRequest (an ad SDK is not rebuilt here): it holds what the app
 * sets on a request.
 */
package com.google.ads;

import java.util.Date;
import java.util.Set;

public class AdRequest {
	public enum Gender {
		UNKNOWN, MALE, FEMALE
	}

	boolean testing;
	Set<String> testDevices;
	Set<String> keywords;
	Gender gender;
	Date birthday;

	public AdRequest setTesting(boolean testing) {
		this.testing = testing;
		return this;
	}

	public AdRequest setTestDevices(Set<String> testDevices) {
		this.testDevices = testDevices;
		return this;
	}

	public AdRequest setKeywords(Set<String> keywords) {
		this.keywords = keywords;
		return this;
	}

	public AdRequest setGender(Gender gender) {
		this.gender = gender;
		return this;
	}

	public AdRequest setBirthday(Date birthday) {
		this.birthday = birthday;
		return this;
	}
}
