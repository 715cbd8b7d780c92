package cn.m4399.operate;

import java.io.Serializable;

/**
 *  用户信息接口对象
 */
public final class UserInfo implements Serializable {

    /**
     * Every field is a final constant, so each instance carries the same empty values.
     */
    public UserInfo() {
    }

    private final String uid = "";

    private final String nickname = "";

    private final String avatarUrl = "";

    private final String token = "";

    private final String phone = "";

    private final boolean isVip = false;

    private final int level = 0;

    private final boolean isVerified = false;


    /**
     * 获取用户的唯一id
     */
    public String getUid() {
        return uid;
    }


    @Override
    public String toString() {
        // The phone, VIP, level and verification fields are left out of the text.
        return "User: [" + getUid() + "," + nickname + ", " + avatarUrl + ", " + token + "]";
    }
}
