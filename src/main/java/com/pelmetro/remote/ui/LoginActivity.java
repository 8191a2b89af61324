/*
 * Lets the user sign in or register with a hub, or skip the hub by entering a direct address and
 * token, and then opens MainActivity. onCreate skips the form when the session store already
 * reports a login. Otherwise it binds the fields, prefilled from the store, and wires the login
 * and register segments, the submit button and the manual-entry dialog. One registerMode flag,
 * flipped by the segments, chooses which API call submit makes and which label the button gets
 * back after an error. Only a successful call writes the hub URL and route mode to the store,
 * before the main screen opens and this activity finishes.
 */
package com.pelmetro.remote.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelmetro.remote.FangApp;
import com.pelmetro.remote.R;
import com.pelmetro.remote.model.DeviceInfo;
import com.pelmetro.remote.net.HubApiClient;
import com.pelmetro.remote.net.SessionStore;

public class LoginActivity extends Activity {
    private SessionStore store;
    private HubApiClient api;
    /**
     * Read when submit is pressed and again inside onError, so switching segments while a request
     * is pending changes the label the button is reset to.
     */
    private boolean registerMode = false;

    private TextView segLogin, segRegister;
    private EditText inputHubUrl, inputUsername, inputPassword, inputInvite;
    private Button btnSubmit;
    private TextView txtError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        store = new SessionStore(this);
        // Created before the early return below, so onDestroy still has a client to shut down when
        // the activity finishes at once.
        api = new HubApiClient(store);

        // An existing session goes straight to the main screen; the return matters because no
        // layout is inflated and no views are bound on this path.
        if (store.isLoggedIn()) {
            goMain();
            finish();
            return;
        }

        setContentView(R.layout.activity_login);
        bindViews();
        setupSegments();
        setupSubmit();
        setupManualEntry();

        // MainActivity passes this extra on logout, and the error line is reused to show the
        // notice.
        if (getIntent().getBooleanExtra("from_logout", false)) {
            showError("已退出登录");
        }
        // A non-empty string from FangApp.takeCrash is shown in a dialog; an empty one means there
        // is nothing to report.
        String crash = FangApp.takeCrash(this);
        if (!crash.isEmpty()) {
            FangApp.showCrashDialog(this, crash);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (api != null) api.shutdown();
    }

    private void bindViews() {
        segLogin = findViewById(R.id.segLogin);
        segRegister = findViewById(R.id.segRegister);
        inputHubUrl = findViewById(R.id.inputHubUrl);
        inputUsername = findViewById(R.id.inputUsername);
        inputPassword = findViewById(R.id.inputPassword);
        inputInvite = findViewById(R.id.inputInvite);
        btnSubmit = findViewById(R.id.btnSubmit);
        txtError = findViewById(R.id.txtError);

        // Prefilled from the store so a returning user mostly needs only the password.
        inputHubUrl.setText(store.hubUrl());
        inputUsername.setText(store.username());
    }

    private void setupSegments() {
        segLogin.setOnClickListener(v -> setRegisterMode(false));
        segRegister.setOnClickListener(v -> setRegisterMode(true));
        // The first call puts the screen into login state: the invite field is hidden, the login
        // segment is highlighted and any error is cleared.
        setRegisterMode(false);
    }

    private void setRegisterMode(boolean register) {
        registerMode = register;
        inputInvite.setVisibility(register ? View.VISIBLE : View.GONE);
        btnSubmit.setText(register ? R.string.action_register : R.string.action_login);

        // A resource id of 0 removes the background, so only the chosen segment shows the active
        // shape.
        segLogin.setBackgroundResource(register ? 0 : R.drawable.bg_segment_active);
        segRegister.setBackgroundResource(register ? R.drawable.bg_segment_active : 0);
        segLogin.setTextColor(register ? ViewKit.SUB : Color.WHITE);
        segRegister.setTextColor(register ? Color.WHITE : ViewKit.SUB);
        segLogin.setTypeface(null, register ? Typeface.NORMAL : Typeface.BOLD);
        segRegister.setTypeface(null, register ? Typeface.BOLD : Typeface.NORMAL);

        // Switching modes clears an error left from the other mode.
        hideError();
    }

    private void setupSubmit() {
        btnSubmit.setOnClickListener(v -> {
            String hubInput = text(inputHubUrl);
            // An empty hub field falls back to a fixed default hub address instead of failing
            // validation.
            String hub = hubInput.isEmpty() ? "https://remote-hub.example" : hubInput;
            String user = text(inputUsername);
            String pass = text(inputPassword);

            // Only username and password are required; in register mode the invite code is not
            // checked and is passed on as typed, possibly empty.
            if (user.isEmpty() || pass.isEmpty()) {
                showError(getString(R.string.msg_fill_all));
                return;
            }

            hideError();
            // Disabling the button blocks a second submit while the request runs; only onError
            // re-enables it, because success leaves the screen.
            btnSubmit.setEnabled(false);
            btnSubmit.setText("请稍候…");

            HubApiClient.Cb<HubApiClient.LoginResult> cb =
                    new HubApiClient.Cb<HubApiClient.LoginResult>() {
                        @Override
                        public void onSuccess(HubApiClient.LoginResult r) {
                            // The hub is stored only on success, so a failed attempt with a
                            // mistyped URL keeps the previously saved one; "auto" here contrasts
                            // with the "direct" mode the manual dialog sets.
                            store.setHubUrl(hub);
                            store.setRouteMode("auto");
                            goMain();
                            finish();
                        }
                        @Override
                        public void onError(String msg) {
                            btnSubmit.setEnabled(true);
                            btnSubmit.setText(registerMode ? R.string.action_register : R.string.action_login);
                            showError(msg);
                        }
                    };

            if (registerMode) {
                api.register(hub, user, pass, text(inputInvite), cb);
            } else {
                api.login(hub, user, pass, cb);
            }
        });
    }

    private void setupManualEntry() {
        findViewById(R.id.btnManual).setOnClickListener(v -> showManualDialog());
    }

    private void showManualDialog() {
        // The dialog needs a live activity window.
        if (isFinishing() || isDestroyed()) return;

        View view = LayoutInflater.from(this).inflate(R.layout.dialog_manual_direct, null);
        EditText addrInput = view.findViewById(R.id.inputDirectAddr);
        EditText tokenInput = view.findViewById(R.id.inputDirectToken);
        TextView txtErr = view.findViewById(R.id.txtManualError);
        Button btnCancel = view.findViewById(R.id.btnManualCancel);
        Button btnConnect = view.findViewById(R.id.btnManualConnect);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(view)
                .create();
        dialog.setCanceledOnTouchOutside(true);

        btnCancel.setOnClickListener(v -> dialog.dismiss());
        btnConnect.setOnClickListener(v -> {
            String addr = text(addrInput);
            String token = text(tokenInput);
            // Both fields are required; the error goes to the dialog's own text view and the
            // dialog stays open for correction.
            if (addr.isEmpty() || token.isEmpty()) {
                txtErr.setText(R.string.msg_fill_all);
                txtErr.setVisibility(View.VISIBLE);
                return;
            }
            // The peer is saved, the route is set to direct and this peer is selected, so
            // MainActivity, which accepts manual peers without a login, opens on it.
            DeviceInfo dev = DeviceInfo.manual(addr, token, null);
            store.addManualPeer(dev);
            store.setRouteMode("direct");
            store.setSelectedDeviceId(dev.id);
            dialog.dismiss();
            goMain();
            finish();
        });

        // The window is sized after show(): a transparent background lets the layout draw its own
        // shape, and the width is 92% of the screen, so a 1080 px screen gives (int) 993.6 = 993
        // px.
        if (!isFinishing() && !isDestroyed()) {
            dialog.show();
            Window w = dialog.getWindow();
            if (w != null) {
                w.setBackgroundDrawable(new ColorDrawable(0));
                android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
                w.setLayout((int) (dm.widthPixels * 0.92f), android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    private void goMain() {
        if (isFinishing() || isDestroyed()) return;
        Intent i = new Intent(this, MainActivity.class);
        // Clearing the task means Back from the main screen does not return to login.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    private void showError(String msg) {
        txtError.setText(msg);
        txtError.setVisibility(View.VISIBLE);
    }

    private void hideError() {
        txtError.setVisibility(View.GONE);
    }

    private static String text(EditText e) {
        // Null-safe and trimmed, so a field holding only spaces counts as empty in every check
        // above.
        return e == null || e.getText() == null ? "" : e.getText().toString().trim();
    }
}
