/*
 * Handles Amazon Appstore in-app purchase callbacks and forwards their results to native game
 * code. A successful user data response stores the user id that every native billing report
 * carries; reports sent before that carry null. A product data response replaces the static
 * SKU-to-product map and pushes each product's price to the game's native message processor. A
 * purchase response sends revenue analytics when its SKU is in that map and then grants the item
 * through handleReceipt, or reports a code for any other outcome. Purchase updates replay receipts
 * through handleReceipt page by page.
 */
package com.quanevo.bfg.placeholder.billing;

import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.quanevo.analytics.AnalyticsWrapper;
import com.quanevo.bfg.placeholder.GameActivity;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Purchasing observer for processing purchase requests and responses.
 */
  
class MyPurchasingListener implements PurchasingListener {
    private static final String TAG = "MyPurchasingListener";

    // Container for all in app products we receive from the service.
    // Contains SKUs mapped to their product data.
    private static Map<String, Product> inAppProducts = new HashMap<String, Product>();

    // Currently logged-in user id.
    private String currentUserId = null;

    /**
     * Set together with currentUserId on a successful user data response; a failed response leaves
     * both as they were.
     */
    private String currentMarketplace = null;
  
    /**
     * Keeps only digits, dots and commas, turns commas into dots and parses a double, returning
     * 0.0 for null or unparsable input. "$1.99" becomes 1.99 and "1,99 €" becomes 1.99, but
     * "1,234.56" becomes "1.234.56", fails to parse and yields 0.0.
     */
    private static double parsePrice(String rawPrice) {
        if (rawPrice == null) {
            return 0.0d;
        }

        Log.d(TAG, "parsePrice: rawPrice = " + rawPrice);
        String normalized = rawPrice.replaceAll("[^\\d.,]", "").replace(',','.');
        double price = 0.0d;

        try {
            price = Double.parseDouble(normalized);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "parsePrice: normalized = " + normalized + ", final price = " + price);

        return price;
    }
  
    /**
     * Looks up the map from the latest successful product data response; a SKU not in it gives
     * null, and that includes the empty SKU used when a purchase has no receipt.
     */
    public static Product getProductBySku(String sku) {
        if (inAppProducts.containsKey(sku)) {
            return inAppProducts.get(sku);
        }
  
        return null;
    }

    /**
     * Canceled receipts are skipped. For the others the grant is reported to native code with code
     * 0 before fulfillment is notified. If that report throws, the exception is only printed,
     * fulfillment is never sent, and the receipt stays unfulfilled with the Appstore.
     */
    public void handleReceipt(final Receipt receipt, final UserData userdata) {
         try {
             String sku = receipt.getSku();
             if (!receipt.isCanceled()) {
                 Billing.nativeBillingPurchase(-1, 0, sku, currentUserId);
                 // Notify the Amazon Appstore that the item was delivered
                 // so that the purchase request is not resent.
                 PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
             }
            
         } catch (Exception e) {
             e.printStackTrace();
         }
    } 
   
    @Override
    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
        final String requestId = purchaseResponse.getRequestId().toString();
        final String userId = purchaseResponse.getUserData().getUserId();
        final PurchaseResponse.RequestStatus status = purchaseResponse.getRequestStatus();
        Log.d(TAG, "onPurchaseResponse: requestId (" + requestId + ") userId (" + userId + ") purchaseRequestStatus (" + status + ")");
  
        Receipt receipt = purchaseResponse.getReceipt();
        // A missing receipt leaves the SKU empty, so no product matches it and the failure codes
        // below are reported with an empty SKU.
        String sku = receipt != null ? receipt.getSku() : "";
        Product product = getProductBySku(sku);
  
        switch (status) {
            case SUCCESSFUL:
                Log.d(TAG, "onPurchaseResponse: receipt json:" + receipt.toJSON());
                // Revenue is sent only for SKUs known from product data, using the parsed store
                // price string; an exception here is printed and does not stop the grant below,
                // which runs whether or not revenue was sent.
                if (product != null) {
                    try {
                        //From user data(buyer): country, mkt
                        final String marketplace = purchaseResponse.getUserData().getMarketplace();

                        // purchase succeeded
                        final double price = parsePrice(product.getPrice());

                        AnalyticsWrapper.sendRevenue(GameActivity.getGameActivity(), sku, price, marketplace, receipt.getReceiptId());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                
                handleReceipt(receipt, purchaseResponse.getUserData());
                break;
            // The remaining outcomes report codes 7, 4 and 6 as they stand; FAILED and
            // NOT_SUPPORTED both send 6, so native code receives them alike.
            case ALREADY_PURCHASED:
                Log.d(TAG, "onPurchaseResponse: already purchased, should never get here for a consumable.");
                Billing.nativeBillingPurchase(-1, 7, sku, currentUserId);
                break;
            case INVALID_SKU:
                Log.d(TAG, "onPurchaseResponse: invalid SKU!  onProductDataResponse should have disabled buy button already.");
                Billing.nativeBillingPurchase(-1, 4, sku, currentUserId);
                break;
            case FAILED:
                Billing.nativeBillingPurchase(-1, 6, sku, currentUserId);
                break;
            case NOT_SUPPORTED:
                Log.d(TAG, "onPurchaseResponse: failed so remove purchase request from local storage");
                Billing.nativeBillingPurchase(-1, 6, sku, currentUserId);
                break;
        }
    }
  
    @Override
    public void onProductDataResponse(final ProductDataResponse response) {
        final ProductDataResponse.RequestStatus status = response.getRequestStatus();
        Log.d(TAG, "onProductDataResponse: RequestStatus (" + status + ")");
  
        switch (status) {
            case SUCCESSFUL:
                Log.d(TAG, "onProductDataResponse: successful");
  
                final Map<String, Product> products = response.getProductData();
                final Set<String> unavailableSkus = response.getUnavailableSkus();
                if (unavailableSkus.size() > 0) {
                    Log.d(TAG, "onProductDataResponse: " + unavailableSkus.size() + " unavailable skus");
  
                    for (final String s : unavailableSkus) {
                        Log.d(TAG, "unavailable sku: " + s);
                    }
                }
  
                // The whole map is replaced, so a SKU missing from the latest successful response
                // is no longer found by getProductBySku; unavailable SKUs are only logged.
                inAppProducts = products;
                for (Product item : products.values()) {
                    try {
                        // Each product is pushed as message 5000 with its SKU and a JSON body such
                        // as price "$0.99", price_decimal "0.99" and a currency_symbol that is
                        // always "$". A failure on one product is printed, and the loop goes on to
                        // the next product.
                        JSONObject json = new JSONObject();
                        String price = item.getPrice();
                        json.put("price", price);
                        json.put("price_decimal", String.valueOf(parsePrice(price)));
                        json.put("currency_symbol", "$");
                        
                        GameActivity.getGameActivity().m_GameNativeMsgProcessor
                                .pushMessage(5000,
                                        item.getSku(),
                                        json.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
  
                break;
            // Failure leaves the earlier product map in place; no retry is made here.
            case FAILED:
            case NOT_SUPPORTED:
                //should retry ...
                Log.d(TAG, "onProductDataResponse: failed, should retry request");
                break;
        }
    }
  
    @Override
    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
        Log.d(TAG, "onPurchaseUpdatesResponse: requestId (" + response.getRequestId() + ") purchaseUpdatesResponseStatus (" + response.getRequestStatus() + ") userId (" + response.getUserData().getUserId() + ")");
        final PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
  
        switch (status) {
            case SUCCESSFUL:
                // Each receipt goes through handleReceipt, so canceled ones are skipped and the
                // rest are reported to native code and fulfilled.
                for (final Receipt receipt : response.getReceipts()) {
                    handleReceipt(receipt, response.getUserData());
                }
  
                // While more pages remain, the next one is requested with reset false, which asks
                // only for updates after those already returned; its result arrives in this same
                // callback.
                if (response.hasMore()) {
                    PurchasingService.getPurchaseUpdates(false);
                }
  
                break;
            case FAILED:
            case NOT_SUPPORTED:
                //should retry ...
                Log.d(TAG, "onProductDataResponse: failed, should retry request");
                break;
        }
    }

    @Override
    public void onUserDataResponse(final UserDataResponse response) {
        final UserDataResponse.RequestStatus status = response.getRequestStatus();
 
        switch (status) {
            case SUCCESSFUL:
                currentUserId = response.getUserData().getUserId();
                currentMarketplace = response.getUserData().getMarketplace();
                break;
            case FAILED:
            case NOT_SUPPORTED:
                break;
        }
    }

    /**
     * Strips the same characters, then parses with the locale's number format, as a BigDecimal
     * when that format is a DecimalFormat. Under Locale.GERMANY, "1.234,56" gives 1234.56. A
     * string with no leading number throws ParseException.
     */
    private BigDecimal parsePrice(String price, Locale locale) throws ParseException {
        NumberFormat format = NumberFormat.getNumberInstance(locale);
        if (format instanceof DecimalFormat) {
            ((DecimalFormat) format).setParseBigDecimal(true);
        }

        return (BigDecimal) format.parse(price.replaceAll("[^\\d.,]",""));
    }
}
