package net.galvitec.wifitransfer;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.format.Formatter;
import android.widget.TextView;

import java.io.IOException;

public class MainActivity extends Activity {
    private static final int PORT = 8080;
    private AndroidWebServer server;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String address = "http://" + Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress()) + ":";
        server = new AndroidWebServer(PORT, address, this);
        TextView addressView = findViewById(R.id.address);
        try {
            server.start();
            addressView.setText(address + PORT);
        } catch (IOException e) {
            addressView.setText(e.toString());
        }
    }

    @Override
    protected void onDestroy() {
        server.stop();
        super.onDestroy();
    }
}
