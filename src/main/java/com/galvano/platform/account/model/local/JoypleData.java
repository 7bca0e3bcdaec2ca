/*
 * Holds the latest profile, friends and searched-user list in one in-memory instance for the
 * process. Results are stored through castAndStoreJoypleObject, which picks the field by runtime
 * type, and read back through the getters, which return null until a matching object has been
 * stored.
 */
package com.galvano.platform.account.model.local;

import com.galvano.platform.account.model.JoypleFriends;
import com.galvano.platform.account.model.JoypleFriendsInfo;
import com.galvano.platform.account.model.JoypleProfile;
import com.galvano.platform.account.model.JoypleUsers;
import com.galvano.platform.account.model.common.JoypleObject;

import java.util.List;

public class JoypleData {
    private List<JoypleFriendsInfo> searchedUsers;
    private JoypleFriends friends;
    private JoypleProfile profile;

    public static JoypleData getInstance() {
        return JoypleDataHolder.instance;
    }

    /**
     * The holder is initialized only when getInstance first touches it, and the JVM runs that
     * once, so the instance is created lazily without explicit locking.
     */
    private static final class JoypleDataHolder {
        public static final JoypleData instance = new JoypleData();
    }

    /**
     * Checks JoypleProfile, then JoypleFriends, then JoypleUsers, and the first match wins; null
     * or any other type leaves every field unchanged.
     */
    public <T extends JoypleObject> void castAndStoreJoypleObject(T object) {
        if (object instanceof JoypleProfile) {
            profile = (JoypleProfile) object;
        } else if (object instanceof JoypleFriends) {
            friends = (JoypleFriends) object;
        } else if (object instanceof JoypleUsers) {
            JoypleUsers users = (JoypleUsers) object;
            searchedUsers = users.getSearchedUsers();
        }
    }

    public JoypleFriends getFriends() {
        return friends;
    }

    public JoypleProfile getProfile() {
        return profile;
    }

    public List<JoypleFriendsInfo> getSearchedUsers() {
        return searchedUsers;
    }
}
