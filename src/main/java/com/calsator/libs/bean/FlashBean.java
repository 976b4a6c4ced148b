/*
 * Holds one ad as the server describes it, plus state filled in after parsing: the touch
 * coordinates of a click, the measured view size, and the package and class found by resolving an
 * "intent:" deep link. parseJson fills the public fields by reflection, matching JSON keys to
 * field names, and setCoordinateXY records the touch points that MacroReplacer later writes into
 * report URLs. Being Serializable, a bean travels as the "flashBean" Intent extra to MediaService
 * and MediaVideoActivity.
 */
package com.calsator.libs.bean;

import android.view.MotionEvent;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class FlashBean implements Serializable {
    public int advertType;
    public int creativeType;//5:组图 7:小图 8:视频 其他:大图
    public String title;
    public String description;
    public String imgUrl;
    public List<String> imgUrlList;
    public String videoUrl;
    public String videoConverUrl;
    public int videoDuration;//秒
    public String ldp;//落地页
    public String downUrl;
    public String deepLink;
    /**
     * Measured size of the ad view, used for the __WIDTH__ and __HEIGHT__ macros in report URLs.
     */
    public int view_width;
    public int view_height;
    //按下与抬起的坐标
    public int downX;
    public int downY;
    public int upX;
    public int upY;
    //AdResolver解析结果
    public String packageName;
    public String className;
    //上报地址
    public List<String> showUrls;
    public List<String> clickUrls;
    public List<String> deepLinkSuccessUrls;
    public List<String> deepLinkFailUrls;
    public List<String> downloadStartUrls;
    public List<String> downloadEndUrls;
    public List<String> videoStartUrls;
    public List<String> videoEndUrls;

    /**
     * Float coordinates are truncated toward zero by the int cast, so an x of 12.7 is stored as
     * 12.
     */
    public void setCoordinateXY(MotionEvent event, boolean isDown) {
        if (isDown) {
            this.downX = (int) event.getX();
            this.downY = (int) event.getY();
        } else {
            this.upX = (int) event.getX();
            this.upY = (int) event.getY();
        }
    }

    // A JSON array of ads whose keys are the field names; malformed JSON gives null.
    public static List<FlashBean> parseJson(String json) {
        try {
            JSONArray array = new JSONArray(json);
            List<FlashBean> beans = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                FlashBean bean = new FlashBean();
                // getFields sees only public fields, so every field here is a candidate key; the
                // loop handles just three kinds: int, String and List of strings.
                for (Field field : FlashBean.class.getFields()) {
                    String name = field.getName();
                    // isNull is true for a missing key as well as for JSON null, so absent keys
                    // leave the default 0 or null.
                    if (object.isNull(name)) {
                        continue;
                    }
                    if (field.getType() == int.class) {
                        // getInt also accepts a numeric string such as "5"; any other value
                        // throws, which ends the whole parse with null.
                        field.setInt(bean, object.getInt(name));
                    } else if (field.getType() == String.class) {
                        field.set(bean, object.getString(name));
                    } else {
                        // Any public field that is neither int nor String is taken as a list of
                        // strings, and its value must be a JSON array.
                        JSONArray urls = object.getJSONArray(name);
                        List<String> list = new ArrayList<>();
                        for (int j = 0; j < urls.length(); j++) {
                            list.add(urls.getString(j));
                        }
                        field.set(bean, list);
                    }
                }
                beans.add(bean);
            }
            // An input of "[]" gives an empty list, not null, so callers have to check for both.
            return beans;
        } catch (Exception e) {
            return null;
        }
    }
}
