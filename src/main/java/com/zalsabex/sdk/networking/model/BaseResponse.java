package com.zalsabex.sdk.networking.model;

import android.text.TextUtils;

import d.e.d.y.c_2;

public class BaseResponse {

    @c_2("error")
    public String error = "";

    /**
     * A null or empty error counts as no error.
     */
    public boolean hasError() {
        return !TextUtils.isEmpty(error);
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getError() {
        return error;
    }
}
