/*
 * Error for MediaPlayer failures: it keeps the what and extra codes as fields and also puts them
 * in the message.
 */
package com.elvovia.ad;

import com.elvovia.ad.internal.AdErrorCode;
import com.elvovia.ad.internal.exception.AdErrorException;

final class MediaPlayerException extends AdErrorException {
    final int what;
    final int extra;

    public MediaPlayerException(final AdErrorCode errorCode, final int what, final int extra) {
        super(errorCode, "what=" + what + ", extra=" + extra, null);
        this.what = what;
        this.extra = extra;
    }
}
