/*
 * Lets render states carry the HD model key AvatarLayer reads.
 */
package com.lanvanix.skills.client.avatar;

/** Carries the avatar model key on the render state for AvatarLayer. */
public interface AvatarHolder {
    String lanvanix$avatar();

    void lanvanix$setAvatar(String key);
}
