/*
 * Checks the JSON mapping of the SDK's beans. A fully set SmartPollyConfig must come through
 * toJson and parseJSON unchanged, and PollyNotificationBean must read the notification feed
 * resource. SmartPollyException must map a known code to its name. The feed's {base} placeholder
 * is replaced with a local address, so image URLs can be checked without a server.
 */
package com.drateno.android.smart_polly.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.drateno.android.smart_polly.interfaces.SmartPollyException;
import com.drateno.android.smart_polly.open.SmartPollyConfig;
import com.ralterix.animalrevoltbattlesimulator.AppTestRunner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(AppTestRunner.class)
public class BeansTest {

    @Test
    public void configJsonKeepsEveryField() throws Exception {
        SmartPollyConfig config = new SmartPollyConfig();
        config.setAppKey("key");
        config.setUserEnable(true);
        config.setPushEnable(true);
        config.setDeviceToken("token");
        config.setAgeRestrictedUser(true);
        config.setGdprConsent(true);
        config.setDoNotSell(true);
        config.setUserName("rex");
        config.setUserId("g-1");
        config.setUid("u-1");
        config.setName("Rex");
        config.setAge(12);
        config.setGender("Male");
        config.setEmail("hash");
        config.setPhoneNumber("555");
        config.setDevelopTag("tag");
        String json = config.toJson();
        SmartPollyConfig back = SmartPollyConfig.parseJSON(new JSONObject(json));
        // Comparing the two JSON strings checks every field at once, including their order in the
        // output.
        assertEquals(json, back.toJson());
        assertEquals("token", back.getDeviceToken());
        // Gender goes in as the text Male and comes back from getGender as 1, so the config keeps
        // a numeric code for it.
        assertEquals(1, back.getGender());
    }

    @Test
    public void notificationsOfTheServerAreRead() throws Exception {
        PollyNotificationBean bean = new PollyNotificationBean();
        // Nothing connects to port 9; it only shows that an image URL is built from the base plus
        // the path given in the feed.
        bean.parseJson(feed().replace("{base}", "http://127.0.0.1:9"));
        PollyNotificationBean.PollyNotification poll = bean.getNotification().get(0);
        assertEquals(4, poll.getIntType());
        assertEquals("http://127.0.0.1:9/images/banner.png", poll.getContent().getImage());
        assertEquals("p-2", poll.getContent().getPoll().get(1).getPoll_id());
        assertEquals(290, poll.getContent().getCta_close_area().getX());
        assertEquals(100, poll.getRewards().get(0).getQuantity());
        PollyNotificationBean.PollyNotification text = bean.getNotification().get(1);
        // A plain text entry has a cta of type 0, no click area and an empty rewards list rather
        // than a null one.
        assertEquals(0, text.getCta().getIntType());
        assertNull(text.getContent().getCta_click_area());
        assertEquals(0, text.getRewards().size());

        // Parsing stops at an entry without a cta; the entries before it stay.
        bean.parseJson("[{\"notification_id\":\"a\",\"content\":{},\"cta\":{}},{\"notification_id\":\"b\",\"content\":{}},{}]");
        // The entry without a cta is kept with a null cta, and the empty third object adds no
        // entry, so two entries remain.
        assertEquals(2, bean.getNotification().size());
        assertNull(bean.getNotification().get(1).getCta());
    }

    private static String feed() throws Exception {
        try (InputStream in = BeansTest.class.getResourceAsStream("/notifications/demo-app-key.json")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void exceptionFromAnErrorNamesItsCode() {
        assertEquals("SMART_ERROR_NOT_INIT", new SmartPollyException(1002, new Exception("x")).getErrorMsg());
        // A code with no known name gives a null message rather than a default one.
        assertNull(new SmartPollyException(42, new Exception("x")).getErrorMsg());
    }
}
