/*
 * Holds one UserInfo, which update replaces with a new object each time. A UserInfo returned
 * earlier by getRecord therefore keeps its old values unless someone changes its public fields.
 */
package com.ixtefen.pay.android.data;

/**
 * The last user who paid: open id, server and role.
 */
public class UserInfoRecord {
    public static class UserInfo {
        public String openId;
        public int serverId;
        public int roleId;
    }

    private UserInfo record;

    /**
     * Null until update is called.
     */
    public UserInfo getRecord() {
        return record;
    }

    public void update(String openId, int serverId, int roleId) {
        UserInfo info = new UserInfo();
        info.openId = openId;
        info.serverId = serverId;
        info.roleId = roleId;
        record = info;
    }
}
