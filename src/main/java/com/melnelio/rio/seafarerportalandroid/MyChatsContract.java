/*
 * Holds the SQLite table and column names and the server method paths used by the chat screens.
 * Each nested class implements BaseColumns, so it also provides the _ID and _COUNT column names.
 * MyChatActivity orders its query by MyChats._ID and appends the method paths to
 * AppConfig.URL_SERVER.
 */
package com.melnelio.rio.seafarerportalandroid;

import android.provider.BaseColumns;

public class MyChatsContract {

    public static abstract class ChatContacts implements BaseColumns {
        public static final String COLUMN_NAME_ID = "ID";
        public static final String COLUMN_NAME_JOB_TITLE = "JOB_TITLE";
        public static final String COLUMN_NAME_IS_FPO = "IS_FPO";
        public static final String COLUMN_NAME_UNREAD = "UNREAD";
        public static final String COLUMN_NAME_LOGIN_NAME = "LOGIN_NAME";
        public static final String COLUMN_NAME_NAME = "NAME";
        public static final String COLUMN_NAME_NULLABLE = "";
        public static final String TABLE_NAME = "ContactList";
        /**
         * Path of the server method that returns the contact list kept in the ContactList table.
         */
        public static final String CHAT_METHOD = "Chat/FetchContactList";
    }

    public static abstract class MyChats implements BaseColumns {
        public static final String COLUMN_NAME_CHAT_ID = "Chat_Id";
        public static final String COLUMN_NAME_USER = "Username";
        public static final String COLUMN_NAME_MESSAGE = "Message";
        public static final String COLUMN_NAME_PARENT_ID = "Parent_Id";
        public static final String COLUMN_NAME_CHAT_CREATED_ON = "Chat_Created_On";
        public static final String COLUMN_NAME_IS_MOBILE = "Is_Mobile";
        public static final String COLUMN_NAME_IS_READ = "Is_Read";
        public static final String COLUMN_NAME_TIME_STAMP = "Timestamp";
        public static final String COLUMN_NAME_FROM_USER_ID = "From_User_Id";
        public static final String COLUMN_NAME_TO_USER_ID = "To_User_Id";
        public static final String COLUMN_NAME_NULLABLE = "";
        public static final String TABLE_NAME = "chatEntity";
        /**
         * Fetch path used for every page load; the two save paths below are picked in saveChatData
         * by the SF_CHAT_NOTFY_ENABLE feature.
         */
        public static final String CHAT_METHOD = "Chat/FetchChatDetails";
        public static final String CHAT_SAVE_NEW_METHOD = "Chat/InsertChatNotification";
        public static final String CHAT_SAVE_OLD_METHOD = "Chat/InsertChat";
        /**
         * Mirrors AppConfig.TIME_TO_REFRESH so chat code can read it from the contract.
         */
        public static final long TIME_TO_REFRESH = AppConfig.TIME_TO_REFRESH;
    }
}
