/*
 * Gson-mapped reply whose "error" string marks a failure. hasError is true for any non-empty value
 * and false for null or "".
 */
package com.zalsabex.sdk.networking.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class BaseResponse {

    @SerializedName("error")
    public String error = "";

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
