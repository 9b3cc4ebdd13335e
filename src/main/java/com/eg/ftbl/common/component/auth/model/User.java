/*
 * Immutable pair of a user's uuid and the uuid of the court the user belongs to, set once in the
 * constructor.
 */
package com.eg.ftbl.common.component.auth.model;

/**
 * <B>说明：</B><BR>
 *     登录用户
 *
 * */
public class User {
    private final String uuid;
    //所属场馆
    private final String courtUuid;

    public User(String uuid, String courtUuid) {
        this.uuid = uuid;
        this.courtUuid = courtUuid;
    }

    public String getUuid() {
        return uuid;
    }

    public String getCourtUuid() {
        return courtUuid;
    }
}
