/*
 * Turns a JSON array of notification records into PollyNotification objects. Each record has a
 * type, a Content block (title, text, image, poll options and two optional tap areas), a CTA and a
 * list of rewards. parseJson builds a fresh list on every call and fills the nested types through
 * their setters. The image setters of Content and PollItem consult ImageCache and start a download
 * for an uncached image, so parsing also fetches images ahead of display. getIntType on
 * PollyNotification and CTA maps type strings to small integer codes for callers.
 */
package com.drateno.android.smart_polly.bean;

import com.drateno.android.sdk.kit.YLog;
import com.drateno.android.smart_polly.utils.ImageCache;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PollyNotificationBean {

    /**
     * Null until parseJson or setNotification runs; after parseJson it is never null, even when
     * the input is not valid JSON.
     */
    private List<PollyNotification> notification;

    public List<PollyNotification> getNotification() {
        return notification;
    }

    /**
     * Any exception ends the whole parse and is only logged, for example invalid JSON, an element
     * that is not an object, or a missing "content" or "cta" object. Records parsed before the
     * failure stay in the list.
     */
    public void parseJson(String jsonData) {
        notification = new ArrayList<PollyNotification>();
        try {
            JSONArray jsonArray = new JSONArray(jsonData);
            int length = jsonArray.length();
            if (length > 0) {
                for (int i = 0; i < length; i++) {
                    JSONObject notificationJO = (JSONObject) jsonArray.get(i);
                    PollyNotification pollyNotification = new PollyNotification();
                    // The entry is added before its fields are filled, so when a later step
                    // throws, the list ends with this entry holding only the fields set so far.
                    notification.add(pollyNotification);
                    pollyNotification.setNotification_id(notificationJO.optString("notification_id"));
                    pollyNotification.setType(notificationJO.optString("type"));
                    // Unlike the optional keys, "content" is read with get, so a record without it
                    // throws and stops parsing; the cast also throws if the value is not an
                    // object.
                    JSONObject contentJO = (JSONObject) notificationJO.get("content");
                    Content content = new Content();
                    content.setTitle(contentJO.optString("title"));
                    content.setText(contentJO.optString("text"));
                    // setImage consults ImageCache for every value, including the "" that
                    // optString returns when "image" is absent.
                    content.setImage(contentJO.optString("image"));

                    List<PollItem> pollItems = new ArrayList<>();
                    JSONArray pollJa = contentJO.optJSONArray("poll");
                    // A missing or non-array "poll" counts as zero items, which leaves an empty,
                    // non-null poll list.
                    int pollJaLen = pollJa == null ? 0 : pollJa.length();
                    if (pollJaLen > 0) {
                        for (int j = 0; j < pollJaLen; j++) {
                            JSONObject pollJo = (JSONObject) pollJa.get(j);
                            PollItem item = new PollItem();
                            item.setPoll_id(pollJo.optString("poll_id"));
                            item.setText(pollJo.optString("text"));
                            item.setImage(pollJo.optString("image"));
                            pollItems.add(item);
                        }
                    }

                    // Each tap area is optional: when it is absent the Content field stays null,
                    // and missing coordinates inside a present area default to 0. Example:
                    // {"x":10,"y":20} gives x 10, y 20, width 0, height 0.
                    JSONObject areaJO = contentJO.optJSONObject("cta_click_area");
                    if (areaJO != null) {
                        ContentArea area = new ContentArea();
                        area.setX(areaJO.optInt("x"));
                        area.setY(areaJO.optInt("y"));
                        area.setHeight(areaJO.optInt("height"));
                        area.setWidth(areaJO.optInt("width"));
                        content.setCta_click_area(area);
                    }
                    // areaJO is reused for the close area, with the same defaults.
                    areaJO = contentJO.optJSONObject("cta_close_area");
                    if (areaJO != null) {
                        ContentArea area = new ContentArea();
                        area.setX(areaJO.optInt("x"));
                        area.setY(areaJO.optInt("y"));
                        area.setHeight(areaJO.optInt("height"));
                        area.setWidth(areaJO.optInt("width"));
                        content.setCta_close_area(area);
                    }

                    content.setPoll(pollItems);
                    pollyNotification.setContent(content);

                    // getJSONObject makes "cta" required. A record without it throws after its
                    // content is set, leaving that entry without cta or rewards.
                    JSONObject ctaJO = notificationJO.getJSONObject("cta");
                    CTA cta = new CTA();
                    cta.setText(ctaJO.optString("text"));
                    cta.setType(ctaJO.optString("type"));
                    cta.setUrl(ctaJO.optString("url"));
                    pollyNotification.setCta(cta);

                    List<Reward> rewards = new ArrayList<>();
                    JSONArray rewardJa = notificationJO.optJSONArray("rewards");
                    // Missing or non-array "rewards" gives an empty list; a reward without
                    // "quantity" gets 0.
                    int rewardJaLen = rewardJa == null ? 0 : rewardJa.length();
                    if (rewardJaLen > 0) {
                        for (int k = 0; k < rewardJaLen; k++) {
                            JSONObject rewardJo = (JSONObject) rewardJa.get(k);
                            Reward reward = new Reward();
                            reward.setQuantity(rewardJo.optInt("quantity"));
                            reward.setReward_id(rewardJo.optString("reward_id"));
                            rewards.add(reward);
                        }
                    }
                    pollyNotification.setRewards(rewards);
                }
            }
        } catch (Exception e) {
            YLog.i("PollyNotificationBean", e);
        }

    }

    public void setNotification(List<PollyNotification> notification) {
        this.notification = notification;
    }

    @Override
    public String toString() {
        return "PollyNotificationBean{" +
                "notification=" + notification +
                '}';
    }

    /**
     * One parsed record. For each fully parsed entry, content, cta and rewards are all non-null.
     */
    public static class PollyNotification {
        private String notification_id;
        private String type;
        private Content content;
        private List<Reward> rewards;
        private CTA cta;

        public Content getContent() {
            return content;
        }

        public CTA getCta() {
            return cta;
        }

        /**
         * Maps the type string to a code: "text" 0, "text_image" 1, "image" 2, "poll" 3,
         * "poll_image" 4. Any other value, including the "" that parseJson stores for a missing
         * key, gives -1.
         */
        public int getIntType() {
            if ("text".equals(type)) {
                return 0;
            }
            if ("text_image".equals(type)) {
                return 1;
            }
            if ("image".equals(type)) {
                return 2;
            }
            if ("poll".equals(type)) {
                return 3;
            }
            if ("poll_image".equals(type)) {
                return 4;
            }
            return -1;
        }

        public String getNotification_id() {
            return notification_id;
        }

        public List<Reward> getRewards() {
            return rewards;
        }

        public String getType() {
            return type;
        }

        public void setContent(Content content) {
            this.content = content;
        }

        public void setCta(CTA cta) {
            this.cta = cta;
        }

        public void setNotification_id(String notification_id) {
            this.notification_id = notification_id;
        }

        public void setRewards(List<Reward> rewards) {
            this.rewards = rewards;
        }

        public void setType(String type) {
            this.type = type;
        }

        @Override
        public String toString() {
            return "PollyNotification{" +
                    "notification_id='" + notification_id + '\'' +
                    ", type='" + type + '\'' +
                    ", content=" + content +
                    ", rewards=" + rewards +
                    ", cta=" + cta +
                    '}';
        }
    }

    /**
     * One reward entry; quantity is 0 when the JSON omits it.
     */
    public static class Reward {
        private String reward_id;
        private int quantity;

        public int getQuantity() {
            return quantity;
        }

        public String getReward_id() {
            return reward_id;
        }

        public void setQuantity(int quantity) {
            this.quantity = quantity;
        }

        public void setReward_id(String reward_id) {
            this.reward_id = reward_id;
        }

        @Override
        public String toString() {
            return "Reward{" +
                    "reward_id='" + reward_id + '\'' +
                    ", quantity=" + quantity +
                    '}';
        }
    }

    /**
     * Display data for a notification. parseJson always sets poll, possibly to an empty list,
     * while both areas stay null unless the JSON supplies them.
     */
    public static class Content {
        private String title;
        private String text;
        private String image;
        private List<PollItem> poll;
        private ContentArea cta_click_area;
        private ContentArea cta_close_area;

        public ContentArea getCta_click_area() {
            return cta_click_area;
        }

        public ContentArea getCta_close_area() {
            return cta_close_area;
        }

        public String getImage() {
            return image;
        }

        public List<PollItem> getPoll() {
            return poll;
        }

        public String getText() {
            return text;
        }

        public String getTitle() {
            return title;
        }

        public void setCta_click_area(ContentArea cta_click_area) {
            this.cta_click_area = cta_click_area;
        }

        public void setCta_close_area(ContentArea cta_close_area) {
            this.cta_close_area = cta_close_area;
        }

        /**
         * Calls ImageCache.download(image, null) whenever ImageCache.isCached(image) is false. The
         * value stored is the same either way.
         */
        public void setImage(String image) {
            if (!ImageCache.isCached(image)) {
                ImageCache.download(image, null);
            }
            this.image = image;
        }

        public void setPoll(List<PollItem> poll) {
            this.poll = poll;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        @Override
        public String toString() {
            return "Content{" +
                    "title='" + title + '\'' +
                    ", text='" + text + '\'' +
                    ", image='" + image + '\'' +
                    ", poll=" + poll +
                    ", cta_click_area=" + cta_click_area +
                    ", cta_close_area=" + cta_close_area +
                    '}';
        }
    }

    public static class CTA {
        private String text;
        private String type;
        private String url;

        /**
         * Maps the CTA type: "external" 0, "inapp" 1, "reward" 2, "poll" 3. Anything else,
         * including "" from a missing key, gives -1.
         */
        public int getIntType() {
            if ("external".equals(type)) {
                return 0;
            }
            if ("inapp".equals(type)) {
                return 1;
            }
            if ("reward".equals(type)) {
                return 2;
            }
            if ("poll".equals(type)) {
                return 3;
            }
            return -1;
        }

        public String getText() {
            return text;
        }

        public String getType() {
            return type;
        }

        public String getUrl() {
            return url;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        @Override
        public String toString() {
            return "CTA{" +
                    "text='" + text + '\'' +
                    ", type='" + type + '\'' +
                    ", url='" + url + '\'' +
                    '}';
        }
    }

    /**
     * One selectable poll option. isChecked is not read from JSON; it starts false and changes
     * only through setChecked.
     */
    public static class PollItem {
        private String poll_id;
        private String text;
        private String image;
        private boolean isChecked;

        public String getImage() {
            return image;
        }

        public String getPoll_id() {
            return poll_id;
        }

        public String getText() {
            return text;
        }

        public boolean isChecked() {
            return isChecked;
        }

        public void setChecked(boolean checked) {
            isChecked = checked;
        }

        /**
         * Same rule as Content.setImage: download is called with a null second argument when
         * ImageCache reports the image as uncached, and the stored value does not depend on that
         * check.
         */
        public void setImage(String image) {
            if (!ImageCache.isCached(image)) {
                ImageCache.download(image, null);
            }
            this.image = image;
        }

        public void setPoll_id(String poll_id) {
            this.poll_id = poll_id;
        }

        public void setText(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return "PollItem{" +
                    "poll_id='" + poll_id + '\'' +
                    ", text='" + text + '\'' +
                    ", image='" + image + '\'' +
                    '}';
        }
    }

    /**
     * Rectangle for a tap area in the units given by the JSON; each coordinate is 0 when its key
     * is missing.
     */
    public static class ContentArea {
        private int x, y, width, height;

        public int getHeight() {
            return height;
        }

        public int getWidth() {
            return width;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public void setX(int x) {
            this.x = x;
        }

        public void setY(int y) {
            this.y = y;
        }

        @Override
        public String toString() {
            return "ContentArea{" +
                    "x=" + x +
                    ", y=" + y +
                    ", width=" + width +
                    ", height=" + height +
                    '}';
        }
    }
}
