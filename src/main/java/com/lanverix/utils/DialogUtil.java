/*
 * The SDK's confirm dialog and the three ready-made kinds of it. ConfirmDialog inflates the
 * dialog_confirm layout (looked up by name) in its constructor, so callers may show() it first
 * and then set the message or reach the views. Its buttons do nothing by themselves: callers set
 * their listeners.
 */
package com.lanverix.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DialogUtil {

    /**
     * Title "温馨提示", left "取消", right "确定"; the hint, the sub text and the check row are
     * hidden.
     */
    public static ConfirmDialog createConfirmDialog(Context context) {
        ConfirmDialog dialog = new ConfirmDialog(context);
        dialog.getTitleView().setText("温馨提示");
        dialog.getLeftButton().setText("取消");
        dialog.getRightButton().setText("确定");
        dialog.getHintView().setVisibility(View.GONE);
        dialog.getSubView().setVisibility(View.GONE);
        dialog.getCheckView().setVisibility(View.GONE);
        return dialog;
    }

    /**
     * Advises an account with no phone bound to bind one: left "绑定手机", right "进入游戏", and the
     * "下次不再提醒" row shown unticked (drawable wxz).
     */
    public static ConfirmDialog createBindTipDialog(Context context) {
        ConfirmDialog dialog = createConfirmDialog(context);
        dialog.setMessage("您的帐号还未绑定手机，为了帐号安全，建议您绑定手机。");
        dialog.getLeftButton().setText("绑定手机");
        dialog.getRightButton().setText("进入游戏");
        dialog.getCheckView().setVisibility(View.VISIBLE);
        dialog.checkText.setText("下次不再提醒");
        int unticked = ResourceUtil.getResId(context.getPackageName(), "drawable", "wxz");
        dialog.getCheckImage().setImageResource(unticked);
        return dialog;
    }

    /** Asks whether to delete a saved account record: left "取消", right "删除". */
    public static ConfirmDialog createDeleteAccountDialog(Context context) {
        ConfirmDialog dialog = createConfirmDialog(context);
        dialog.setMessage("确定要删除该帐号的登录记录吗？");
        dialog.getLeftButton().setText("取消");
        dialog.getRightButton().setText("删除");
        return dialog;
    }

    public static class ConfirmDialog extends Dialog {

        private TextView titleView;
        private TextView messageView;
        private TextView hintView;
        private TextView subView;
        private LinearLayout checkView;
        private ImageView checkImage;
        private TextView checkText;
        private TextView leftButton;
        private TextView rightButton;

        public ConfirmDialog(Context context) {
            super(context);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            String packageName = context.getPackageName();
            View root = LayoutInflater.from(getContext()).inflate(
                    ResourceUtil.getResId(packageName, "layout", "dialog_confirm"), null);
            titleView = (TextView) root.findViewById(ResourceUtil.getResId(packageName, "id", "dialog_title_tv"));
            messageView = (TextView) root.findViewById(ResourceUtil.getResId(packageName, "id", "dialog_message_tv"));
            hintView = (TextView) root.findViewById(ResourceUtil.getResId(packageName, "id", "dialog_hint_tv"));
            subView = (TextView) root.findViewById(ResourceUtil.getResId(packageName, "id", "dialog_sub_tv"));
            checkView = (LinearLayout) root.findViewById(ResourceUtil.getResId(packageName, "id", "dialog_check_layout"));
            checkImage = (ImageView) root.findViewById(ResourceUtil.getResId(packageName, "id", "dialog_check_img"));
            checkText = (TextView) root.findViewById(ResourceUtil.getResId(packageName, "id", "dialog_check_tv"));
            leftButton = (TextView) root.findViewById(ResourceUtil.getResId(packageName, "id", "dialog_left_tv"));
            rightButton = (TextView) root.findViewById(ResourceUtil.getResId(packageName, "id", "dialog_right_tv"));
            setContentView(root);
        }

        public void setMessage(CharSequence message) {
            messageView.setText(message);
        }

        public TextView getTitleView() {
            return titleView;
        }

        public TextView getHintView() {
            return hintView;
        }

        public TextView getSubView() {
            return subView;
        }

        /** The whole "下次不再提醒" row: the check image and its text. */
        public LinearLayout getCheckView() {
            return checkView;
        }

        public ImageView getCheckImage() {
            return checkImage;
        }

        public TextView getLeftButton() {
            return leftButton;
        }

        public TextView getRightButton() {
            return rightButton;
        }
    }
}
