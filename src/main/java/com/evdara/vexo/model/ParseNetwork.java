/*
 * Holds the names of the Parse cloud classes, row fields, cloud functions and their parameter
 * keys. Message imports them statically to read server rows and call functions.
 */
package com.evdara.vexo.model;

// These strings all correspond to classes, fields, and functions in the Parse cloud
final class ParseNetwork {

    public static final String INSTALLATION_OWNER_ID = "ownerId";

    public static final String USER_EXIST_FUNCTION = "doIExist";
    public static final String USER_PUBLIC_KEY_DATA_POINT = "publicKeyDataPoint";
    public static final String USER_FULL_NAME = "fullName";
    public static final String USER_USERNAME = "username";

    public static final String USER_EMAIL_HASH = "emailHash";
    public static final String USER_PHONE_HASH = "phoneHash";

    public static final String DISCOVER_FRIENDS_FUNCTION = "discoverFriends";
    public static final String DISCOVER_FRIENDS_EMAIL_HASHES = "emailHashes";
    public static final String DISCOVER_FRIENDS_PHONE_HASHES = "phoneHashes";

    /**
     * Fields of a message row; fromServer reads them, and symmetricKey fetches the key field again
     * when needed.
     */
    public static final String MESSAGE_CLASS = "Messages";
    public static final String MESSAGE_TYPE = "messageType";
    public static final String MESSAGE_ENCRYPTED_SYMMETRIC_KEY = "encSymKey";
    public static final String MESSAGE_RECIPIENT_ID = "recipientId";
    public static final String MESSAGE_IV = "initVector";
    /**
     * The same text as Message's local JSON key for the viewed flag, but kept as a separate
     * constant.
     */
    public static final String MESSAGE_VIEWED = "everViewed";
    /**
     * Server field names for a calendar message's times; the local metadata JSON uses startTime
     * and endTime instead.
     */
    public static final String MESSAGE_START_TIME = "startDate";
    public static final String MESSAGE_END_TIME = "endDate";
    public static final String MESSAGE_SENDER_ID = "senderId";
    public static final String MESSAGE_DURATION = "duration";

    /**
     * fromServer checks at most this many image keys on a message row.
     */
    public static final int MESSAGE_MAX_IMAGES = 3;
    /**
     * Formatted by Message.imageKey, so index 0 gives "image0", the field holding that image's
     * row.
     */
    public static final String MESSAGE_IMAGE_FORMAT = "image%d";

    /**
     * Image rows, reached through a message's image fields; fromServer reads the download URL and
     * the encrypted tagline from each.
     */
    public static final String IMAGE_CLASS = "Images";
    public static final String IMAGE_IMAGE_URL = "imageUrl";
    public static final String IMAGE_TAGLINE = "tagline";

    public static final String CREATE_MESSAGE_FUNCTION = "createMessage";
    public static final String CREATE_MESSAGE_MESSAGE_TYPE = "messageType";
    /**
     * fromServer maps these two type values to MessageType.Calendar and MessageType.Timer.
     */
    public static final String CREATE_MESSAGE_MESSAGE_TYPE_CALENDAR = "calendar";
    public static final String CREATE_MESSAGE_MESSAGE_TYPE_TIMED = "timer";
    public static final String CREATE_MESSAGE_IMAGES = "images";
    public static final String CREATE_MESSAGE_IV_DATA = "initVector";
    public static final String CREATE_MESSAGE_RECIPIENTS = "recipients";
    public static final String CREATE_MESSAGE_START_TIME = "startDate";
    public static final String CREATE_MESSAGE_END_TIME = "endDate";
    public static final String CREATE_MESSAGE_DURATION = "duration";

    /**
     * Called by Message.triggerViewed with the message id under this key.
     */
    public static final String SET_VIEWED_FUNCTION = "setViewed";
    public static final String SET_VIEWED_MESSAGE_ID = "messageId";

    public static final String GET_MESSAGES_FUNCTION = "getMessages";
    public static final String GET_FRIENDS_FUNCTION = "getFriends";

    public static final String GET_BLOCK_LIST_FUNCTION = "getBlocked";

    public static final String DELETE_MESSAGE_FUNCTION = "deleteMessage";
    public static final String DELETE_MESSAGE_ID = "messageId";

    public static final String DELETE_ALL_MESSAGES_FUNCTION = "deleteAllMyMessages";

    public static final String ADD_FRIEND_FUNCTION = "addFriend";
    public static final String ADD_FRIEND_USER = "friend";

    public static final String DELETE_FRIEND_FUNCTION = "deleteFriend";
    public static final String DELETE_FRIEND_USER = "friend";

    public static final String BLOCK_USER_FUNCTION = "blockUser";
    public static final String BLOCK_USER_USER = "user";

    public static final String UNBLOCK_USER_FUNCTION = "unblockUser";
    public static final String UNBLOCK_USER_USER = "user";

    public static final String OBJECT_CREATED_AT = "createdAt";

    public static final String USER_SEARCH_FUNCTION = "userSearch";
    public static final String USER_SEARCH_SEARCH_STRING = "searchString";

    /**
     * Called by Message.saveDuration with the message id and the new duration.
     */
    public static final String UPDATE_DURATION_FUNCTION = "updateDuration";
    public static final String UPDATE_DURATION_MESSAGE_ID = "messageId";
    public static final String UPDATE_DURATION_DURATION = "duration";
}
