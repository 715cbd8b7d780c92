/*
 * Serializable user record whose eight fields are fixed at construction; only uid has a getter.
 */
package cn.m4399.operate;

import java.io.Serializable;

/**
 *  用户信息接口对象
 */
public final class UserInfo implements Serializable {

    public UserInfo() {
        // Every string field becomes "" and both flags false.
        this("", "", "", "", "", false, "", false);
    }

    public UserInfo(String uid, String nickname, String avatarUrl, String token, String phone,
            boolean isVip, String level, boolean isVerified) {
        this.uid = uid;
        this.nickname = nickname;
        this.avatarUrl = avatarUrl;
        this.token = token;
        this.phone = phone;
        this.isVip = isVip;
        this.level = level;
        this.isVerified = isVerified;
    }

    private final String uid;

    private final String nickname;

    private final String avatarUrl;

    private final String token;

    private final String phone;

    private final boolean isVip;

    private final String level;

    private final boolean isVerified;


    /**
     * 获取用户的唯一id
     */
    public String getUid() {
        return uid;
    }


    @Override
    public String toString() {
        // Example: uid "7", nickname "a", avatarUrl "u" and token "t" give "User: [7,a, u, t]";
        // phone, the VIP flag, level and the verified flag are left out.
        return "User: [" + getUid() + "," + nickname + ", " + avatarUrl + ", " + token + "]";
    }
}
