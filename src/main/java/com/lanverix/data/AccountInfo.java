package com.lanverix.data;

/** One account as the login screens and AccountSaver keep it; password is in its stored form. */
public class AccountInfo {
    public String userId;
    public String auth;
    public String userName;
    public String password;
    public int pwdLength;
    public int mobileBinded;
    public int type;
}
