package localcloud;

/**
 * Part of the local cloud stand-in (see LocalCloudServer): the profile of one account as the
 * account calls of AccountSessionHandler change it (nickname, avatar address).
 */
public final class AccountProfile {
    public String nickname;
    public String pic = "";
}
