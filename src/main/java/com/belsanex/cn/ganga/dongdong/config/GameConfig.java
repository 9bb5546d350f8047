/*
 * The adapter's settings and pay points, read once from game_config.json beside this class.
 */
package com.belsanex.cn.ganga.dongdong.config;

import com.lanverix.utils.IoUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class GameConfig {
    /**
     * Built on the first call to instance() and kept; when building throws, it stays null, so the
     * next call tries the file again.
     */
    private static GameConfig instance;

    /** 0 shows the SDK in landscape, 1 in portrait. */
    public int mode;
    public String appKey;
    public String gameId;
    private final List<PayPoint> payPoints = new ArrayList<PayPoint>();

    /**
     * Synchronized so two first callers cannot both parse the file. Each entry of the payPoints
     * array becomes one PayPoint, kept in file order. Any missing key or wrong type makes org.json
     * throw, and that is rethrown as IllegalStateException with the cause.
     */
    public static synchronized GameConfig instance() {
        if (instance == null) {
            try {
                JSONObject json = new JSONObject(IoUtils.readStream(GameConfig.class.getResourceAsStream("game_config.json"), "UTF-8"));
                GameConfig config = new GameConfig();
                config.mode = json.getInt("mode");
                config.appKey = json.getString("appKey");
                config.gameId = json.getString("gameId");
                JSONArray points = json.getJSONArray("payPoints");
                for (int i = 0; i < points.length(); i++) {
                    JSONObject item = points.getJSONObject(i);
                    PayPoint point = new PayPoint();
                    point.itemName = item.getString("itemName");
                    point.price = item.getInt("price");
                    point.suffix = item.getString("suffix");
                    config.payPoints.add(point);
                }
                // Assigned only after every field and pay point is read, so no caller ever sees a
                // half-filled config.
                instance = config;
            } catch (Exception e) {
                throw new IllegalStateException("game_config.json", e);
            }
        }
        return instance;
    }

    /**
     * Loads the config first when needed, and hands back the stored list itself, so a change made
     * to it is seen by every later caller.
     */
    public static List<PayPoint> payPoints() {
        return instance().payPoints;
    }
}
