/*
 * Main VPN screen: it loads app settings, fetches a server archive, unpacks it and lets the user
 * connect with a username, password and chosen server. getSetting runs once in onCreate, and
 * initVpn starts VpnUiLogic, which reports back through onDataUpdate, onDataLoadFailed,
 * onVpnStateChange and onUpdateCount. onDataUpdate creates serverAdapter and starts DownloadTask,
 * whose onPostExecute unpacks the archive and only then binds the adapter to the spinner. The
 * connect click saves the user's choices, calls getAccount(true) to fetch expiry data for the
 * profile panel, and passes the server and credentials to VpnUiLogic. The background download and
 * the UI callbacks share the fields fileName, filesPath, expireDate, daysLeft and serverAdapter.
 */
package com.telroto.ariavpn.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatSpinner;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.telroto.ariavpn.R;
import com.telroto.ariavpn.adapter.CustomSpinnerAdapter;
import com.telroto.ariavpn.component.PermissionHandler;
import com.telroto.ariavpn.data.model.VpnConfigFile;
import com.telroto.ariavpn.logic.VpnUiLogic;
import com.telroto.ariavpn.network.Respo;
import com.telroto.ariavpn.network.ServiceGenerator;
import com.telroto.ariavpn.util.Utils;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public class MainActivity extends AppCompatActivity implements VpnUiLogic.UiLogicListener {

    /**
     * Last path segment of the download URL, set in DownloadTask.doInBackground; onPostExecute
     * uses it to unpack and then delete the archive.
     */
    String fileName;
    /**
     * App files directory path, also set in the background download and read in onPostExecute to
     * build the openvpn folder path.
     */
    String filesPath;
    /**
     * Filled only by getAccount(true) and read by onUpdateCount; while it or daysLeft is null, the
     * expiry text is not written.
     */
    String expireDate;
    String daysLeft;
    Context context;
    Utils utils;
    Button connectButton;
    EditText usernameField;
    EditText passwordField;
    AppCompatSpinner serverSpinner;
    ContentLoadingProgressBar loadingBar;
    FrameLayout loginBox;
    FrameLayout profileBox;
    ImageView shareButton;
    ImageView supportButton;
    ImageView websiteButton;
    CheckBox rememberCheckBox;
    CoordinatorLayout coordinatorLayout;
    Typeface fontTypeface;
    long lastUpdateTime;
    /**
     * Runs the delayed data-load retry scheduled in onDataLoadFailed; its callbacks are cleared
     * before each new retry is posted.
     */
    Handler handler;
    int state = 1;

    /**
     * Created in onDataUpdate but attached to the spinner only after the archive is unpacked. The
     * connect click indexes its server list by the spinner position, so it must be set before that
     * click.
     */
    CustomSpinnerAdapter serverAdapter;
    /**
     * Stays null until initVpn runs; onResume checks it to avoid starting the logic twice.
     */
    private VpnUiLogic mVpnUiLogic;

    /**
     * Two modes share one callback. With withoutDialog true, it quietly GETs the connected user's
     * record and stores its expiry fields. With false, it shows a progress dialog, POSTs the value
     * from utils.getUniqueID, and either fills the login fields with the returned credentials or,
     * for an expired account, offers a link to the site.
     */
    private void getAccount(final boolean withoutDialog) {

        // The progress dialog is built in both modes but shown and dismissed only when
        // withoutDialog is false.
        final MaterialDialog dialog = utils.show_dialog(context).progress(true, 100).content("در حال ایجاد حساب...").cancelable(false).build();
        Call<Respo> call;

        if (!withoutDialog) dialog.show();
        if (withoutDialog) {
            call = ServiceGenerator.createService(getInfoAccount.class, context).get(utils.get_connected_user());
        } else {
            call = ServiceGenerator.createService(getAccount.class, context).get(utils.getUniqueID(context));
        }
        call.enqueue(new Callback<Respo>() {
            @Override
            public void onResponse(Call<Respo> call, Response<Respo> response) {

                if (!withoutDialog) {
                    dialog.dismiss();
                }
                if (response.isSuccessful()) {
                    // A false status means the server rejected the request; the else branch shows
                    // its error list.
                    if (response.body().isStatus()) {

                        if (!withoutDialog) {

                            if (response.body().isExpire()) {

                                utils.show_dialog(context)
                                        .title("اتمام اعتبار حساب")
                                        .content("حساب شما به اتمام رسیده . در صورت تمایل میتوانید حساب جدید خریداری نمایید")
                                        .positiveText("خرید حساب")
                                        .negativeText("انصراف")
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(utils.get_site_url()));
                                                startActivity(intent);
                                            }
                                        })
                                        .show();


                            } else {

                                usernameField.setText(response.body().getUser());
                                passwordField.setText(response.body().getPass());

                            }
                        } else {


                            // Both values are kept for onUpdateCount, which shows the date through
                            // utils.get_persian_date followed by the second value in parentheses.
                            expireDate = response.body().getExpire_date();
                            daysLeft = response.body().getExpire_date2();
                        }


                    } else {

                        dialog.dismiss();
                        // The error strings are joined with a CRLF and a space, so ["a","b"]
                        // becomes "a\r\n b".
                        utils.show_dialog(context).autoDismiss(false).cancelable(false).content(TextUtils.join("\r\n ", response.body().getError())).title("خطا در اطلاعات وارد شده").positiveText("بازگشت").onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                            }
                        }).show();


                    }
                }


            }

            @Override
            public void onFailure(Call<Respo> call, Throwable t) {
                dialog.dismiss();

            }
        });


    }

    /**
     * Called once from onCreate. It stores the site, contact and social URLs from the settings
     * endpoint and compares the server's last version with the installed one.
     */
    private void getSetting() {

        final MaterialDialog dialog = utils.show_dialog(context).progress(true, 100).content("منتظر باشید...").cancelable(false).build();
        dialog.show();
        ServiceGenerator.createService(getSetting.class, context).get().enqueue(new Callback<Respo>() {
            @Override
            public void onFailure(Call<Respo> call, Throwable t) {

                dialog.dismiss();

            }

            @Override
            public void onResponse(Call<Respo> call, Response<Respo> response) {

                dialog.dismiss();
                if (response.isSuccessful()) {
                    // All the saves and the version check happen only when the response carries a
                    // site URL.
                    if (response.body().getSite_url() != null) {
                        utils.save_site_url(response.body().getSite_url());

                        utils.save_contact_url(response.body().getContact_url());
                        if (response.body().getTelegram_url() != null) {
                            utils.save_telegram_url(response.body().getTelegram_url());
                        }
                        if (response.body().getInstagram_url() != null) {
                            utils.save_instagram_url(response.body().getInstagram_url());
                        }
                        try {
                            // The installed versionName is parsed as a float, so "1.2" becomes
                            // 1.2. A server last_version of 1.3 is greater and opens the update
                            // dialog, which cannot be cancelled.
                            final float currentVersion = Float.parseFloat(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
                            float serverVersion = response.body().getLast_version();
                            if (serverVersion > currentVersion) {
                                utils.show_dialog(context).title("نسخه جدید").content("نسخه جدیدی از برنامه منتشر شده لطفا برنامه را بروزرسانی کنید").positiveText("بروزرسانی").onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        // The APK link is the saved site URL with app.apk appended
                                        // directly, so a site URL ending in "/" yields a file
                                        // under that path.
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(utils.get_site_url() + "app.apk"));
                                        startActivity(intent);
                                    }
                                }).autoDismiss(false).cancelable(false).show();

                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                    }

                } else {

                    dialog.dismiss();
                    // An unsuccessful response carries its JSON in the error body, so it is parsed
                    // with Gson into Respo to read the error list.
                    utils.show_dialog(context).autoDismiss(false).cancelable(false).content(TextUtils.join("\r\n ", new Gson().fromJson(response.errorBody().charStream(), Respo.class).getError())).title("خطا در اطلاعات وارد شده").positiveText("بازگشت").onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                            dialog.dismiss();

                        }
                    }).show();

                }


            }
        });

    }

    /**
     * Each call replaces mVpnUiLogic with a fresh instance, which is how the retry paths in
     * onDataLoadFailed restart loading. The activity passes itself both as context and as
     * listener. When credentials were remembered, they are restored and the checkbox is ticked.
     */
    private void initVpn() {

        mVpnUiLogic = new VpnUiLogic();
        mVpnUiLogic.init(this, this);
        if (utils.check_user_pass()) {

            usernameField.setText(utils.get_user_pass("username"));
            passwordField.setText(utils.get_user_pass("password"));
            rememberCheckBox.setChecked(true);
        }

    }

    /**
     * The path must end with a separator, because the zip name and each entry name are appended to
     * it directly. Entries are copied in 1024-byte chunks. Any IOException returns false, and the
     * finally block closes whatever streams are still open.
     */
    private boolean unpackZip(String path, String zipname) {
        InputStream is;
        ZipInputStream zis = null;
        FileOutputStream fout = null;
        try {
            String filename;
            is = new FileInputStream(path + zipname);
            zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ze;
            byte[] buffer = new byte[1024];
            int count;

            File baseDir = new File(path);
            while ((ze = zis.getNextEntry()) != null) {
                filename = ze.getName();
                File target = new File(path + filename);
                // An entry whose canonical path falls outside path is skipped. For example,
                // "../a.ovpn" resolves to the parent directory and is never written.
                if (!isInsideDir(baseDir, target)) {
                    zis.closeEntry();
                    continue;
                }
                // Need to create directories if not exists, or
                // it will generate an Exception...
                if (ze.isDirectory()) {
                    // Directory entries only create folders. Without this step, writing a file
                    // into a folder that does not exist yet would throw.
                    target.mkdirs();
                    continue;
                }

                // FileOutputStream truncates any existing file of the same name, so a re-extracted
                // entry replaces the old one.
                fout = new FileOutputStream(target);
                while ((count = zis.read(buffer)) != -1) {
                    fout.write(buffer, 0, count);
                }

                fout.close();
                zis.closeEntry();
            }

            zis.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (fout != null)
                    fout.close();
                if (zis != null)
                    zis.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. Appending the separator
     * keeps a sibling such as ".../openvpnX" from matching a base of ".../openvpn".
     */
    private static boolean isInsideDir(File baseDir, File target) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
    }

    /**
     * The button first shows the status message. CONNECTED and NOTCONNECTED then replace it with
     * fixed labels and switch between the login and profile boxes. AUTH_FAILED keeps the message
     * and the boxes as they are and shows a dialog with a purchase link. Every other level keeps
     * the message and shows the login box.
     */
    private void updateVpnUIStatus(VpnStatus.ConnectionStatus level, String msg) {

        connectButton.setText(msg);

        if (level == VpnStatus.ConnectionStatus.LEVEL_CONNECTED) {
            connectButton.setText("قطع اتصال");
            loginBox.setVisibility(View.GONE);
            profileBox.setVisibility(View.VISIBLE);


        } else if (level == VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED) {

            connectButton.setText("اتصال به سرور");
            loginBox.setVisibility(View.VISIBLE);
            profileBox.setVisibility(View.GONE);
            // The spinner is re-enabled only on NOTCONNECTED; the connect click disabled it.
            serverSpinner.setEnabled(true);
        } else if (level == VpnStatus.ConnectionStatus.LEVEL_AUTH_FAILED) {

            utils.show_dialog(context)
                    .title("خطا")
                    .content("اطلاعات حساب وارد شده صحیح نیست")
                    .positiveText("خرید حساب")
                    .negativeText("انصراف")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(utils.get_site_url()));
                            startActivity(intent);
                        }
                    })
                    .show();
        } else {
            loginBox.setVisibility(View.VISIBLE);
            profileBox.setVisibility(View.GONE);
        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_main);
        // Registers this activity as the class the OpenVPN service opens from its pending intent.
        OpenVPNService.setLogPendingActivityClass(MainActivity.class);
        handler = new Handler();
        utils = Utils.getInstance(context);
        connectButton = findViewById(R.id.connect);
        usernameField = findViewById(R.id.username);
        passwordField = findViewById(R.id.password);
        serverSpinner = findViewById(R.id.spinner);
        loadingBar = findViewById(R.id.loading_server);
        rememberCheckBox = findViewById(R.id.remember);
        loginBox = findViewById(R.id.login_box);
        profileBox = findViewById(R.id.profile_box);
        shareButton = findViewById(R.id.share);
        supportButton = findViewById(R.id.support);
        websiteButton = findViewById(R.id.website);
        loginBox.setVisibility(View.VISIBLE);
        profileBox.setVisibility(View.GONE);
        coordinatorLayout = findViewById(R.id.coordinator);
        final TextInputLayout user_layout = findViewById(R.id.user_layout);
        final TextInputLayout pass_layout = findViewById(R.id.pass_layout);
        TextView free_account = findViewById(R.id.free_account);

        // Settings are requested before initVpn, so both network loads run at the same time.
        getSetting();


        ImageView instagram = findViewById(R.id.instagram);
        ImageView telegram = findViewById(R.id.telegram);

        instagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (utils.get_instagram_url() != null) {
                    MainActivity.this.openInstagram(utils.get_instagram_url());
                }
            }
        });
        telegram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (utils.get_telegram_url() != null) {
                        MainActivity.this.openTelegram(utils.get_telegram_url());
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
        });
        free_account.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The free-account request runs only after the outcome of this permission check. A
                // denial offers a retry from the Snackbar.
                String[] permission = {android.Manifest.permission.READ_PHONE_STATE};
                new PermissionHandler().checkPermission(MainActivity.this, permission, new PermissionHandler.OnPermissionResponse() {
                    @Override
                    public void onPermissionDenied() {

                        Snackbar.make(coordinatorLayout, "برای دریافت حساب رایگان نیاز به دسترسی به اطلاعات سخت افزاری گوشی میباشد", Snackbar.LENGTH_LONG)
                                .setAction("سعی مجدد", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // No new account is requested while a VPN session is
                                        // active.
                                        if (!VpnStatus.isVPNActive()) {
                                            getAccount(false);
                                        }
                                    }
                                }).show();

                    }

                    @Override
                    public void onPermissionGranted() {

                        if (!VpnStatus.isVPNActive()) {
                            getAccount(false);
                        }
                    }
                });

            }
        });


        fontTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/iransans.ttf");
        user_layout.setTypeface(fontTypeface);
        pass_layout.setTypeface(fontTypeface);
        initVpn();
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Username is checked before password, so only one field shows an error at a time,
                // and the other field's error is cleared.
                if (TextUtils.isEmpty(usernameField.getText().toString())) {
                    pass_layout.setErrorEnabled(false);
                    user_layout.setError("وارد کردن نام کاربری الزامی است");
                } else {
                    if (TextUtils.isEmpty(passwordField.getText().toString())) {
                        user_layout.setErrorEnabled(false);
                        pass_layout.setError("وارد کردن رمز عبور الزامی است");
                    } else {
                        user_layout.setErrorEnabled(false);
                        pass_layout.setErrorEnabled(false);
                        utils.save_connected_user(usernameField.getText().toString());
                        // This relies on onDataUpdate having set serverAdapter and on the spinner
                        // position matching its server list.
                        utils.save_connected_server(serverAdapter.getServers().get(serverSpinner.getSelectedItemPosition()).getName());
                        serverSpinner.setEnabled(false);
                        if (rememberCheckBox.isChecked()) {
                            utils.save_user_pass(usernameField.getText().toString(), passwordField.getText().toString());
                        } else {
                            // With the box unchecked, nulls are saved in place of the credentials.
                            utils.save_user_pass(null, null);
                        }
                        // The expiry lookup runs alongside the connect request, so the profile
                        // panel can fill in once the counters start.
                        getAccount(true);
                        // The "servers/" prefix is removed from the server URL before it is handed
                        // over, so "servers/de1.ovpn" becomes "de1.ovpn".
                        mVpnUiLogic.connectOrDisconnect(serverAdapter.getServers().get(serverSpinner.getSelectedItemPosition()).getUrl().replace("servers/", ""), usernameField.getText().toString(), passwordField.getText().toString());
                    }
                }
            }
        });
        websiteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(utils.get_site_url()));
                startActivity(intent);

            }
        });
        supportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(utils.get_contact_url()));
                startActivity(intent);

            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                utils.shareapp(context);
            }
        });
    }


    /**
     * Deletes children first, because File.delete removes a directory only when it is empty. A
     * path that does not exist just makes delete return false, which is ignored.
     */
    void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }
        fileOrDirectory.delete();
    }

    /**
     * Clears pending callbacks first, so repeated failures leave only one queued retry. The
     * Snackbar action retries at once and cancels the timer. Otherwise initVpn runs again after
     * 5000 ms, and each further failure schedules the next attempt.
     */
    @Override
    public void onDataLoadFailed(String reason) {
        handler.removeCallbacksAndMessages(null);
        Snackbar.make(coordinatorLayout, reason, Snackbar.LENGTH_LONG)
                .setAction("سعی مجدد", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handler.removeCallbacksAndMessages(null);
                        initVpn();
                    }
                })
                .show();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                initVpn();
            }
        }, 5000);
    }

    /**
     * Every data update starts a new download of the archive from utils.getAddressServers(). The
     * new adapter stays detached until that download is unpacked.
     */
    @Override
    public void onDataUpdate(List<VpnConfigFile> result) {

        new DownloadTask(context).execute(utils.getAddressServers());
        serverAdapter = new CustomSpinnerAdapter(this, result);
        Log.i("aaaa", result.toString());

    }

    /**
     * Re-sends the permission result as a "PERMISSION_RECEIVER" broadcast, so a receiver
     * registered for that action gets the request code, permissions and grant results as extras.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Intent intent = new Intent("PERMISSION_RECEIVER");
        intent.putExtra("requestCode", requestCode);
        intent.putExtra("permissions", permissions);
        intent.putExtra("grantResults", grantResults);
        sendBroadcast(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Initializes only when the logic was never created and no VPN is running.
        if (mVpnUiLogic == null && !VpnStatus.isVPNActive()) {
            initVpn();
        }
    }

    /**
     * Updates the profile panel only while a VPN is active, looking up the views on each call. The
     * diff values are shown as speeds and the totals as transferred sizes, each formatted through
     * Utils.humanReadableByteCount.
     */
    @Override
    public void onUpdateCount(long inTotal, long outTotal, long inDiff, long outDiff) {

        if (VpnStatus.isVPNActive()) {
            lastUpdateTime = System.currentTimeMillis();
            TextView username = findViewById(R.id.tv_username);
            TextView speed_dl = findViewById(R.id.tv_speed_dl);
            TextView speed_up = findViewById(R.id.tv_speed_up);
            TextView tv_server = findViewById(R.id.tv_server);
            TextView dl_size = findViewById(R.id.tv_dl);
            TextView session = findViewById(R.id.tv_exp);
            TextView up_size = findViewById(R.id.tv_up);
            username.setText(utils.get_connected_user());
            if (expireDate != null && daysLeft != null) {
                session.setText(utils.get_persian_date(expireDate) + "-(" + daysLeft + "روز)");
            }

            speed_dl.setText(Utils.humanReadableByteCount(inDiff, false));
            speed_up.setText(Utils.humanReadableByteCount(outDiff, false));
            dl_size.setText(Utils.humanReadableByteCount(inTotal, false));
            up_size.setText(Utils.humanReadableByteCount(outTotal, false));
            tv_server.setText(utils.get_connected_server());
        }
    }

    @Override
    public void onVpnStateChange(VpnStatus.ConnectionStatus level, String message) {
        updateVpnUIStatus(level, message);
    }

    /**
     * Downloads the server archive into files/openvpn. A null result means success, and any other
     * string is an error message shown to the user. A partial wake lock is held from onPreExecute
     * until onPostExecute.
     */
    private class DownloadTask extends AsyncTask<String, Integer, String> {

        private Context context;
        private PowerManager.WakeLock mWakeLock;

        public DownloadTask(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // For a non-200 status the result reads, for example, "Server returned HTTP
                    // 404 Not Found".
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }
                // getContentLength returns -1 when the size is unknown; the check below then skips
                // progress reporting.
                int fileLength = connection.getContentLength();
                // Takes the text after the last '/', so a URL ending in "/files/servers.zip" gives
                // "servers.zip".
                fileName = url.toString().substring(url.toString().lastIndexOf('/') + 1);
                filesPath = context.getFilesDir().getPath();
                File file = new File(filesPath, "openvpn");
                // The whole openvpn directory is wiped and recreated before each download, so only
                // the newest archive's contents will remain.
                deleteRecursive(file);
                if (!file.exists()) {
                    file.mkdirs();
                }
                input = connection.getInputStream();
                output = new FileOutputStream(file + "/" + fileName);
                byte data[] = new byte[1024];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {

                    // Cancellation is checked between chunks and ends the download with a null
                    // result.
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    total += count;
                    if (fileLength > 0) {
                        // total is a long, so total * 100 cannot overflow int arithmetic. For
                        // example, 512 of 2048 bytes gives 25. onProgressUpdate does nothing with
                        // the value.
                        publishProgress((int) (total * 100 / fileLength));
                    }
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                // Any exception becomes the error string passed to onPostExecute.
                return e.toString();
            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }
                if (connection != null)
                    connection.disconnect();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running during the transfer. The class name is
            // used as its tag.
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            mWakeLock.acquire();
            serverSpinner.setEnabled(false);
            loadingBar.show();


        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(String result) {
            // The lock is released and the loading bar hidden on both the success and the error
            // path.
            mWakeLock.release();
            loadingBar.hide();
            if (result != null) {
                // The error text is appended to the toast, and the activity is then closed.
                Toast.makeText(context, "خطا در دانلود سرور ، لطفا دوباره تلاش کنید" + result, Toast.LENGTH_LONG).show();
                MainActivity.this.finish();
            } else {
                serverSpinner.setEnabled(true);
                String pathBin = context.getFilesDir().getPath() + "/openvpn";
                Log.d("Files", "Path: " + pathBin);
                // The archive is unpacked into the openvpn directory and then deleted, so only its
                // extracted contents remain. An archive that cannot be unpacked fails like a download.
                if (!unpackZip(filesPath + "/openvpn/", fileName)) {
                    Toast.makeText(context, "خطا در دانلود سرور ، لطفا دوباره تلاش کنید", Toast.LENGTH_LONG).show();
                    MainActivity.this.finish();
                    return;
                }
                File zipRemoved = new File(filesPath + "/openvpn/", fileName);
                zipRemoved.delete();
                // The adapter is attached and the connect button enabled only after the archive
                // has unpacked.
                serverSpinner.setAdapter(serverAdapter);
                connectButton.setEnabled(true);
            }

        }
    }

    /**
     * Retrofit endpoint paths, resolved against whatever base URL ServiceGenerator.createService
     * uses.
     */
    interface getSetting {
        @GET("getSetting")
        Call<Respo> get();

    }

    interface getAccount {
        /**
         * Sent as a form-encoded POST with a single phone_im field.
         */
        @FormUrlEncoded
        @POST("getAccount")
        Call<Respo> get(@Field("phone_im") String phone_im);
    }

    interface getInfoAccount {
        /**
         * The user name fills the {user} path segment.
         */
        @GET("getUser/{user}")
        Call<Respo> get(@Path("user") String user);
    }

    private class getAccountRequest {

    }


     void openTelegram(String username_url) throws MalformedURLException {
        if (utils.isAppAvailable(context, "org.telegram.messenger")) {
            URL telegram = new URL(username_url);
            Intent telegramIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=" + telegram.getPath().replaceAll("/", "")));
            startActivity(telegramIntent);
        } else {
            Toast.makeText(context, "ابتدا برنامه telegram را نصب کنید", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * When the app is installed, one trailing slash is removed and the last path segment is used,
     * so ".../name/" gives "name", which opens the app's _u/ profile link. Otherwise the URL is
     * opened unchanged by any handler.
     */
    void openInstagram(String instagram_url) {
        Intent instagramIntent = new Intent(Intent.ACTION_VIEW);

        if (utils.isAppAvailable(context, "com.instagram.android")) {
            if (instagram_url.endsWith("/")) {
                instagram_url = instagram_url.substring(0, instagram_url.length() - 1);
            }
            final String username = instagram_url.substring(instagram_url.lastIndexOf("/") + 1);
            instagramIntent.setData(Uri.parse("http://instagram.com/_u/" + username));
            instagramIntent.setPackage("com.instagram.android");
            startActivity(instagramIntent);
        } else {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(instagram_url)));
        }
    }
}
