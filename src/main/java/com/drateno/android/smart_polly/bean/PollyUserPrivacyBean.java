/*
 * Declares no fields or methods, so instances carry no data.
 */
package com.drateno.android.smart_polly.bean;

public class PollyUserPrivacyBean {
}
