/*
 * Receives WeChat's callbacks in the host app. On creation it passes the incoming intent to
 * CGWechatHelper with this activity as the event handler, brings the app's launcher activity
 * forward, and schedules its own finish one second later. Replies are forwarded through onResp,
 * which also finishes the activity at once.
 */
package com.caltanix.sdk.social.wechat.wxapi;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;

import com.caltanix.sdk.social.wechat.CGWechatHelper;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import java.util.Timer;
import java.util.TimerTask;


/**
 * 微信分享回调页面
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler{

    /**
     * 微信版本支持朋友圈分享的最低版本
     */
    private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This activity is passed as the handler, so replies come back through onReq and onResp
        // below.
        CGWechatHelper.getInstance().handleIntent(getIntent(), this);
        // 调用Activity所在应用。
        JumpLauncherActivity(this);

        // Closes the activity one second later even if no reply arrives; the task cancels its own
        // timer so the timer thread stops.
        Timer timer =new Timer();
        TimerTask task =new TimerTask(){
            public void run(){
                finish();
                timer.cancel();
            }
        };
        timer.schedule(task,1000);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.e("suiyi1111", "onNewIntent" + intent.toString());
        // Replacing the intent makes getIntent return the newest one, not the intent from
        // onCreate.
        this.setIntent(intent);
        CGWechatHelper.getInstance().handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        Log.e("suiyi111","onReq" + baseReq.toString());
        CGWechatHelper.getInstance().onReq(baseReq);
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.e("suiyi111","onResp");
        CGWechatHelper.getInstance().onResp(resp);
        finish();
    }

    private void JumpLauncherActivity(Context context) {
        // Targets the launcher activity of this app's own package, bringing the host's main screen
        // forward.
        ComponentName componentName = new ComponentName(context.getPackageName(),getLauncherClass(context.getPackageName(), context));
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(componentName);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    // 主要要根据包名 遍历出 launcherClass 如 ... .MainActivity
    private String getLauncherClass(String packageName, Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setPackage(packageName);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Takes the first entry from queryIntentActivities, so with several launcher activities
        // the returned order decides which one opens.
        ResolveInfo launcherInfo = context.getPackageManager().queryIntentActivities(intent, 0).iterator().next();
        return launcherInfo != null ? launcherInfo.activityInfo.name : null;
    }
}
