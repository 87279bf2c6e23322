/*
 * Holds one friend entry from an external social source, with a type code saying which source it
 * came from. Apart from type, the fields have only getters; ExternalUsersRequest obtains these
 * objects from JsonParser and then tags each one with setType.
 */
package net.talveren.asdk.core.externalsocialgraph;

public class ExternalFriend {

    public static final int TYPE_GREE = 0;
    public static final int TYPE_ADDRESSBOOK = 1;
    public static final int TYPE_FACEBOOK = 2;

    private String userId;
    /**
     * Starts at 0, the same value as TYPE_GREE, until setType runs.
     */
    private int type;

    /**
     * True only for the three codes 0, 1 and 2; ExternalUsersRequest refuses to send a request for
     * any other code.
     */
    public static boolean isValidType(int type) {
        return (type == TYPE_GREE ||
                type == TYPE_ADDRESSBOOK ||
                type == TYPE_FACEBOOK);
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
    private String nickname;
    private String displayName;
    private String firstName;
    private String lastName;
    private String birthday;
    private String region;
    private String facebookId;
    private String tel;
    private String email;

    public String getUserId() {
        return userId;
    }

    public String getNickname() {
        return nickname;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getRegion() {
        return region;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public String getTel() {
        return tel;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Puts the type and each profile field on its own line; nickname is not included.
     */
    @Override
    public String toString() {
        return "ExternalFriend: " + userId
                + "\n type: " + type
                + "\n display_name: " + displayName
                + "\n first_name: " + firstName
                + "\n last_name: " + lastName
                + "\n birthday: " + birthday
                + "\n region: " + region
                + "\n facebook_id: " + facebookId
                + "\n tel: " + tel
                + "\n email: " + email;
    }
}
