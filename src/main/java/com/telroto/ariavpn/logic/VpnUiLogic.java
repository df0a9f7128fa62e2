package com.telroto.ariavpn.logic;

import android.app.Activity;

import com.telroto.ariavpn.data.model.VpnConfigFile;
import com.telroto.ariavpn.network.ServiceGenerator;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.GET;

/**
 * Loads the server list and drives the VPN engine for the screen, passing the engine's state and
 * traffic counts on to the screen's listener on the main thread.
 */
public class VpnUiLogic implements VpnStatus.StateListener, VpnStatus.ByteCountListener {

    /**
     * Only the newest instance listens to the engine, so a rebuilt logic does not report twice.
     */
    private static VpnUiLogic registered;

    private Activity activity;
    private UiLogicListener listener;

    public interface UiLogicListener {
        void onDataUpdate(List<VpnConfigFile> result);

        void onDataLoadFailed(String reason);

        void onVpnStateChange(VpnStatus.ConnectionStatus level, String message);

        void onUpdateCount(long inTotal, long outTotal, long inDiff, long outDiff);
    }

    interface getServers {
        @GET("getServers")
        Call<List<VpnConfigFile>> get();
    }

    public void init(Activity activity, UiLogicListener listener) {
        this.activity = activity;
        this.listener = listener;
        if (registered != null) {
            VpnStatus.removeStateListener(registered);
            VpnStatus.removeByteCountListener(registered);
        }
        registered = this;
        VpnStatus.addStateListener(this);
        VpnStatus.addByteCountListener(this);
        ServiceGenerator.createService(getServers.class, activity).get().enqueue(new Callback<List<VpnConfigFile>>() {
            @Override
            public void onResponse(Call<List<VpnConfigFile>> call, Response<List<VpnConfigFile>> response) {
                if (response.isSuccessful()) {
                    VpnUiLogic.this.listener.onDataUpdate(response.body());
                } else {
                    VpnUiLogic.this.listener.onDataLoadFailed("خطا در دریافت لیست سرورها: HTTP " + response.code());
                }
            }

            @Override
            public void onFailure(Call<List<VpnConfigFile>> call, Throwable t) {
                VpnUiLogic.this.listener.onDataLoadFailed("خطا در دریافت لیست سرورها: " + t.getMessage());
            }
        });
    }

    /**
     * Stops the running VPN, or starts one with the unpacked files/openvpn/{fileName} and the
     * credentials. A server file that cannot be read is reported as a failed load, so the list and
     * its files are loaded again.
     */
    public void connectOrDisconnect(String fileName, String user, String pass) {
        if (VpnStatus.isVPNActive()) {
            OpenVPNService.stopVpn();
            return;
        }
        File config = new File(new File(activity.getFilesDir(), "openvpn"), fileName);
        try {
            byte[] profile = new byte[(int) config.length()];
            DataInputStream input = new DataInputStream(new FileInputStream(config));
            input.readFully(profile);
            input.close();
            OpenVPNService.startVpn(new String(profile, "UTF-8"), user, pass);
        } catch (IOException e) {
            listener.onDataLoadFailed("خطا در خواندن فایل سرور: " + fileName);
        }
    }

    @Override
    public void updateState(final VpnStatus.ConnectionStatus level, final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onVpnStateChange(level, message);
            }
        });
    }

    @Override
    public void updateByteCount(final long in, final long out, final long diffIn, final long diffOut) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onUpdateCount(in, out, diffIn, diffOut);
            }
        });
    }
}
