/*
 * Defines the server endpoint URLs, each the base URL followed by an endpoint name, and the short
 * status strings the server puts in a reply's "error" field. The controllers use these URLs both
 * as request targets and as the api_name tag given to callbacks, so a callback shared between
 * calls tells them apart by the URL. Master compares the status against the literal "SFD", which
 * equals the SFD constant here. All values are static finals set when the class is initialised, so
 * the ws.main property only takes effect if it is set before WS is first used.
 */
package com.jalrenex.controller;

public class WS {
    /**
     * Endpoint names are appended directly, so the base must keep its trailing slash. The system
     * property ws.main points the app at another server (local runs and tests).
     */
    private static final String MAIN = System.getProperty("ws.main", "https://api.example/admin/ws/");

    /**
     * Each URL is concatenated once from MAIN when the class loads, so changing the base later
     * does not change these values.
     */
    public static final String CITY_LIST = MAIN + "citylist";
    public static final String SUPPORT_DETIAL = MAIN + "get_app_detail";
    public static final String ABOUT_US = MAIN + "about_us";
    public static final String SUPPORT = MAIN + "supportcontact";
    public static final String REGISTRATION = MAIN + "userregistration";
    public static final String LOGIN = MAIN + "userlogin";
    public static final String UPDATE_TOKEN = MAIN + "updatetoken";
    public static final String FORGOT_PASSWORD = MAIN + "forgotpassword";
    public static final String CATEGORIES = MAIN + "categories";
    public static final String SUB_CATEGORIES = MAIN + "sub_categories";
    public static final String UPDATE_SETTING = MAIN + "updateusersetting";

    public static final String ADD_VIEW_COUNTER = MAIN + "add_view_counter";
    public static final String GET_POST = MAIN + "getpostads";
    public static final String GET_MY_POST = MAIN + "getmypostads";
    public static final String DELETE_POST = MAIN + "deletemypostads";
    public static final String DELETE_MESSAGES = MAIN + "deletechat";
    public static final String MARK_POST_AS_SOLD = MAIN + "soldmypostads";
    public static final String ADD_EDIT_POST = MAIN + "addeditpostads";

    public static final String POST_ALERTS = MAIN + "getalert";
    public static final String DELETE_ALERT = MAIN + "deletealert";

    public static final String ADD_REMOVE_FAVOURITE = MAIN + "add_remove_favourite";
    public static final String GET_FAVOURITE = MAIN + "get_favourites";
    public static final String ADD_POST_TO_WATCH = MAIN + "add_remove_watch";

    public static final String COMMENT_ON_POST = MAIN + "add_comment";
    public static final String POST_COMMENT_LIST = MAIN + "get_comment_list";

    public static final String VIP_USER_LIST = MAIN + "vipuserlist";
    public static final String CHATS = MAIN + "get_message";
    public static final String CHAT_USER_LIST = MAIN + "get_chat_user_list";
    public static final String ADD_CHAT = MAIN + "send_message";
    public static final String REPORT_POST = MAIN + "report_post";
    public static final String TERMS = MAIN + "terms";
    public static final String OFFERS = MAIN + "offerlist";
    public static final String DELETE_CHAT = MAIN + "deletechatuserfromlist";
    public static final String GET_USER_POST_LIMIT = MAIN + "get_post_statistics";
    public static final String ADD_POST_VIEW_COUNTER = MAIN + "add_post_view";

    /**
     * SFD is the value Master treats as success. The other codes are further values of the same
     * "error" field.
     */
    public static final String SFD = "SFD";
    public static final String UIB = "UIB";
    public static final String UID = "UID";
    public static final String EAE = "EAE";
    public static final String UAE = "UAE";
    public static final String CII = "CII";
    public static final String UB = "UB";
    public static final String RAE = "RAE";
    public static final String PIW = "PIW";
    public static final String ARE = "ARE";
    public static final String NAP = "NAP";
    public static final String NRE = "NRE";
    public static final String PQNA = "PQNA";
    public static final String NRF = "NRF";
}
