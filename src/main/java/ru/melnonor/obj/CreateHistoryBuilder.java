/*
 * Builds a JSON text of the form {"new":{...}} that describes a controlled object for history. The
 * inner map keeps insertion order: id, imei (only when not blank), name and extId come first, then
 * every setting whose key is in the fixed list and whose value is neither blank nor the literal
 * text "null". If Jackson fails to serialize the map, the result is the map's toString form
 * instead of JSON.
 */
package ru.melnonor.obj;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import ru.melnonor.dbcontroller.entities.ControlledObject;
import ru.melnonor.dbcontroller.entities.ObjectSetting;
import ru.melnonor.util.Imei;

/**
 * Строитель представления объекта в JSON формате.
 */
public class CreateHistoryBuilder {
    /**
     * One shared mapper serves every call; it is used only to write values.
     */
    private static final ObjectMapper om = new ObjectMapper();
    /**
     * Only settings with these keys reach the output; settings with other keys are dropped.
     */
    private static final List<String> HISTORY_SETTINGS_KEYS = Arrays.asList(
        "FILTER_MASK",
        "OBJECT_MAX_SPEED",
        "OBJECT_MIN_PARK_MERGE_TIME",
        "OBJECT_MIN_PARK_TIME",
        "OBJECT_MIN_SPEED",
        "STATE",
        "AN_TYPE1",
        "AN_TYPE2",
        "IMAGE_PATH",
        "TRACKED_DSENSOR_INDEX"
    );

    public static String buildHistory(ControlledObject co, Collection<ObjectSetting> settings) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", co.getId());
        // A blank converted IMEI leaves the "imei" key out entirely rather than writing an empty
        // value.
        String imei = Imei.asString(co.getImei());
        if (StringUtils.isNotBlank(imei)) {
            map.put("imei", imei);
        }
        map.put("name", co.getName());
        map.put("extId", co.getExtId());

        Map<String,Map<String,Object>> addInfo = new HashMap<>();
        // Settings are added in the collection's iteration order, and two settings with the same
        // key collapse to the later one.
        settings.stream()
            .filter(os -> HISTORY_SETTINGS_KEYS.contains(os.getObjectSettingPK().getSettingsKey()) &&
                    StringUtils.isNotBlank(os.getValue()) && !"null".equals(os.getValue()))
            .forEach(os ->
                map.put(os.getObjectSettingPK().getSettingsKey(), os.getValue())
            );
        addInfo.put("new", map);

        // Holds the toString form in advance, so a serialization failure still yields a non-null
        // string.
        String ai = addInfo.toString();
        try {
            ai = om.writeValueAsString(addInfo);
        } catch (JsonProcessingException e) {
        }
        return ai;
    }
}
