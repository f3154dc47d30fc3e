/*
 * Holds app-wide constant values used as codes and labels: notification kinds, status strings,
 * offer, request and payment kinds, number format patterns and short string codes.
 */
package com.jalrenex.controller;

/**
 * Constants for app
 */
public class Constant {

    public static int NOTIFICATION_NORMAL = 1;
    public static int NOTIFICATION_IMAGE = 2;
    public static final int MESSAGES = 2;
    public static final int CALLS = 1;
    public static String UB = "UB";
    /**
     * Patterns for String.format, which rounds half up. For example, 3.14159 gives "3", "3.1" and
     * "3.14", and 2.5 with ZERO_DECIMAL gives "3".
     */
    public static String ZERO_DECIMAL = "%.0f";
    public static String ONE_DECIMAL = "%.01f";
    public static String TWO_DECIMAL = "%.02f";

    public static String ShareURL = "https://play.google.com/store/apps/details?id=com.jalrenex";
    public static final String PNM = "PNM";
    public static final String PQNA = "PQNA";
    public static final String NRF = "NRF";
    public static final String UAE = "UAE";
    public static final String RAE = "RAE";
    public static final String EAE = "EAE";
    public static final String AE = "AE";
    public static final String PIW = "PIW";
    public static final String HNA = "HNA";
    public static final String ARE = "ARE";
    public static final String SFD = "SFD";
    public static final String SFND = "SFND";
    public static final String USER_TYPE_FACEBOOK = "facebook";
    public static final String USER_TYPE_GOOGLE = "google";
    /**
     * Statuses are compared by these string values, so STATUS_APPROVED matches "quotation".
     */
    public static String STATUS_REQUESTED = "requested";
    public static String STATUS_APPROVED = "quotation";
    public static String STATUS_ONPROGRESS = "process";
    public static String STATUS_FINISHED = "finished";
    public static String STATUS_ONWAY = "onway";
    public static int SINGLE_OFFER = 1;
    public static int MULTI_OFFERS = 2;
    public static int WITH_NAME_OFFERS = 3;
    /**
     * ServiceRequest/MaterialRequest and ENQUIRY/REQUEST reuse the values 1 and 2, so a value
     * alone does not say which group it belongs to.
     */
    public static int ServiceRequest = 1;

    public static int MaterialRequest = 2;
    public static int ENQUIRY = 1;
    public static int REQUEST = 2;
    public static int OTHER = 3;
    /**
     * Payment method codes.
     */
    public static int CASH_ON_DELIVERY = 1;
    public static int KNET = 2;




}
