import android.app.Activity;
import android.content.ContentValues;

import com.peldevo.www.db.FTDDBUtil;
import com.peldevo.www.http.SaveEventRequestFilter;
import com.peldevo.www.httpcenter.FtRequest;
import com.peldevo.www.logical.FTDApplication;
import com.peldevo.www.logical.PELDEVOLogical;
import com.peldevo.www.utils.UserIdIniProxy;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The README's start: runs each SDK part under Robolectric on the input file named by
 * -Dexample.input and prints what comes back. Robolectric plays the host app's Activity; this
 * class plays the device (its ad id service).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        String path = System.getProperty("example.input");
        if (path == null || path.isEmpty() || path.startsWith("${")) {
            path = "example/input.json";
        }
        JSONObject input = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        events(activity, input.optJSONArray("events"));
    }

    private static void events(Activity activity, JSONArray events) throws Exception {
        System.out.println("== Event filter ==");
        PELDEVOLogical.init(activity);
        for (int i = 0; events != null && i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            UserIdIniProxy.setFTATrackAvailable(event.optBoolean("fta", UserIdIniProxy.isFTATrackAvailable()));
            JSONObject device = event.optJSONObject("device");
            if (device != null) {
                // the device's ad id service answers
                FTDApplication.onAdIdResult(device.optString("gps_adid"), device.optString("app_set_id"), device.optString("app_set_scope"));
            }
            Map<String, String> headers = new LinkedHashMap<>();
            JSONObject jsonHeaders = event.optJSONObject("headers");
            for (Iterator<String> keys = jsonHeaders == null ? null : jsonHeaders.keys(); keys != null && keys.hasNext(); ) {
                String key = keys.next();
                headers.put(key, jsonHeaders.getString(key));
            }
            Object body = event.opt("body");
            FtRequest request = SaveEventRequestFilter.getInstance().dealWithRequest(new FtRequest(headers, String.valueOf(body)));
            System.out.println("event " + (i + 1) + " (" + event.optString("note") + ")");
            System.out.println("  stopped: " + request.isInterruptHttp());
            System.out.println("  body:    " + request.getBody());
        }
        printRows("event table", FTDDBUtil.TABLE_EVENT);
        printRows("save table", FTDDBUtil.TABLE_EVENT_SAVE);
    }

    private static void printRows(String title, String table) {
        System.out.println(title + ":");
        for (ContentValues row : FTDDBUtil.getInstance().selectAll(table)) {
            System.out.println("  " + row);
        }
    }
}
