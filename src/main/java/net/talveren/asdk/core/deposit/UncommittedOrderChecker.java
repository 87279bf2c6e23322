/*
 * Opens deposit screens through ACTION_VIEW intents whose URI is a scheme prefix, an authority and
 * "://" plus a host, and whose extras carry the user id, app id, SDK version and a coin amount.
 * checkUncommittedOrder registers a broadcast receiver first and then starts the check-only
 * screen. An ACTION_SEND broadcast of MIME_TYPE delivers the order state back, which is mapped to
 * one callback method. The receiver then unregisters itself. The fallback launchers show an error
 * dialog instead of launching when ErrorDialogHelper asks for one.
 */
package net.talveren.asdk.core.deposit;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import net.talveren.asdk.api.dialog.ErrorDialogHelper;
import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.DependencyInjector;
import net.talveren.asdk.core.Logger;
import net.talveren.asdk.core.auth.AuthService;
import net.talveren.asdk.core.session.ApiEndpoints;
import net.talveren.asdk.core.session.AppInfo;

public class UncommittedOrderChecker {

	public static final int REQUEST_CODE = 370;
	public static final String EXTRA_CHECK_ONLY = "check_uncommitted_order_only";
	public static final String EXTRA_ORDER_STATE = "uncommitted_order_state";
	/**
	 * The same string is used in the receiver's IntentFilter and in the type check in onReceive,
	 * so both must stay equal for a state broadcast to be handled.
	 */
	public static final String MIME_TYPE = "GREEApp/CheckUncommittedOrder";

	public static final int STATE_COMMITTED = 0;
	public static final int STATE_CANCELLED = 1;
	public static final int STATE_FAILED = 2;
	public static final int STATE_UNKNOWN = 3;

	public interface UncommittedOrderCallback {
		void onCommitted();
		void onCancelled();
		void onFailed();
		void onUnknown();
	}

	private static final String LOG_TAG = "Deposit";
	public static final int RESULT_CODE_CHECK = 101;

	private interface StateListener {
		void onStateChanged(int state);
	}

	private static class OrderStateReceiver extends BroadcastReceiver {

		private StateListener listener;

		public void setListener(StateListener listener) {
			this.listener = listener;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Both action and type must match; a broadcast without EXTRA_ORDER_STATE is reported
			// as STATE_UNKNOWN.
			if (Intent.ACTION_SEND.equals(intent.getAction())
					&& MIME_TYPE.equals(intent.getType())) {
				if (listener != null) {
					listener.onStateChanged(intent.getIntExtra(
							EXTRA_ORDER_STATE, STATE_UNKNOWN));
				}
			}
		}
	}

	/**
	 * 未決済注文確認画面を起動するためのIntentを生成します。
	 *
	 * @param authority URIのスキームに付加する文字列
	 * @return 確認のみを行うIntent
	 */
	@VisibleForTesting
	public static Intent createCheckOnlyIntent(String authority) {
		String path = AppInfo.getSchemePrefix() + authority + "://"
				+ AppInfo.getDepositHost();
		Intent intent = buildIntent(path, 0);
		intent.putExtra(EXTRA_CHECK_ONLY, true);
		return intent;
	}

	/**
	 * Check-only and plain launches pass consumeCoin as 0; only launchWithConsumeCoin callers
	 * supply a real amount.
	 */
	private static Intent buildIntent(String uri, long consumeCoin) {
		Bundle bundle = new Bundle();
		bundle.putString("user_id", DependencyInjector
				.get(AuthService.class).getUserId());
		bundle.putString("app_id", Core.getAppId());
		bundle.putString("sdk_version", Core.getSdkVersion());
		bundle.putLong("consume_coin", consumeCoin);

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		intent.putExtras(bundle);
		return intent;
	}


	public static void launchUncommittedOrder(Context context) {
		launchFallback(context, AppInfo.getDepositHost(), 0);
	}

	public static void launchFromPath(Context context, String path) {
		launchWithConsumeCoin(context, path, 0);
	}

	public static void launchWithConsumeCoin(Context context, String path,
			long consumeCoin) {
		Intent intent = buildIntent(path, consumeCoin);
		// An Activity context starts the screen for a result under REQUEST_CODE; any other context
		// starts it without a result.
		if (context instanceof Activity) {
			((Activity) context).startActivityForResult(intent, REQUEST_CODE);
		} else {
			context.startActivity(intent);
		}
	}

	/**
	 * 未決済注文をチェックします。
	 *
	 * @param context レシーバーの登録と画面起動に使うContext
	 * @param callback 結果を受け取るコールバック
	 */
	public static void checkUncommittedOrder(final Context context,
			final @Nullable UncommittedOrderCallback callback) {

		// When the check is skipped, no receiver is registered and the caller sees onCommitted at
		// once.
		if(ApiEndpoints.skipsUncommittedOrderCheck()) {
			if (callback != null) {
				callback.onCommitted();
			}
			return;
		}
		final OrderStateReceiver receiver = new OrderStateReceiver();
		receiver.setListener(new StateListener() {
			@Override
			public void onStateChanged(int state) {

				// Any state outside 0 to 2 falls through to onUnknown.
				switch (state) {
				case STATE_COMMITTED:
					if (callback != null) {
						callback.onCommitted();
					}
					break;
				case STATE_CANCELLED:
					if (callback != null) {
						callback.onCancelled();
					}
					break;
				case STATE_FAILED:
					if (callback != null) {
						callback.onFailed();
					}
					break;
				case STATE_UNKNOWN:
				default:
					if (callback != null) {
						callback.onUnknown();
					}
				}

				// Unregistering after the first state means each call handles at most one
				// broadcast; a failure, such as an already unregistered receiver, is only logged.
				try {
					context.unregisterReceiver(receiver);
				} catch (Exception e) {
					Logger.printStackTrace(LOG_TAG, e);
				}
			}
		});

		try {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_SEND);
			intentFilter.addDataType(MIME_TYPE);
			context.registerReceiver(receiver, intentFilter);
			context.startActivity(createCheckOnlyIntent(Core.getAppId()));
		} catch (ActivityNotFoundException e) {
			Logger.debug(LOG_TAG, e.getMessage());
			if (callback != null) {
				callback.onCommitted();
			}
			context.unregisterReceiver(receiver);
		} catch (IntentFilter.MalformedMimeTypeException e) {
			Logger.printStackTrace(LOG_TAG, e);
			if (callback != null) {
				callback.onUnknown();
			}
		}
	}

	/**
	 * 代替の未決済画面を起動します。
	 *
	 */
	public static void launchAlternate(Context context) {
		launchFallback(context, AppInfo.getHost(), 0);
	}

	private static void launchFallback(Context context, String path, long consumeCoin) {
		// When an error dialog is shown, nothing is launched and the caller gets no other signal.
		if (ErrorDialogHelper.shouldShowError(context)) {
	        ErrorDialogHelper ehelper = new ErrorDialogHelper(context);
	        ehelper.show();
	        return;
	    }
		// The app id is used as the URI authority here, as it is in checkUncommittedOrder.
		String uri = AppInfo.getSchemePrefix() + Core.getAppId() + "://"
				+ path;
		try {
			launchWithConsumeCoin(context, uri, consumeCoin);
		} catch (ActivityNotFoundException e) {
			Logger.debug(LOG_TAG, e.getMessage());
		}
	}

}
