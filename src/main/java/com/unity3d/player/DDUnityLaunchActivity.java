/*
 * Launch activity that requires the user to accept a privacy agreement before it sets up crash
 * reporting, and hands lifecycle callbacks to the CGSdk library. On first launch, onCreate shows
 * an agreement dialog built from an HTML asset. The user's choice is stored, and declining ends
 * the process. Accepting, or a stored acceptance from an earlier launch, leads to init, which sets
 * up CrashSight with callbacks that attach extra crash data. Unity player internals are reached by
 * reflection, to hide preserved content after an activity result and to relabel the soft
 * keyboard's confirm button according to m_customKeyboardType.
 */
package com.unity3d.player;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.caltanix.sdk.CGSdk;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.uqm.crashsight.core.api.CrashSightPlatform;
import com.uqm.crashsight.core.api.crash.UQMCrash;
import com.uqm.crashsight.core.tools.NDKHelper;
import com.uqm.crashsight.core.tools.UQMLog;
import com.uqm.crashsight.crashreport.CrashReport;
import com.utils.FileHelper;
import com.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class DDUnityLaunchActivity extends UnityPlayerActivity {

	/**
	 * Fetched on the first call to Vibrate and reused after that.
	 */
	Vibrator m_vibrator;
	private int m_customKeyboardType = 0;   // 1: keyboard confirm button shows the "send" label

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CGSdk.onCreate(this, savedInstanceState);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
		}

		//是否同意协议 未同意弹出协议页面 不同意则直接退出App
		boolean agreed = LocalStorageUtils.getPrivacyAgreementStatus(this);

		// When no agreement is stored, the dialog decides whether crash reporting starts. Utils
		// and FileHelper below are still initialised at once, without waiting for the user's
		// answer.
		if (!agreed) {
			StringBuffer sb = new StringBuffer();
			try {
				InputStream is = getAssets().open("dd_privacy.txt");
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader br = new BufferedReader(isr);
				String line;
				// Lines are joined with no separator, so any line breaks in the asset must come
				// from its HTML markup. If the asset cannot be read, the text stays empty and the
				// dialog shows only its two buttons.
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}
			} catch (Exception e) {
			}
			TextView msg = new TextView(this);
			msg.setPadding(50, 50, 50, 20);
			// Lets links in the HTML agreement text be tapped.
			msg.setMovementMethod(LinkMovementMethod.getInstance());
			String privacyText = sb.toString();
			if (TextUtils.isEmpty(privacyText)) {
				privacyText = "";
			}
			msg.setText(Html.fromHtml(privacyText));
			AlertDialog ad = new AlertDialog.Builder(this).setView(msg)
					.setPositiveButton("同意", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							_onAlertDialogReturn(true);
						}
					}).setNegativeButton("不同意", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							_onAlertDialogReturn(false);
						}
					}).setCancelable(false).create();
			ad.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					Window window = ((AlertDialog) dialog).getWindow();
					if (window != null) {
						WindowManager.LayoutParams layoutParams = window.getAttributes();
						// The dialog takes 90% of the screen width, for example 972 pixels on a
						// 1080-pixel-wide display. A dimAmount of 1 fully darkens the game behind
						// it.
						layoutParams.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.9);
						layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
						layoutParams.dimAmount = 1f;
						window.setAttributes(layoutParams);
					}
				}
			});
			ad.show();
		} else {
			_onAlertDialogReturn(agreed);
		}
		Utils.Init(getApplicationContext(), this);
		FileHelper.Init(getApplicationContext());
	}

	/**
	 * Persists the choice before acting on it, so a declined agreement is stored as false before
	 * the process exits with status -1. On later launches with a stored true, this runs again and
	 * writes true once more.
	 */
	private void _onAlertDialogReturn(boolean isAgree) {
		LocalStorageUtils.setPrivacyAgreementStatus(this, isAgree);
		if (!isAgree) {
			System.exit(-1);
		}else{
			init("https://android.crashsight.qq.com/pb/async", "YOUR_CRASHSIGHT_APP_ID", false);
		}

	}

	/**
	 * Returns early, leaving crash reporting off, when the platform has no activity or the native
	 * library fails to load. A null server address keeps whatever URL CrashReport already uses.
	 */
	public void init(String crashServerAddress, String crashSightAppId, boolean crashEnableUserLog) {

		// CrashSight SDK init.
		if (null != crashServerAddress) {
			CrashReport.setServerUrl(crashServerAddress);
		}

		Context context = CrashSightPlatform.getActivity();
		if (null == context) {
			UQMLog.e("CrashSight platform get activity failed.");
			return;
		}

		boolean loadSoSuccess = NDKHelper.loadSO();
		if (loadSoSuccess) {
			UQMLog.e("CrashSightCore.so is loaded successfully");
		} else {
			UQMLog.e("CrashSightCore.so is loaded failed");
			return;
		}

		CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(context);
		strategy.setCrashHandleCallback(new CrashReport.CrashHandleCallback() {
			@Override
			public synchronized Map<String, String> onCrashHandleStart(int crashType, String errorType,
																	   String errorMessage, String errorStack) {
				// Starts from the map the base callback returns, or an empty one, and adds the
				// "extmsg" entry only when the attachment text is non-empty. Exceptions are
				// logged, so the map is still returned.
				Map<String, String> extraInfoMap = super.onCrashHandleStart(crashType, errorType, errorMessage, errorStack);
				if (null == extraInfoMap) {
					extraInfoMap = new HashMap<String, String>();
				}
				try {
					String extraMessage = UQMCrash.attachmentMessageForException(crashType);
					if (extraMessage.length() > 0) {
						final String extmsgKey = "extmsg";
						UQMLog.d("CrashSight extra message report ok, message : " + extraMessage);
						extraInfoMap.put(extmsgKey, extraMessage);
					} else {
						UQMLog.d("CrashSight extra message is empty");
					}
				} catch (Exception e) {
					UQMLog.e("onCrashHandleStart extra message report error, message : " + e.getMessage());
				}
				return extraInfoMap;
			}

			@Override
			public byte[] onCrashHandleStart2GetExtraDatas(int crashType, String errorType, String errorMessage,
														   String errorStack) {
				try {
					// Returns the binary attachment only when it holds at least one byte;
					// otherwise it returns null.
					byte[] extraBinaryMessage = UQMCrash.attachmentForException(crashType);
					if (null != extraBinaryMessage && extraBinaryMessage.length > 0) {
						UQMLog.d("CrashSight extraBinaryMessage data report ok");
						return extraBinaryMessage;
					} else {
						UQMLog.d("CrashSight extraBinaryMessage data is empty");
					}
				} catch (Exception e) {
					UQMLog.e("onCrashHandleStart2GetExtraData exception, message : " + e.getMessage());
				}
				return null;
			}

		});

		CrashReport.initCrashReport(context, crashSightAppId, crashEnableUserLog, strategy);
	}

	protected void onActivityResult(int requestCode, int resultCode,
									Intent data) {
		// The base activity and the SDK handle the result first. Then Unity's private
		// hidePreservedContent is called by reflection, and any failure to find or call it is
		// rethrown as a RuntimeException.
		super.onActivityResult(requestCode, resultCode, data);
        CGSdk.onActivityResult(this, requestCode, resultCode, data);
		try {
			Method hidePreservedContentMethod = mUnityPlayer.getClass().getDeclaredMethod("hidePreservedContent");
			hidePreservedContentMethod.setAccessible(true);
			hidePreservedContentMethod.invoke(mUnityPlayer);
			Log.e("ReflectionTest", "=========== call hidePreservedContent successfully ========== ");
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The SDK sees the permission result before the base activity does.
        CGSdk.onRequestPermissionsResult(requestCode, permissions, grantResults);
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	public void onWindowFocusChanged(boolean isFocus) {
		super.onWindowFocusChanged(isFocus);
		// The keyboard button is relabelled only when the activity loses focus, not when it
		// regains it.
		if (!isFocus) {
			ChangeKeyboardButton();
		}
	}

	/**
	 * The type applies to one relabelling only, because ChangeKeyboardButton resets it to 0
	 * afterwards.
	 */
	public void SetCustomKeyboardType(int type) {
		m_customKeyboardType = type;
	}

	@SuppressLint("NewApi")
	public void Vibrate(int milliseconds) {
		if (m_vibrator == null) {
			m_vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		}
		// SDK 26 itself takes the deprecated path, although createOneShot exists there.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
			VibrationEffect effect = VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE);
			m_vibrator.vibrate(effect);
		} else {
			m_vibrator.vibrate(milliseconds);
		}
	}

	/**
	 * Follows a chain of private Unity fields down to the keyboard's Button. Type 1 shows the
	 * app's send string, and any other value shows the platform's "ok" string, looked up by
	 * resource id. An exception anywhere leaves the label unchanged and the type not reset.
	 */
	private void ChangeKeyboardButton() {
		try {
			Field field;
			field = mUnityPlayer.getClass().getDeclaredField("mSoftInput");
			field.setAccessible(true);
			Object unityFullTouchLayout = field.get(mUnityPlayer);
			if (unityFullTouchLayout != null) {
				field = unityFullTouchLayout.getClass().getDeclaredField("h");
				field.setAccessible(true);
				Object textViewContainer = field.get(unityFullTouchLayout);

				field = textViewContainer.getClass().getDeclaredField("c");
				field.setAccessible(true);
				Object textViewRect = field.get(textViewContainer);

				field = textViewRect.getClass().getDeclaredField("a");
				field.setAccessible(true);
				Button button = (Button) field.get(textViewRect);
				if (m_customKeyboardType == 1) {
					button.setText(getString(R.string.btn_send));
				} else {
					button.setText(getResources().getIdentifier(
							"ok",
							"string",
							"android"));
				}

			}
			// Reached even when mSoftInput is null, so the custom type is cleared whether or not a
			// button was found.
			m_customKeyboardType = 0;
		} catch (Exception e) {

		}
	}
}
