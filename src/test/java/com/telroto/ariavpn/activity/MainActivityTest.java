/*
 * Drives MainActivity end to end against a local ApiServer on port 8765 that serves a throwaway
 * copy of stubs/api-data. A test can therefore edit, delete or move files to shape the answers
 * without touching the originals. Each test opens the screen and pumps the main looper with
 * waitFor until asynchronous loading settles. It then acts on views, dialogs, permission results
 * and VpnStatus events, and checks the screen, the stored settings and the started intents. After
 * each test the server stops and any VPN left running is stopped.
 */
package com.telroto.ariavpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.telroto.ariavpn.R;
import com.telroto.ariavpn.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import apistub.ApiServer;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;

/** The screen's jobs, against the web API stand-in serving a fresh copy of stubs/api-data. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Path data;
    private ApiServer server;
    private MainActivity activity;

    /** Runs the main looper until the condition holds: network answers and downloads arrive late. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Ten seconds is the limit; the assertion fails the test instead of letting it hang.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // idle runs posted work, including the Retrofit callbacks that ServiceGenerator's
            // executor posts to the main looper.
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep gives background threads time to finish before the next check.
            Thread.sleep(10);
        }
    }

    @Before
    public void startServer() throws Exception {
        data = Files.createTempDirectory("api-data");
        Path source = Paths.get("stubs/api-data");
        // skip(1) drops the source root itself; walk lists parents before children, so each
        // directory is copied, and so created, before the files inside it.
        try (Stream<Path> files = Files.walk(source).skip(1)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, data.resolve(source.relativize(file).toString()));
            }
        }
        // Served from the copy, so the edits, moves and deletes below stay local to one test.
        server = new ApiServer(data.toFile(), 8765);
    }

    @After
    public void stop() {
        server.stop();
        // VpnStatus is static, so a VPN left running would carry over into the next test.
        if (VpnStatus.isVPNActive()) {
            OpenVPNService.stopVpn();
        }
    }

    private void open() {
        // setup takes the activity through create, start and resume, which starts the loading.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void start() throws Exception {
        open();
        // An enabled connect button marks the server list as loaded.
        waitFor(() -> activity.connectButton.isEnabled());
    }

    private void edit(String file, String from, String to) throws Exception {
        Path path = data.resolve(file);
        // Plain text replacement: the from text must appear exactly, or the file stays as it was.
        Files.write(path, new String(Files.readAllBytes(path), "UTF-8").replace(from, to).getBytes("UTF-8"));
    }

    private static MaterialDialog dialog(String title) throws Exception {
        // Waits until the newest dialog is a MaterialDialog with exactly this title.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && title.equals(((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString()));
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private String clickPositive(String title) throws Exception {
        dialog(title).getActionButton(DialogAction.POSITIVE).performClick();
        // Returns the data URI of the activity the button started.
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    private String click(int id) {
        activity.findViewById(id).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // A chooser wraps its target in EXTRA_INTENT, so shared text is read from the inner
        // intent; other clicks yield their data URI.
        return intent.hasExtra(Intent.EXTRA_INTENT)
                ? ((Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)
                : intent.getDataString();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void connect(String user, String pass) {
        activity.usernameField.setText(user);
        activity.passwordField.setText(pass);
        activity.connectButton.performClick();
    }

    private void answerPermission(int result) {
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Hands the result straight to the activity with the last request's code, as a
        // single-permission answer.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
    }

    @Test
    public void startShowsLoginAndLoadsServers() throws Exception {
        start();
        assertEquals(View.VISIBLE, activity.loginBox.getVisibility());
        assertEquals(View.GONE, activity.profileBox.getVisibility());
        assertEquals(activity.fontTypeface, ((TextInputLayout) activity.findViewById(R.id.user_layout)).getTypeface());
        assertEquals(3, activity.serverSpinner.getCount());
        File unpacked = new File(activity.getFilesDir(), "openvpn");
        assertTrue(new File(unpacked, "germany-1.ovpn").isFile());
        // The archive is unpacked into openvpn and then removed.
        assertFalse(new File(unpacked, "servers.zip").exists());

        // Clearing the logic and resuming checks that onResume rebuilds it.
        ReflectionHelpers.setField(activity, "mVpnUiLogic", null);
        activity.onResume();
        assertTrue(ReflectionHelpers.getField(activity, "mVpnUiLogic") != null);
    }

    @Test
    public void settingsAreStoredAndNewerVersionPromptsUpdate() throws Exception {
        start();
        waitFor(() -> Utils.getInstance(activity).get_site_url() != null);
        assertEquals("https://t.me/example_vpn", Utils.getInstance(activity).get_telegram_url());
        // An unchanged last_version leaves the update dialog closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        edit("settings.json", "\"last_version\": 1.0", "\"last_version\": 1.1");
        open();
        // A higher last_version opens the update dialog, and its positive button opens the site's
        // app.apk link.
        assertEquals("https://www.example.com/app.apk", clickPositive("نسخه جدید"));
    }

    @Test
    public void settingsErrorShowsTheServersErrors() throws Exception {
        // Without settings.json, the error dialog's text must name the missing file.
        Files.delete(data.resolve("settings.json"));
        open();
        assertTrue(dialog("خطا در اطلاعات وارد شده").getContentView().getText().toString().contains("settings.json"));
    }

    @Test
    public void failedServerListShowsRetryAndRetriesAfterFiveSeconds() throws Exception {
        // Hiding the servers folder makes the list request fail; restoring it and advancing the
        // clock five seconds must bring the list back without user action.
        Files.move(data.resolve("servers"), data.resolve("away"));
        open();
        waitFor(() -> activity.findViewById(android.support.design.R.id.snackbar_text) != null);
        Files.move(data.resolve("away"), data.resolve("servers"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(() -> activity.connectButton.isEnabled());
    }

    @Test
    public void failedDownloadShowsToastAndCloses() throws Exception {
        // An entry under servers that is a directory rather than a file must end in a toast with
        // HTTP 500 and the activity finishing.
        Files.createDirectory(data.resolve("servers/broken.ovpn"));
        open();
        waitFor(() -> activity.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("HTTP 500"));
    }

    @Test
    public void rememberedLoginFillsNextStartAndUntickedClearsIt() throws Exception {
        start();
        // With remember ticked, the next start refills both fields and the box; with it unticked,
        // the saved credentials are cleared.
        activity.rememberCheckBox.setChecked(true);
        connect("demo", "demo1234");
        start();
        assertEquals("demo1234", activity.passwordField.getText().toString());
        assertTrue(activity.rememberCheckBox.isChecked());

        activity.rememberCheckBox.setChecked(false);
        connect("demo", "demo1234");
        start();
        assertEquals("", activity.usernameField.getText().toString());
        assertFalse(activity.rememberCheckBox.isChecked());
    }

    @Test
    public void freeAccountAsksPermissionThenFillsTheAccount() throws Exception {
        start();
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("4901542032375181");
        activity.findViewById(R.id.free_account).performClick();
        // -1 is PERMISSION_DENIED, and the refusal must show a snackbar.
        answerPermission(-1);
        waitFor(() -> activity.findViewById(android.support.design.R.id.snackbar_text) != null);

        start();
        activity.findViewById(R.id.free_account).performClick();
        // The permission is granted in the shadow before the result 0, PERMISSION_GRANTED, so
        // reading the device ID succeeds and the account for this device is filled in.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        answerPermission(0);
        waitFor(() -> activity.usernameField.getText().toString().equals("free1002"));
        // Only the password's length is checked.
        assertEquals(8, activity.passwordField.getText().length());
    }

    @Test
    public void expiredOrMissingDeviceAccountShowsDialogs() throws Exception {
        start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        activity.findViewById(R.id.free_account).performClick();
        // No device ID is set yet, so the lookup must end in the error dialog with the expected
        // text.
        assertTrue(dialog("خطا در اطلاعات وارد شده").getContentView().getText().toString().contains("شناسه دستگاه"));

        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("358240051111110");
        // Backdating this device's account makes the expiry dialog appear; its button opens the
        // site, and the username stays empty.
        edit("accounts.json", "2027-12-31", "2020-01-01");
        activity.findViewById(R.id.free_account).performClick();
        assertEquals("https://www.example.com/", clickPositive("اتمام اعتبار حساب"));
        assertEquals("", activity.usernameField.getText().toString());
    }

    @Test
    public void connectChecksFieldsThenStartsAndStopsTheVpn() throws Exception {
        start();
        TextInputLayout userLayout = activity.findViewById(R.id.user_layout);
        TextInputLayout passLayout = activity.findViewById(R.id.pass_layout);
        connect("", "");
        // Each empty field sets an error on its own layout, and a filled username clears its
        // earlier error.
        assertEquals("وارد کردن نام کاربری الزامی است", userLayout.getError().toString());
        connect("demo", "");
        assertNull(userLayout.getError());
        assertEquals("وارد کردن رمز عبور الزامی است", passLayout.getError().toString());
        assertFalse(VpnStatus.isVPNActive());

        // Position 1 is germany-1, which is saved as the connected server once the VPN starts.
        activity.serverSpinner.setSelection(1);
        connect("demo", "demo1234");
        assertTrue(VpnStatus.isVPNActive());
        assertEquals("germany-1", Utils.getInstance(activity).get_connected_server());
        // The expiry date arrives asynchronously after the connect.
        waitFor(() -> "2027-12-31".equals(activity.expireDate));
    }

    @Test
    public void vpnStateChangesTheScreen() throws Exception {
        start();
        connect("demo", "demo1234");
        // Connecting hides the login box and relabels the button; disconnecting restores the label
        // and re-enables the spinner.
        assertEquals(View.GONE, activity.loginBox.getVisibility());
        assertEquals("قطع اتصال", activity.connectButton.getText().toString());

        activity.connectButton.performClick();
        assertFalse(VpnStatus.isVPNActive());
        assertEquals(View.GONE, activity.profileBox.getVisibility());
        assertEquals("اتصال به سرور", activity.connectButton.getText().toString());
        assertTrue(activity.serverSpinner.isEnabled());

        // A state sent straight to VpnStatus reaches the screen through VpnUiLogic's listener; an
        // auth failure must bring an error dialog whose button opens the site.
        VpnStatus.updateStateString(VpnStatus.ConnectionStatus.LEVEL_AUTH_FAILED, "AUTH_FAILED");
        assertEquals("https://www.example.com/", clickPositive("خطا"));
    }

    @Test
    public void trafficPanelShowsCountsAndExpiryWhileActive() throws Exception {
        start();
        connect("demo", "demo1234");
        waitFor(() -> activity.daysLeft != null);
        // Totals come from the latest update, so download shows 5.0 MiB and upload 1.0 KiB; with
        // no new upload bytes, the upload speed is 0 B.
        VpnStatus.updateByteCount(2048, 1024);
        VpnStatus.updateByteCount(5 * 1024 * 1024, 1024);
        assertEquals("demo", text(R.id.tv_username));
        assertEquals("finland-1", text(R.id.tv_server));
        assertEquals("5.0 MiB", text(R.id.tv_dl));
        assertEquals("1.0 KiB", text(R.id.tv_up));
        assertEquals("0 B", text(R.id.tv_speed_up));
        // The expiry line is the Persian form of the account's expiry date, followed by the days
        // left.
        assertEquals("1406/10/10-(" + activity.daysLeft + "روز)", text(R.id.tv_exp));

        activity.connectButton.performClick();
        // After disconnecting, byte counts no longer change the panel.
        VpnStatus.updateByteCount(9000, 9000);
        assertEquals("5.0 MiB", text(R.id.tv_dl));
    }

    @Test
    public void linksOpenSiteSupportShareInstagramAndTelegram() throws Exception {
        start();
        assertEquals("https://www.example.com/", click(R.id.website));
        assertEquals("https://www.example.com/contact", click(R.id.support));
        assertTrue(click(R.id.share).contains("https://www.example.com/app.apk"));
        assertEquals("https://www.instagram.com/example_vpn/", click(R.id.instagram));
        activity.findViewById(R.id.telegram).performClick();
        // Without the apps installed, Instagram falls back to its web page and Telegram only shows
        // a toast; once they are installed, both open app links.
        assertEquals("ابتدا برنامه telegram را نصب کنید", ShadowToast.getTextOfLatestToast());

        for (String name : new String[]{"com.instagram.android", "org.telegram.messenger"}) {
            PackageInfo app = new PackageInfo();
            app.packageName = name;
            shadowOf(activity.getPackageManager()).installPackage(app);
        }
        assertEquals("http://instagram.com/_u/example_vpn", click(R.id.instagram));
        assertEquals("tg://resolve?domain=example_vpn", click(R.id.telegram));
    }

    @Test
    public void persianDatesAndByteCounts() {
        Utils utils = Utils.getInstance(RuntimeEnvironment.getApplication());
        // Conversions on both sides of a Persian new year, plus byte sizes below and above one
        // unit.
        assertEquals("1405/09/25", utils.get_persian_date("2026-12-16"));
        assertEquals("1405/01/01", utils.get_persian_date("2026-03-21"));
        assertEquals("1403/12/30", utils.get_persian_date("2025-03-20"));
        assertEquals("500 B", Utils.humanReadableByteCount(500, false));
        assertEquals("1.5 kB", Utils.humanReadableByteCount(1500, true));
    }

    @Test
    public void unpackSkipsEntriesOutsideItsFolder() throws Exception {
        open();
        File dir = new File(activity.getFilesDir(), "unpack");
        dir.mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "a.zip")))) {
            // Two entries climb out of the target folder with ..; only ok.ovpn may be written.
            for (String name : new String[]{"ok.ovpn", "../evil.ovpn", "../unpack2/evil.ovpn"}) {
                zip.putNextEntry(new ZipEntry(name));
            }
        }
        // unpackZip is private, so it is called by reflection with the folder path ending in a
        // slash and the archive name.
        assertEquals(true, ReflectionHelpers.callInstanceMethod(activity, "unpackZip",
                ReflectionHelpers.ClassParameter.from(String.class, dir.getPath() + "/"),
                ReflectionHelpers.ClassParameter.from(String.class, "a.zip")));
        assertTrue(new File(dir, "ok.ovpn").isFile());
        assertFalse(new File(activity.getFilesDir(), "evil.ovpn").exists());
        assertFalse(new File(activity.getFilesDir(), "unpack2").exists());
    }
}
