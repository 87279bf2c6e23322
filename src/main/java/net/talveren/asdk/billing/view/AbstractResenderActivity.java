/*
 * Adds the purchase view model and two modal dialogs used while resending uncommitted orders to
 * the authorizing base. attachViewModel builds a purchase database, a repository over it and a
 * view-model factory. It must run before the commit-error dialog's retry button is used, because
 * that button calls the view model. The commit-error dialog shows an HTML message containing a
 * history URL built from the app scheme and host; tapping that exact URL or Cancel is reported to
 * the caller's listener. The completion dialog reports its OK button through a separate listener,
 * and neither dialog can be dismissed without a button.
 */
package net.talveren.asdk.billing.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import net.talveren.asdk.billing.repository.PurchaseDatabase;
import net.talveren.asdk.billing.repository.PurchaseRepository;
import net.talveren.asdk.billing.repository.PurchaseUseCase;
import net.talveren.asdk.billing.util.ListenableLinkMovementMethod;
import net.talveren.asdk.billing.viewmodel.PurchaseViewModel;
import net.talveren.asdk.billing.viewmodel.PurchaseViewModelFactory;
import net.talveren.asdk.core.ResourceIds;
import net.talveren.asdk.core.session.AppInfo;

/**
 * 再送が必要なActivityのBaseクラス
 * <p>
 * 再送に失敗した時に表示するダイアログ（ {@link #showCommitErrorAlertDialog(CommitErrorDialogEventListener)}）
 * 再送完了時に表示するダイアログ（ {@link #showResendCompletedDialog(ResendCompletedDialogEventListener)} ）
 * を提供し、コールバック（ {@link CommitErrorDialogEventListener} {@link ResendCompletedDialogEventListener} ）
 * をサブクラスに提供します。
 * </p>
 */
public abstract class AbstractResenderActivity extends AbstractAuthorizeActivity {

    /**
     * Null until attachViewModel runs.
     */
    protected PurchaseViewModel viewModel;
    /**
     * The same repository is passed into the use case given to the factory; it is null before
     * attachViewModel runs.
     */
    protected PurchaseRepository purchaseRepository;

    protected void attachViewModel() {
        final PurchaseDatabase purchaseDatabase = new PurchaseDatabase(getApplicationContext());
        purchaseRepository = new PurchaseRepository(getApplicationContext(), purchaseDatabase);
        final PurchaseViewModelFactory factory = PurchaseViewModelFactory.getFactory(
                getApplication(),
                new PurchaseUseCase(purchaseRepository));
        // A provider scoped to this activity returns an existing PurchaseViewModel for it if one
        // was already created, and uses the factory only otherwise.
        final ViewModelProvider provider = new ViewModelProvider(this, factory);
        viewModel = provider.get(PurchaseViewModel.class);
    }

    public PurchaseRepository getPurchaseRepository() {
        return purchaseRepository;
    }

    /**
     * 未コミットのアイテム購入再送処理のリスナークラスです。
     */
    public interface CommitErrorDialogEventListener {
        // 再送をキャンセルしダイアログを閉じたときに呼び出されます。
        void onCanceled();

        // 履歴ページへのリンクをクリックしたときに呼び出されます。
        void onHistoryUrlClicked();
    }

    /**
     * 再送が完了したときに通知を受け取るリスナークラスです。
     */
    public interface ResendCompletedDialogEventListener {
        // 「OK」ボタンをクリックし再送完了ダイアログを閉じたときに呼び出されます。
        void onClosed();
    }

    /**
     * Substitutes the history URL into the format placeholder of the message resource and wraps
     * the text in a minimal HTML body after a line break; Html.fromHtml then turns any markup in
     * the resource text into spans.
     */
    private Spanned createResendErrorHtml(String history_url) {
        String historyUrl = String.format(
                getString(ResourceIds.getStringId("gree_alert_resend_uncommitted_order_error_message")),
                history_url);
        String message = "<html><body>"
                + "<br>"
                + historyUrl
                + "</body></html>";
        return Html.fromHtml(message);
    }

    /**
     * 未コミットのアイテム購入再送処理のエラーダイアログを表示します。
     *
     * @param listener   コミットエラー処理完了までのイベント通知リスナー
     */
    public void showCommitErrorAlertDialog(final CommitErrorDialogEventListener listener) {

        final String history_url = new StringBuilder(AppInfo.getScheme()).append("://").append(AppInfo.getHost()).toString();
        final ListenableLinkMovementMethod movementMethod = new ListenableLinkMovementMethod();
        movementMethod.setOnUrlClickListener(new ListenableLinkMovementMethod.OnUrlClickListener() {
            @Override
            public void onUrlClick(TextView widget, Uri uri) {
                // Only an exact string match reaches the listener; any other URL gets no callback
                // from this handler.
                if (uri.toString().equals(history_url)) {
                    listener.onHistoryUrlClicked(); // ヒストリページへ遷移
                }
            }
        });

        TextView view = new TextView(this); // TextViewを利用してリンクを生成
        // Taps on link spans reach the URL click handler only through this movement method set on
        // the view.
        view.setMovementMethod(movementMethod);
        view.setText(createResendErrorHtml(history_url));

        // The dialog is non-cancelable, so back presses and outside taps do nothing; only retry or
        // cancel closes it.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(view)
                .setPositiveButton(
                        ResourceIds.getStringId("gree_button_retry_commit_order"), // リトライボタン : 再度コミット処理を行う
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Retry does not notify the listener; the outcome arrives later as
                                // a new resend result from the view model.
                                viewModel.resendReceipts();
                            }
                        })
                .setNegativeButton(
                        getString(android.R.string.cancel), // キャンセルボタン : コミット処理をキャンセルしダイアログを閉じる
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                listener.onCanceled();
                            }
                        })
                .setCancelable(false)
                .create();
        dialog.show();
    }

    /**
     * 未コミットのアイテム購入再送が完了した時に表示するダイアログです。
     *
     * @param listener   再送完了処理のリスナー
     */
    public void showResendCompletedDialog(final ResendCompletedDialogEventListener listener) {

        // Non-cancelable, so the OK button and its onClosed callback are the only way this dialog
        // ends.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(
                        ResourceIds.getStringId("gree_alert_resend_uncommitted_order_completed_message"))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                listener.onClosed();
                            }
                        })
                .create();
        dialog.show();
    }
}
