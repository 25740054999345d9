/*
 * Checks how the event filter handles outgoing event requests under Robolectric. It either fills
 * the device block's ad ids from FTDApplication's latest results and saves a copy under eventseq
 * in the event-save table, or interrupts the request and holds it in the event table until an ad
 * id has been tried. tearDown clears the FTA flag so that path does not carry over into later
 * tests.
 */
package com.peldevo.www.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import com.peldevo.www.db.FTDDBUtil;
import com.peldevo.www.httpcenter.FtRequest;
import com.peldevo.www.logical.FTDApplication;
import com.peldevo.www.logical.PELDEVOLogical;
import com.peldevo.www.utils.UserIdIniProxy;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SaveEventRequestFilterTest {

    @Before
    public void setUp() {
        PELDEVOLogical.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        UserIdIniProxy.setFTATrackAvailable(false);
    }

    /**
     * Every request carries the single header appid=a1, which the held-event test expects back as
     * the map's text "{appid=a1}".
     */
    private static FtRequest send(String body) {
        FtRequest request = new FtRequest(Collections.singletonMap("appid", "a1"), body);
        return SaveEventRequestFilter.getInstance().dealWithRequest(request);
    }

    private static List<ContentValues> rows(String table) {
        return FTDDBUtil.getInstance().selectAll(table);
    }

    private static JSONObject device(FtRequest request) throws Exception {
        return new JSONObject(request.getBody()).getJSONObject("device");
    }

    @Test
    public void eventWithoutAdIdIsFilledAndSavedUnderItsEventseq() throws Exception {
        FTDApplication.onAdIdResult("gaid-1", "set-1", "app");

        FtRequest request = send("{\"eventseq\":\"7\",\"device\":{\"gps_adid\":\"\"}}");

        assertFalse(request.isInterruptHttp());
        assertEquals("gaid-1", device(request).getString("gps_adid"));
        assertEquals("set-1", device(request).getString("app_set_id"));
        assertFalse(device(request).has("userid_ini"));
        List<ContentValues> saved = rows(FTDDBUtil.TABLE_EVENT_SAVE);
        assertEquals(1, saved.size());
        assertEquals("7", saved.get(0).getAsString("eventseq"));
        assertEquals(request.getBody(), saved.get(0).getAsString("body"));
        assertTrue(rows(FTDDBUtil.TABLE_EVENT).isEmpty());
    }

    @Test
    public void resentEventsAreFilledButNeverStored() throws Exception {
        // datastate "1" marks a resent event. With no ad id result yet it is interrupted, yet the
        // final asserts show it is not held either.
        FtRequest notTried = send("{\"datastate\":\"1\",\"eventseq\":\"1\",\"device\":{\"gps_adid\":\"\"}}");
        assertTrue(notTried.isInterruptHttp());

        FTDApplication.onAdIdResult("gaid-1", "set-1", "app");
        // With two results, gps_adid takes the latest (gaid-2), while userid_ini and userid take
        // the first (gaid-1), replacing the explicit null.
        FTDApplication.onAdIdResult("gaid-2", "set-2", "app");
        FtRequest tried = send("{\"datastate\":\"1\",\"eventseq\":\"2\",\"device\":{\"gps_adid\":\"\",\"userid_ini\":null}}");

        assertFalse(tried.isInterruptHttp());
        assertEquals("gaid-2", device(tried).getString("gps_adid"));
        assertEquals("gaid-1", device(tried).getString("userid_ini"));
        assertEquals("gaid-1", device(tried).getString("userid"));
        assertTrue(rows(FTDDBUtil.TABLE_EVENT).isEmpty());
        assertTrue(rows(FTDDBUtil.TABLE_EVENT_SAVE).isEmpty());
    }

    @Test
    public void eventIsStoppedAndKeptWhenTheAdIdWasNotTried() {
        // No ad id result has arrived in this test, so the exact body and headers go to the held
        // table and nothing is saved.
        String body = "{\"eventseq\":\"3\",\"device\":{\"gps_adid\":\"\"}}";

        FtRequest request = send(body);

        assertTrue(request.isInterruptHttp());
        List<ContentValues> kept = rows(FTDDBUtil.TABLE_EVENT);
        assertEquals(1, kept.size());
        assertEquals(body, kept.get(0).getAsString("body"));
        assertEquals("{appid=a1}", kept.get(0).getAsString("headers"));
        assertTrue(rows(FTDDBUtil.TABLE_EVENT_SAVE).isEmpty());
    }

    @Test
    public void eventWithoutEventseqIsSentWithoutCopy() {
        FtRequest request = send("{\"device\":{\"gps_adid\":\"g\"}}");

        assertFalse(request.isInterruptHttp());
        assertTrue(rows(FTDDBUtil.TABLE_EVENT_SAVE).isEmpty());
    }

    @Test
    public void bodyThatIsNotJsonIsLeftAlone() {
        FtRequest request = send("not json");

        assertFalse(request.isInterruptHttp());
        assertEquals("not json", request.getBody());
        assertTrue(rows(FTDDBUtil.TABLE_EVENT).isEmpty());
        assertTrue(rows(FTDDBUtil.TABLE_EVENT_SAVE).isEmpty());
    }

    @Test
    public void ftaPathStopsEventsUntilUseridIniIsKnown() throws Exception {
        // With the FTA flag on, an empty gps_adid result does not count, so the request is held
        // even though it carries "g". Once "gaid-9" arrives, the same body goes out with
        // userid_ini set and a copy saved under "4".
        UserIdIniProxy.setFTATrackAvailable(true);
        FTDApplication.onAdIdResult("", "set-1", "app");
        String body = "{\"eventseq\":\"4\",\"device\":{\"gps_adid\":\"g\"}}";

        FtRequest stopped = send(body);

        assertTrue(stopped.isInterruptHttp());
        assertEquals(body, rows(FTDDBUtil.TABLE_EVENT).get(0).getAsString("body"));

        FTDApplication.onAdIdResult("gaid-9", "set-1", "app");
        FtRequest filled = send(body);

        assertFalse(filled.isInterruptHttp());
        assertEquals("gaid-9", device(filled).getString("userid_ini"));
        assertEquals("4", rows(FTDDBUtil.TABLE_EVENT_SAVE).get(0).getAsString("eventseq"));
    }

    @Test
    public void requestWithoutHeadersIsReturnedUntouched() {
        // A null header map makes the filter return the very same object, not interrupted.
        FtRequest request = new FtRequest(null, "{\"eventseq\":\"5\",\"device\":{\"gps_adid\":\"\"}}");

        assertSame(request, SaveEventRequestFilter.getInstance().dealWithRequest(request));
        assertFalse(request.isInterruptHttp());
    }
}
