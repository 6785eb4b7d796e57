/* Stand-in for the app store's self-update SDK, which can't be had here: the messages of its result codes. */
package com.xiaomi.market.sdk;

import com.gallalio.ssaobjia.R;

final class ResultCode {
    static final int minusOneMessage = R.string.update_result_minus_one;
    static final int minusTwoMessage = R.string.update_result_minus_two;

    private ResultCode() {
    }
}
