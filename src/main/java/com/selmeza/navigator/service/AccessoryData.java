/*
 * Wraps a fixed-shape message record and converts it to and from JSON with Gson. The field-list
 * constructors fill id, status and then one to nine data slots in order, leaving the later slots
 * null. The String constructor and fromJson instead replace the record with one parsed from JSON.
 * toJson serializes the current record, and getData exposes that same instance, so changes made
 * through it appear in the next toJson.
 */
package com.selmeza.navigator.service;

import com.google.gson.Gson;

public class AccessoryData {
    /**
     * Each instance holds its own Gson, which is used for both directions of conversion.
     */
    private Gson gson = new Gson();
    private Data data;

    /**
     * For example, new AccessoryData("1", "ok", "x") serializes to
     * {"id":"1","status":"ok","data":"x"}, because Gson's default serialization omits the null
     * fields data2 through data9.
     */
    public AccessoryData(String id, String status, String d1) {
        data = new Data();
        data.id = id;
        data.status = status;
        data.data = d1;
    }

    public AccessoryData(String id, String status, String d1, String d2) {
        data = new Data();
        data.id = id;
        data.status = status;
        data.data = d1;
        data.data2 = d2;
    }

    public AccessoryData(String id, String status, String d1, String d2, String d3) {
        data = new Data();
        data.id = id;
        data.status = status;
        data.data = d1;
        data.data2 = d2;
        data.data3 = d3;
    }

    public AccessoryData(String id, String status, String d1, String d2, String d3, String d4) {
        data = new Data();
        data.id = id;
        data.status = status;
        data.data = d1;
        data.data2 = d2;
        data.data3 = d3;
        data.data4 = d4;
    }

    public AccessoryData(String id, String status, String d1, String d2, String d3, String d4, String d5) {
        data = new Data();
        data.id = id;
        data.status = status;
        data.data = d1;
        data.data2 = d2;
        data.data3 = d3;
        data.data4 = d4;
        data.data5 = d5;
    }

    public AccessoryData(String id, String status, String d1, String d2, String d3, String d4, String d5, String d6) {
        data = new Data();
        data.id = id;
        data.status = status;
        data.data = d1;
        data.data2 = d2;
        data.data3 = d3;
        data.data4 = d4;
        data.data5 = d5;
        data.data6 = d6;
    }

    public AccessoryData(String id, String status, String d1, String d2, String d3, String d4, String d5, String d6, String d7) {
        data = new Data();
        data.id = id;
        data.status = status;
        data.data = d1;
        data.data2 = d2;
        data.data3 = d3;
        data.data4 = d4;
        data.data5 = d5;
        data.data6 = d6;
        data.data7 = d7;
    }

    public AccessoryData(String id, String status, String d1, String d2, String d3, String d4, String d5, String d6, String d7, String d8) {
        data = new Data();
        data.id = id;
        data.status = status;
        data.data = d1;
        data.data2 = d2;
        data.data3 = d3;
        data.data4 = d4;
        data.data5 = d5;
        data.data6 = d6;
        data.data7 = d7;
        data.data8 = d8;
    }

    public AccessoryData(String id, String status, String d1, String d2, String d3, String d4, String d5, String d6, String d7, String d8, String d9) {
        data = new Data();
        data.id = id;
        data.status = status;
        data.data = d1;
        data.data2 = d2;
        data.data3 = d3;
        data.data4 = d4;
        data.data5 = d5;
        data.data6 = d6;
        data.data7 = d7;
        data.data8 = d8;
        data.data9 = d9;
    }

    /**
     * Keys with no matching field are ignored and missing keys leave fields null; malformed JSON
     * makes Gson throw JsonSyntaxException out of this constructor.
     */
    public AccessoryData(String json) {
        data = gson.fromJson(json, Data.class );
    }

    public String toJson() {
        return gson.toJson(data);
    }

    /**
     * Replaces the whole record rather than merging into it, so fields absent from the new JSON
     * become null even if they were set before.
     */
    public void fromJson(String json) {
        data = gson.fromJson(json, Data.class);
    }

    /**
     * Field names serve as the JSON keys Gson reads and writes, so renaming any field changes the
     * format exchanged with the peer.
     */
    public class Data {
        public String id;
        public String status;
        public String data;
        public String data2;
        public String data3;
        public String data4;
        public String data5;
        public String data6;
        public String data7;
        public String data8;
        public String data9;
    }

    /**
     * Returns the live record, not a copy.
     */
    public Data getData() {
        return data;
    }
}
