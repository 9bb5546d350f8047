/*
 * The saved-account list shown in the login drop-down, kept in SharedPreferences as JSON: most
 * recent first, one entry per user name.
 */
package com.lanverix.data;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class AccountSaver {
    /**
     * A preferences file apart from the session store, holding the whole list as one JSON string
     * under "accounts".
     */
    private final SharedPreferences prefs;

    public AccountSaver(Context context) {
        prefs = context.getSharedPreferences("lanverix_accounts", Context.MODE_PRIVATE);
    }

    /**
     * Only userName, password and pwdLength are read back; the other AccountInfo fields stay
     * unset. An empty store gives an empty list. A bad entry stops the loop, and the entries read
     * before it are still returned.
     */
    public List<AccountInfo> loadAccounts() {
        ArrayList<AccountInfo> accounts = new ArrayList<AccountInfo>();
        try {
            JSONArray array = new JSONArray(prefs.getString("accounts", "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                AccountInfo info = new AccountInfo();
                info.userName = item.getString("userName");
                info.password = item.getString("password");
                info.pwdLength = item.getInt("pwdLength");
                accounts.add(info);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return accounts;
    }

    /**
     * Drops any entry with the same name, then puts the new one first. For example, saving "a",
     * "b", then "a" leaves [a, b].
     */
    public void saveAccount(String userName, String password, int pwdLength) {
        List<AccountInfo> accounts = loadAccounts();
        AccountInfo info = new AccountInfo();
        info.userName = userName;
        info.password = password;
        info.pwdLength = pwdLength;
        removeByName(accounts, userName);
        accounts.add(0, info);
        store(accounts);
    }

    public void deleteAccount(String userName) {
        List<AccountInfo> accounts = loadAccounts();
        removeByName(accounts, userName);
        store(accounts);
    }

    /**
     * Walks backward so that removing an entry does not shift the ones still to check. It drops
     * every exact, case-sensitive match.
     */
    private static void removeByName(List<AccountInfo> accounts, String userName) {
        for (int i = accounts.size() - 1; i >= 0; i--) {
            if (accounts.get(i).userName.equals(userName)) {
                accounts.remove(i);
            }
        }
    }

    /**
     * Rewrites the whole list each time. If a put throws, the loop stops, and only the entries
     * before it are written.
     */
    private void store(List<AccountInfo> accounts) {
        JSONArray array = new JSONArray();
        try {
            for (AccountInfo info : accounts) {
                array.put(new JSONObject().put("userName", info.userName)
                        .put("password", info.password).put("pwdLength", info.pwdLength));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        prefs.edit().putString("accounts", array.toString()).apply();
    }
}
