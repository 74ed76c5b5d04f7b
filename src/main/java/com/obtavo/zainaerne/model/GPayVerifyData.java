/*
 * Immutable holder for one purchase to be verified: the purchased product id, the signed purchase
 * data and its signature. All three are strings set once in the constructor.
 */
package com.obtavo.zainaerne.model;

/** A purchase waiting for (or past) server verification (row of t_gpayverifydata). */
public class GPayVerifyData {
	private String purchasedProductID;
	private String signatureData;
	private String signature;

	public GPayVerifyData(String purchasedProductID, String signatureData, String signature) {
		this.purchasedProductID = purchasedProductID;
		this.signatureData = signatureData;
		this.signature = signature;
	}

	public String getPurchasedProductID() { return purchasedProductID; }
	public String getSignatureData() { return signatureData; }
	public String getSignature() { return signature; }
}
