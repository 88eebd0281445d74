package models;

import java.util.Date;

import org.json.JSONObject;

/**
 * One frame of the animated radar, from an element of the server's radarTimes: its time in
 * seconds and the path of its tiles. A missing key leaves the value null.
 */
public class RadarFrame {
    private Long time;
    private String path;

    public RadarFrame(JSONObject json) {
        if (json.has("time")) {
            time = json.optLong("time");
        }
        if (json.has("path")) {
            path = json.optString("path");
        }
    }

    public Long getTime() {
        return time;
    }

    public String getPath() {
        return path;
    }

    public Date getTimestamp() {
        return new Date(time * 1000L);
    }
}
