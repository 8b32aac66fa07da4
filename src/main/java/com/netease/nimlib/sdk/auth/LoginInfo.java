/*
 * Carries the credentials for a login call: an account, a token and an optional app key, and can
 * be passed through an Android Parcel or Java serialization. The account is lower-cased when built
 * from strings, and valid() checks only the account and the token.
 */
package com.netease.nimlib.sdk.auth;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.Serializable;

public class LoginInfo implements Parcelable, Serializable {
    public static final Parcelable.Creator CREATOR = new Creator() {
        @Override
        public final LoginInfo createFromParcel(Parcel parcel) {
            return new LoginInfo(parcel);
        }

        @Override
        public final LoginInfo[] newArray(int size) {
            return new LoginInfo[size];
        }
    };

    private String account;
    private String token;
    private String appKey;

    public LoginInfo(String account, String token) {
        // Lower-casing makes Alice and alice the same account; a null account stays null instead
        // of throwing.
        this.account = account == null ? null : account.toLowerCase();
        this.token = token;
    }

    public LoginInfo(String account, String token, String appKey) {
        this(account, token);
        this.appKey = appKey;
    }

    /**
     * 获取用户帐号
     *
     * @return 用户帐号
     */
    public String getAccount() {
        return this.account;
    }

    /**
     * 获取 Token
     *
     * @return Token
     */
    public String getToken() {
        return this.token;
    }

    /**
     * 获取 APP Key
     *
     * @return APP Key
     */
    public String getAppKey() {
        return this.appKey;
    }

    public boolean valid() {
        // Fails if the account or token is null or empty; the app key may be missing.
        return !TextUtils.isEmpty(this.account) && !TextUtils.isEmpty(this.token);
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.account);
        dest.writeString(this.token);
        dest.writeString(this.appKey);
    }

    /**
     * Reads fields in the same order writeToParcel writes them; changing only one of the two
     * orders swaps values.
     */
    protected LoginInfo(Parcel in) {
        this.account = in.readString();
        this.token = in.readString();
        this.appKey = in.readString();
    }
}
