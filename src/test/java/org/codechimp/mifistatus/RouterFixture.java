package org.codechimp.mifistatus;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import router.Router;

/**
 * The router stand-in on 127.0.0.1 serving pages that the test writes, and the phone pointed at
 * it through the custom-address setting.
 */
public abstract class RouterFixture {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    HttpServer router;
    Host host;

    /**
     * Gives 3 bars, the 80 battery icon, 2 of 10 users and 4G on screen.
     */
    static final String STATUS = "<SignalIcon>3</SignalIcon><BatteryStatus>0</BatteryStatus><BatteryLevel>3</BatteryLevel>"
            + "<WanIPAddress>10.0.0.7</WanIPAddress><CurrentWifiUser>2</CurrentWifiUser>"
            + "<TotalWifiUser>10</TotalWifiUser><CurrentNetworkType>19</CurrentNetworkType>";
    /**
     * 0.5 GiB up and 1 GiB down, shown as 1.5GB.
     */
    static final String TRAFFIC = "<TotalUpload>536870912</TotalUpload><TotalDownload>1073741824</TotalDownload>";

    @Before
    public void startRouter() throws IOException {
        page("status.xml", STATUS);
        page("traffic-statistics.xml", TRAFFIC);
        page("information.xml", "<DeviceName>Hotspot</DeviceName><Uptime>60</Uptime><SerialNumber>S1</SerialNumber>");
        // Port 0 lets the system pick a free port; address() reads it back, so Host is built after
        // this.
        router = Router.serve(0, folder.getRoot().toPath());
        host = new Host(address());
        // Background work runs at once, so each step of the main looper sees its result
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopRouter() {
        // Stops whatever server the field holds, including one a test put there.
        router.stop(0);
    }

    String address() {
        return "127.0.0.1:" + router.getAddress().getPort();
    }

    void page(String file, String elements) throws IOException {
        Files.write(folder.getRoot().toPath().resolve(file),
                ("<?xml version=\"1.0\"?><response>" + elements + "</response>").getBytes(UTF_8));
    }

    static String text(TextView view) {
        return view.getText().toString();
    }
}
