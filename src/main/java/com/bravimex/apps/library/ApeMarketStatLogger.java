package com.bravimex.apps.library;

import android.util.Pair;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * Encodes request parameters for the market's web services.
 */
public class ApeMarketStatLogger {
    /**
     * The pairs as an application/x-www-form-urlencoded body, in their order.
     */
    public static String getQuery(List<Pair> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        for (Pair pair : params) {
            if (result.length() > 0) {
                result.append("&");
            }
            result.append(URLEncoder.encode((String) pair.first, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode((String) pair.second, "UTF-8"));
        }
        return result.toString();
    }
}
