/*
 * Each helper handles the failure it can expect: a missing QQ app becomes a toast, and a missing
 * WeChat package becomes false.
 */
package com.lanverix.utils;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

/** Customer-service contact (QQ) and the WeChat check. */
public class QqUtil {

    public static void openQqChat(Context context, String qq) {
        // qq goes into the URI without encoding, and the chat opens only if an installed app
        // handles the mqqwpa scheme.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin=" + qq));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "请先安装QQ", Toast.LENGTH_SHORT).show();
        }
    }

    public static void copyText(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("qq", text));
        Toast.makeText(context, "已复制: " + text, Toast.LENGTH_SHORT).show();
    }

    public static boolean isWeixinInstalled(Context context) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed, so
            // reaching the next line means WeChat is present.
            context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
