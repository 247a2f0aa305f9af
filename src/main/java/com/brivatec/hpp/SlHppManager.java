/*
 * Extends HPPManager so a caller can also set an access token and collect supplementary fields,
 * then packs every payment setting into a Bundle for a new SlHppManagerFragment. The fragment
 * hands that bundle to HPPManager.createFromBundle and reads "ACCESS_TOKEN" from it itself, so
 * these key strings are what link the two classes.
 */
package com.brivatec.hpp;

import android.app.Fragment;
import android.os.Bundle;

import com.realexpayments.hpp.HPPManager;

import java.util.HashMap;

public class SlHppManager extends HPPManager {

    public String accessToken;
    /**
     * A put with an existing key replaces the earlier value. The whole map travels to the fragment
     * as a Serializable under "SUPPLEMENTARYDATA".
     */
    public HashMap<String, String> supplementaryData = new HashMap<String, String>();

    public SlHppManager() {
        super();
    }

    @Override
    public void setSupplementaryData(String key, String value) {
        supplementaryData.put(key, value);
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }


    @Override
    public Fragment newInstance() {
        SlHppManagerFragment frag = new SlHppManagerFragment();

        Bundle args = new Bundle();
        args.putString("HPPREQUEST_PRODUCER_URL", super.getHppRequestProducerURL());
        args.putString("HPPRESPONSE_CONSUMER_URL", super.getHppResponseConsumerURL());
        args.putString("ACCESS_TOKEN", getAccessToken());
        args.putString("HPPURL", super.getHppURL());
        args.putString("MERCHANT_ID", merchantId);
        args.putString("ORDER_ID", orderId);
        args.putString("AMOUNT", amount);
        args.putString("CURRENCY", currency);
        args.putString("ACCOUNT", account);
        args.putString("MERCHANT_ID", merchantId);
        args.putString("ACCOUNT", account);
        args.putString("ORDER_ID", orderId);
        args.putString("AMOUNT", amount);
        args.putString("CURRENCY", currency);
        args.putString("TIMESTAMP", timestamp);
        args.putString("AUTO_SETTLE_FLAG", autoSettleFlag);
        args.putString("COMMENT1", commentOne);
        args.putString("COMMENT2", commentTwo);
        args.putString("RETURN_TSS", returnTss);
        args.putString("SHIPPING_CODE", shippingCode);
        args.putString("SHIPPING_CO", shippingCountry);
        args.putString("BILLING_CODE", billingCode);
        args.putString("BILLING_CO", billingCountry);
        args.putString("CUST_NUM", customerNumber);
        args.putString("VAR_REF", variableReference);
        args.putString("PROD_ID", productId);
        args.putString("HPP_LANG", language);
        args.putString("CARD_PAYMENT_BUTTON", cardPaymentButtonText);
        args.putString("CARD_STORAGE_ENABLE", cardStorageEnable);
        args.putString("OFFER_SAVE_CARD", offerSaveCard);
        args.putString("PAYER_REF", payerReference);
        args.putString("PMT_REF", paymentReference);
        args.putString("PAYER_EXIST", payerExists);
        args.putString("VALIDATE_CARD_ONLY", validateCardOnly);
        args.putString("DCC_ENABLE", dccEnable);
        // The map goes in by reference until the bundle is serialized, so later puts into
        // supplementaryData may still show up before that happens.
        args.putSerializable("SUPPLEMENTARYDATA", supplementaryData);

        frag.setArguments(args);

        return frag;
    }

}
