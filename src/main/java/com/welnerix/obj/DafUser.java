/*
 * Holds the logged-in member's profile as public fields, filled by the login and profile calls and
 * kept as one serialized object. String fields start as "" rather than null, and numeric fields
 * start at 0. isLoginOK decides login purely from member_id.
 */
package com.welnerix.obj;

import java.io.Serializable;

/** The logged-in member, as the login and profile calls fill it; saved serialized in the prefs. */
public class DafUser implements Serializable {
    /**
     * A fixed serialVersionUID lets copies saved earlier still deserialize after compatible field
     * changes.
     */
    private static final long serialVersionUID = 1L;

    public String member_id = "";
    public String account = "";
    public String member_from = "";
    public String user_name = "";
    public String birthday_day = "";
    public String birthday_day_effect_date = "";
    public int age;
    public String gender = "";
    public String city_code = "";
    public String zip_id = "";
    public String zip_code = "";
    public String lv_name = "";
    public String country = "";
    public String fbName = "";
    public String lineName = "";
    public String address = "";
    public String mobile = "";
    public int cash;
    public int point;
    public int lv;
    public int black_lv;
    public String card_img = "";
    public int flaps_status;
    public String foot_l = "";
    public String foot_w = "";
    public String foot_r = "";
    public String foot_cs = "";
    public String foot_shape = "";
    public int foot_scan_status;
    public boolean isEdmEmail;
    public String invoice_number = "";
    public boolean isEmailOK;
    public boolean isMobileOK;
    public boolean isFbOK;
    public boolean isLineOK;
    public int needScore;
    /**
     * Kept as a string, with "0" until the server supplies a value.
     */
    public String OwnDcoin = "0";
    /** 1 account and password, 2 Facebook, 4 LINE, 16 phone. */
    public int UserLoginType = -1;

    /** Logged in once the server has named the member. */
    public boolean isLoginOK() {
        // Both null and "" count as logged out, so a freshly constructed DafUser is not logged in.
        return member_id != null && !member_id.isEmpty();
    }
}
