/*
 * Content that can be parcelled and that tells whether it is complete enough to send.
 */
package com.ixtefen.android.share.model;

import android.os.Parcelable;

/**
 * Content that a share plugin sends; it is checked before any work starts.
 */
public interface ShareContent extends Parcelable {
    boolean isValid();
}
