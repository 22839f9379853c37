package com.quasarix.zjz.util;

import android.content.Context;

import java.math.BigDecimal;

public class AmountUtil {
    /** Fen to yuan with two decimals: "990" gives "9.90". */
    public static String changeF2Y(Context context, String amount) {
        return new BigDecimal(amount).movePointLeft(2).setScale(2).toPlainString();
    }
}
