/*
 * Declares a receiver for push events whose every callback, and the private processCustomMessage
 * helper, has an empty body. Registration IDs, connection changes, tag, alias and mobile-number
 * results, custom messages, notification arrival, opening and dismissal, multi-action clicks and
 * command results are all received here and then dropped. Anything the app should do with a push
 * has to be added inside these overrides.
 */
package org.cocos2dx.javascript.doormobi;

import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.CmdMessage;
import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

public class PushMessageReceiver extends JPushMessageReceiver {
    private static final String TAG = "PushMessageReceiver";

    private void processCustomMessage(Context context, CustomMessage customMessage)
    {
    }

    @Override
    public void onConnected(Context context, boolean isConnected)
    {
    }

    @Override
    public void onRegister(Context context, String registrationid)
    {
    }

    @Override
    public void onTagOperatorResult(Context context, JPushMessage jPushMessage)
    {
    }

    @Override
    public void onCheckTagOperatorResult(Context context, JPushMessage jPushMessage)
    {
    }

    @Override
    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage)
    {
    }

    @Override
    public void onMobileNumberOperatorResult(Context context, JPushMessage jPushMessage)
    {
    }

    @Override
    public void onMessage(Context context, CustomMessage customMessage)
    {
    }

    @Override
    public void onNotifyMessageArrived(Context context, NotificationMessage message) {
        // 通知到达回调函数
    }

    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
        // 通知点击回调函数
    }

    @Override
    public void onMultiActionClicked(Context context, Intent intent) {
        // 自定义通知栏响应
    }

    @Override
    public void onNotifyMessageDismiss(Context context, NotificationMessage message) {
        // 自定义通知栏消失
    }

    @Override
    public void onCommandResult(Context context, CmdMessage cmdMessage) {
    }
}
