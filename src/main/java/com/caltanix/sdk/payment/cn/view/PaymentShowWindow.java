/*
 * Shows a chooser between two payment methods for one product and passes the product, server and
 * throughCargo values on to the chosen purchase. The constructor reveals a tile for each
 * configured payment helper key and marks recommended methods from the recommend list. A tile tap
 * records the choice, asks CGPaymentCNHelper to buy with that pay type and then dismisses; a
 * dismissal without a choice reports a cancelled purchase. reload() runs on each show and dims the
 * current activity.
 */
package com.caltanix.sdk.payment.cn.view;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.ViewAnnotation.ViewBindId;
import com.caltanix.sdk.payment.BasePaymentHelper;
import com.caltanix.sdk.payment.CGPayment;
import com.caltanix.sdk.payment.CGPaymentError;
import com.caltanix.sdk.payment.cn.CGPaymentCNHelper;
import com.caltanix.sdk.utils.ResourceUtils;
import com.caltanix.sdk.utils.ToastUtil;

import java.util.List;
import java.util.Map;

public class PaymentShowWindow extends BaseWindow {

    @ViewBindId(id = "com_funplus_sdk_account_close_button")
    public ImageButton cancel;
    @ViewBindId(id = "wx_recommend")
    public ImageView wx_recommend;//微信推荐标识
    @ViewBindId(id = "zfb_recommend")
    public ImageView zfb_recommend;//支付宝推荐标识
    @ViewBindId(id = "zfb_recommend_bg")
    public View zfb_recommend_bg;//支付宝推荐
    @ViewBindId(id = "zfb_fl")
    public FrameLayout zfb_fl;
    @ViewBindId(id = "wx_fl")
    public FrameLayout wx_fl;

    @ViewBindId(id = "fp__zfb_pay_button")
    public ImageView fp__zfb_pay_button;//支付宝支付
    @ViewBindId(id = "fp__wechat_pay_button")
    public ImageView fp__wechat_pay_button;//微信支付

    /**
     * Stays false until a payment tile is tapped. The tap sets it before calling dismiss(), so the
     * dismiss listener skips the cancellation report.
     */
    private boolean methodChosen;

    public PaymentShowWindow(final String productId, final String serverId, final String throughCargo) {
        // The layout is inflated by name from the current activity with no parent; BaseWindow then
        // wraps it at its natural size.
        super(((LayoutInflater) ContextConstantUtils.getCurrentActivity().getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                ResourceUtils.getLayoutId(ContextConstantUtils.getCurrentActivity(), "dd_payment_show"), null
        ));
        // Used only to post the toast when no payment helper is configured.
        Activity currentActivity = ContextConstantUtils.getCurrentActivity();

        // Closing the chooser, by its button, a back button or the Back key, reports a cancelled
        // purchase carrying the product and throughCargo (see the dismiss listener below).
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The keys of this map decide which tiles appear.
        Map<String, BasePaymentHelper> paymentHelpers = CGPayment.getInstance().getPaymentHelpers();

        // Restores full activity opacity on every dismissal while there is a current activity,
        // undoing the 0.3 dim that reload() applies on show, whichever path closed the window;
        // closed before a method was chosen, the purchase is cancelled.
        this.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (ContextConstantUtils.getCurrentActivity() != null) {
                    WindowManager.LayoutParams lp = ContextConstantUtils.getCurrentActivity().getWindow().getAttributes();
                    lp.alpha = 1f;
                    ContextConstantUtils.getCurrentActivity().getWindow().setAttributes(lp);
                }
                if (!methodChosen) {
                    CGError error = CGPaymentError.PayCancel();
                    error.setPaymentError(new CGError.PaymentError(productId, throughCargo));
                    CGPayment.getInstance().sendResultToDelegate(CGPayment.ResultType.PURCHASEFAIL, error);
                }
            }
        });

        // Only the keys "wechat" and "alipay" reveal a tile; any other key is ignored, and a tile
        // whose key is absent keeps the visibility its layout gives it. For example, with keys
        // {"alipay"} only zfb_fl becomes visible and gets a listener.
        if (!paymentHelpers.isEmpty()) {
            for (String key : paymentHelpers.keySet()) {
                if (key.equals("wechat")) {
                    wx_fl.setVisibility(View.VISIBLE);
                    fp__wechat_pay_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            methodChosen = true;
                            // The purchase request goes out before the window closes, so the
                            // dismiss listener then only restores opacity.
                            CGPaymentCNHelper.getInstance().buyWithType(productId, serverId, throughCargo, CGPaymentCNHelper.PayType.wechat);
                            dismiss();
                        }
                    });
                }else if (key.equals("alipay")) {
                    zfb_fl.setVisibility(View.VISIBLE);
                    fp__zfb_pay_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            methodChosen = true;
                            // Same flow as the WeChat tile, with the zfb pay type.
                            CGPaymentCNHelper.getInstance().buyWithType(productId, serverId, throughCargo, CGPaymentCNHelper.PayType.zfb);
                            dismiss();
                        }
                    });
                }
            }
        }else{
            // With no helpers both tiles are hidden and a toast says payment is not configured.
            // runOnUiThread runs the toast at once on the main thread and posts it otherwise.
            zfb_fl.setVisibility(View.GONE);
            wx_fl.setVisibility(View.GONE);
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.getInstance().toastMessage("未配置支付模块，请到funplus sdk确认或开通支付");
                }
            });

        }

        // A null or empty list shows no badge. The WeChat badge needs only its key, while the
        // Alipay badge and its background also need showAlipayRecommend() to return true.
        List<String> recommendAdapters = CGPayment.getInstance().getRecommendAdapters();
        if (recommendAdapters != null) {
            if (!recommendAdapters.isEmpty()) {
                for (String adapterString:recommendAdapters){
                    if (adapterString.equals("wechat")) {
                        wx_recommend.setVisibility(View.VISIBLE);
                    }
                    else if (adapterString.equals("alipay")) {
                        if ( CGPaymentCNHelper.getInstance().showAlipayRecommend() ) {
                            zfb_recommend.setVisibility(View.VISIBLE);
                            zfb_recommend_bg.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }
    }


    @Override
    public void reload() {
        // A null current activity skips dimming; onDismiss sets alpha back to 1 if there is one by then.
        Activity activity = ContextConstantUtils.getCurrentActivity();
        if (activity == null) {
            return;
        }
        Window window = activity.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // 0.3 dims the whole activity window behind the popup each time it is shown.
        lp.alpha = 0.3f;
        window.setAttributes(lp);
    }
}
