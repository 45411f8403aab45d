// Stand-in for the phone's launcher: starts the API and device stand-ins on 127.0.0.1, points the
// app's settings at them and starts the app under Robolectric (AppRun).
// Run: mvn -Prun test-compile exec:java   (options: -Dlaunch.user=EMAIL -Dlaunch.password=PASSWORD
// saves that account first; -Dlaunch.data=FILE another API data file; -Dlaunch.png=FILE)
package stub.launcher;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import stub.api.ApiServer;
import stub.device.DeviceServer;

public class Launcher {

    public static void main(String[] args) throws Exception {
        String data = System.getProperty("launch.data", "stubs/api/data.json");
        ApiServer api = ApiServer.start(0, new String(Files.readAllBytes(Paths.get(data)), StandardCharsets.UTF_8));
        DeviceServer device = DeviceServer.start(0, new String(Files.readAllBytes(Paths.get("stubs/device/device.json")), StandardCharsets.UTF_8));
        System.setProperty("mirubee.api.url", api.baseUrl());
        System.setProperty("mirubee.mirubox.host", device.host());
        System.setProperty("mirubee.wibeee.host", device.host());
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.out.println("API stand-in at " + api.baseUrl() + ", device stand-in at " + device.host());

        Result result = new JUnitCore().run(AppRun.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        api.stop();
        device.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
