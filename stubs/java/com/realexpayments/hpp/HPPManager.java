// Stand-in for the Realex HPP Android library (not served by any registry reached here):
// holds the HPP request's fields, carries them to the fragment in a Bundle and gives them
// as the map that is posted to the merchant's request producer.
package com.realexpayments.hpp;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Base64;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class HPPManager {

    private static boolean isEncoded = true;

    private String hppRequestProducerURL;
    private String hppResponseConsumerURL;
    private String hppURL;
    private HashMap<String, String> supplementaryData = new HashMap<String, String>();

    protected String merchantId;
    protected String account;
    protected String orderId;
    protected String amount;
    protected String currency;
    protected String timestamp;
    protected String autoSettleFlag;
    protected String commentOne;
    protected String commentTwo;
    protected String returnTss;
    protected String shippingCode;
    protected String shippingCountry;
    protected String billingCode;
    protected String billingCountry;
    protected String customerNumber;
    protected String variableReference;
    protected String productId;
    protected String language;
    protected String cardPaymentButtonText;
    protected String cardStorageEnable;
    protected String offerSaveCard;
    protected String payerReference;
    protected String paymentReference;
    protected String payerExists;
    protected String validateCardOnly;
    protected String dccEnable;

    public static boolean isEncoded() {
        return isEncoded;
    }

    public static void setIsEncoded(boolean encoded) {
        isEncoded = encoded;
    }

    /** The library's own fragment is not part of this stand-in; SlHppManager gives its own. */
    public Fragment newInstance() {
        // Any caller reaching this fails at once, whereas the library's newInstance returns its
        // own HPP fragment.
        throw new UnsupportedOperationException("HPPManager stand-in has no fragment of its own");
    }

    @SuppressWarnings("unchecked")
    public static HPPManager createFromBundle(Bundle args) {
        HPPManager manager = new HPPManager();
        manager.hppRequestProducerURL = args.getString("HPPREQUEST_PRODUCER_URL");
        manager.hppResponseConsumerURL = args.getString("HPPRESPONSE_CONSUMER_URL");
        manager.hppURL = args.getString("HPPURL");
        manager.merchantId = args.getString("MERCHANT_ID");
        manager.account = args.getString("ACCOUNT");
        manager.orderId = args.getString("ORDER_ID");
        manager.amount = args.getString("AMOUNT");
        manager.currency = args.getString("CURRENCY");
        manager.timestamp = args.getString("TIMESTAMP");
        manager.autoSettleFlag = args.getString("AUTO_SETTLE_FLAG");
        manager.commentOne = args.getString("COMMENT1");
        manager.commentTwo = args.getString("COMMENT2");
        manager.returnTss = args.getString("RETURN_TSS");
        manager.shippingCode = args.getString("SHIPPING_CODE");
        manager.shippingCountry = args.getString("SHIPPING_CO");
        manager.billingCode = args.getString("BILLING_CODE");
        manager.billingCountry = args.getString("BILLING_CO");
        manager.customerNumber = args.getString("CUST_NUM");
        manager.variableReference = args.getString("VAR_REF");
        manager.productId = args.getString("PROD_ID");
        manager.language = args.getString("HPP_LANG");
        manager.cardPaymentButtonText = args.getString("CARD_PAYMENT_BUTTON");
        manager.cardStorageEnable = args.getString("CARD_STORAGE_ENABLE");
        manager.offerSaveCard = args.getString("OFFER_SAVE_CARD");
        manager.payerReference = args.getString("PAYER_REF");
        manager.paymentReference = args.getString("PMT_REF");
        manager.payerExists = args.getString("PAYER_EXIST");
        manager.validateCardOnly = args.getString("VALIDATE_CARD_ONLY");
        manager.dccEnable = args.getString("DCC_ENABLE");
        Map<String, String> supplementary = (Map<String, String>) args.getSerializable("SUPPLEMENTARYDATA");
        if (supplementary != null) {
            for (Map.Entry<String, String> entry : supplementary.entrySet()) {
                manager.setSupplementaryData(entry.getKey(), entry.getValue());
            }
        }
        return manager;
    }

    /** The HPP fields and the supplementary data, empty ones left out, base64-encoded when isEncoded(). */
    public HashMap<String, String> getMap() {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        fields.put("MERCHANT_ID", merchantId);
        fields.put("ACCOUNT", account);
        fields.put("ORDER_ID", orderId);
        fields.put("AMOUNT", amount);
        fields.put("CURRENCY", currency);
        fields.put("TIMESTAMP", timestamp);
        fields.put("AUTO_SETTLE_FLAG", autoSettleFlag);
        fields.put("COMMENT1", commentOne);
        fields.put("COMMENT2", commentTwo);
        fields.put("RETURN_TSS", returnTss);
        fields.put("SHIPPING_CODE", shippingCode);
        fields.put("SHIPPING_CO", shippingCountry);
        fields.put("BILLING_CODE", billingCode);
        fields.put("BILLING_CO", billingCountry);
        fields.put("CUST_NUM", customerNumber);
        fields.put("VAR_REF", variableReference);
        fields.put("PROD_ID", productId);
        fields.put("HPP_LANG", language);
        fields.put("CARD_PAYMENT_BUTTON", cardPaymentButtonText);
        fields.put("CARD_STORAGE_ENABLE", cardStorageEnable);
        fields.put("OFFER_SAVE_CARD", offerSaveCard);
        fields.put("PAYER_REF", payerReference);
        fields.put("PMT_REF", paymentReference);
        fields.put("PAYER_EXIST", payerExists);
        fields.put("VALIDATE_CARD_ONLY", validateCardOnly);
        fields.put("DCC_ENABLE", dccEnable);
        fields.putAll(supplementaryData);

        HashMap<String, String> map = new HashMap<String, String>();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            String value = field.getValue();
            if (value != null && value.length() > 0) {
                map.put(field.getKey(), isEncoded ? Base64.encodeToString(value.getBytes(), Base64.NO_WRAP) : value);
            }
        }
        return map;
    }

    public void setSupplementaryData(String key, String value) {
        supplementaryData.put(key, value);
    }

    public String getHppRequestProducerURL() {
        return hppRequestProducerURL;
    }

    public void setHppRequestProducerURL(String hppRequestProducerURL) {
        this.hppRequestProducerURL = hppRequestProducerURL;
    }

    public String getHppResponseConsumerURL() {
        return hppResponseConsumerURL;
    }

    public void setHppResponseConsumerURL(String hppResponseConsumerURL) {
        this.hppResponseConsumerURL = hppResponseConsumerURL;
    }

    public String getHppURL() {
        return hppURL;
    }

    public void setHppURL(String hppURL) {
        this.hppURL = hppURL;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setVariableReference(String variableReference) {
        this.variableReference = variableReference;
    }

    public void setCommentOne(String commentOne) {
        this.commentOne = commentOne;
    }

    public void setCommentTwo(String commentTwo) {
        this.commentTwo = commentTwo;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
